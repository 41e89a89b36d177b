package com.car.control.cloud;

import com.car.cloud.CloudData.CloudMessage;
import com.car.cloud.CloudData.CloudNotice;
import com.car.cloud.CloudStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Keeps the unread notices of the signed-in account (in its CloudStorage), grouped by type: 1 monitor
 * (alarms), 2 chat, 3 forum, 4 system; and tells its listeners when a group changes.
 */
public class AlarmMonitor {
	public static final int NOTICE_MONITOR = 1;
	public static final int NOTICE_CHAT = 2;
	public static final int NOTICE_FORUM = 3;
	public static final int NOTICE_SYSTEM = 4;

	/**
	 * Override the groups of interest; called on the thread that changed them.
	 */
	public static class CloudMessageListener {
		public void onMonitorNotifyChanged() {
		}

		public void onChatNotifyChanged() {
		}

		public void onOptionsChanged() {
		}
	}

	private static AlarmMonitor instance;
	private final List<CloudMessageListener> listeners = new CopyOnWriteArrayList<>();
	private CloudStorage storage;
	private Map<Integer, List<CloudNotice>> notices = new HashMap<>();

	public static synchronized AlarmMonitor getInstance() {
		if (instance == null) {
			instance = new AlarmMonitor();
		}
		return instance;
	}

	public void addListener(CloudMessageListener l) {
		listeners.add(l);
	}

	public void removeListener(CloudMessageListener l) {
		listeners.remove(l);
	}

	/**
	 * The notices of the signed-in account by type; reloaded when the account changed.
	 */
	public synchronized Map<Integer, List<CloudNotice>> getNotices() {
		CloudStorage cs = AccountManager.getStorage();
		if (cs != storage) {
			storage = cs;
			notices = cs == null ? new HashMap<Integer, List<CloudNotice>>() : cs.loadNotifications();
		}
		return notices;
	}

	/**
	 * Records an incoming alarm, text, forum or system message as an unread notice and returns it as JSON.
	 * msg.notificationId becomes the notice's id.
	 */
	public JSONObject handleMessage(CloudMessage msg) {
		CloudNotice n = new CloudNotice();
		n.type = noticeType(msg);
		n.info = msg.index;
		n.sn = msg.from;
		n.text = msg.content;
		n.time = msg.time;
		synchronized (this) {
			List<CloudNotice> list = getNotices().get(n.type);
			if (list == null) {
				notices.put(n.type, list = new ArrayList<>());
			}
			if (storage != null) {
				storage.insertNotification(n);
			}
			list.add(n);
		}
		msg.notificationId = n.id;
		notifyChanged(n.type);
		Map<String, Object> json = new HashMap<>();
		json.put("id", n.id);
		json.put("type", n.type);
		json.put("sn", n.sn);
		return new JSONObject(json);
	}

	/**
	 * True while the message's notice is unread.
	 */
	public synchronized boolean isUnread(CloudMessage msg) {
		return findNotice(msg) != null;
	}

	/**
	 * The message was seen: its notice goes.
	 */
	public void markRead(CloudMessage msg) {
		CloudNotice n;
		synchronized (this) {
			n = findNotice(msg);
			if (n == null) {
				return;
			}
			notices.get(n.type).remove(n);
			if (storage != null) {
				storage.deleteNotification(n);
			}
		}
		notifyChanged(n.type);
	}

	/**
	 * The message was deleted: its notice goes too.
	 */
	public void removeMessage(CloudMessage msg) {
		markRead(msg);
	}

	private CloudNotice findNotice(CloudMessage msg) {
		List<CloudNotice> list = getNotices().get(noticeType(msg));
		if (list != null) {
			for (CloudNotice n : list) {
				if (n.info == msg.index && n.sn != null && n.sn.equals(msg.from)) {
					return n;
				}
			}
		}
		return null;
	}

	private static int noticeType(CloudMessage msg) {
		return msg.type.equals("alarm") ? NOTICE_MONITOR : msg.type.equals("text") ? NOTICE_CHAT
				: msg.type.equals("forum") ? NOTICE_FORUM : NOTICE_SYSTEM;
	}

	/**
	 * Forgets the notices of a device no longer bound.
	 */
	public void removeDevice(String sn) {
		List<Integer> changed = new ArrayList<>();
		synchronized (this) {
			for (Map.Entry<Integer, List<CloudNotice>> e : getNotices().entrySet()) {
				for (Iterator<CloudNotice> it = e.getValue().iterator(); it.hasNext();) {
					CloudNotice n = it.next();
					if (sn.equals(n.sn)) {
						it.remove();
						storage.deleteNotification(n);
						if (!changed.contains(n.type)) {
							changed.add(n.type);
						}
					}
				}
			}
		}
		for (int type : changed) {
			notifyChanged(type);
		}
	}

	private void notifyChanged(int type) {
		for (CloudMessageListener l : listeners) {
			if (type == NOTICE_MONITOR) {
				l.onMonitorNotifyChanged();
			} else if (type == NOTICE_CHAT) {
				l.onChatNotifyChanged();
			} else {
				l.onOptionsChanged();
			}
		}
	}
}
