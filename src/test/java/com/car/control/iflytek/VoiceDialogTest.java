/*
 * Robolectric tests that drive VoiceEngineFactory with a real VoiceDialog and a scriptable
 * SpeechUnderstander. They check the bubbles, tip block and choice list the dialog lays out, the
 * sounds played, what the RecognizeCallback is told and which engine parameters are set. setUp
 * forwards the dialog's UI result into the engine, so a tapped choice travels from the dialog
 * through the engine to the caller. Most tests idle the main looper before asserting, so work the
 * dialog posts has run by then.
 */
package com.car.control.iflytek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.car.common.RecognizeCallback;
import com.car.control.R;
import com.iflytek.cloud.SpeechUnderstander;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceDialogTest {

	private Activity activity;
	private VoiceDialog dialog;
	/**
	 * One factory per test; create in setUp binds it to that test's dialog.
	 */
	private final VoiceEngineFactory engine = new VoiceEngineFactory();
	/** What the caller was told: "errorCode:text". */
	private final List<String> results = new ArrayList<String>();
	/**
	 * Returns the last flag unchanged, so a final result is accepted; the first test relies on
	 * this when it checks that the understander stops listening afterwards.
	 */
	private final RecognizeCallback caller = new RecognizeCallback() {
		@Override
		public boolean onRecognizeResult(int id, int errorCode, String text, boolean last) {
			results.add(errorCode + ":" + text);
			return last;
		}
	};

	@Before
	public void setUp() {
		// A resumed activity gives the dialog a window to show in.
		activity = Robolectric.setupActivity(Activity.class);
		dialog = new VoiceDialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		engine.create(activity, dialog);
		// Only onVoiceUIResult does anything: it hands the dialog's answer, such as a tapped list
		// row, back to the engine.
		dialog.setCallback(new VoiceUICallback() {
			public void onVoiceUIResult(String result) {
				engine.setVoiceUIResult(result);
			}

			public void onVoiceUIRestartRecognizer() {
			}

			public void onVoiceUIDismiss() {
			}

			public void onVoiceUIShow() {
			}
		});
	}

	/**
	 * Half a second of main-looper time lets posted and short-delayed tasks run before the test
	 * looks at the views.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** The bubbles shown, said (">") or tip ("<"). */
	private List<String> bubbles() {
		List<String> list = new ArrayList<String>();
		ViewGroup content = (ViewGroup) dialog.findViewById(R.id.linearlayout);
		for (int i = 0; i < content.getChildCount(); i++) {
			View v = content.getChildAt(i);
			// Only RelativeLayout rows whose first child is a TextView count, so the tip block and
			// choice list are left out.
			if (v instanceof RelativeLayout && ((RelativeLayout) v).getChildAt(0) instanceof TextView) {
				TextView t = (TextView) ((RelativeLayout) v).getChildAt(0);
				// Masking keeps just the horizontal bits, so RIGHT|CENTER_VERTICAL still reads as
				// said while LEFT or CENTER reads as a tip.
				boolean said = (t.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
				list.add((said ? ">" : "<") + t.getText());
			}
		}
		return list;
	}

	private <T extends View> List<T> shown(Class<T> type) {
		List<T> list = new ArrayList<T>();
		ViewGroup content = (ViewGroup) dialog.findViewById(R.id.linearlayout);
		for (int i = 0; i < content.getChildCount(); i++) {
			View v = content.getChildAt(i);
			// For LinearLayout a RelativeLayout row is swapped for its first child before the type
			// check, so a wrapped block is found; bubble rows hold a TextView and do not match.
			if (v instanceof RelativeLayout && type == LinearLayout.class)
				v = ((RelativeLayout) v).getChildAt(0);
			if (type.isInstance(v))
				list.add(type.cast(v));
		}
		return list;
	}

	private static ShadowSoundPool sounds() {
		// The player and its pool are private, so reflection reaches them; the shadow then reports
		// which raw resources were played. Call it only after a session has started.
		Object player = ReflectionHelpers.getStaticField(SoundPlayer.class, "sInstance");
		return shadowOf((SoundPool) ReflectionHelpers.getField(player, "mSoundPool"));
	}

	@Test
	public void recognisedResultIsShownAsABubbleWithItsSounds() {
		// Id 1 with no choices is a plain recognition, and the dialog is already showing when the
		// call returns.
		engine.startRecognize(1, null, caller);
		assertTrue(dialog.isShowing());
		String json = "{\"text\":\"回家\",\"rc\":0,\"service\":\"map\"}";
		// hear feeds a JSON result to the understander and returns whether a session was
		// listening.
		assertTrue(SpeechUnderstander.getUnderstander().hear(20, json));
		idle();

		assertEquals(Arrays.asList(">回家"), bubbles());
		// The caller gets the whole JSON with code 0, while the bubble shows only its text field.
		assertEquals(Arrays.asList("0:" + json), results);
		assertTrue(sounds().wasResourcePlayed(R.raw.recognition_start));
		assertTrue(sounds().wasResourcePlayed(R.raw.speech_end));
		assertTrue(sounds().wasResourcePlayed(R.raw.recognition_success));
		assertFalse(sounds().wasResourcePlayed(R.raw.recognition_error));
		// the caller took the final result, so the session is over
		assertFalse(SpeechUnderstander.getUnderstander().hear(20, json));
	}

	@Test
	public void commandTipsAreShownOnceWithSevenDifferentTips() {
		engine.startRecognize(1, null, caller);
		// Idling twice means a second copy of the tip block, if one were added by later work,
		// would be counted.
		idle();
		idle();

		List<LinearLayout> blocks = shown(LinearLayout.class);
		assertEquals(1, blocks.size());
		LinearLayout tips = blocks.get(0);
		// One heading plus seven tips; each must come from command_tips, and seven distinct values
		// prove none repeats.
		assertEquals(8, tips.getChildCount());
		assertEquals("您可以这样对我说:", ((TextView) tips.getChildAt(0)).getText().toString());
		HashSet<String> different = new HashSet<String>();
		List<String> all = Arrays.asList(activity.getResources().getStringArray(R.array.command_tips));
		for (int i = 1; i < 8; i++) {
			String tip = ((TextView) tips.getChildAt(i)).getText().toString();
			assertTrue(all.contains(tip));
			different.add(tip);
		}
		assertEquals(7, different.size());
	}

	@Test
	public void choicesAreNumberedAndATapAnswersWithItsOrdinal() {
		// Type 3 with comma-separated choices gives a numbered list instead of the tip block.
		engine.startRecognize(3, "Beijing,Shanghai,Guangzhou", caller);
		idle();
		assertTrue(shown(LinearLayout.class).isEmpty());
		ListView list = shown(ListView.class).get(0);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("1, Beijing", list.getAdapter().getItem(0));
		assertEquals("3, Guangzhou", list.getAdapter().getItem(2));

		// Tapping the second row answers with a Chinese ordinal wrapped as JSON with code 0, not
		// with the row's text, and the understander stops taking input.
		shadowOf(list).performItemClick(1);
		assertEquals(Arrays.asList("0:{\"text\":\"第二\"}"), results);
		assertFalse(SpeechUnderstander.getUnderstander().hear(20, "{\"text\":\"第一\"}"));
		// a list from before the dialog was cleared answers nothing
		dialog.onClear();
		shadowOf(list).performItemClick(0);
		assertEquals(1, results.size());
	}

	@Test
	public void anEngineErrorIsATipAndPlaysTheErrorSound() {
		engine.startRecognize(3, null, caller);
		// An injected engine error reaches the caller as code -3 with its message and is shown as
		// a tip bubble.
		assertTrue(SpeechUnderstander.getUnderstander().fail(10118, "没有说话"));
		idle();

		assertEquals(Arrays.asList("<没有说话"), bubbles());
		assertEquals(Arrays.asList("-3:没有说话"), results);
		assertTrue(sounds().wasResourcePlayed(R.raw.recognition_error));
		assertFalse(sounds().wasResourcePlayed(R.raw.recognition_success));
	}

	@Test
	public void theEngineIsLocalWithoutANetworkAndMixForType2() {
		// With a network, type 1 asks for the cloud engine and type 2 for mix; each call
		// overwrites the parameter.
		engine.startRecognize(1, null, caller);
		assertEquals("cloud", SpeechUnderstander.getUnderstander().getParameter("engine_type"));
		engine.startRecognize(2, null, caller);
		assertEquals("mix", SpeechUnderstander.getUnderstander().getParameter("engine_type"));

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the factory see no connection, so type 1 falls back to
		// local, and the result type stays json.
		shadowOf(cm).setActiveNetworkInfo(null);
		engine.startRecognize(1, null, caller);
		assertEquals("local", SpeechUnderstander.getUnderstander().getParameter("engine_type"));
		assertEquals("json", SpeechUnderstander.getUnderstander().getParameter("result_type"));
	}

	@Test
	public void anErrorAfterTheSpeechIsTheOnlyFinalResult() {
		final List<String> told = new ArrayList<String>();
		// Drives IFlytekVoice directly, without factory or dialog, to see exactly what its
		// listener is sent.
		IFlytekVoice voice = new IFlytekVoice();
		voice.create(activity, new VoiceEngineFactory.VoiceListener() {
			public void onBeginOfSpeech() {
			}

			public void onEndOfSpeech() {
			}

			public boolean onResult(int id, int errorCode, String text, boolean last) {
				told.add(errorCode + ":" + text + ":" + last);
				// Never accepts a result, so everything the voice sends is recorded.
				return false;
			}

			public void onVolumeChanged(int volume) {
			}
		});
		voice.start(1, 1, null);
		SpeechUnderstander engine = SpeechUnderstander.getUnderstander();
		((com.iflytek.cloud.SpeechUnderstanderListener) ReflectionHelpers.getField(engine, "mListener")).onEndOfSpeech();
		assertTrue(engine.fail(20001, "网络连接发生异常"));
		// Twenty seconds of looper time lets any delayed delivery run, so the single entry shows
		// the error is the only result and is flagged last.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(Arrays.asList("-3:网络连接发生异常:true"), told);
	}
}
