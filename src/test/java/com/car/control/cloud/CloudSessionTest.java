/*
 * Drives one signed-in cloud session end to end against a fresh CloudServer for each test. setUp
 * calls signIn, which points the app at the server's loopback port, registers CAM as bound to ME
 * and saves ME's account. Each test then starts CarCloudService and checks two things: the
 * requests the server recorded, and what an Events listener was told. Socket threads and the
 * Robolectric main looper both take part, so tests poll with waitFor and advance virtual time with
 * idleFor. stop destroys the service before stopping the server. MessageViewTest reuses signIn,
 * startSession and waitFor, which is why they are public static.
 */
package com.car.control.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;

import com.car.cloud.CloudCallbackAdapter;
import com.car.cloud.CloudData;
import com.car.cloud.CloudStorage;
import com.car.cloud.WebSocketUtil;
import com.media.tool.GpsPoint;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import server.CloudServer;

/**
 * The cloud session as the app runs it: the application's WebSocketUtil, CarCloudService and the signed-in
 * account, against the stub cloud server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSessionTest {
	/**
	 * ME is sent as the uid, and CloudServer.hash(ME) as the h field, in every userlogin request
	 * checked here.
	 */
	public static final String ME = "UN:alice";
	/**
	 * signIn registers this camera as online and bound to ME; a few tests switch it off line or
	 * unbind it.
	 */
	public static final String CAM = "SN0001";

	/**
	 * JUnit makes a new instance per test, so each test gets its own server and recorded requests.
	 */
	CloudServer server = new CloudServer();
	/**
	 * Stays null in tests that start the service through neither startService nor the busy test;
	 * stop skips destroying it then.
	 */
	ServiceController<CarCloudService> controller;
	CarCloudService service;
	Events events = new Events();

	/** What the registered callbacks were told, in order. */
	static class Events extends CloudCallbackAdapter {
		/**
		 * Logouts, online changes and GPS points as strings, in arrival order; tests match them
		 * with contains or by index.
		 */
		List<String> seen = new ArrayList<>();
		/**
		 * Every CloudMessage delivered to the listener, whatever its type, including the one the
		 * server pushes after a photo.
		 */
		List<CloudData.CloudMessage> messages = new ArrayList<>();

		@Override
		public void onLogout() {
			seen.add("logout");
		}

		@Override
		public void onCloudMessage(CloudData.CloudMessage message) {
			messages.add(message);
		}

		@Override
		public void onDeviceOnline(String sn, int online) {
			seen.add(sn + " online " + online);
		}

		@Override
		public void onGpsPoint(String sn, GpsPoint p) {
			// Tests match this text exactly, for example "SN0001 at 31.23,121.47 speed 60 angle 90
			// altitude 12 kind 0".
			seen.add(sn + " at " + p.latitude + "," + p.longitude + " speed " + p.speed + " angle " + p.angle
					+ " altitude " + p.altitude + " kind " + p.kind);
		}
	}

	/** Keeps the replies a request gets. */
	static class Replies extends WebSocketUtil.ReplyCallback {
		/**
		 * One entry per onReply call; the tests expect null here when a request ends because the
		 * connection dropped or was down.
		 */
		List<JSONObject> replies = new ArrayList<>();
		/**
		 * Binary payloads, kept in step with replies; the track tests check their length.
		 */
		List<byte[]> data = new ArrayList<>();

		@Override
		public void onReply(int code, JSONObject reply, byte[] bytes) {
			replies.add(reply);
			data.add(bytes);
		}
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 500 rounds of a 20 ms sleep make the ten-second limit. Each round first runs pending
		// main-looper work, so callbacks posted from socket threads are delivered before the
		// condition is checked.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	@Before
	public void setUp() throws Exception {
		signIn(server);
	}

	/** Starts the server and signs ME in, where CAM is bound to ME and on line. */
	public static void signIn(CloudServer server) throws Exception {
		// start(0) lets the server take a free port and returns it; the session connects to the ws
		// URL put in this property.
		System.setProperty("sys.carcloud.server", "ws://127.0.0.1:" + server.start(0));
		server.addDevice(CAM, true);
		server.addBond(ME, CAM);
		// The saved account is what the service logs in with; the login test finds nickname
		// "Alice" in the first userlogin request.
		AccountManager.CloudAccount account = AccountManager.getCloudAccount();
		account.loginKey = ME;
		account.nickname = "Alice";
		account.headImgUrl = "";
		account.save();
	}

	/** Another phone signs ME in; what the server sends it goes to received. */
	public static WebSocketClient signInElsewhere(CloudServer server, final List<String> received) throws Exception {
		// A bare java_websocket client acting as a second phone that signs in to the same account.
		WebSocketClient phone = new WebSocketClient(new URI(server.url())) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				// The login text is "userlogin:1" followed by a JSON body with uid, hash and p;
				// every answer lands in received, and the test expects ret 0 in the first one.
				send("userlogin:1{\"uid\":\"" + ME + "\",\"h\":\"" + CloudServer.hash(ME) + "\",\"p\":100}");
			}

			@Override
			public void onMessage(String message) {
				received.add(message);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
			}

			@Override
			public void onError(Exception ex) {
			}
		};
		// Returns once the handshake is done; the login goes out from onOpen, so its answer may
		// arrive later on the socket thread.
		phone.connectBlocking();
		return phone;
	}

	/** Starts the service as LoginActivity does, and waits until the session has the current device. */
	public static ServiceController<CarCloudService> startSession() throws Exception {
		// create then startCommand with flags 0 and startId 1 runs onCreate and onStartCommand, as
		// a started service would.
		ServiceController<CarCloudService> service = Robolectric.buildService(CarCloudService.class).create().startCommand(0, 1);
		// Being authorized is not enough here: callers also need the bond list stored, which
		// arrives after the login answer.
		waitFor(() -> service.get().isAuthorized() && AccountManager.getStorage().getDefaultDevice() != null);
		return service;
	}

	/** Starts the service as LoginActivity does, and waits until it is signed in. */
	void startService() throws Exception {
		controller = Robolectric.buildService(CarCloudService.class).create().startCommand(0, 1);
		service = controller.get();
		// Registered before waiting, so the online and GPS events sent right after login are not
		// missed.
		service.registerListener(events);
		waitFor(() -> service.isAuthorized());
	}

	@After
	public void stop() throws Exception {
		// Destroying the service before stopping the server keeps its teardown from racing a
		// server that is already gone.
		if (controller != null) {
			controller.destroy();
		}
		server.stop();
	}

	@Test
	public void logsInWithTheHashAndStoresTheBondList() throws Exception {
		startService();
		// requests(name) returns that kind's recorded request bodies in order; index 0 is the
		// first login.
		JSONObject login = server.requests("userlogin").get(0);
		assertEquals(ME, login.getString("uid"));
		assertEquals(CloudServer.hash(ME), login.getString("h"));
		assertEquals("Alice", login.getString("nickname"));
		waitFor(() -> AccountManager.getStorage().getDefaultDevice() != null);
		assertEquals(CAM, AccountManager.getStorage().getDefaultDevice().sn);
		waitFor(() -> events.seen.contains(CAM + " online 1"));
		// A single bondlist request is expected after the first login.
		assertEquals(1, server.requests("bondlist").size());
	}

	@Test
	public void answersHeartbeatsAndReconnectsAfterADrop() throws Exception {
		// The server asks for a heartbeat every 30000 ms; idling 30 s of virtual time below makes
		// the app send one "k" request.
		server.heartbeat = 30000;
		startService();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitFor(() -> server.requests("k").size() == 1);
		// The server's {"f":"k"} cancels the 10 s keepalive timeout.
		Thread.sleep(300);
		// 11 s goes past the 10 s keepalive timeout. Had the server's answer not cancelled it, the
		// session would drop and a second userlogin would show up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isAuthorized());
		assertEquals(1, server.requests("userlogin").size());

		// The server closes the sockets itself; 5 s of idle virtual time then lets a delayed
		// reconnect run, which logs in a second time.
		server.dropConnections();
		waitFor(() -> !service.isAuthorized());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor(() -> service.isAuthorized());
		assertEquals(2, server.requests("userlogin").size());
		// The bond list is fetched again only when the server's bond time is newer than the stored one.
		assertEquals(1, server.requests("bondlist").size());
	}

	@Test
	public void pushedAlarmIsStoredAcknowledgedNotifiedAndDelivered() throws Exception {
		startService();
		// pushMessage returns the server's index for the message; the app must echo it back in its
		// acknowledgement.
		long index = server.pushMessage(CAM, ME, "alarm", "{\"alarmType\":1,\"time\":1700000000}");
		waitFor(() -> events.messages.size() == 1);
		CloudData.CloudMessage alarm = events.messages.get(0);
		assertEquals(1700000000L, alarm.time);
		CloudStorage cs = AccountManager.getStorage();
		assertEquals(alarm.id, cs.loadMessages(CAM, -1, 10, "alarm").get(0).id);
		// The stored misc value "msgindex" holds the last pushed index as a decimal string.
		assertEquals(String.valueOf(index), cs.getMisc("msgindex"));
		// The acknowledgement is a msglist request whose list holds that index.
		waitFor(() -> server.requests("msglist").size() == 1);
		assertEquals(index, server.requests("msglist").get(0).getJSONArray("list").getLong(0));
		assertEquals(1, AlarmMonitor.getInstance().getNotices().get(AlarmMonitor.NOTICE_MONITOR).size());
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// An alarm with alarmType 1 is expected under the fixed notification id 100, titled "Shake
		// alarm".
		assertEquals("Shake alarm", shadowOf(nm).getNotification(100).extras.getString("android.title"));

		server.pushMessage("forum", ME, "forum", "{\"subject\":\"Road trip\",\"msg\":\"Nice clip\"}");
		waitFor(() -> events.messages.size() == 2);
		// Forum notifications use each message's own notificationId, not a fixed id.
		int id = (int) events.messages.get(1).notificationId;
		assertEquals("Road trip", shadowOf(nm).getNotification(id).extras.getString("android.title"));
		assertEquals("Nice clip", shadowOf(nm).getNotification(id).extras.getString("android.text"));
	}

	@Test
	public void secondLoginOfTheAccountLogsTheFirstOut() throws Exception {
		startService();
		// CopyOnWriteArrayList, because the phone's socket thread appends while the test thread
		// reads.
		final List<String> other = new CopyOnWriteArrayList<>();
		WebSocketClient phone = signInElsewhere(server, other);
		waitFor(() -> events.seen.contains("logout") && !service.isAuthorized() && !other.isEmpty());
		assertTrue(new JSONObject(other.get(0)).getInt("ret") == 0);
		// Signed out by another phone: no reconnection.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Thread.sleep(300);
		assertEquals(2, server.requests("userlogin").size());
		phone.closeBlocking();
	}

	@Test
	public void waitsWhenBusyAndSendsTheProfileAgainWhenAsked() throws Exception {
		// The phone believes the server has its profile; this server has none, and is busy once.
		AccountManager.getStorage().putMisc("login_nickname", "Alice");
		AccountManager.getStorage().putMisc("login_headimgurl", "");
		// The server answers the first login busy with a 3000 ms wait.
		server.busy(1, 3000);
		controller = Robolectric.buildService(CarCloudService.class).create().startCommand(0, 1);
		service = controller.get();
		waitFor(() -> server.requests("userlogin").size() == 1);
		Thread.sleep(300);
		// After 2900 ms the retry must not have gone out yet; 100 ms more reaches the 3000 ms
		// wait. The second login leaves the profile out because it is stored as sent. The server
		// then asks for it, so a third login carries the nickname.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertEquals(1, server.requests("userlogin").size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitFor(() -> service.isAuthorized());
		List<JSONObject> logins = server.requests("userlogin");
		assertEquals(3, logins.size());
		assertFalse(logins.get(1).has("nickname"));
		assertEquals("Alice", logins.get(2).getString("nickname"));
	}

	@Test
	public void relayAnswersReachTheCallerUntilTheLastOne() throws Exception {
		startService();
		WebSocketUtil ws = WebSocketUtil.getInstance();
		// Going off line reaches both the listener and the stored device list, which the next line
		// checks.
		server.setOnline(CAM, false);
		waitFor(() -> events.seen.contains(CAM + " online 0"));
		assertEquals(0, AccountManager.getStorage().getDevices().get(0).online);
		Replies offline = new Replies();
		ws.takePicture(CAM, offline);
		waitFor(() -> offline.replies.size() == 1);
		// A takePicture relay to an off-line camera gets one reply, with ret 7.
		assertEquals(7, offline.replies.get(0).getInt("ret"));

		server.setOnline(CAM, true);
		// A file on the camera for the photo request to upload.
		server.devices.get(CAM).files.put("front.jpg", new byte[] {1, 2, 3});
		Replies photo = new Replies();
		ws.takePicture(CAM, photo);
		// The photo relay yields four replies in order, tping, upl, capd and a last one without
		// cont, along with one pushed message whose alarmType is 4.
		waitFor(() -> events.messages.size() == 1 && photo.replies.size() == 4);
		assertEquals("tping", photo.replies.get(0).getString("cmd"));
		assertEquals("upl", photo.replies.get(1).getString("cmd"));
		assertEquals("capd", photo.replies.get(2).getString("cmd"));
		assertFalse(photo.replies.get(3).has("cont"));
		assertEquals(4, new JSONObject(events.messages.get(0).content).getInt("alarmType"));

		// A relay still waiting when the socket drops is told so with no reply.
		server.relay("livekeep", (relay, request) -> {
		});
		Replies waiting = new Replies();
		ws.keepLive(CAM, waiting);
		// The third relay counts the two takePicture calls and this keepLive, so the request is in
		// flight when the sockets drop.
		waitFor(() -> server.requests("relay").size() == 3);
		server.dropConnections();
		waitFor(() -> waiting.replies.size() == 1);
		assertEquals(null, waiting.replies.get(0));
	}

	@Test
	public void trackDaysAreListedDownloadedOnceAndDeleted() throws Exception {
		server.addTrack(CAM, "2026-12-01", new byte[] {7, 8, 9});
		startService();
		WebSocketUtil ws = WebSocketUtil.getInstance();
		Replies days = new Replies();
		// An empty date asks for the list of days that have a track.
		ws.getGpsData(CAM, "", days);
		waitFor(() -> days.replies.size() == 1);
		assertEquals("2026-12-01", days.replies.get(0).getJSONArray("list").getString(0));
		Replies track = new Replies();
		ws.getGpsData(CAM, "2026-12-01", track);
		waitFor(() -> track.replies.size() == 1);
		ws.getGpsData(CAM, "2026-12-01", track);
		waitFor(() -> track.replies.size() == 2);
		// Both downloads return the three stored bytes. The server saw only two gpslist requests:
		// the day listing and the first download. So the repeat download did not reach the server.
		assertEquals(3, track.data.get(0).length);
		assertEquals(3, track.data.get(1).length);
		assertEquals(2, server.requests("gpslist").size());

		Replies deleted = new Replies();
		ws.deleteGpsData(CAM, "2026-12-01", deleted);
		waitFor(() -> deleted.replies.size() == 1);
		assertEquals(0, deleted.replies.get(0).getInt("ret"));
		// Deletion removes the day on the server side too.
		assertTrue(server.devices.get(CAM).tracks.isEmpty());
	}

	@Test
	public void pickUpTokenAndLivePosition() throws Exception {
		startService();
		Replies pickup = new Replies();
		WebSocketUtil.getInstance().requestPickup(CAM, pickup);
		waitFor(() -> pickup.replies.size() == 1);
		// The token in the reply must map to CAM in the server's pickups table.
		assertEquals(CAM, server.pickups.get(pickup.replies.get(0).getString("token")));

		WebSocketUtil.getInstance().subscribeGps(CAM, 1);
		waitFor(() -> server.requests("cmd").size() == 2);
		// No kind (both top bits), speed 60, direction 90, altitude 12.
		server.moveDevice(CAM, 31230000, 121470000, (3 << 30) | (60 << 16) | (90 << 7) | 12);
		waitFor(() -> events.seen.size() == 2);
		// Coordinates are sent as degrees times a million, so 31230000 reads 31.23 and 121470000
		// reads 121.47.
		assertEquals(CAM + " at 31.23,121.47 speed 60 angle 90 altitude 12 kind 0", events.seen.get(1));
	}

	@Test
	public void chatMessageIsStoredAndMarkedByTheReply() throws Exception {
		startService();
		CloudData.CloudMessage hello = new CloudData.CloudMessage();
		hello.to = CAM;
		hello.type = "text";
		hello.content = "hello";
		CloudData.CloudMessage lost = new CloudData.CloudMessage();
		// SN9999 is neither registered nor bound on the server, so the server refuses this
		// message.
		lost.to = "SN9999";
		lost.type = "text";
		lost.content = "anyone?";
		Replies replies = new Replies();
		// Each message is stored locally and gets its id; the reply then sets its stored status.
		WebSocketUtil.getInstance().sendStoredMessage(hello, replies);
		WebSocketUtil.getInstance().sendStoredMessage(lost, replies);
		waitFor(() -> replies.replies.size() == 2);
		CloudStorage cs = AccountManager.getStorage();
		// Status 0 marks the accepted message and -1 the refused one.
		assertEquals(0, cs.loadMessage(hello.id).status);
		assertEquals(-1, cs.loadMessage(lost.id).status);
		assertEquals("hello", server.messages.get(0).content);
		assertEquals(ME, server.messages.get(0).from);
	}

	@Test
	public void bondsMadeAndRemovedReachTheStore() throws Exception {
		startService();
		server.addDevice("SN0002", true);
		WebSocketUtil ws = WebSocketUtil.getInstance();
		Replies bond = new Replies();
		// The serial is given in lower case but the server's "SN0002" is bonded; success shows as
		// a second stored device.
		ws.requestBond("sn0002", "Van", bond);
		waitFor(() -> AccountManager.getStorage().getDevices().size() == 2);
		assertEquals(0, bond.replies.get(0).getInt("ret"));

		server.pushMessage(CAM, ME, "alarm", "{\"alarmType\":0,\"time\":1700000000}");
		waitFor(() -> events.messages.size() == 1);
		// Removing CAM's bond also deletes its stored alarm and clears the monitor notices, as the
		// last asserts check.
		ws.removeBond(CAM);
		waitFor(() -> AccountManager.getStorage().getDevices().size() == 1);
		assertEquals("SN0002", AccountManager.getStorage().getDevices().get(0).sn);
		assertTrue(AccountManager.getStorage().loadMessages(CAM, -1, 10, "alarm").isEmpty());
		assertTrue(AlarmMonitor.getInstance().getNotices().get(AlarmMonitor.NOTICE_MONITOR).isEmpty());
	}

	@Test
	public void stoppedServiceStaysDisconnected() throws Exception {
		startService();
		// Nulled after destroying, so stop does not destroy it a second time.
		controller.destroy();
		controller = null;
		waitFor(() -> server.sessionsOf(ME).isEmpty());
		// Six seconds of virtual time plus about a second of real time with idling; the login
		// count must stay at one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, server.requests("userlogin").size());
	}

	@Test
	public void eachForumNotificationOpensItsOwnMessage() throws Exception {
		startService();
		server.pushMessage("forum", ME, "forum", "{\"subject\":\"Road trip\",\"msg\":\"Nice clip\"}");
		server.pushMessage("forum", ME, "forum", "{\"subject\":\"Night drive\",\"msg\":\"Lovely lights\"}");
		waitFor(() -> events.messages.size() == 2);
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		for (CloudData.CloudMessage forum : events.messages) {
			PendingIntent tap = shadowOf(nm).getNotification((int) forum.notificationId).contentIntent;
			// Each notification's tap intent carries its own message id under key_msg_id; the -1
			// default would show that the extra is missing.
			assertEquals(forum.id, shadowOf(tap).getSavedIntent().getLongExtra("key_msg_id", -1));
		}
	}

	@Test
	public void trackAskedForWhileTheConnectionIsDownFails() throws Exception {
		server.addTrack(CAM, "2026-12-01", new byte[] {7, 8, 9});
		startService();
		server.dropConnections();
		// The request below is made only after the service has noticed the drop.
		waitFor(() -> !service.isAuthorized());
		Replies track = new Replies();
		WebSocketUtil.getInstance().getGpsData(CAM, "2026-12-01", track);
		waitFor(() -> track.replies.size() == 1);
		// With the connection down, the track request ends with a null reply instead of hanging.
		assertEquals(null, track.replies.get(0));
	}
}
