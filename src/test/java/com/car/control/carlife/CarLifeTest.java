/*
 * Exercises CarLife screens and helpers against the stub CloudServer. It covers forum notices
 * arriving through the cloud service as notifications and a notice list, and comment deletion
 * through CommentAdapter and CommentService. It also covers the share sheet's targets,
 * VideoViewPlayer, PositionClickListener and notice time labels. signIn starts the server, points
 * both system properties at it, adds two accounts and saves a signed-in account in AccountManager.
 * Tests needing the live session start CarCloudService themselves.
 */
package com.car.control.carlife;

import static com.car.control.cloud.CloudSessionTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.car.control.R;
import com.car.control.cloud.AccountManager;
import com.car.control.cloud.AlarmMonitor;
import com.car.control.cloud.CarCloudService;
import com.car.control.share.Comment;
import com.car.control.share.CommentService;
import com.car.control.share.Post;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.CloudServer;

/**
 * CarLife against the stub cloud server: forum notices from their notification, deleting one's own
 * comment, sharing a post, the inline player.
 */
@RunWith(RobolectricTestRunner.class)
public class CarLifeTest {
	static final String ME = "UN:alice";

	CloudServer server = new CloudServer();
	ServiceController<CarCloudService> service;
	/**
	 * A plain activity built per test instance hosts the views and dialogs each test creates.
	 */
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Before
	public void signIn() throws Exception {
		System.setProperty("sys.carcloud.server", "ws://127.0.0.1:" + server.start(0));
		System.setProperty("sys.carcloud.http", server.httpUrl());
		// Two server accounts with nicknames: the signed-in one and a second author whose comments
		// and notices the tests check.
		server.addAccount(ME).nickname = "Alice";
		server.addAccount("UN:bob").nickname = "Bob";
		signInAs(ME);
	}

	@After
	public void stop() throws Exception {
		if (service != null) {
			service.destroy();
		}
		server.stop();
		System.clearProperty("sys.carcloud.http");
	}

	/**
	 * Writes the login key into the saved cloud account; the nickname is always set to the same
	 * value, so share text shows it whatever the uid.
	 */
	static void signInAs(String uid) {
		AccountManager.CloudAccount account = AccountManager.getCloudAccount();
		account.loginKey = uid;
		account.nickname = "Alice";
		account.save();
	}

	static int forumNotices() {
		// Forum notices held by AlarmMonitor; a missing entry counts as zero.
		List<?> notices = AlarmMonitor.getInstance().getNotices().get(AlarmMonitor.NOTICE_FORUM);
		return notices == null ? 0 : notices.size();
	}

	View row(ListView list, int position) {
		// Builds a fresh row with no recycled view, so it reflects the adapter's current state.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void forumNoticeNotifiesAndOpensTheNoticeList() throws Exception {
		// startCommand runs the service's start so it signs in; authorization is awaited before
		// anything is pushed.
		service = Robolectric.buildService(CarCloudService.class).create().startCommand(0, 1);
		waitFor(() -> service.get().isAuthorized());
		CloudServer.Post post = server.addPost(ME, "Road trip");
		// An older notice, from yesterday at 01:00.
		long yesterday = TimeUtil.getYesterdayStart() + 3600;
		// A raw forum push with author, message and a timestamp; the comment added next produces
		// the second notice.
		server.pushMessage("forum", ME, "forum", new JSONObject().put("author", "Carol").put("msg", "Old news")
				.put("time", yesterday).toString());
		server.addComment(post.id, "UN:bob", "Nice clip", ME);
		NotificationManager nm = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// Two notices and two notifications: one from the push, one from the comment on the
		// signed-in account's post.
		waitFor(() -> forumNotices() == 2 && shadowOf(nm).getAllNotifications().size() == 2);
		Notification notification = null;
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// The comment's notification is titled with the post's text, which picks it out from
			// the push's.
			if ("Road trip".equals(n.extras.getString("android.title"))) {
				notification = n;
			}
		}
		assertEquals("Nice clip", notification.extras.getString("android.text"));
		// The notification's PendingIntent holds the intent that opens the notice list.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(CarLifeMessageActivity.class.getName(), open.getComponent().getClassName());

