/*
 * Shows a panel of share targets for files chosen in a PhoneFilesView and sends them out as
 * Android share intents. The owner must call setPhoneFilesView and then setShareData before the
 * panel is shown or any button is tapped, because the click handlers and setVisibility use
 * phoneFilesView, and every share method reads shareUris. Each button handler clears the owner's
 * select mode, hides the panel and then builds an intent from shareType and shareUris.
 */
package com.car.control.browser;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.car.common.util.MimeTypes;
import com.car.control.PhoneFilesView;
import com.car.control.R;
import com.car.control.cloud.AccountManager;

import java.util.ArrayList;

public class PhoneShareView extends RelativeLayout {
	/**
	 * Stays MimeTypes.get(0) until setShareData replaces it.
	 */
	private String shareType = MimeTypes.get(0);
	/**
	 * Set only by setShareData. The share methods read get(0), so it must hold at least one Uri
	 * when a button is tapped.
	 */
	private ArrayList<Uri> shareUris = null;

	private PhoneFilesView phoneFilesView;
	
	public PhoneShareView(Context context) {
		super(context);
		setupViews();
	}
	
	public PhoneShareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	public PhoneShareView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupViews();
	}
	
	/**
	 * Without a package, the chooser lists every app that accepts this type. With a package, it
	 * lists only that app. A single Uri goes out as ACTION_SEND. Two or more go out as
	 * ACTION_SEND_MULTIPLE with the whole list.
	 */
	private void shareToPackage(String packageName) {
		Intent intent = new Intent();
		if (packageName != null) {
			intent.setPackage(packageName);
		}
		intent.setType(shareType);
		if (shareUris.size() > 1) {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.putExtra(Intent.EXTRA_STREAM, shareUris);
		} else {
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, shareUris.get(0));
		}
		// Any failure to start the activity is only printed, so the panel has already been hidden
		// and the tap seems to do nothing.
		try {
			((Activity) getContext())
					.startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_flie)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setupViews() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into this layout itself, so the findViewById calls below search the inflated
		// children.
		inflater.inflate(R.layout.phone_share_view, this);

		findViewById(R.id.phoneshare_send_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				phoneFilesView.setSelectMode(false);
				phoneFilesView.hideShareView();
			}
		});
		
		findViewById(R.id.phoneshare_send_carlife).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				phoneFilesView.setSelectMode(false);
				// Calls this view's own setVisibility instead of hideShareView, so the exit
				// animations below still run. The owner's current view is then cleared before the
				// in-app activity starts.
				PhoneShareView.this.setVisibility(View.GONE);
				phoneFilesView.setCurPhoneFilesView(null);
				shareToCarLife();
			}
		});
		
		// The two global-share buttons are shown and wired only when global share is enabled at
		// construction time. Otherwise they keep their visibility from the layout and get no
		// listener.
		if( AccountManager.getInstance().isGlobalShareEnabled() ){
			findViewById(R.id.phoneshare_send_facebook).setVisibility(View.VISIBLE);  
			findViewById(R.id.phoneshare_send_facebook).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					phoneFilesView.setSelectMode(false);
					phoneFilesView.hideShareView();
					shareToFacebook();
				}
			});
		
			findViewById(R.id.phoneshare_send_youtube).setVisibility(View.VISIBLE); 
			findViewById(R.id.phoneshare_send_youtube).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					phoneFilesView.setSelectMode(false);
					phoneFilesView.hideShareView();
					shareToYouTube();
				}
			});
		}
		
		findViewById(R.id.phoneshare_send_friend).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				phoneFilesView.setSelectMode(false);
				phoneFilesView.hideShareView();
				shareToWeChatFriend();
			}
		});
		
		findViewById(R.id.phoneshare_send_friends).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				phoneFilesView.setSelectMode(false);
				phoneFilesView.hideShareView();
				shareToWeChatMoments();
			}
		});
		
		findViewById(R.id.phoneshare_send_other).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				phoneFilesView.setSelectMode(false);
				// Unlike the other buttons, the chooser is opened before the panel is hidden.
				shareToOther();
				phoneFilesView.hideShareView();
			}
		});
	}
	
	/**
	 * Sends to an activity in the com.car.control package: EditVideoActivity for MimeTypes.get(2)
	 * and SendPhotoActivity for MimeTypes.get(1). For any other type, no component is set, and the
	 * intent is started directly without a chooser.
	 */
	private void shareToCarLife() {
		Intent intent = new Intent();
		intent.setType(shareType);
		intent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.tip_share_view_title));
		if (shareUris.size() > 1) {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.putExtra(Intent.EXTRA_STREAM, shareUris);
		} else {
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, shareUris.get(0));
		}
		if (shareType.equals(MimeTypes.get(2))) {
			intent.setComponent(new ComponentName("com.car.control", "com.car.control.share.EditVideoActivity"));
		} else if(shareType.equals(MimeTypes.get(1)) ) {
			intent.setComponent(new ComponentName("com.car.control", "com.car.control.share.SendPhotoActivity"));
		}
		try {
			((Activity) getContext()).startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Targets a fixed activity in the com.tencent.mm package. It puts the title in both a
	 * "Kdescription" extra and EXTRA_TEXT.
	 */
	private void shareToWeChatFriend() {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
		intent.setType(shareType);
		intent.putExtra("Kdescription", getContext().getString(R.string.tip_share_view_title));
		intent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.tip_share_view_title));
		if (shareUris.size() > 1) {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.putExtra(Intent.EXTRA_STREAM, shareUris);
		} else {
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, shareUris.get(0));
		}
		try {
			((Activity) getContext()).startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as shareToWeChatFriend, but it targets the timeline activity of that package.
	 */
	private void shareToWeChatMoments() {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.tencent.mm",
				"com.tencent.mm.ui.tools.ShareToTimeLineUI"));
		intent.setType(shareType);
		intent.putExtra("Kdescription", getContext().getString(R.string.tip_share_view_title));
		intent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.tip_share_view_title));
		if (shareUris.size() > 1) {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.putExtra(Intent.EXTRA_STREAM, shareUris);
		} else {
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, shareUris.get(0));
		}
		try {
			((Activity) getContext()).startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void shareToOther() {
		shareToPackage(null);
	}
	
	/**
	 * Always uses MimeTypes.get(2), whatever shareType is, and sends only the first Uri, even when
	 * several are selected. With an empty list, no action or stream is set.
	 */
	public void shareToYouTube() {
		Intent intent = new Intent();
		intent.setPackage("com.google.android.youtube");
		intent.setType(MimeTypes.get(2));
		if (shareUris.size() > 0) {
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, shareUris.get(0));
		}
		try {
			((Activity) getContext())
					.startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_flie)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void shareToFacebook() {
		shareToPackage("com.facebook.katana");
	}

	public void setPhoneFilesView(PhoneFilesView phoneFilesView) {
		this.phoneFilesView = phoneFilesView;
	}
	
	/**
	 * Only MimeTypes.get(2) and MimeTypes.get(1) change the buttons. For example, with get(2) the
	 * friend button shows and the friends button hides. For any other type, the buttons keep
	 * whatever visibility they had before.
	 */
	public void setShareData(String shareType, ArrayList<Uri> uris) {
		this.shareType = shareType;
		this.shareUris = uris;
		
		if (shareType.equals(MimeTypes.get(2))) {
			findViewById(R.id.phoneshare_send_friend).setVisibility(View.VISIBLE);
			findViewById(R.id.phoneshare_send_friends).setVisibility(View.GONE);
			// With global share off, the youtube button is left as it was, so it was never given a
			// listener.
			if( AccountManager.getInstance().isGlobalShareEnabled() ){
				findViewById(R.id.phoneshare_send_youtube).setVisibility(View.VISIBLE);	
			} 
		} else  if(shareType.equals(MimeTypes.get(1)) ) {
			findViewById(R.id.phoneshare_send_friend).setVisibility(View.VISIBLE);
			findViewById(R.id.phoneshare_send_friends).setVisibility(View.VISIBLE);
			findViewById(R.id.phoneshare_send_youtube).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void setVisibility(int visibility) {
		// Animations run only on a real change, so setting the same visibility twice does nothing,
		// not even the super call.
		if (getVisibility() != visibility) {
			if (visibility == View.VISIBLE) {
				// The enter animation is attached to this panel, while the owner PhoneFilesView
				// runs the matching exit animation at the same time. The pairing is reversed when
				// the panel hides.
				setAnimation(AnimationUtils.loadAnimation(
						getContext(), R.anim.cloudview_enter));
				phoneFilesView.startAnimation(AnimationUtils.loadAnimation(
						getContext(), R.anim.root_cloudview_exit));
			} else {
				setAnimation(AnimationUtils.loadAnimation(
						getContext(), R.anim.cloudview_exit));
				phoneFilesView.startAnimation(AnimationUtils.loadAnimation(
						getContext(), R.anim.root_cloudview_enter));
			}
			
			super.setVisibility(visibility);
		}
	}
}
