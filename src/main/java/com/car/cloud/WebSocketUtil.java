/*
 * Keeps one WebSocket session to a cloud server for a client whose clientType is 1 (device side)
 * or 2 (user side), and turns its traffic into request callbacks and listener events. Public
 * request methods build a JSON parameter and call sendRequest, which numbers the request, stores
 * any ReplyCallback in pendingReplies under that number, and queues the text for the work thread.
 * MessageHandler runs opening, sending, heartbeats and closing on that HandlerThread. Incoming
 * text, binary and fragmented frames become a JSON header plus an optional payload for
 * handleServerMessage, which first lets deliverReply match a pending callback and otherwise routes
 * by the "f" field to handlers that update CloudStorage and notify CloudEventDispatcher. Callbacks
 * are posted to mainHandler, and closing the socket fails every pending callback with code 100 and
 * a null reply.
 */
package com.car.cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.Framedata.Opcode;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.car.control.cloud.AccountManager;
import com.car.control.cloud.AlarmMonitor;
import com.media.tool.GpsPoint;

public class WebSocketUtil {
	/**
	 * Message codes handled by MessageHandler; the two timer codes are delayed messages that are
	 * always removed before being posted again, so at most one of each is pending.
	 */
	private static final int WS_MSG_OPEN = 1000;
	private static final int WS_MSG_SENDBINARY = 1001;
	private static final int WS_MSG_SENDMESSAGE = 1002;
	private static final int WS_MSG_DISCONNECT = 1003;
	private static final int WS_MSG_HEARTBEAT = 1010;
	private static final int WS_MSG_KEEPALIVE_TIMEOUT = 1022;

	/**
	 * Sent as the "p" field of the userlogin request.
	 */
	private static final int ODIN_PROTOCOL_MAJOR = 100; // 主版本号,老版本不处理新版的消息

	/**
	 * Sent alone as the whole heartbeat frame, and matched against the "f" field of incoming
	 * messages, where it cancels the keepalive timeout.
	 */
	private static final String KEEPLIVE_CMD = "k";
	/**
	 * Milliseconds the work thread waits for a "k" reply after a heartbeat before it closes the
	 * socket.
	 */
	private static final int KEEPLIVE_TIMEOUT = 10000;

	private final static String TAG = "CarSvc_" + WebSocketUtil.class.getSimpleName();
	/**
	 * Used as a request command name, as a parameter key holding the sub-command, and as the "f"
	 * value that handleServerMessage routes to handleCmd.
	 */
	private final String HW_CMD = "cmd";

	/**
	 * Set by the constructor and again by init; null until init has run.
	 */
	private static WebSocketUtil instance = null;
	// 1: 设备端, 2: 用户端
	private int clientType;
	/**
	 * Owns socket and both heartbeat timers; the methods marked for the work thread read and
	 * replace socket without a lock.
	 */
	private HandlerThread workThread;
	private Handler workHandler;
	private CloudEventDispatcher listener;
	/**
	 * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
	 * that calls init; every dispatchReply runs there.
	 */
	private Handler mainHandler;
	private Context context;

	/**
	 * The current client, or null when closed. Each WsClient callback compares itself with this
	 * field, so a client that closeSocket has cleared or openSocket has replaced closes itself and
	 * ignores later events.
	 */
	private WsClient socket;

	// 心跳间隔(毫秒), 登录应答后更新
	private long heartbeatTimeout = 60 * 1000;
	/**
	 * Last request number handed out, read and changed only while holding the pendingReplies lock;
	 * a relay request with a callback advances it by two.
	 */
	private long requestSeq = 0;

	/**
	 * Maps a request number to the callback waiting for it; every access synchronizes on this map,
	 * because request methods may run on any thread.
	 */
	@SuppressLint("UseSparseArrays")
	private final HashMap<Long, ReplyCallback> pendingReplies = new HashMap<Long, ReplyCallback>();

	/**
	 * Collects the fragments of one message. The opcode comes from the first fragment, because
	 * later ones carry CONTINUOUS; header caches the parsed JSON head of a binary message while it
	 * is still arriving.
	 */
	private static final class PendingFrame {
		private Framedata frame;
		JSONObject header;

		public Opcode opcode;

		public PendingFrame(Framedata f, Opcode opcode) {
			frame = f;
			this.opcode = opcode;
		}
	}

	/**
	 * Runs every queued socket operation in arrival order on the work thread, so requests go out
	 * in the order sendRequest queued them.
	 */
	final class MessageHandler extends Handler {
		MessageHandler(Looper l) {
			super(l);
		}