		CarLifeMessageActivity screen = Robolectric.buildActivity(CarLifeMessageActivity.class, open).setup().get();
		// The notice list is the first child of the activity's content view.
		ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, list.getAdapter().getCount());
		// Both came in the same second: find Bob's.
		int bob = text(row(list, 0), R.id.carlife_message_author).equals("Bob") ? 0 : 1;
		View newest = row(list, bob);
		assertEquals("Bob", text(newest, R.id.carlife_message_author));
		// A comment notice shows "@" and the nickname it replies to before the text.
		assertEquals("@Alice Nice clip", text(newest, R.id.carlife_message_msg));
		assertEquals("Just now", text(newest, R.id.carlife_message_time));
		assertEquals(View.VISIBLE, newest.findViewById(R.id.carlife_message_redpoint).getVisibility());
		View older = row(list, 1 - bob);
		assertEquals("Carol", text(older, R.id.carlife_message_author));
		// A notice from yesterday reads "Yesterday " followed by formatTime of its timestamp.
		assertEquals("Yesterday " + CarLifeMessageAdapter.formatTime(yesterday), text(older, R.id.carlife_message_time));

		// A tapped notice is read.
		list.performItemClick(newest, bob, 0);
		// Tapping marks only that row read: its red point hides, the other's stays, and
		// AlarmMonitor keeps one notice.
		assertEquals(View.INVISIBLE, row(list, bob).findViewById(R.id.carlife_message_redpoint).getVisibility());
		assertEquals(View.VISIBLE, row(list, 1 - bob).findViewById(R.id.carlife_message_redpoint).getVisibility());
		assertEquals(1, forumNotices());
	}

	/** A post's comments, as a post screen lists them: one of mine, one of Bob's. */
	List<Comment> comments(CloudServer.Post post) throws Exception {
		List<Comment> list = new ArrayList<>();
		for (String uid : new String[] {ME, "UN:bob"}) {
			// The server assigns comment ids; each Comment copies the id with the author's id and
			// nickname, which the adapter compares with the signed-in account.
			CloudServer.Comment c = server.addComment(post.id, uid, "said by " + uid, null);
			Comment comment = new Comment();
			comment.commentId = c.id;
			comment.postId = post.id;
			comment.authorId = server.addAccount(uid).authorId;
			comment.authorName = server.addAccount(uid).nickname;
			comment.content = c.text;
			comment.time = 1700000000;
			list.add(comment);
		}
		return list;
	}

	@Test
	public void ownCommentIsDeletedOnTheServerAfterTheConfirmDialog() throws Exception {
		// The signed-in account gets this server account's authorId, so the first comment counts
		// as its own and shows a delete button.
		AccountManager.getCloudAccount().authorId = server.addAccount(ME).authorId;
		CloudServer.Post post = server.addPost("UN:bob", "Road trip");
		final List<Comment> comments = comments(post);
		final List<String> results = new ArrayList<>();
		// One-element array so the listener, created before the adapter exists, can reach it
		// later.
		final CommentAdapter[] adapter = new CommentAdapter[1];
		adapter[0] = new CommentAdapter(activity, new CommentService(new CommentService.CommentListener() {
			@Override
			public void onCommentDeleted(int position, boolean deleted) {
				// Each result is logged as "position deleted"; the row is removed locally only
				// when the server deleted it.
				results.add(position + " " + deleted);
				if (deleted) {
					comments.remove(position);
					adapter[0].notifyDataSetChanged();
				}
			}
		}), comments);
		ListView list = new ListView(activity);
		list.setAdapter(adapter[0]);

		View mine = row(list, 0);
		assertEquals("said by " + ME, text(mine, R.id.comment_item_msg));
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.comment_item_delete).getVisibility());
		mine.findViewById(R.id.comment_item_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this comment?", shadowOf(confirm).getMessage().toString());
		// Cancel keeps it.
		confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals(2, server.comments.size());

		mine.findViewById(R.id.comment_item_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The delete result arrives asynchronously, so the list of results is polled.
		waitFor(() -> results.size() == 1);
		assertEquals("0 true", results.get(0));
		assertEquals(1, server.comments.size());
		// The remaining server comment belongs to the second account.
		assertEquals("UN:bob", server.comments.values().iterator().next().uid);
		assertEquals(1, list.getAdapter().getCount());

		// Bob's comment is not mine to delete: the server refuses.
		adapter[0].confirmDelete(comments.get(0).commentId, post.id, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> results.size() == 2);
		assertEquals("0 false", results.get(1));
		assertEquals(1, server.comments.size());
	}

	ShareView shareSheet(String uid) {
		signInAs(uid);
		CarLifeView page = new CarLifeView(activity);
		ShareView sheet = new ShareView(activity);
		page.addView(sheet);
		activity.setContentView(page);
		sheet.setCarLifeView(page);
		Post post = new Post();
		// Post id 7 is what the expected share link carries as its postid parameter.
		post.id = 7;
		post.author = "Bob";
		post.content = "Nice clip";
		sheet.setShareMsg(post, null);
		return sheet;
	}

	@Test
	public void postIsSharedToTheOfferedTargets() throws Exception {
		String link = "http://web.sharing.example/share.html?postid=7";
		ShareView sheet = shareSheet(ME);
		// This target is hidden for a UN: account; the FB: account below gets it.
		assertEquals(View.GONE, sheet.findViewById(R.id.share_send_facebook).getVisibility());
		sheet.findViewById(R.id.share_send_other).performClick();
		Intent text = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, text.getAction());
		assertEquals("text/plain", text.getType());
		// The text uses the saved nickname followed by the post's link.
		assertEquals("Shared by Alice from CarLife: " + link, text.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(View.GONE, sheet.getVisibility());

		// No WeChat here: the share says so.
		for (int target : new int[] {R.id.share_send_friend, R.id.share_send_friends}) {
			sheet = shareSheet(ME);
			sheet.findViewById(target).performClick();
			assertEquals(activity.getString(R.string.wx_not_installed), ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, sheet.getVisibility());
		}

		// A Facebook account may share to Facebook: with no Facebook app, its web share page opens.
		sheet = shareSheet("FB:1001");
		sheet.findViewById(R.id.share_send_facebook).performClick();
		Intent facebook = shadowOf(activity).getNextStartedActivity();
		// With no app to handle it, the share opens a web page whose u parameter is the post's
		// link.
		assertEquals(link, facebook.getData().getQueryParameter("u"));
	}

	@Test
	public void videoPlaysInlineAndAsksForFullScreenInPortrait() throws Exception {
		VideoViewPlayer player = (VideoViewPlayer) LayoutInflater.from(activity).inflate(R.layout.video_view_player, null);
		activity.setContentView(player);
		final List<String> asked = new ArrayList<>();
		player.setOnPlayerListener(new VideoViewPlayer.OnPlayerListener() {
			@Override
			public void onFullscreen() {
				asked.add("full");
			}

			@Override
			public void onExitFullscreen() {
				asked.add("exit");
			}
		});
		// prepareVideo only shows the thumbnail; play then hands the URI to the VideoView and
		// hides the thumbnail and play button.
		player.prepareVideo(Uri.parse("file:///sdcard/clip.mp4"));
		assertEquals(View.VISIBLE, player.getThumb().getVisibility());
		player.play(Uri.parse("file:///sdcard/clip.mp4"));
		VideoView video = (VideoView) player.findViewById(R.id.videoView);
		assertTrue(player.isPlaying());
		assertEquals("file:///sdcard/clip.mp4", shadowOf(video).getVideoURIString());
		assertEquals(View.GONE, player.getThumb().getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.play).getVisibility());

		android.media.MediaPlayer mp = new android.media.MediaPlayer();
		mp.setDataSource("file:///sdcard/clip.mp4");
		mp.prepare();
		// The shadowed player reports the one-second duration TestCarControlApplication gives
		// every source, so preparing sets the seek maximum to 1000 and the duration label to
		// 00:01.
		shadowOf(video).getOnPreparedListener().onPrepared(mp);
		assertEquals(1000, ((SeekBar) player.findViewById(R.id.player_seekbar)).getMax());
		assertEquals("00:01", ((TextView) player.findViewById(R.id.duration)).getText().toString());
		// The progress tick marks the toggle as playing.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));

		player.findViewById(R.id.play_pause).performClick();
		assertFalse(player.isPlaying());
		player.findViewById(R.id.play).performClick();
		assertTrue(player.isPlaying());
		shadowOf(video).getOnCompletionListener().onCompletion(mp);
		// Completion brings the play button back.
		assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());

		// The full-screen button asks for full screen, and in landscape to leave it.
		player.findViewById(R.id.fullscreen).performClick();
		activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// The same button asks for full screen in portrait and, once the activity is set to
		// landscape, to leave it.
		player.findViewById(R.id.fullscreen).performClick();
		assertEquals("[full, exit]", asked.toString());
	}

	@Test
	public void positionClickGivesTheRowsTagsInOrder() {
		View row = new View(activity);
		row.setTag(R.id.comment_item_msg, 3);
		row.setTag(R.id.comment_item_time, 5);
		final View button = new View(activity);
		final List<String> clicks = new ArrayList<>();
		button.setOnClickListener(new PositionClickListener(row, R.id.comment_item_time, R.id.comment_item_msg) {
			@Override
			public void onPositionClick(View clicked, int... pos) {
				// Records whether the clicked view was passed and the tag values in the order the
				// ids were given.
				clicks.add((clicked == button) + " " + pos[0] + "," + pos[1]);
			}
		});
		button.performClick();
		// Tags follow constructor order: comment_item_time (5), then comment_item_msg (3).
		assertEquals("[true 5,3]", clicks.toString());
	}

	@Test
	public void noticeTwoMinutesOldSaysMinutes() throws Exception {
		com.car.cloud.CloudData.CloudMessage m = new com.car.cloud.CloudData.CloudMessage();
		m.type = "forum";
		List<com.car.cloud.CloudData.CloudMessage> list = new ArrayList<>();
		list.add(m);
		CarLifeMessageAdapter adapter = new CarLifeMessageAdapter(activity, list);
		long now;
		View row;
		// Repeats until the seconds clock did not tick during getView, so the label is computed
		// from exactly 120 seconds before "now".
		do {
			now = System.currentTimeMillis() / 1000;
			m.time = now - 120;
			row = adapter.getView(0, null, null);
		} while (now != System.currentTimeMillis() / 1000);
		assertEquals("2 min ago", text(row, R.id.carlife_message_time));
		// Three days before today's start is past the relative labels, so the row falls back to
		// formatDateTime.
		m.time = TimeUtil.getTodayStart() - 3 * 86400;
		assertEquals(CarLifeMessageAdapter.formatDateTime(m.time),
				text(adapter.getView(0, null, null), R.id.carlife_message_time));
	}
}
