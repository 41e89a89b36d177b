/*
 * Tests MessageView, the chat list, against a live session. open signs in and starts the service
 * through CloudSessionTest, then hosts the view hidden in a CarControlActivity. It also forwards
 * the service's text messages to the view, as the cloud page does. Tests seed chats straight into
 * CloudStorage with store, then make the view visible. They read rows back as "content|state"
 * strings, with rows drawn on the right prefixed "> ". send types into the edit box and clicks the
 * send button.
 */
package com.car.control.cloud;

import static com.car.control.cloud.CloudSessionTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.car.cloud.CloudCallbackAdapter;
import com.car.cloud.CloudData;
import com.car.cloud.CloudStorage;
import com.car.control.CarControlActivity;
import com.car.control.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.CloudServer;

/**
 * The chat page hosted as the cloud page hosts it, signed in with CAM bound and on line, against the stub
 * cloud server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageViewTest {
	static final String ME = CloudSessionTest.ME;
	static final String CAM = CloudSessionTest.CAM;

	CloudServer server = new CloudServer();
	ServiceController<CarCloudService> service;
	CloudStorage cs;
	MessageView view;
	/**
	 * Seconds, the unit CloudMessage.time uses in these tests.
	 */
	long now = System.currentTimeMillis() / 1000;

	@Before
	public void open() throws Exception {
		CloudSessionTest.signIn(server);
		service = CloudSessionTest.startSession();
		cs = AccountManager.getStorage();

		CarControlActivity activity = Robolectric.buildActivity(CarControlActivity.class).setup().get();
		view = new MessageView(activity);
		// Starts hidden: a test sees rows only after making the view visible, and hidden arrivals
		// stay unread.
		view.setVisibility(View.GONE);
		activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
		// Sets which account's side is "mine"; messages from ME are drawn on the right.
		view.setUnionid(ME);
		// as the cloud page passes on the session's chat texts
		service.get().registerListener(new CloudCallbackAdapter() {
			@Override
			public void onCloudMessage(CloudData.CloudMessage mi) {
				// Only text messages reach the view, as on the cloud page; alarms and others are
				// dropped here.
				if (mi.type.equals("text")) {
					view.onMessageReceived(mi);
				}
			}
		});
	}

	@After
	public void close() throws Exception {
		service.destroy();
		server.stop();
	}

	/**
	 * Inserts straight into storage, with no server round trip, so the view finds the message when
	 * it loads.
	 */
	CloudData.CloudMessage store(String from, String to, String text, long time) {
		CloudData.CloudMessage m = new CloudData.CloudMessage();
		m.from = from;
		m.to = to;
		m.type = "text";
		m.content = text;
		m.time = time;
		cs.insertMessage(m);
		return m;
	}

	/** Each row as "content|state", mine marked "> " (drawn on the right). */
	List<String> rows() {
		ViewGroup list = view.findViewById(R.id.message_linearlayout);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View item = ((ViewGroup) list.getChildAt(i)).getChildAt(0);
			// A bubble aligned to the parent's right edge is one of mine; the rule array holds 0
			// for rules that are not set.
			boolean right = ((RelativeLayout.LayoutParams) item.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0;
			rows.add((right ? "> " : "") + ((TextView) item.findViewById(R.id.content)).getText() + "|"
					+ ((TextView) item.findViewById(R.id.sendtime)).getText());
		}
		return rows;
	}

	List<String> reopen() {
		// GONE then VISIBLE makes the view load its chat again from storage.
		view.setVisibility(View.GONE);
		view.setVisibility(View.VISIBLE);
		return rows();
	}

	String last() {
		List<String> rows = rows();
		return rows.get(rows.size() - 1);
	}

	void send(String text) {
		((EditText) view.findViewById(R.id.message_adit)).setText(text);
		view.findViewById(R.id.message_send).performClick();
	}

	@Test
	public void showsTheLastTenAndLoadsOlderOnesAtTheTop() throws Exception {
		// Even i goes from ME to CAM and odd i from CAM to ME. Times run from now-99 to now-87,
		// one second apart, so the order is m1 to m13.
		for (int i = 1; i <= 13; i++) {
			store(i % 2 == 0 ? ME : CAM, i % 2 == 0 ? CAM : ME, "m" + i, now - 100 + i);
		}
		// A message from another device must not show in CAM's chat.
		store("SN0002", ME, "other device", now);
		view.setVisibility(View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> rows = rows();
		assertEquals(10, rows.size());
		// The first page is the last ten, m4 to m13; m4 has even i, so it is mine and drawn on the
		// right.
		assertTrue(rows.get(0), rows.get(0).startsWith("> m4|"));
		assertTrue(rows.get(1), rows.get(1).startsWith("m5|"));
		assertTrue(last(), last().startsWith("m13|"));

		View scroll = view.findViewById(R.id.message_scrollview);
		// Scrolling away from the top and back loads the older page; 800 ms of virtual time lets
		// the delayed load run.
		scroll.scrollTo(0, 50);
		scroll.scrollTo(0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		rows = rows();
		assertEquals(13, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("m1|"));
	}

	@Test
	public void sentMessageTurnsFromSendingToSentAndTheAnswerArrives() throws Exception {
		view.setVisibility(View.VISIBLE);
		send("hello");
		// The row shows "Sending..." at once and the edit box is cleared before any reply.
		assertEquals("> hello|Sending...", last());
		assertEquals("", ((EditText) view.findViewById(R.id.message_adit)).getText().toString());
		waitFor(() -> rows().size() == 2);
		// Once accepted, the state becomes the send time as yyyy-MM-dd HH:mm:ss, and the stub
		// camera answers with "Received: hello".
		assertTrue(rows().get(0), rows().get(0).matches("> hello\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(last(), last().startsWith("Received: hello|"));
		assertEquals(0, cs.loadMessages(CAM, -1, 10, "text").get(1).status);
		assertEquals(ME, server.messages.get(0).from);
		assertEquals(CAM, server.messages.get(0).to);
		// seen as it arrived: no unread chat notice is left for the cloud page's red dot
		assertTrue(AlarmMonitor.getInstance().getNotices().get(AlarmMonitor.NOTICE_CHAT).isEmpty());
	}

	@Test
	public void refusedMessageIsMarkedNotSent() throws Exception {
		// Without the bond the server refuses the message.
		server.bonds.get(ME).remove(CAM);
		view.setVisibility(View.VISIBLE);
		send("anyone?");
		waitFor(() -> !last().endsWith("Sending..."));
		assertEquals("> anyone?|Not sent", last());
		assertEquals(-1, cs.loadMessages(CAM, -1, 10, "text").get(0).status);
		// After reopening, the "Not sent" state comes from storage.
		assertEquals(List.of("> anyone?|Not sent"), reopen());
	}

	@Test
	public void answerWhileHiddenStaysUnreadUntilTheViewOpens() throws Exception {
		server.pushMessage(CAM, ME, "text", "parked");
		waitFor(() -> AlarmMonitor.getInstance().getNotices().get(AlarmMonitor.NOTICE_CHAT) != null
				&& !cs.loadMessages(CAM, -1, 10, "text").isEmpty());
		assertEquals(1, AlarmMonitor.getInstance().getNotices().get(AlarmMonitor.NOTICE_CHAT).size());
		// Still hidden: the answer is stored and counted as unread but not drawn.
		assertEquals(0, rows().size());
		view.setVisibility(View.VISIBLE);
		assertTrue(last(), last().startsWith("parked|"));
		// Opening the view clears the unread chat notice.
		assertTrue(AlarmMonitor.getInstance().getNotices().get(AlarmMonitor.NOTICE_CHAT).isEmpty());
	}

	@Test
	public void answerInTheSameSecondStaysBelowTheQuestion() throws Exception {
		store(ME, CAM, "are you there?", now);
		// Both rows share the same second; the order they were stored in must decide the order
		// shown.
		store(CAM, ME, "yes", now);
		view.setVisibility(View.VISIBLE);
		assertTrue(rows().get(0), rows().get(0).startsWith("> are you there?|"));
		assertTrue(last(), last().startsWith("yes|"));
	}

	@Test
	public void olderPageDoesNotSkipMessagesOfTheSameSecond() throws Exception {
		for (int i = 1; i <= 12; i++) {
			// Math.max pins m1, m2 and m3 to the same second, now-97. The first page is m3 to m12,
			// so the older page has to bring in m1 and m2 even though they share m3's time.
			store(CAM, ME, "m" + i, now - 100 + Math.max(i, 3));
		}
		view.setVisibility(View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idle();
		View scroll = view.findViewById(R.id.message_scrollview);
		scroll.scrollTo(0, 50);
		scroll.scrollTo(0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		List<String> rows = rows();
		assertEquals(12, rows.size());
		for (int i = 1; i <= 12; i++) {
			assertTrue(rows.get(i - 1), rows.get(i - 1).startsWith("m" + i + "|"));
		}
	}

	@Test
	public void messageSentWithTheServerGoneIsMarkedNotSent() throws Exception {
		view.setVisibility(View.VISIBLE);
		// Sending with the server gone must still end in "Not sent", not hang on "Sending...".
		server.stop();
		send("lost");
		waitFor(() -> !last().endsWith("Sending..."));
		assertEquals("> lost|Not sent", last());
	}

	@Test
	public void pickedDeviceBringsItsChatAndTakesTheNextMessage() throws Exception {
		server.addBond(ME, "SN0002");
		waitFor(() -> cs.getDevices().size() == 2);
		store(CAM, ME, "from the cam", now);
		store("SN0002", ME, "from the other one", now);
		view.setVisibility(View.VISIBLE);
		assertTrue(last(), last().startsWith("from the cam|"));
		view.onOptionsItemSelected(new RoboMenuItem(R.id.message_device));
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the picker is SN0002, the second bonded device.
		shadowOf((ListView) shadowOf(picker).getView()).performItemClick(1);
		// Only SN0002's own message shows after the switch.
		assertEquals(1, rows().size());
		assertTrue(last(), last().startsWith("from the other one|"));
		send("hi");
		waitFor(() -> server.messages.size() == 1);
		// The next message goes to the newly picked device.
		assertEquals("SN0002", server.messages.get(0).to);
	}

	@Test
	public void chatReopenedWhileSendingShowsTheMessageOnceWithItsState() throws Exception {
		view.setVisibility(View.VISIBLE);
		send("quick");
		// the dash cam's answer may be stored already: it then shows now, and only once
		assertEquals("> quick|Sending...", reopen().get(0));
		waitFor(() -> !rows().get(0).endsWith("Sending...") && rows().size() > 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		List<String> rows = rows();
		// After the reply and 500 ms more, the message and its answer each show exactly once.
		assertEquals(rows.toString(), 2, rows.size());
		assertTrue(rows.get(0), rows.get(0).matches("> quick\\|\\d{4}-.*"));
		assertTrue(rows.get(1), rows.get(1).startsWith("Received: quick|"));
	}

	@Test
	public void messageStillSendingStaysOutOfTheChatOfANewlyPickedDevice() throws Exception {
		server.addBond(ME, "SN0002");
		waitFor(() -> cs.getDevices().size() == 2);
		view.setVisibility(View.VISIBLE);
		send("for the cam");
		view.onOptionsItemSelected(new RoboMenuItem(R.id.message_device));
		shadowOf((ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).performItemClick(1);
		// Wait until the message to CAM and its answer are both stored, with status 0 at index 1.
		waitFor(() -> cs.loadMessages(CAM, -1, 10, "text").size() == 2
				&& cs.loadMessages(CAM, -1, 10, "text").get(1).status == 0);
		shadowOf(Looper.getMainLooper()).idle();
		// None of CAM's messages may show in SN0002's chat, including the one that was still
		// sending.
		assertEquals(List.of(), rows());
	}
}