		@Override
		public void handleMessage(Message m) {
			switch (m.what) {
			case WS_MSG_OPEN: {
				String url = (String) m.obj;
				openSocket(url);
				break;
			}
			case WS_MSG_SENDBINARY: {
				byte[] data = (byte[]) m.obj;
				sendFrame(null, data);
				break;
			}
			case WS_MSG_SENDMESSAGE: {
				String msgcont = (String) m.obj;
				sendFrame(msgcont, null);
				break;
			}
			case WS_MSG_DISCONNECT:
				closeSocket(null, CLOSE_SOCKET_T_CLOSE_API);
				break;
			// sendFrame re-arms the next heartbeat when the send succeeds, and this arms a
			// 10-second timeout that only a "k" reply removes. On failure sendFrame has already
			// closed the socket, so no timeout is armed.
			case WS_MSG_HEARTBEAT: {
				if (sendFrame(KEEPLIVE_CMD, null)) {
					workHandler.removeMessages(WS_MSG_KEEPALIVE_TIMEOUT);
					workHandler.sendEmptyMessageDelayed(
							WS_MSG_KEEPALIVE_TIMEOUT, KEEPLIVE_TIMEOUT);
				}
				break;
			}
			// No "k" reply within KEEPLIVE_TIMEOUT: the session is treated as dead and closed with
			// the normal close status.
			case WS_MSG_KEEPALIVE_TIMEOUT:
				Log.d(TAG, "Get keepalive response timeout, close ws now!");
				closeSocket(null, CLOSE_SOCKET_T_CLOSE_API);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A relay request with a callback takes two numbers: seq holds this wrapper, and seq+1, sent
	 * as "relayid", holds the caller's own callback, which receives the peer's answers.
	 */
	private final class RelayReplyCallback extends ReplyCallback {
		private long relayId;
		private ReplyCallback replyCallback;

		public RelayReplyCallback(long relayId, ReplyCallback callback) {
			this.relayId = relayId;
			replyCallback = callback;
		}

		/**
		 * ret 0 means the server accepted the relay, so the caller keeps waiting under seq+1. Any
		 * other outcome, an error ret, a missing ret read as -1, or the null reply from
		 * closeSocket, goes to the caller on the main thread, and seq+1 is dropped so the caller
		 * is not told twice. Example: wrapper at 7, caller at 8, reply ret=3: caller gets the
		 * reply and entry 8 is removed.
		 */
		@Override
		public void onReply(final int code, JSONObject reply, byte[] data) {
			if (reply != null) {
				int ret = reply.optInt("ret", -1);
				if (ret == 0) {
					return;
				}
			}
			dispatchReply(replyCallback, code, reply, data);
			cancelReply(relayId + 1);
		}
	}

	/**
	 * retcode is a progress percent: 100 for a final reply or a closed socket, and 0 to 99 for
	 * partial binary data that onFragment reports.
	 */
	public static abstract class ReplyCallback {
		public abstract void onReply(int retcode, JSONObject reply, byte[] data);
	}

	/**
	 * Close reasons passed to closeSocket and reported through onSocketState; onOpen reports 0 for
	 * an open socket.
	 */
	private static final int CLOSE_SOCKET_T_CLOSE_API = 1;
	public static final int CLOSE_SOCKET_T_EXCEPTION = 2;
	/**
	 * Shared by every instance because it is static; starts at the closed value until a socket
	 * opens.
	 */
	private static int socketState = CLOSE_SOCKET_T_CLOSE_API;

	/** The socket's last state as onSocketState reported it: 0 open, 1 closed, 2 failed. */
	public static int getState() {
		return socketState;
	}

	/**
	 * WebSocket client whose callbacks first check that they still belong to the current socket,
	 * then feed parsed messages into handleServerMessage.
	 */
	class WsClient extends WebSocketClient {
		private PendingFrame pendingFrame;

		public WsClient(URI uri) {
			super(uri);
		}

		/**
		 * A complete text message ends any fragment sequence, so pendingFrame is cleared.
		 * Unparsable JSON is dropped, and text is always final, so the percent passed on is 100.
		 */
		@Override
		public void onMessage(String msg) {
			Log.i(TAG, "onMessage : message = " + msg + ", this = " + this);
			if (this != socket) {
				close();
				return;
			}
			pendingFrame = null;
			JSONObject reply;
			try {
				reply = new JSONObject(msg);
			} catch (JSONException e) {
				Log.w(TAG, "onMessage bad json: message = " + msg);
				return;
			}
			handleServerMessage(reply, null, 100);
		}

		/**
		 * A complete binary frame is split into its JSON head and payload by handleBinaryMessage.
		 */
		@Override
		public void onMessage(ByteBuffer bytes) {
			Log.i(TAG, "onMessage : this = " + this);
			if (this != socket) {
				close();
				return;
			}
			pendingFrame = null;
			Log.i(TAG, "onMessage bytes");
			handleBinaryMessage(bytes);
		}

		/**
		 * Appends each fragment to pendingFrame. On the final fragment the whole payload is
		 * handled as a complete message. Before that, a binary message reports partial progress
		 * for the callback matched by its header.
		 */
		@Override
		public void onFragment(Framedata frame) {
			Log.i(TAG, "onFragment : this = " + this);
			if (this != socket) {
				close();
				return;
			}
			Opcode op = frame.getOpcode();
			Log.i(TAG, "onFragment, fin=" + frame.isFin() + ",opcode=" + op);
			if (op == Opcode.CONTINUOUS || op == Opcode.BINARY
					|| op == Opcode.TEXT) {
				if (pendingFrame == null) {
					pendingFrame = new PendingFrame(frame, op);
				} else {
					try {
						pendingFrame.frame.append(frame);
					} catch (Exception e) {
						Log.e(TAG, "append(frame) error", e);
					}
				}

				// A text message goes back through onMessage(String), which runs the socket check
				// again and parses the JSON.
				if (frame.isFin()) {
					if (pendingFrame.opcode == Opcode.BINARY) {
						handleBinaryMessage(pendingFrame.frame.getPayloadData());
					} else if (pendingFrame.opcode == Opcode.TEXT) {
						String str = new String(pendingFrame.frame.getPayloadData().array());
						onMessage(str);
					} else {
						Log.e(TAG, "mPendingFrame.msgType="
								+ pendingFrame.opcode + " Error??????");
					}
					pendingFrame = null;
				} else if (pendingFrame.opcode == Opcode.BINARY) {
					// The header is parsed only once; if it is not complete yet, header stays null
					// and parsing is tried again on the next fragment.
					if (pendingFrame.header == null) {
						pendingFrame.header = parseBinary(pendingFrame.frame
								.getPayloadData());
					}
					if (pendingFrame.header != null) {
						int size = pendingFrame.header.optInt("size");
						ByteBuffer buffer = pendingFrame.frame.getPayloadData();

						// Progress uses the header's "size". Example: size 200000 with 50000 bytes
						// after the header gives 25. Without size, 512 KiB is assumed, so 262144
						// bytes give 50. The cap at 99 matters because deliverReply removes the
						// callback when percent is 100.
						int needed = size;
						if (needed == 0) {
							Log.w(TAG, "miss size field for fragment data");
							needed = 512 * 1024;
						}
						// 分片接收进度, 未完成时最多报告99
						int percent = (int) (100.0 * buffer.remaining() / needed);
						if (percent >= 100)
							percent = 99;
						handleServerMessage(pendingFrame.header, null, percent);
					}
				}
			}
		}

		/**
		 * Socket errors do not touch shared state here; closeOnWorkThread makes the work thread
		 * close the session with the exception status.
		 */
		@Override
		public void onError(Exception e) {
			Log.w(TAG, "onError : this = " + this, e);
			if (this != socket) {
				close();
				return;
			}
			pendingFrame = null;
			closeOnWorkThread(CLOSE_SOCKET_T_EXCEPTION);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			Log.i(TAG, "onClose code=" + code + ",reason=" + reason
					+ ",remote=" + remote + ", this = " + this);
			if (this != socket) {
				return;
			}
			pendingFrame = null;
			closeOnWorkThread(CLOSE_SOCKET_T_CLOSE_API);
		}

		/**
		 * Closes the session on the work thread, which alone sets and clears socket, if this client
		 * is still its socket by then: the work thread may have closed it already.
		 */
		private void closeOnWorkThread(final int type) {
			postWork(new Runnable() {
				@Override
				public void run() {
					if (WsClient.this == socket) {
						closeSocket(null, type);
					}
				}
			});
		}

		/**
		 * Reports state 0 to the listeners. Heartbeats do not start here: handleDeviceLogin or
		 * handleUserLogin starts them once the login reply arrives.
		 */
		@Override
		public void onOpen(ServerHandshake handshakedata) {
			Log.i(TAG, "onOpen:this = " + this);
			if (this != socket) {
				close();
				return;
			}
			pendingFrame = null;
			listener.onSocketState(socketState = 0);
		}
	}

	/**
	 * Starts the work thread before anything can queue to it. The user-side client alone
	 * initialises the TrackCache that getGpsData reads.
	 */
	private WebSocketUtil(Context ctx, int type) {
		instance = this;
		context = ctx.getApplicationContext();
		clientType = type;
		workThread = new HandlerThread("websocket work");
		workThread.start();
		workHandler = new MessageHandler(workThread.getLooper());
		socket = null;
		// 事件调度线程使用UI线程
		// init cache
		if (clientType == 2) {
			TrackCache.init(context, 20 * 1024 * 1024);
		}
		mainHandler = new Handler();
		listener = new CloudEventDispatcher(mainHandler);
	}

	/**
	 * Fails every pending callback with code 100 and a null reply, taking the lowest number first.
	 * With {7: relay wrapper, 8: its caller, 9: other}, removing 7 lets the wrapper drop 8 and
	 * notify its caller, and the next pass finds 9. Each pass scans the whole map.
	 */
	private void closeSocket(Exception e, int type) {
		synchronized (pendingReplies) {
			while (!pendingReplies.isEmpty()) {
				long minId = Long.MAX_VALUE;
				ReplyCallback cb = null;
				for (Map.Entry<Long, ReplyCallback> entry : pendingReplies
						.entrySet()) {
					Long id = entry.getKey();
					if (id < minId) {
						minId = id;
						cb = entry.getValue();
					}
				}
				// 因为下面可能会移除相同的id,而且此id可能对应着多个相同的回调
				// 所以每次找到优先级最高的那个callback，remove后再回调
				// 这样可以防止堆积相同callback的移除触发多次notify
				Log.d(TAG, "socket closed, notify reply:" + minId);
				pendingReplies.remove(minId);
				// The wrapper is called directly while the lock is held. Because the monitor is
				// reentrant, its cancelReply can remove seq+1 before this loop reaches it; other
				// callbacks are posted to the main thread.
				if (cb instanceof RelayReplyCallback) {
					cb.onReply(100, null, null);
				} else {
					dispatchReply(cb, 100, null, null);
				}
			}
		}
		// Listeners hear a state change only when a client existed, so repeated closes report
		// once; the timers below are cleared either way.
		if (socket != null) {
			socket.close();
			socket = null;
			if (e != null) {
				Log.w(TAG, "close websocket, err:" + e.toString());
			} else {
				Log.w(TAG, "close websocket, status:" + type);
			}

			listener.onSocketState(socketState = type);
		}
		// Cleared even without a socket, so a pending heartbeat or timeout cannot fire against a
		// later session.
		workHandler.removeMessages(WS_MSG_HEARTBEAT);
		workHandler.removeMessages(WS_MSG_KEEPALIVE_TIMEOUT);
	}

	static {
		// The libraries are loaded once when the class loads; a failure is only logged and the
		// class still loads.
		try {
			System.loadLibrary("ffmpeg");
			System.loadLibrary("MediaToolJNI");
		} catch (Throwable e) {
			Log.e(TAG,
					"Can't load MediaToolJNI library:" + e.toString());
		}
	}

	/**
	 * sendRequest is used to send a websocket message, this function also
	 * handles the responding messages. User could provide a callback, which
	 * will be invoked when a responding message arrives.It's very useful to
	 * handle the messages like: "get my bonded list"
	 */
	private long sendRequest(String cmd, JSONObject param, ReplyCallback handler) {
		// 针对relay策略,提前预留一个id,以确保id总能自增
		synchronized (pendingReplies) {
			// The number is taken and the message is queued inside one lock, so messages reach the
			// work thread in number order, and a callback is always registered before its request
			// can be sent.
			requestSeq++;
			long seq = requestSeq;
			if (handler != null) {
				// A relay request uses two numbers. Example: seq 7 stores the wrapper, 8 is
				// written into param as "relayid" and stores the handler, and 7 is what the caller
				// gets back. Without a handler a relay uses only one number.
				if (cmd.equals("relay")) {
					pendingReplies.put(seq, new RelayReplyCallback(seq, handler));
					try {
						requestSeq += 1;
						param.put("relayid", requestSeq);
						pendingReplies.put(requestSeq, handler);
					} catch (JSONException e) {
					}
				} else {
					pendingReplies.put(seq, handler);
				}
			}
			
			// Wire format is the command, a colon, the number, then the JSON. Example: "bondlist",
			// 5, {} becomes "bondlist:5{}".
			String msg = cmd + ":" + seq 
					+ ((param != null) ? param.toString() : "");
			Log.d(TAG, "Send " + msg);
			Message m = workHandler.obtainMessage(WS_MSG_SENDMESSAGE, msg);
			workHandler.sendMessage(m);
			return seq;
		}
	}

	/**
	 * Null until init has been called.
	 */
	public static WebSocketUtil getInstance() {
		return instance;
	}

	/**
	 * Each call builds a new instance with its own work thread and replaces the one getInstance
	 * returns.
	 */
	public static void init(Context ctx, int type) {
		instance = new WebSocketUtil(ctx, type);
	}

	/**
	 * Reads bytes from position 0 up to the first NUL as the header, one byte per char, and leaves
	 * the position just past the NUL so that remaining() is the payload. Example: {"f":"x"}
	 * followed by NUL and "ABC" gives that header with position 10 and 3 bytes left. No NUL, an
	 * empty buffer or non-JSON text returns null.
	 */
	private JSONObject parseBinary(ByteBuffer bytes) {
		bytes.position(0);
		StringBuffer str = new StringBuffer();
		char ch = 1;
		while (bytes.hasRemaining()) {
			ch = (char) bytes.get();
			if (ch != 0) {
				str.append(ch);
			} else {
				break;
			}
		}

		JSONObject json = null;
		// ch is 0 only when the loop stopped at a NUL; running out of bytes leaves the last
		// non-zero byte, or the starting 1.
		if (ch == 0) {
			String head = str.toString();
			Log.i(TAG, "doParseBinary:head = " + head);
			try {
				json = new JSONObject(head);
			} catch (JSONException e) {
				Log.w(TAG, "doParseBinary err:" + e.toString());
				Log.w(TAG, "Not json, unknown head:" + head);
			}
		} else {
			Log.i(TAG, "parseBinaryJson no null-terminted");
		}

		return json;
	}

	/**
	 * Runs cb on the main-thread handler; cb must not be null.
	 */
	private void dispatchReply(final ReplyCallback cb, final int code,
			final JSONObject reply, final byte[] data) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				cb.onReply(code, reply, data);
			}
		});
	}

	private void postWork(Runnable task) {
		workHandler.post(task);
	}

	/**
	 * Stores the message list and acknowledges every received index. Pickups and appointments on
	 * the device side, and notices on either side, become listener calls and are neither stored
	 * nor pushed as messages. The highest index is saved as "msgindex", which sendLogin sends back
	 * as "msgidx".
	 */
	private void handleMsgList(JSONObject reply) throws JSONException {
		int ret = 0;
		if (reply.has("ret")) {
			ret = reply.getInt("ret");
		}

		long maxIndex = 0;
		// A missing "ret" counts as success; it also decides below whether listeners are told
		// about the stored messages.
		if (ret == 0) {
			ArrayList<CloudData.CloudMessage> msgs = new ArrayList<CloudData.CloudMessage>();
			List<Long> ackIndexes = new ArrayList<Long>();
			JSONArray array = reply.getJSONArray("list");
			String me = "";
			CloudStorage cs = AccountManager.getStorage();
			if (cs != null) {
				me = cs.getAccount();
			}
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				CloudData.CloudMessage msg = CloudData.CloudMessage.fromJson(json, me);
				ackIndexes.add(msg.index);
				if (maxIndex < msg.index) {
					maxIndex = msg.index;
				}
				if (msg.type.equals("alarm")) {
					JSONObject alarmj = new JSONObject(msg.content);
					if (alarmj.has("time")) {
						msg.time = alarmj.optLong("time");
					}
				} else if (msg.type.equals("pickup")
						|| msg.type.equals("appointment")) {
					if (clientType == 1) {
						JSONObject tjson = new JSONObject(msg.content);
						double lng = tjson.optDouble("lng");
						double lat = tjson.optDouble("lat");
						String name = tjson.optString("addr");
						if (msg.type.equals("pickup"))
							listener.onPickup(lng, lat, name);
						else
							listener.onAppointment(lng, lat, name);
						int gpsIndex = tjson.optInt("gpsi");
						if (gpsIndex > 0) {
							listener.onGpsIndex(gpsIndex);
						}
						// continue comes after the index has been added to ackIndexes and
						// maxIndex, so these messages are still acknowledged.
						continue;
					}
				} else if (msg.type.equals("notice")) {
					listener.onNotice(msg.content);
					continue;
				}

				Log.d(TAG, msg.toString());
				msgs.add(msg);

				if (msg.type.equals("alarm") || msg.type.equals("text")
						|| msg.type.equals("forum") || msg.type.equals("system")) {
					JSONObject aj = AlarmMonitor.getInstance().handleMessage(msg);
					Log.d(TAG, aj.toString());
				}
			}
			if (cs != null) {
				cs.saveMessages(msgs);
			}

			if (ackIndexes.size() > 0) {
				JSONObject params = new JSONObject();
				params.put("list", new JSONArray(ackIndexes));
				sendRequest("msglist", params, null);
			}

			// Only lists without "ret" reach listeners one by one; a list that carries "ret" is
			// stored and acknowledged silently.
			if (msgs.size() > 0 && !reply.has("ret")) {
				for (final CloudData.CloudMessage msg : msgs) {
					listener.onMessage(msg);
				}
			}
		}

		// maxIndex stays 0 when ret is non-zero or the list is empty, so the stored index never
		// moves back to 0.
		if (maxIndex > 0) {
			CloudStorage cs = AccountManager.getStorage();
			if (cs != null) {
				cs.putMisc("msgindex", String.valueOf(maxIndex));
			}
		}
	}

	// Must be called within workThread
	private boolean sendFrame(String json, byte[] rawdata) {
		// Binary data takes priority over the text. Every successful send pushes the next
		// heartbeat back by heartbeatTimeout, so heartbeats go out only when the link is idle. A
		// missing or closed socket, or a send exception, closes the session. Example: a request
		// queued while disconnected fails here, and closeSocket gives its callback code 100 and a
		// null reply.
		Exception error = null;
		try {
			// use base class's send() to communicate with the server
			if (socket != null && socket.isOpen()) {
				if (rawdata != null) {
					socket.send(rawdata);
				} else {
					socket.send(json);
				}
				resetHeartbeat();
				return true;
			}
		} catch (Exception e) {
			error = e;
		}
		// Reached when no socket is open or send threw; error stays null in the first case.
		closeSocket(error, CLOSE_SOCKET_T_EXCEPTION);
		return false;
	}

	// Must be called within workThread
	private boolean deliverReply(final JSONObject json, final byte[] bin,
			int percent) {
		// Returns true when a waiting callback took the message. false leaves it to the
		// unsolicited handling in handleServerMessage.
		if (json == null) {
			// Returning true for a null header drops it before the unsolicited routing, which
			// would read its "f" field.
			return true;
		}

		// 消息透传
		if (json.optString("f").equals("relay")) {
			// A relay answer is final only at 100 percent with "cont" 0; otherwise the callback
			// under relayid stays registered for more parts.
			long id = json.optLong("relayid");
			if (id != 0) {
				int cont = json.optInt("cont", 0);
				ReplyCallback callback = null;
				synchronized (pendingReplies) {
					if (percent == 100 && cont == 0) {
						callback = pendingReplies.remove(id);
					} else {
						callback = pendingReplies.get(id);
					}
				}
				if (callback != null) {
					dispatchReply(callback, percent, json, bin);
					return true;
				}
			}
		}

		// The cookie carries the request number. An unparsable cookie leaves cid 0, which no
		// request has because numbering starts at 1. Partial progress leaves the callback
		// registered.
		String cookie = json.optString("cookie");
		if (cookie != null && cookie.length() > 0) {
			long cid = 0;
			try {
				cid = Long.parseLong(cookie);
			} catch (NumberFormatException e) {
				Log.w(TAG, "cookie parse error:" + cookie);
			}
			ReplyCallback callback = null;
			synchronized (pendingReplies) {
				if (100 == percent) {
					callback = pendingReplies.remove(cid);
				} else {
					callback = pendingReplies.get(cid);
				}
			}

			if (callback != null) {
				dispatchReply(callback, percent, json, bin);
				return true;
			}
		}
		return false;
	}

	/**
	 * The payload is copied from just after the NUL-terminated header; a buffer without a valid
	 * header is dropped.
	 */
	private void handleBinaryMessage(ByteBuffer bytes) {
		Log.i(TAG, "doParseBinary:length = " + bytes.array().length);
		JSONObject json = parseBinary(bytes);
		if (json != null) {
			byte[] data = null;
			if (bytes != null) {
				data = new byte[bytes.remaining()];
				bytes.get(data);
			}
			handleServerMessage(json, data, 100);
		}
	}

	/**
	 * Replaces the stored bond list. The device side splits users into bonds (state 0) and pending
	 * requests (state 1), and the user side keeps bonded devices. The newest entry time is saved
	 * as "bondlist_lasttime", or the current time when every entry has time 0 or the list is
	 * empty; the login handlers compare it with the server's bondTime to decide whether to fetch
	 * the list again.
	 */
	private void handleBondList(JSONObject msg) throws JSONException {
		if (clientType == 1) {
			if (msg.has("ret")) {
				int ret = msg.getInt("ret");
				if (ret != 0) {
					return;
				}
			}
			ArrayList<CloudData.UserInfo> bonds = new ArrayList<CloudData.UserInfo>();
			ArrayList<CloudData.UserInfo> requests = new ArrayList<CloudData.UserInfo>();
			JSONArray array = msg.getJSONArray("list");
			long timestamp = 0;
			for (int i = 0; i < array.length(); i++) {
				CloudData.UserInfo u = CloudData.UserInfo.fromJson(array
						.getJSONObject(i));
				if (u.bondState == 0) {
					bonds.add(u);
				} else if (u.bondState == 1) {
					requests.add(u);
				}
				if (timestamp < u.time)
					timestamp = u.time;
			}

			if (timestamp > 0) {
				CloudStorage cs = AccountManager.getStorage();
				if (cs != null)
					cs.putMisc("bondlist_lasttime", String.valueOf(timestamp));
			} else {
				// 如果车友都没有，也照常保存本次时间戳
				CloudStorage cs = AccountManager.getStorage();
				if (cs != null) {
					long timestamp_cur = System.currentTimeMillis();
					cs.putMisc("bondlist_lasttime",
							String.valueOf(timestamp_cur));
				}
			}

			// 不在读取列表里的话,就去掉消息
			ArrayList<CloudData.UserInfo> olds = new ArrayList<CloudData.UserInfo>();
			CloudStorage cs = AccountManager.getStorage();
			if (cs != null) {
				olds = cs.getUsers();
			}
			ArrayList<String> userAccounts = new ArrayList<String>();
			for (CloudData.UserInfo u : olds) {
				userAccounts.add(u.account);
			}
			// Accounts left after removing the current bonds are ones no longer bonded. Example:
			// stored [A, B], new bonds [B, C]: A's messages are deleted and [B, C] is stored.
			for (CloudData.UserInfo u : bonds) {
				if (userAccounts.contains(u.account)) {
					userAccounts.remove(u.account);
				}
			}
			if (userAccounts.size() > 0) {
				for (String account : userAccounts) {
					if (cs != null)
						cs.deleteMessagesOf(account);
				}
			}
			if (cs != null) {
				cs.setUsers(bonds);
			}
			listener.onUserList(bonds);

			// Only the newest request is reported; on equal times the earlier entry in the list
			// wins.
			if (requests.size() > 0) {
				CloudData.UserInfo lastUser = requests.get(0);
				for (CloudData.UserInfo u : requests) {
					if (u.time > lastUser.time) {
						lastUser = u;
					}
				}
				listener.onBondRequest(lastUser);
			}
		} else if (clientType == 2) {
			// A missing "ret" reads as 0 and is handled as success, as on the device side.
			int ret = msg.optInt("ret");
			if (ret != 0)
				return;

			ArrayList<CloudData.DeviceInfo> bonds = new ArrayList<CloudData.DeviceInfo>();
			JSONArray array = msg.getJSONArray("list");
			long timestamp = 0;
			for (int i = 0; i < array.length(); i++) {
				CloudData.DeviceInfo u = CloudData.DeviceInfo.fromJson(array
						.getJSONObject(i));
				if (u.bondState == 0) {
					bonds.add(u);
				}
				if (timestamp < u.time)
					timestamp = u.time;
			}

			CloudStorage cs = AccountManager.getStorage();
			if (timestamp > 0) {
				if (cs != null)
					cs.putMisc("bondlist_lasttime", String.valueOf(timestamp));
			} else {
				// 如果车友都没有，也照常保存本次时间戳
				if (cs != null) {
					long timestamp_cur = System.currentTimeMillis();
					cs.putMisc("bondlist_lasttime",
							String.valueOf(timestamp_cur));
				}
			}

			// 不在读取列表里的话,就去掉消息
			ArrayList<CloudData.DeviceInfo> olds = new ArrayList<CloudData.DeviceInfo>();
			if (cs != null)
				olds = cs.getDevices();
			ArrayList<String> deviceSerials = new ArrayList<String>();
			for (CloudData.DeviceInfo u : olds) {
				deviceSerials.add(u.sn);
			}
			for (CloudData.DeviceInfo u : bonds) {
				if (deviceSerials.contains(u.sn)) {
					deviceSerials.remove(u.sn);
				}
			}
			// A device no longer bonded also loses its messages and its AlarmMonitor entry, but
			// only when storage is available.
			if (deviceSerials.size() > 0) {
				for (String sn : deviceSerials) {
					if (cs != null) {
						cs.deleteMessagesOf(sn);
						AlarmMonitor.getInstance().removeDevice(sn);
					}
				}
			}
			if (cs != null)
				cs.setDevices(bonds);
			listener.onDeviceList(bonds);
			for (CloudData.DeviceInfo t : bonds) {
				listener.onDeviceOnline(t.sn, t.online);
			}
		}
	}

	// Must be called within workHandler thread
	private void handleServerMessage(final JSONObject json, byte[] bin, int percent) {
		// A reply matched by deliverReply stops here; unmatched partial progress is dropped;
		// anything else is routed by "f". A missing field that the code reads with a get method,
		// such as "f", or a "curgps" "sn", throws JSONException, which is logged and drops the
		// message.
		try {
			if (deliverReply(json, bin, percent)) {
				return;
			}

			// Progress for a request nobody is waiting for has no other consumer.
			if (percent != 100) {
				// handle notification message, like close,error...
				return;
			}

			// handle messages spontaneously occurred
			String f = json.getString("f");
			// Server-initiated command, handled by handleCmd.
			if (f.equals(HW_CMD)) {
				handleCmd(json);
			} else if (f.equals("relay")) {
				handleRelay(json);
			} else if (f.equals("devicelogin")) {
				handleDeviceLogin(json);
			} else if (f.equals("userlogin")) {
				handleUserLogin(json);
			} else if (f.equals(KEEPLIVE_CMD)) {
				// Cancel timeout
				resetHeartbeat();
				workHandler.removeMessages(WS_MSG_KEEPALIVE_TIMEOUT);
			} else if (f.equals("bondlist")) {
				handleBondList(json);
			} else if (f.equals("msglist")) {
				handleMsgList(json);
			} else if (f.equals("ackbond")) {
				// ignore
			} else if (f.equals("removebond")) {
				// ignore
			} else if (f.equals("gpshis")) {
				int ret = json.getInt("ret");
				String day = json.optString("day");
				listener.onGpsHistory(day, ret);
			} else if (f.equals("curgps")) { //处理实时GPS信息
				GpsPoint gpsData = new GpsPoint();
				String sn = json.getString("sn");
				gpsData.time = json.getInt("tm");
				int lat = json.getInt("lat"); // 纬度值，以 1/1000000 度为单位
				int lon = json.getInt("lon"); // 经度值。
				// (-6000,-6500) 或 0 表示经纬值无效
				if (lat != -6000 && lon != -6500 && lat != 0 && lon != 0) {
					// Coordinates arrive as integers in millionths of a degree. Example: lat
					// 31230416 becomes 31.230416.
					gpsData.latitude = lat / 1000000.0;
					gpsData.longitude = lon / 1000000.0;

					int ex = json.getInt("ex");

					// When both top bits are set, kind is KIND_NONE and speed is bits 16 to 29;
					// otherwise kind is the top two bits. Both branches read angle from bits 7 to
					// 15 and altitude from bits 0 to 6.
					if ((ex & 0xC0000000) == 0xC0000000) {
						gpsData.kind = GpsPoint.KIND_NONE;
						gpsData.speed = (ex >> 16) & 0x3fff;
						gpsData.angle = (ex & 0xffff) >>> 7;
						gpsData.altitude = (ex & 0x7f);
					} else {
						// Example: ex 0x403C2D05 gives kind 1, speed 60, angle 90 (0x2D05 >>> 7)
						// and altitude 5.
						gpsData.kind = ex >>> 30;
						// Shifting left by 2 drops the kind bits, and >>> 18 leaves the 14 speed
						// bits.
						gpsData.speed = ((ex << 2) & 0xffffffff) >>> 18; // 速度
						gpsData.angle = (ex & 0xffff) >>> 7; // 方向角
						gpsData.altitude = (ex & 0x7f); // 海拔高度
					}
					Log.i(TAG, "GPSData = " + gpsData);
					listener.onGpsData(sn, gpsData);
				}
			} else {
				Log.w(TAG, "recv unknown messsage:" + f);
			}
		} catch (JSONException e) {
			Log.w(TAG, "doParseMessage:" + e.toString());
		}
	}

	// Must be called within workHandler thread
	private void resetHeartbeat() {
		// Replaces any pending heartbeat, so a send postpones it instead of adding another.
		workHandler.removeMessages(WS_MSG_HEARTBEAT);
		workHandler.sendEmptyMessageDelayed(WS_MSG_HEARTBEAT, heartbeatTimeout);
	}

	// Must be called within workThread
	private void openSocket(String url) {
		// Only one client exists at a time; a second open while socket is set is ignored. socket
		// is assigned before connect so that onOpen passes its own check. A bad URL or connect
		// failure closes with the exception status, which also fails pending callbacks.
		try {
			if (socket == null) {
				Log.i(TAG, "doOpenWebSocket:server = " + url);
				URI uri = new URI(url);
				socket = new WsClient(uri);
				socket.connect();
			} else {
				Log.w(TAG, "OpenWebSocket ignored as exists:" + socket);
			}
		} catch (Exception e) {
			closeSocket(e, CLOSE_SOCKET_T_EXCEPTION);
		}
	}

	/**
	 * Handles server commands: pickup only on the device side, "set" for a new GPS index, and
	 * logout.
	 */
	private void handleCmd(JSONObject json) {
		String cmd = json.optString("cmd");
		if (cmd.equals("pickup")) { // PickupCar, PickupUser
			if (clientType == 1) {
				double lng = json.optDouble("lng");
				double lat = json.optDouble("lat");
				String name = json.optString("name");
				listener.onPickup(lng, lat, name);
				int gpsIndex = json.optInt("gpsi");
				if (gpsIndex > 0) {
					listener.onGpsIndex(gpsIndex);
				}
			}
		} else if (cmd.equals("set")) {
			int gpsIndex = json.optInt("gpsi");
			if (gpsIndex > 0) {
				listener.onGpsIndex(gpsIndex);
			}
		} else if (cmd.equals("logout")) {
			listener.onLogout();
		}
	}

	/**
	 * Sent without a callback; the reply arrives as an unsolicited "bondlist" and goes to
	 * handleBondList.
	 */
	private void requestBondList() {
		JSONObject json = new JSONObject();
		try {
			sendRequest("bondlist", json, null);
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	/**
	 * Handles relays that no pending callback claimed. The device side ignores ones carrying "ret"
	 * (answers) and turns peer requests into listener calls; the user side handles only camera
	 * changes.
	 */
	private void handleRelay(JSONObject json) throws JSONException {
		long relayid = json.optLong("relayid");
		if (clientType == 1) {
			if (json.has("ret")) {
				return;
			}
			String cmd = json.optString("cmd");
			String uid = json.optString("peer");
			// Each command needs a non-empty "peer"; relayid goes to the listener so the answer
			// can be tied to the request.
			if (cmd.equals("tp") && uid.length() > 0) {
				listener.onTakePicture(uid, relayid);
			} else if (cmd.equals("vr") && uid.length() > 0) {
				listener.onVideoRecord(uid, relayid);
			} else if (cmd.equals("gpslist") && uid.length() > 0) {
				Log.d(TAG, "get today gps data");
				JSONObject command = new JSONObject();
				command.put("cmd", "gpslist");
				command.put("peer", uid);
				command.put("relayid", relayid);
				listener.onRelayCommand("relay" + command.toString());
			}
		} else if (clientType == 2) {
			String cmd = json.optString("cmd");
			if (cmd.equals("camerachange")) {
				listener.onCameraChange(json.toString());
			} else {
				Log.w(TAG, "unknown relay command:" + cmd);
			}
		}
	}

	/**
	 * Blocking download that returns the body only for HTTP 200 when the bytes read equal
	 * Content-Length. getContentLength is -1 when the header is missing, so such a response yields
	 * null, as does any exception.
	 */
	private byte[] downloadUrl(String urlString) {
		HttpURLConnection conn = null;
		InputStream inputStream = null;
		ByteArrayOutputStream output = null;
		try {
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();// 新建连接实例
			int code = conn.getResponseCode();// 获取网络相应码
			Log.i(TAG, "code = " + code);
			if (code == HttpURLConnection.HTTP_OK) {
				inputStream = conn.getInputStream();// 获取一个输入流。
				int total = conn.getContentLength();
				int count = 0;
				byte[] buffer = new byte[1024];
				byte[] data;
				output = new ByteArrayOutputStream();
				int len = inputStream.read(buffer);
				while (len != -1) {
					output.write(buffer, 0, len);
					count += len;
					len = inputStream.read(buffer);
				}
				output.flush();
				Log.i(TAG, "total = " + total);
				Log.i(TAG, "count = " + count);
				// A short or overlong body returns null; the finally block still releases the
				// connection and streams.
				if (total == count) {
					data = output.toByteArray();
				} else {
					return null;
				}
				return data;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				inputStream = null;
			}

			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				output = null;
			}
		}
		return null;
	}

	/**
	 * On the device side this is the login reply; on the user side it announces a device's online
	 * state.
	 */
	private void handleDeviceLogin(JSONObject json) {
		if (clientType == 1) {
			CloudData.LoginResponse res = CloudData.LoginResponse.fromJson(json);
			listener.onLogin(res);
			// A heartbeat of Integer.MAX_VALUE marks a suspend reply: no bond check is made and no
			// heartbeat is started.
			if (res.heartbeat == Integer.MAX_VALUE) {
				Log.i(TAG, "Received suspend reply");
			} else {
				long lastTime = 0L;
				CloudStorage cs = AccountManager.getStorage();
				if (cs != null) {
					String tt = cs.getMisc("bondlist_lasttime");
					if (tt != null) {
						lastTime = Long.parseLong(tt);
					}
				}
				// Example: stored time 1000 and bondTime 1500 means the server list is newer, so
				// it is fetched; otherwise the cached users are reported.
				if (lastTime < res.bondTime) {
					// 请求绑定关系列表
					requestBondList();
				} else {
					ArrayList<CloudData.UserInfo> users = new ArrayList<CloudData.UserInfo>();
					if (cs != null) {
						users = cs.getUsers();
					}
					listener.onUserList(users);
				}

				// 收到应答
				if (res.code == 0) {
					// The server's heartbeat value replaces the 60-second default, and the first
					// heartbeat is armed only on a successful login.
					heartbeatTimeout = res.heartbeat;
					Log.i(TAG, "mBeatHeartTimeout = " + heartbeatTimeout);
					// 开启心跳包
					resetHeartbeat();
				}
			}
		} else {
			String sn = json.optString("sn");
			int online = json.optInt("online", 0);
			if (sn != null && sn.length() > 0) {
				CloudStorage cs = AccountManager.getStorage();
				if (cs != null) {
					cs.setDeviceStatus(sn, online);
				}
				listener.onDeviceOnline(sn, online);
			}
		}
	}

	/**
	 * Mirror of handleDeviceLogin for the user side, which has no suspend case; for a device
	 * client it reports a user's online state instead.
	 */
	private void handleUserLogin(JSONObject json) {
		if (clientType == 2) {
			CloudData.LoginResponse res = CloudData.LoginResponse.fromJson(json);
			listener.onLogin(res);

			long lastTime = 0L;
			CloudStorage cs = AccountManager.getStorage();
			if (cs != null) {
				String tt = cs.getMisc("bondlist_lasttime");
				if (tt != null) {
					lastTime = Long.parseLong(tt);
				}
			}
			if (lastTime < res.bondTime) {
				// 请求绑定关系列表
				requestBondList();
			} else {
				ArrayList<CloudData.DeviceInfo> devices = new ArrayList<CloudData.DeviceInfo>();
				if (cs != null) {
					devices = cs.getDevices();
				}
				listener.onDeviceList(devices);
			}

			// 收到应答
			if (res.code == 0) {
				heartbeatTimeout = res.heartbeat;
				Log.i(TAG, "mBeatHeartTimeout = " + heartbeatTimeout);
				// 开启心跳包
				resetHeartbeat();
			}
		} else {
			String uid = json.optString("uid");
			int online = json.optInt("online", 0);
			if (uid != null && uid.length() > 0) {
				listener.onUserOnline(uid, online == 1);
			}
		}
	}

	/**
	 * Removes every entry whose value is this exact object (identity comparison) and returns how
	 * many were removed.
	 */
	public int removePendingCallback(ReplyCallback callback) {
		// 清除所有带本callback的请求
		int count = 0;
		synchronized (pendingReplies) {
			Iterator<Map.Entry<Long, ReplyCallback>> it = pendingReplies
					.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Long, ReplyCallback> ent = it.next();
				if (ent.getValue() == callback) {
					it.remove();
					count += 1;
				}
			}
		}
		Log.d(TAG, "rm " + callback + " count=" + count);
		return count;
	}

	/**
	 * Marks msg as sending (status 1) and sends it to "uid" on the device side or "sn" on the user
	 * side. Returns the request number, or -1 when building the JSON fails.
	 */
	public long sendMessage(final CloudData.CloudMessage msg,
			final ReplyCallback callback) {
		JSONObject param = new JSONObject();
		try {
			CloudStorage cs = AccountManager.getStorage();
			if (cs != null) {
				msg.from = cs.getAccount();
			}
			if (clientType == 1) {
				param.put("uid", msg.to);
			} else if (clientType == 2) {
				param.put("sn", msg.to);
			}
			param.put("msgtp", msg.type);
			param.put("cont", msg.content);
			param.put("persist", msg.persist);

			msg.status = 1;
			// The wrapper runs on the main thread and posts the caller's callback there again, so
			// the caller always hears after the log line.
			msg.requestId = sendRequest("sendmsg", param, new ReplyCallback() {
				@Override
				public void onReply(int retcode, JSONObject reply, byte[] data) {
					int sendRet = reply != null ? reply.optInt("ret", -1) : -1;
					if (sendRet == 0) {
						Log.d(TAG, "SendAppointMsg ok:" + msg.content);
					} else {
						Log.d(TAG, "SendAppointMsg failed:" + msg.content);
					}

					if (callback != null) {
						dispatchReply(callback, retcode, reply, data);
					}
				}
			});
			return msg.requestId;
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
		return -1;
	}

	/**
	 * Removing a number that is not pending does nothing beyond the log.
	 */
	public void cancelReply(long messageId) {
		synchronized (pendingReplies) {
			ReplyCallback callback = pendingReplies.remove(messageId);
			Log.d(TAG, "rm " + messageId + " reply handler=" + callback);
		}
	}

	public void addListener(CloudCallback listener) {
		this.listener.addListener(listener);
	}

	/**
	 * Resolved from the native libraries loaded in the static block; sendLogin uses it to compute
	 * the "h" field from the uid.
	 */
	public native String nativeGetHash(String password);

	/**
	 * Opening happens on the work thread; a request made while a socket exists is ignored there.
	 */
	public void requestOpen(String url) {
		Message m = workHandler.obtainMessage(WS_MSG_OPEN, url);
		workHandler.sendMessage(m);
	}

	/**
	 * Sent without a callback, so "curgps" updates arrive as unsolicited messages.
	 */
	public void subscribeGps(String sn, int subscribe) {
		JSONObject param = new JSONObject();
		try {
			param.put(HW_CMD, "subgps");
			param.put("sn", sn);
			param.put("on", subscribe);
			sendRequest(HW_CMD, param, null);
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	/**
	 * Relayed to the peer with wakeup set; the callback gets the server's accept or reject and
	 * then the peer's answers under relayid.
	 */
	public void requestPreview(String uid, int action, String url,
			int camid, ReplyCallback callback) {
		JSONObject param = new JSONObject();
		try {
			param.put("peer", uid);
			param.put(HW_CMD, "preview");
			param.put("wakeup", 1);
			param.put("action", action);
			param.put("peerurl", url);
			param.put("camid", camid);
			sendRequest("relay", param, callback);
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	/**
	 * Sent as a "cmd" request whose sub-command is "pickup".
	 */
	public void requestPickup(String sn, ReplyCallback callback) {
		JSONObject param = new JSONObject();
		try {
			param.put(HW_CMD, "pickup");
			param.put("sn", sn);
			sendRequest(HW_CMD, param, callback);
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	/**
	 * The serial is upper-cased with Locale.US so the result does not depend on the device's
	 * locale.
	 */
	public void requestBond(String sn, String name, ReplyCallback callback) {
		JSONObject param = new JSONObject();
		try {
			param.put("sn", sn.toUpperCase(Locale.US));
			param.put("uname", name);
			sendRequest("requestbond", param, callback);
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	/**
	 * Sends the login request; the answer arrives as an unsolicited "userlogin" message.
	 */
	public void sendLogin(String uid, String nickname, String headimg,
			String version) {
		String passhash = nativeGetHash(uid);

		String oldnk = "";
		String oldimg = "";
		CloudStorage cs = AccountManager.getStorage();
		if (cs != null) {
			oldnk = cs.getMisc("login_nickname");
			oldimg = cs.getMisc("login_headimgurl");
			if (oldnk == null) {
				oldnk = "";
			}
			if (oldimg == null) {
				oldimg = "";
			}
		}
		// Nickname and image are sent only when they differ from the stored login values; this
		// method does not update those stored values.
		boolean needsync = !(oldnk.equals(nickname) && oldimg.equals(headimg));
		long msgindex = 0;
		if (cs != null) {
			String tid = cs.getMisc("msgindex");
			if (tid != null) {
				msgindex = Long.parseLong(tid);
			}
		}

		JSONObject param = new JSONObject();
		try {
			param.put("uid", uid);
			if (needsync) {
				param.put("nickname", nickname);
				param.put("img", headimg);
			}
			param.put("msgidx", msgindex);
			param.put("h", passhash);
			param.put("p", ODIN_PROTOCOL_MAJOR);
			param.put("ver", version);
			sendRequest("userlogin", param, null);
		} catch (Exception e) {
			Log.e(TAG, "Exception:", e);
		}
	}

	public void requestVoice(String uid, String endpoint, String bucket,
			String objkey, ReplyCallback callback) {
		JSONObject param = new JSONObject();
		try {
			param.put("peer", uid);
			param.put(HW_CMD, "voicesent");
			param.put("wakeup", 1);
			param.put("ep", endpoint);
			param.put("bk", bucket);
			param.put("objkey", objkey);
			sendRequest("relay", param, callback);
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	/**
	 * Stores the message before sending it. Without storage, or when the insert returns -1,
	 * nothing is sent and -1 is returned.
	 */
	public long sendStoredMessage(final CloudData.CloudMessage msg,
			final ReplyCallback callback) {
		JSONObject param = new JSONObject();
		try {
			CloudStorage cs = AccountManager.getStorage();
			if (cs != null) {
				msg.from = cs.getAccount();
			}
			if (clientType == 1) {
				param.put("uid", msg.to);
			} else if (clientType == 2) {
				param.put("sn", msg.to);
			}
			param.put("msgtp", msg.type);
			param.put("cont", msg.content);
			param.put("persist", msg.persist);

			msg.status = 1;
			long rowid = -1;
			if (cs != null) {
				rowid = cs.insertMessage(msg);
			}
			if (rowid == -1) {
				return -1;
			}
			final long storedId = rowid;
			// The stored row is marked done with 0 on ret 0, otherwise -1; a closed socket gives a
			// null reply and so marks it -1.
			msg.requestId = sendRequest("sendmsg", param, new ReplyCallback() {
				@Override
				public void onReply(int retcode, JSONObject reply, byte[] data) {
					int sendRet = reply == null ? -1 : reply.optInt("ret", -1);
					if (sendRet == 0) {
						Log.d(TAG, "SendMsg ok:" + msg.content);
						CloudStorage cs = AccountManager.getStorage();
						if (cs != null) {
							cs.setMessageSentDone(storedId, 0);
						}
					} else {
						Log.d(TAG, "SendMsg failed:" + msg.content);
						CloudStorage cs = AccountManager.getStorage();
						if (cs != null) {
							cs.setMessageSentDone(storedId, -1);
						}
					}

					if (callback != null) {
						dispatchReply(callback, retcode, reply, data);
					}
				}
			});
			return msg.requestId;
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
		return -1;
	}

	/**
	 * Relays a keep-alive to the peer; returns the request number, or -1 if building the request
	 * throws.
	 */
	public long keepLive(String uid, ReplyCallback callback) {
		long messageId = -1;
		JSONObject param = new JSONObject();
		try {
			param.put("peer", uid);
			param.put(HW_CMD, "livekeep");
			param.put("wakeup", 1);
			messageId = sendRequest("relay", param, callback);
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
		return messageId;
	}

	/**
	 * Closing runs on the work thread with the normal close status, which also fails every pending
	 * callback.
	 */
	public void disconnect() {
		workHandler.sendEmptyMessage(WS_MSG_DISCONNECT);
	}

	public void removeListener(CloudCallback listener) {
		this.listener.removeListener(listener);
	}

	/**
	 * Sent without a callback, and handleServerMessage ignores the "removebond" reply.
	 */
	public void removeBond(String account) {
		JSONObject param = new JSONObject();
		try {
			if (clientType == 1) {
				param.put("uid", account);
			} else {
				param.put("sn", account);
			}
			sendRequest("removebond", param, null);
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	/**
	 * User side only; asks the server to delete one day's track for the device.
	 */
	public void deleteGpsData(String sn, String day, ReplyCallback callback) {
		if (clientType != 2) {
			Log.w(TAG, "deleteGpsData is used for user only:" + clientType);
			return;
		}
		JSONObject param = new JSONObject();
		try {
			param.put("sn", sn);
			param.put("day", day);
			param.put("delete", 1);
			param.put("spurl", 1);
			sendRequest("gpslist", param, callback);
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	/**
	 * Recording length is the "key_capture_time" preference minus 5 seconds; the default "10"
	 * gives 5. A non-numeric preference throws inside the try, so nothing is sent and -1 is
	 * returned.
	 */
	public long requestRecording(String uid, ReplyCallback callback) {
		long messageId = -1;
		JSONObject param = new JSONObject();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		String seconds = sp.getString("key_capture_time", "10");
		try {
			param.put("peer", uid);
			param.put(HW_CMD, "vr");
			param.put("wakeup", 1);
			int length = Integer.parseInt(seconds) - 5;
			param.put("length", length);
			param.put("camid", sp.getInt("camid", 0));
			messageId = sendRequest("relay", param, callback);
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
		return messageId;
	}

	/**
	 * User side only. A null day asks the device through a relay for today's track, an empty day
	 * asks the server directly, and any other day tries the local cache first.
	 */
	public void getGpsData(String sn, final String day, final ReplyCallback callback) {
		if (clientType != 2) {
			Log.w(TAG, "getGPSData is used for user only:" + clientType);
			return;
		}
		if (day == null) {
			JSONObject param = new JSONObject();
			try {
				param.put("peer", sn);
				param.put(HW_CMD, "gpslist");
				param.put("arg1", "today");
				sendRequest("relay", param, callback);
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}
		} else if (day.isEmpty()) {
			JSONObject param = new JSONObject();
			try {
				param.put("sn", sn);
				param.put("day", "");
				sendRequest("gpslist", param, callback);
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}
		} else {
			// The cache key is the serial followed by the day; the lookup runs on the work thread
			// instead of the caller's thread.
			final String key = sn + day;
			postWork(new Runnable() {
				@Override
				public void run() {
					byte[] data = TrackCache.getInstance().get(key);
					if (data != null) {
						Log.d(TAG, "find local gps data:" + day + ",len=" + data.length);
						JSONObject result = new JSONObject();
						try {
							result.put("f", "gpslist");
							result.put("sn", sn);
							result.put("day", day);
							dispatchReply(callback, 100, result, data);
						} catch (JSONException e) {
							Log.w(TAG, "getGpsData err", e);
						}
					} else {
						Log.d(TAG, "ask remote gps data:" + day);
						JSONObject msg = new JSONObject();
						try {
							msg.put("sn", sn);
							msg.put("day", day);
							msg.put("spurl", 1);
							sendRequest("gpslist", msg, new ReplyCallback() {
								@Override
								public void onReply(final int retcode, final JSONObject remote, final byte[] rawdata) {
									// Partial progress is ignored, so the caller hears only once,
									// with code 100.
									if (retcode != 100) {
										return;
									}
									// The download runs on its own thread so that neither the work
									// thread nor the main thread blocks. A successful download is
									// cached and forwarded; a failed one forwards the payload that
									// came with the reply.
									new Thread() {
										@Override
										public void run() {
											if (remote != null) {
												String download = remote.optString("url");
												byte[] data = downloadUrl(download);
												if (data != null) {
													TrackCache.getInstance().put(key, data);
													dispatchReply(callback, retcode, remote, data);
												} else {
													dispatchReply(callback, retcode, remote, rawdata);
												}
	
											} else {
												// A closed socket fails the request with a null reply.
												dispatchReply(callback, retcode, null, null);
											}
										}
									}.start();
								}
							});
						} catch (Exception e) {
							Log.e(TAG, "Exception", e);
						}
					}
				}
			});
		}
	}

	/**
	 * Relays a take-picture request to the peer, using the camera id from preferences (default 0);
	 * returns the request number or -1.
	 */
	public long takePicture(String uid, ReplyCallback callback) {
		long messageId = -1;
		JSONObject param = new JSONObject();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		try {
			param.put("peer", uid);
			param.put(HW_CMD, "tp");
			param.put("wakeup", 1);
			param.put("camid", sp.getInt("camid", 0));
			messageId = sendRequest("relay", param, callback);
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
		return messageId;
	}
}
