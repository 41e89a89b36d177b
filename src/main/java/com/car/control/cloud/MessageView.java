/*
 * Shows a text chat between the account and the current default device. Message rows are inflated
 * into a LinearLayout inside a scroll view, and the messages list keeps the shown messages oldest
 * first. Becoming visible or picking a device clears both, then loads and draws a page from
 * storage. Scrolling to the top posts a delayed what=100 message, whose handler prepends an older
 * page and redraws every row. Sending draws a "Sending..." placeholder, keyed by message id in
 * sendingViews, which onMessageSent later swaps for a final row at the same position; AlarmMonitor
 * chat notices refresh the options menu until onDetached unregisters the listener.
 */
package com.car.control.cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.car.cloud.CloudData;
import com.car.cloud.CloudData.CloudMessage;
import com.car.cloud.CloudData.CloudNotice;
import com.car.cloud.CloudData.DeviceInfo;
import com.car.cloud.CloudStorage;
import com.car.cloud.WebSocketUtil;
import com.car.control.CarControlActivity;
import com.car.control.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class MessageView extends BaseCloudView implements MyScrollView.ScrollViewListener {

	private static final String TAG = "CarSvc_MessageView";

	/**
	 * Holds one RelativeLayout wrapper per shown row, in the same order as messages; onMessageSent
	 * relies on these child indexes to put a final row back where its placeholder was.
	 */
	private LinearLayout messageContainer;
	private EditText messageInput;
	private MyScrollView scrollView;

	/**
	 * Index 0 is the oldest shown message, and the what=100 handler uses it as the paging cursor;
	 * the list is cleared and reloaded whenever the panel becomes visible or another device is
	 * picked.
	 */
	private ArrayList<CloudData.CloudMessage> messages = new ArrayList<CloudData.CloudMessage>();

	/**
	 * showMessages compares msg.from with this to choose a sent or received row; it holds the
	 * empty string until setUnionid is called.
	 */
	private String unionid = "";

	/**
	 * Maps a stored message id to the wrapper shown while its send is pending, either the
	 * placeholder or the row redrawn in its place; onMessageSent removes the entry.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Long, View> sendingViews = new HashMap<Long, View>();

	/**
	 * Bound to the looper of the thread that constructs the view; paging requests, scrolls and
	 * menu refreshes all run through it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 100:
				// load older messages in front of the current ones
				Log.d(TAG, "Trigger more msg");
				// An alias of the field, not a copy, so the addAll below changes messages itself.
				ArrayList<CloudMessage> oldMsgs = messages;
				if (oldMsgs != null && oldMsgs.size() > 0) {
					CloudStorage storage =  AccountManager.getStorage();
					if (storage != null) {
						String deviceKey = "";
						DeviceInfo curDevice = storage.getDefaultDevice();
						if (curDevice != null) {
							deviceKey = curDevice.sn;
						}
						// Without a default device nothing is loaded and the shown list stays as
						// it is.
						if (!deviceKey.equals("")) {
							// Page of up to 10 "text" messages, using the oldest shown time as the
							// cursor. The page starts at that second, less the rows of it already
							// shown, so none sent in the same second is skipped.
							long before = oldMsgs.get(0).time;
							int shown = 0;
							for (CloudMessage m : oldMsgs) {
								shown += m.time == before ? 1 : 0;
							}
							// Example: if two shown rows have the oldest time 1000, the call
							// passes 1001 with a limit of 12; the loop below drops those two by
							// id, leaving at most 10 new messages.
							List<CloudData.CloudMessage> moreMsgs = storage.loadMessages(deviceKey, before + 1, 10 + shown, "text");
							// Only shown rows with the cursor time can come back in this page, so
							// the inner loop runs just for them and removes any page entry with
							// the same id.
							for (CloudMessage m : oldMsgs) {
								for (Iterator<CloudData.CloudMessage> it = moreMsgs.iterator(); m.time == before && it.hasNext();) {
									if (it.next().id == m.id) {
										it.remove();
									}
								}
							}
							// With nothing new, the container and the scroll position are left
							// untouched.
							if (moreMsgs.size() > 0) {
								// Sorted with the same comparator as the other loads, so the
								// prepended block follows the same order as the rest of the list.
								Collections.sort(moreMsgs, new MessageTimeComparator());

								messages.addAll(0, moreMsgs);

								// The whole container is rebuilt because rows are only ever
								// appended; fastScroll false keeps addMessageView from jumping to
								// the bottom.
								messageContainer.removeAllViews();
								showMessages(messages, false);
								// scroll
								handler.postDelayed(new Runnable() {

									@Override
									public void run() {
										// Moving to y=1, just off the top, means the next drag
										// upward reaches y=0 again, so onScrolled can ask for
										// another page.
										scrollView.scrollTo(0, 1);
									}
								}, 200);
							}
						}
					}
				}
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Each constructor inflates the layout and wires the views and listeners through initViews.
	 */
	public MessageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public MessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public MessageView(Context context) {
		super(context);
		initViews();
	}

	/**
	 * Rounds density × dp to the nearest pixel; e.g. 10 dp at density 2.75 gives (int)(27.5 + 0.5)
	 * = 28.
	 */
	private int dpToPx(float dp) {
		return (int) (getContext().getResources().getDisplayMetrics().density * dp + 0.5f);
	}

	/**
	 * Builds a right-aligned row like addSentMessage, but with the typed text and a "Sending..."
	 * label. It appends the row and returns its wrapper so the caller can key it in sendingViews.
	 */
	@SuppressLint("InflateParams")
	private View createSendingItem(String msg, boolean scrollToBottom) {

		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View view = inflater.inflate(R.layout.msg_item, null);
		view.setBackgroundResource(R.drawable.message_your);

		TextView forShow = (TextView) view.findViewById(R.id.content);
		forShow.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		forShow.setText(msg);
		forShow.setTextSize(18);
		forShow.setPadding(dpToPx(10), 0, dpToPx(10), 0);
		forShow.setTextColor(getContext().getResources().getColor(R.color.voice_string_color));

		forShow = (TextView) view.findViewById(R.id.sendtime);
		forShow.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		forShow.setText("Sending...");
		forShow.setTextSize(10);
		forShow.setPadding(dpToPx(10), 0, dpToPx(10), 0);
		forShow.setTextColor(getContext().getResources().getColor(R.color.voice_string_color));

		final AlphaAnimation fadeIn = new AlphaAnimation(0, 1);// alpha start, alpha end, accept 2 number from 0-1, 0.0f for transparent and 1.0f for opaque
		fadeIn.setInterpolator(new LinearInterpolator());
		fadeIn.setDuration(500);// animation time
		view.startAnimation(fadeIn);

		// The wrapper lets ALIGN_PARENT_RIGHT push the bubble to the right edge; the wrapper, not
		// the bubble, is what the container holds and what callers remove.
		final RelativeLayout parent = new RelativeLayout(getContext());
		parent.setBackgroundDrawable(null);
		parent.setPadding(0, dpToPx(5), 0, dpToPx(5));
		final RelativeLayout.LayoutParams layoutparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		parent.addView(view, layoutparam);

		addMessageView(parent, scrollToBottom);

		return parent;
	}

	/**
	 * Takes seconds since the epoch, matching message.time, and multiplies by 1000L in long
	 * arithmetic to get the milliseconds Date needs; the text uses the default time zone.
	 */
	private String formatTime(long sec) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(sec * 1000L);
		return sdf.format(date);
	}

	private void removeMessageView(View view) {
		messageContainer.removeView(view);
	}

	/**
	 * New rows always go at the end; onMessageSent moves a row afterwards when it must sit
	 * elsewhere.
	 */
	private void addMessageView(View view, boolean scrollToBottom) {
		android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		messageContainer.addView(view, lp);
		if (scrollToBottom) {
			scrollToBottom();
		}
	}

	private void showMessages(ArrayList<CloudData.CloudMessage> messages, boolean fastScroll) {
		if (messages != null) {
			for (CloudData.CloudMessage msg : messages) {
				// Messages whose sender equals unionid go to addSentMessage; all others go to
				// addReceivedMessage, which also marks them read.
				if (unionid.equals(msg.from)) {
					addSentMessage(msg, fastScroll);
				} else {
					addReceivedMessage(msg, fastScroll);
				}
			}
		}
	}

	/**
	 * The click handler reads messageInput only when clicked, so assigning the field after setting
	 * the listener works. The AlarmMonitor listener added here stays registered until onDetached.
	 */
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.message_fragment, this);

		// send message button
		findViewById(R.id.message_send).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);

				final String msg = messageInput.getText().toString();
				// Only the exact empty string is rejected; text made only of spaces is sent as it
				// is.
				if (msg.equals("")) {
					Toast.makeText(getContext(), R.string.tip_no_input, Toast.LENGTH_SHORT).show();
				} else {

					String deviceKey = "";
					CloudStorage storage =  AccountManager.getStorage();
					if (storage != null) {
						DeviceInfo curDevice = storage.getDefaultDevice();
						if (curDevice != null) {
							deviceKey = curDevice.sn;
						}
					}
					if (deviceKey.equals("")) {
						Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found, Toast.LENGTH_SHORT).show();
					} else {

						// create init storage message
						final CloudMessage message = new CloudMessage();
						message.to = deviceKey;
						message.content = msg;
						message.type = "text";
						// Seconds, not milliseconds, to match formatTime and the paging cursor.
						message.time = System.currentTimeMillis()/1000;
						// The row id (message.id, set when it is stored) keys the placeholder in
						// sendingViews; -1 means nothing was stored or sent.
						long requestId = WebSocketUtil.getInstance().sendStoredMessage(message, new WebSocketUtil.ReplyCallback() {

							@Override
							public void onReply(int code, JSONObject json, byte[] data) {
								// A missing reply or one without ret counts as a failure; only ret
								// 0 marks the message as sent.
								int ret = -1;
								if (json != null) {
									ret = json.optInt("ret", -1);
								}

								Log.d(TAG, "SendMsg ret :" + ret);
								onMessageSent(message, ret == 0);
							}
						});

						// Drawn after the send call returns, so message.id already holds the
						// stored row id when it is put in sendingViews.
						View view = createSendingItem(msg, true);
						sendingViews.put(message.id, view);
						// Added at once, so paging and the duplicate check in onMessageReceived
						// see it before any reply comes.
						messages.add(message);
						// No reply will come for -1, so the failure is shown right away; this also
						// removes the sendingViews entry.
						if (requestId == -1) {
							onMessageSent(message, false);
						}

						messageInput.setText("");
					}
				}
			}
		});

		messageInput = (EditText) findViewById(R.id.message_adit);
		scrollView = (MyScrollView) findViewById(R.id.message_scrollview);
		scrollView.setScrollViewListener(this);

		messageContainer = (LinearLayout) findViewById(R.id.message_linearlayout);

		AlarmMonitor.getInstance().addListener(messageListener);
	}

	/**
	 * Draws a right-aligned row for a message from this account. The time label shows the failure
	 * text for status -1, which onMessageSent sets on failure, and the send time otherwise.
	 */
	@SuppressLint("InflateParams")
	private void addSentMessage(CloudMessage m, boolean scrollToBottom) {

		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View view = inflater.inflate(R.layout.msg_item, null);
		view.setBackgroundResource(R.drawable.message_your);

		TextView forShow = (TextView) view.findViewById(R.id.content);
		forShow.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		forShow.setText(m.content);
		forShow.setTextSize(18);
		forShow.setPadding(dpToPx(10), 0, dpToPx(10), 0);
		forShow.setTextColor(getContext().getResources().getColor(R.color.voice_string_color));

		forShow = (TextView) view.findViewById(R.id.sendtime);
		forShow.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		forShow.setText(m.status == -1 ? getContext().getString(R.string.message_send_failed) : formatTime(m.time));
		forShow.setTextSize(10);
		forShow.setPadding(dpToPx(10), 0, dpToPx(10), 0);
		forShow.setTextColor(getContext().getResources().getColor(R.color.voice_string_color));

		final AlphaAnimation fadeIn = new AlphaAnimation(0, 1);// alpha start, alpha end, accept 2 number from 0-1, 0.0f for transparent and 1.0f for opaque
		fadeIn.setInterpolator(new LinearInterpolator());
		fadeIn.setDuration(500);// animation time
		view.startAnimation(fadeIn);

		final RelativeLayout parent = new RelativeLayout(getContext());
		parent.setBackgroundDrawable(null);
		parent.setPadding(0, dpToPx(5), 0, dpToPx(5));
		final RelativeLayout.LayoutParams layoutparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		parent.addView(view, layoutparam);

		// A row drawn again while its message is still being sent stands in for its placeholder.
		if (m.status == 1 && sendingViews.containsKey(m.id)) {
			forShow.setText("Sending...");
			sendingViews.put(m.id, parent);
		}
		addMessageView(parent, scrollToBottom);
	}

	/**
	 * Marks each received message read before drawing it, so rows drawn during page loads are
	 * counted as read too; the row is left-aligned with white text.
	 */
	@SuppressLint("InflateParams")
	private void addReceivedMessage(CloudMessage m, boolean scrollToBottom) {

		AlarmMonitor.getInstance().markRead(m);

		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View view = inflater.inflate(R.layout.msg_item, null);
		view.setBackgroundResource(R.drawable.message_my);

		TextView forShow = (TextView) view.findViewById(R.id.content);
		forShow.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		forShow.setText(m.content);
		forShow.setTextSize(18);
		forShow.setPadding(dpToPx(10), 0, dpToPx(10), 0);
		forShow.setTextColor(getContext().getResources().getColor(R.color.white));

		forShow = (TextView) view.findViewById(R.id.sendtime);
		forShow.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		forShow.setText(formatTime(m.time));
		forShow.setTextSize(10);
		forShow.setPadding(dpToPx(10), 0, dpToPx(10), 0);
		forShow.setTextColor(getContext().getResources().getColor(R.color.white));

		final AlphaAnimation fadeIn = new AlphaAnimation(0, 1);// alpha start, alpha end, accept 2 number from 0-1, 0.0f for transparent and 1.0f for opaque
		fadeIn.setInterpolator(new LinearInterpolator());
		fadeIn.setDuration(500);// animation time
		view.startAnimation(fadeIn);

		final RelativeLayout parent = new RelativeLayout(getContext());
		parent.setBackgroundDrawable(null);
		parent.setPadding(0, dpToPx(5), 0, dpToPx(5));
		final RelativeLayout.LayoutParams layoutparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		parent.addView(view, layoutparam);

		addMessageView(parent, scrollToBottom);
	}

	/**
	 * Posted so the scroll runs after the current call returns and the rows just added can be laid
	 * out; fullScroll(FOCUS_DOWN) moves to the end.
	 */
	private void scrollToBottom() {
		handler.post(new Runnable() {
			public void run() {
				scrollView.fullScroll(View.FOCUS_DOWN);

			}
		});
	}

	/**
	 * invalidateOptionsMenu exists from API 14 on; older versions get no refresh. The context must
	 * be a CarControlActivity, or the cast throws.
	 */
	private void refreshOptionsMenu() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			((CarControlActivity) getContext()).invalidateOptionsMenu();
		}
	}

	/**
	 * Orders by time, oldest first; in the same second, in the order they were stored.
	 */
	public static class MessageTimeComparator implements Comparator<CloudData.CloudMessage> {
		// time asc
		public int compareByTime(CloudData.CloudMessage d1, CloudData.CloudMessage d2) {
			// Long.compare avoids the overflow a subtraction could hit. Example: equal times with
			// ids 9 and 7 put id 7 first; times 4 and 5 put time 4 first whatever the ids.
			return d1.time != d2.time ? Long.compare(d1.time, d2.time) : Long.compare(d1.id, d2.id);
		}

		@Override
		public int compare(CloudData.CloudMessage d1, CloudData.CloudMessage d2) {
			return compareByTime(d1, d2);
		}
	}

	/**
	 * AlarmMonitor calls this when chat notices change; the work is posted to handler, and the
	 * menu is rebuilt only while the panel is visible.
	 */
	private AlarmMonitor.CloudMessageListener messageListener = new AlarmMonitor.CloudMessageListener() {

		@Override
		public void onChatNotifyChanged() {
			super.onChatNotifyChanged();

			handler.post(new Runnable() {

				@Override
				public void run() {
					if (getVisibility() == View.VISIBLE) {
						refreshOptionsMenu();
					}
				}
			});

		}
	};

	public void unregisterListener() {
		AlarmMonitor.getInstance().removeListener(messageListener);
	}

	@Override
	public void onDetached() {
		// Stops AlarmMonitor from calling this view; initViews registers only once per instance,
		// so attaching again does not register again.
		unregisterListener();
	}

	/**
	 * Only draws while visible and only for messages whose sender equals the default device's sn;
	 * other messages are ignored here.
	 */
	public void onMessageReceived(CloudMessage message) {
		if (getVisibility() == View.VISIBLE) {
			final String sender = message.from;
			String deviceKey = "";
			CloudStorage storage =  AccountManager.getStorage();
			if (storage != null) {
				DeviceInfo curDevice = storage.getDefaultDevice();
				if (curDevice != null) {
					deviceKey = curDevice.sn;
				}
				if (!deviceKey.equals("")) {
					if (sender.equals(deviceKey)) {
						// it may be stored, and so shown, before it is announced
						for (CloudMessage m : messages) {
							if (m.id == message.id) {
								return;
							}
						}
						messages.add(message);
						addReceivedMessage(message, true);
					}

				}
			}
		}
	}

	/**
	 * The row takes the placeholder's place (an answer may have come below it meanwhile): with its
	 * time when sent, marked failed otherwise. The message is in the list from the moment it is
	 * sent; with no placeholder shown, the chat was switched to another device meanwhile.
	 */
	public void onMessageSent(CloudMessage message, boolean successful) {
		message.status = successful ? 0 : -1;
		// Copies the status onto the list entry with the same id, which may be a different object
		// from message once the list has been reloaded from storage.
		for (CloudMessage m : messages) {
			m.status = m.id == message.id ? message.status : m.status;
		}
		View v = sendingViews.remove(message.id);
		// A null view, or one no longer in the container, gives -1.
		int at = messageContainer.indexOfChild(v);
		if (at < 0) {
			return;
		}
		removeMessageView(v);
		addSentMessage(message, true);
		// addSentMessage always appends, so the new row is the last child. Example: a placeholder
		// at index 3 of 5 is removed (4 left), the append makes 5, and the last child moves to
		// index 3.
		View row = messageContainer.getChildAt(messageContainer.getChildCount() - 1);
		messageContainer.removeView(row);
		messageContainer.addView(row, at);
	}

	@Override
	public void onScrolled(MyScrollView scrollView, int x, int y, int oldx, int oldy) {
		Log.d(TAG, "x=" + x + ", y=" + y + ", oldx = " + oldx + ", oldy=" + oldy);
		// reached the top: load older messages after a short delay
		if (y == 0) {
			// Dropping any pending request first means repeated hits of the top within 500 ms
			// cause a single load.
			handler.removeMessages(100);
			handler.sendEmptyMessageDelayed(100, 500);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {

		inflater.inflate(R.menu.message_menu, menu);

		// The chat notices, the type passed to DevicePicker.show. The highlight is posted so it
		// runs after the menu is built.
		List<CloudNotice> newMsgs = AlarmMonitor.getInstance().getNotices().get(AlarmMonitor.NOTICE_CHAT);
		if (newMsgs != null && newMsgs.size() > 0) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					DevicePicker.showMenuHint(getContext(), R.id.message_device);

				}
			});
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		int id = item.getItemId();
		// The callback reads the default device from storage, not the picked item, and rebuilds
		// the panel the same way setVisibility does.
		if (id == R.id.message_device) {
			DevicePicker.show(getContext(), AlarmMonitor.NOTICE_CHAT, new DevicePicker.OnDevicePickedListener() {

				@Override
				public void onDevicePicked(DeviceItem item) {
					messageContainer.removeAllViews();
					messages.clear();

					CloudStorage storage =  AccountManager.getStorage();
					if (storage != null) {
						String deviceKey = "";
						DeviceInfo curDevice = storage.getDefaultDevice();
						if (curDevice != null) {
							deviceKey = curDevice.sn;
						}
						if (!deviceKey.equals("")) {
							List<CloudData.CloudMessage> moreMsgs = storage.loadMessages(deviceKey,
									-1, 10, "text");
							// Sorted oldest first, so the newest row ends up at the bottom, and
							// fastScroll true scrolls to it.
							Collections.sort(moreMsgs, new MessageTimeComparator());

							messages.addAll(moreMsgs);

							showMessages(messages, true);
						}
					}
				}
			});
			result = true;
		}
		return result;
	}

	/**
	 * Only rows drawn afterwards use the new value; rows already shown keep their side until the
	 * next reload.
	 */
	public void setUnionid(String unionid) {
		this.unionid = unionid;
	}

	@Override
	public void setVisibility(int visibility) {
		// Only a real change is acted on, so setting VISIBLE again does not reload. Placeholders
		// cleared here leave the container, so onMessageSent later skips them.
		if (getVisibility() != visibility) {
			super.setVisibility(visibility);

			if (visibility == View.VISIBLE) {
				CloudStorage storage =  AccountManager.getStorage();
				// Cleared even when storage or a device is missing, so the panel never shows rows
				// from before it was hidden.
				messageContainer.removeAllViews();
				messages.clear();
				if (storage != null) {
					String deviceKey = "";
					DeviceInfo curDevice = storage.getDefaultDevice();
					if (curDevice != null) {
						deviceKey = curDevice.sn;
					}
					if (!deviceKey.equals("")) {
						List<CloudData.CloudMessage> moreMsgs = storage.loadMessages(deviceKey,
								-1, 10, "text");
						Collections.sort(moreMsgs, new MessageTimeComparator());

						messages.addAll(moreMsgs);

						showMessages(messages, true);
					}
				}
			}
		}
	}
}
