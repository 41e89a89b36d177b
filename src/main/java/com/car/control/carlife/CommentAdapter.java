/*
 * Binds comments to list rows showing avatar, author name, timestamp, an optional reply prefix and
 * a delete button. The button is visible only when the logged-in account wrote the comment.
 * Tapping it opens a confirmation dialog, and confirming passes the login key, comment id, post id
 * and row position to the CommentService supplied by the caller. The comment list is held by
 * reference and read at every bind.
 */
package com.car.control.carlife;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.car.control.R;
import com.car.control.cloud.AccountManager;
import com.car.control.share.Comment;
import com.car.control.share.CommentService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 定义适配器
 */
public class CommentAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Same list the caller passed in; the adapter never copies or modifies it.
	 */
	private List<Comment> comments;
	private CommentService commentService;
	private AccountManager.CloudAccount currentUser;

	/**
	 * 定义构造器
	 */
	public CommentAdapter(Context context, CommentService commentService, List<Comment> comments) {
		this.context = context;
		this.comments = comments;
		this.commentService = commentService;
		
		// The account is read once here, and its id signs the deletes. The delete button
		// check below reads the account again on every bind.
		currentUser = AccountManager.getCloudAccount();
	}

	public Comment getComment(int position) {
		return comments.get(position);
	}
	
	/**
	 * Only the positive button reaches the service; the neutral button just dismisses. The
	 * position argument is passed to deleteComment unchanged.
	 */
	public void confirmDelete(final long cmtid, final long postid, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.quit_title);
		builder.setMessage(R.string.comment_delete_confirm);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// The login key comes from the account object captured in the constructor, not
				// from a fresh lookup at confirm time.
				commentService.deleteComment(currentUser.loginKey, cmtid, postid, position);
			}
			
		});

		builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
			
		});
		builder.create().show();
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return getComment(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A holder is created only when a new row is inflated. A recycled convertView is expected
		// to carry the tag set here.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.comment_item, null);

			holder.authorImage = (ImageView) convertView.findViewById(R.id.comment_item_authorimg);
			holder.authorName = (TextView) convertView.findViewById(R.id.comment_item_author);
			holder.timeText = (TextView) convertView.findViewById(R.id.comment_item_time);
			holder.messageText = (TextView) convertView.findViewById(R.id.comment_item_msg);
			holder.deleteButton = convertView.findViewById(R.id.comment_item_delete);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Comment comment = getComment(position);
		
		Glide.with(context).load(comment.authorAvatar)
		.placeholder(R.drawable.head_img).error(R.drawable.head_img).override(200, 200).into(holder.authorImage);
		holder.authorName.setText(comment.authorName + "");

		// comment.time is in seconds, hence the multiplication by 1000. The pattern uses the
		// default locale, which the lint suppression above allows.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		holder.timeText.setText(formatter.format(new Date(comment.time*1000L)) + "");

		String at = comment.replyUserId != 0 ? String.format(context.getString(R.string.comment_at),
				comment.replyUserName) : "";
		holder.messageText.setText(at + comment.content);
		
		// only the logged-in author may delete the comment
		AccountManager.CloudAccount user = AccountManager.getCloudAccount();
		// Both branches set visibility because rows are recycled: a row that showed the button for
		// one comment must hide it for the next.
		if (user!=null && user.isLoggedIn() && user.authorId==comment.authorId) {
			holder.deleteButton.setVisibility(View.VISIBLE);
		} else {
			holder
			.deleteButton
			.setVisibility(View.GONE);
		}
		
		// Replaced on every bind, so the listener captures this row's comment and position, not
		// those of whatever row the view showed before.
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDelete(comment.commentId, comment.postId, position);
			}
			
		});

		return convertView;
	}

	final class ViewHolder {
		ImageView authorImage;
		TextView authorName;
		TextView timeText;
		TextView messageText;
		View deleteButton;
	}

}
