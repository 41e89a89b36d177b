package com.car.cloud;

import com.car.control.share.Attachment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The records the cloud session passes around: read from the server's JSON by fromJson and kept by
 * CloudStorage.
 */
public class CloudData {
	/**
	 * A dash cam bound to the signed-in account.
	 */
	public static class DeviceInfo {
		public String sn;
		public String nickname;
		public String firmware;
		public String manufacturer;
		public String moduleType;
		/** The IMEI of the device's data card. */
		public String imei;
		/** 0 off line, 1 on line, anything else standby. */
		public int online;
		/** 0x1 live preview, 0x2 headless, 0x10 driving score. */
		public int flags;
		/** 0 bound, 1 asked for. */
		public int bondState;
		/** When the bond last changed, in milliseconds. */
		public long time;

		public static DeviceInfo fromJson(JSONObject json) {
			DeviceInfo d = new DeviceInfo();
			d.sn = json.optString("sn");
			d.nickname = json.optString("nickname");
			d.firmware = json.optString("firmware");
			d.manufacturer = json.optString("manufacturer");
			d.moduleType = json.optString("moduleType");
			d.imei = json.optString("imei");
			d.online = json.optInt("online");
			d.flags = json.optInt("flags");
			d.bondState = json.optInt("bondState");
			d.time = json.optLong("time");
			return d;
		}

		@Override
		public String toString() {
			return "DeviceInfo[sn=" + sn + ", online=" + online + ", flags=" + flags + "]";
		}
	}

	/**
	 * A user bound to this dash cam (device side).
	 */
	public static class UserInfo {
		public String account;
		public String nickname;
		public String headImageUrl;
		public int status;
		/** 0 bound, 1 asked for. */
		public int bondState;
		/** When the bond last changed, in milliseconds. */
		public long time;

		public static UserInfo fromJson(JSONObject json) {
			UserInfo u = new UserInfo();
			u.account = json.optString("uid");
			u.nickname = json.optString("nickname");
			u.headImageUrl = json.optString("img");
			u.status = json.optInt("online");
			u.bondState = json.optInt("bondState");
			u.time = json.optLong("time");
			return u;
		}
	}

	/**
	 * A message from or to a peer: chat text, alarm, forum and system notices.
	 */
	public static class CloudMessage {
		/** Row id in CloudStorage. */
		public long id;
		/** The server's index; the newest is sent back at login. */
		public long index;
		public String from;
		public String to;
		/** "text", "alarm", "forum", "system", "notice", "pickup", "appointment". */
		public String type;
		public String content;
		/** Send time in seconds. */
		public long time;
		public String download;
		/** 0 sent, 1 sending, -1 failed. */
		public int status;
		public int persist = 1;
		public long requestId;
		/** The id of the notice AlarmMonitor made for it, used for its notification. */
		public long notificationId;

		// Forum posts: read from the content.
		public long commentId, forumId, postId, authorId, at;
		public String uid, subject, author, authorImg, message, thumbUrl, atAuthor;
		public List<Attachment> attachments = new ArrayList<>();

		/**
		 * A message as the server sends it; "to" is me when the server leaves it out.
		 */
		public static CloudMessage fromJson(JSONObject json, String me) {
			CloudMessage m = new CloudMessage();
			m.index = json.optLong("idx");
			m.from = json.optString("from");
			m.to = json.optString("to", me);
			m.type = json.optString("msgtp");
			m.content = json.optString("cont");
			m.time = json.optLong("time");
			if (m.type.equals("forum")) {
				JSONObject post = new JSONObject();
				try {
					post = new JSONObject(m.content);
				} catch (Exception e) {
				}
				m.subject = post.optString("subject");
				m.message = post.optString("msg");
			}
			return m;
		}

		@Override
		public String toString() {
			return "CloudMessage[id=" + id + ", index=" + index + ", " + from + "->" + to + ", type=" + type
					+ ", content=" + content + "]";
		}
	}

	/**
	 * The server's answer to a login.
	 */
	public static class LoginResponse {
		/** 0 signed in, 1 refused, 2 send the profile again, 17 busy: retry after retryDelay ms. */
		public int code;
		/** Heartbeat interval in milliseconds. */
		public long heartbeat = 60 * 1000;
		/** When the account's bonds last changed; a stored list older than that is fetched again. */
		public long bondTime;
		public long authorId;
		public long retryDelay;
		/** What the service offers the account: 0 all, 1 limited, 2 none. */
		public int service;

		public static LoginResponse fromJson(JSONObject json) {
			LoginResponse r = new LoginResponse();
			r.code = json.optInt("ret", -1);
			r.heartbeat = json.optLong("heartbeat", r.heartbeat);
			r.bondTime = json.optLong("bondTime");
			r.authorId = json.optLong("authorId");
			r.retryDelay = json.optLong("retryDelay");
			r.service = json.optInt("service");
			return r;
		}
	}

	/**
	 * An unread notice kept until it is seen: type 1 monitor (alarm), 2 chat, 3 forum, 4 system.
	 */
	public static class CloudNotice {
		public long id;
		public int type;
		/** The message's server index. */
		public long info;
		public String sn;
		public String text;
		public long time;
		public long flag;
	}
}
