package com.car.control.share;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.car.cloud.WebSocketUtil;
import com.car.control.util.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The comments of CarLife posts on the cloud server. The account signs a request with the hash of its id.
 */
public class CommentService {
	public interface CommentListener {
		/** On the UI thread: the comment at position was deleted on the server, or not. */
		void onCommentDeleted(int position, boolean deleted);
	}

	private final CommentListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public CommentService(CommentListener listener) {
		this.listener = listener;
	}

	/** Deletes the account's own comment cmtid of post postid. */
	public void deleteComment(String userId, long cmtid, long postid, final int position) {
		String url = String.format(Locale.US, "https://api.service.example/carlife/comment/delete?userid=%s&cmtid=%d&postid=%d&sign=%s",
				Uri.encode(userId), cmtid, postid, WebSocketUtil.getInstance().nativeGetHash(userId));
		HttpHelper.getInstance().get(url, new HttpHelper.HttpCallback() {
			@Override
			public void onHttpResponse(String result) {
				boolean ok = false;
				try {
					ok = result != null && new JSONObject(result).optInt("ret", -1) == 0;
				} catch (JSONException e) {
				}
				final boolean deleted = ok;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onCommentDeleted(position, deleted);
					}
				});
			}
		});
	}
}
