/*
 * Slide-in panel that shares the current post to Facebook through ShareDialog, to WeChat friends
 * or moments through WXManager, or as plain text through an ACTION_SEND intent. setCarLifeView
 * must be called before any button is tapped or the visibility changes, since every handler and
 * each real visibility change touch carLifeView. setShareMsg supplies the post and bitmap the
 * share actions read. Each button clears the current view on carLifeView and hides the panel.
 */
package com.car.control.carlife;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.car.control.R;
import com.car.control.cloud.AccountManager;
import com.car.control.share.Post;
import com.car.control.wxapi.WXManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class ShareView extends RelativeLayout {
	private CarLifeView carLifeView;
	private Post post;
	private Context context;
	private Bitmap shareBitmap;

	public ShareView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		this.context = context;
		setupButtons();
	}

	public ShareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		setupButtons();
	}

	public ShareView(Context context) {
		super(context);
		
		this.context = context;
		setupButtons();
	}	

	private void setupButtons() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into this layout, so the ids looked up below are children of this view.
		inflater.inflate(R.layout.share_view, this);

		findViewById(R.id.share_send_cancel).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						ShareView.this.setVisibility(View.GONE);
						carLifeView.setCurCarLifeView(null);
					}

				});

		// With global sharing disabled the Facebook button is only hidden; it still receives its
		// listener below.
		if (!AccountManager.getInstance().isGlobalShareEnabled())
			findViewById(R.id.share_send_facebook).setVisibility(View.GONE);
		
		findViewById(R.id.share_send_facebook).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						carLifeView.setCurCarLifeView(null);
						// Without a post nothing is shared, but the panel is still hidden.
						if (post!=null)
							shareToFacebook();
						ShareView.this.setVisibility(View.GONE);
					}
				});
		
		findViewById(R.id.share_send_friend).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						carLifeView.setCurCarLifeView(null);
						if (post!=null)
							shareToWeChatFriend();
						ShareView.this.setVisibility(View.GONE);
					}
				});
		
		findViewById(R.id.share_send_friends).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						carLifeView.setCurCarLifeView(null);
						if (post!=null)
							shareToWeChatMoments();
						ShareView.this.setVisibility(View.GONE);
					}
				});

		findViewById(R.id.share_send_other).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						carLifeView.setCurCarLifeView(null);
						// A null package leaves the intent open to any app that handles plain
						// text. shareAsText itself checks post.
						shareAsText(null);
						ShareView.this.setVisibility(View.GONE);
					}

				});
	}

	private void shareToFacebook() {
		String description = post.author + ": " + post.content;
		String title = "【" + getContext().getString(R.string.app_name) + "】";
		
		ShareLinkContent content = new ShareLinkContent.Builder()
	    .setContentUrl(Uri.parse("http://web.sharing.example/share.html?postid="+post.id))
	    .setContentTitle(title)
	    .setContentDescription(description)
	    .build();
		// The cast requires the view to have been created with an Activity context.
		ShareDialog.show((Activity)context, content);
	}
	
	private void shareToWeChatFriend() {
		String url = "http://web.sharing.example/share.html?postid="+post.id;
		String appName = getContext().getString(R.string.app_name);
		String title = post.author + ": " + post.content;
		// The first argument is false here and true in the moments variant; otherwise both calls
		// take the same kinds of arguments.
		WXManager.getInstance().shareWebPage(false, url, appName, title, shareBitmap,
				true);
	}
	
	private void shareToWeChatMoments() {
		String url = "http://web.sharing.example/share.html?postid="+post.id;
		String title = post.author + ": " + post.content;
		// For moments the bracketed app name is followed by "author: content", so that text
		// appears in two of the arguments.
		String appName = "【" + getContext().getString(R.string.app_name) + "】" + title;
		
		WXManager.getInstance().shareWebPage(true, url, appName, title, shareBitmap,
				true);
	}

	void shareAsText(String mine) {

		String username = "";
		AccountManager.CloudAccount u = AccountManager.getCloudAccount();
		// Logged-in users are named by nickname; otherwise a default name string is used.
		if (u.isLoggedIn())
			username = u.nickname;
		else 
			username = context.getString(R.string.post_share_user_default);
		
		if(post != null) {
			Intent share = new Intent();
			
			// When given, mine restricts the intent to that one package.
			if (mine!=null) {
				share.setPackage(mine);
			}
			share.setAction(Intent.ACTION_SEND);
			
			// The shared text is the title string, the user name, the share message string and
			// then the share link carrying the post id.
			String shareMsg = context.getString(R.string.post_share_user_title)+
					username+ context.getString(R.string.post_share_to_msg);
			
			share.putExtra(
					Intent.EXTRA_TEXT,
					shareMsg+"http://web.sharing.example/share.html?postid="+post.id);
			share.setType("text/plain");
			context.startActivity(share);
		}
	}
	
	public void setCarLifeView(CarLifeView v) {
		carLifeView = v;
	}
	
	public void setShareMsg(Post m, Bitmap shareBitmap) {
		post = m;
		
		this.shareBitmap = shareBitmap;
	}

	@Override
	public void setVisibility(int visibility) {
		// Returning early on an unchanged visibility keeps the enter or exit animations from
		// replaying.
		if (getVisibility() == visibility)
			return;
		
		// Showing the panel plays its enter animation while carLifeView plays the root exit
		// animation, and hiding does the reverse.
		if (visibility == View.VISIBLE) {
			setAnimation(AnimationUtils.loadAnimation(getContext(),
					R.anim.cloudview_enter));
			carLifeView.startAnimation(AnimationUtils.loadAnimation(getContext(),
					R.anim.root_cloudview_exit));
		} else {
			setAnimation(AnimationUtils.loadAnimation(getContext(),
					R.anim.cloudview_exit));
			carLifeView.startAnimation(AnimationUtils.loadAnimation(getContext(),
					R.anim.root_cloudview_enter));
		}
		
		super.setVisibility(visibility);
	}

}
