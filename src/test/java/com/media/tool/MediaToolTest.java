/*
 * Runs the media library's playback, capture, conversion and GPS-record parsing under Robolectric,
 * feeding each job synthetic MPEG-TS built by stream() from CloudServer.tsPacket. Input files go
 * to the app's cache dir through file(). Results come back through listeners, so each test gathers
 * them in CopyOnWriteArrayList or one-element arrays the lambdas can write. await() then polls for
 * the expected state while idling the main looper, so callbacks posted there get delivered.
 * Assertions check durations, positions, progress countdowns and byte-for-byte output files.
 */
package com.media.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import server.CloudServer;

/** The media library's jobs over the native stand-in, in its container (stubs/native/MediaToolJNI.c). */
@RunWith(RobolectricTestRunner.class)
public class MediaToolTest {

	/**
	 * Fixed frame payloads reused for every frame: stream() writes SPS once at time 0 and IDR at
	 * each 100 ms step, all on PID 0x1e3.
	 */
	static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, (byte) 0x95, (byte) 0xa8};
	static final byte[] IDR = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0, 0x33};
	static final byte[] AAC = {(byte) 0xff, (byte) 0xf1, 0x60, 0x40, 0x01, 0x7f, (byte) 0xfc, 1, 2, 3, 4}; // LC, 16 kHz, mono

	/**
	 * Packs one 16-byte little-endian GPS record: time, latitude and longitude in millionths of a
	 * degree, then a packed word. For example, the low half 0x5a3f splits as 0x5a3f >> 7 = 180 for
	 * the angle and 0x5a3f & 0x7f = 63 for the speed.
	 */
	static byte[] gps(int time, int lat, int lon, int packed) {
		return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(time).putInt(lat).putInt(lon).putInt(packed).array();
	}

	/**
	 * Same stream with the audio track included.
	 */
	static byte[] stream(int from, int to) {
		return stream(from, to, true);
	}

	/** [from, to) ms: the SPS first, then every 100 ms a video and an audio frame, every 500 ms a GPS record. */
	static byte[] stream(int from, int to, boolean audio) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only a stream starting at 0 gets the SPS, so stream(0, 1000) followed by stream(1000,
		// 2600) is byte for byte the same as stream(0, 2600).
		if (from == 0) {
			out.writeBytes(CloudServer.tsPacket(0x1e3, 0, SPS));
		}
		// For example, stream(0, 2000) gives video at 0..1900 ms (the reason 1900 is the expected
		// duration) and GPS records at 0, 500, 1000 and 1500 ms. Time is 1700000000 + ms / 1000,
		// so the records at 0 and 500 ms share one second.
		for (int ms = from; ms < to; ms += 100) {
			out.writeBytes(CloudServer.tsPacket(0x1e3, ms, IDR));
			if (audio) {
				out.writeBytes(CloudServer.tsPacket(0x1e4, ms, AAC));
			}
			if (ms % 500 == 0) {
				out.writeBytes(CloudServer.tsPacket(0x1e5, ms, gps(1700000000 + ms / 1000, 31234567, -122400000, 0x40005a3f)));
			}
		}
		return out.toByteArray();
	}

	static File file(String name, byte[] bytes) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(f.toPath(), bytes);
		return f;
	}

	/**
	 * Polls up to 500 times with 20 ms sleeps, about 10 s in all, idling the main looper each
	 * round so posted callbacks run. A final check fails the test with the given message.
	 */
	static void await(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(what, done.getAsBoolean());
	}

	@Test
	public void playerControllerPlaysSeeksAndPausesAFile() throws Exception {
		// No audio: Robolectric's AudioTrack takes audio at once, so the audio clock that video waits on
		// runs in bursts.
		File ts = file("clip.ts", stream(0, 2000, false));
		List<GpsPoint> points = new CopyOnWriteArrayList<>();
		List<Integer> events = new CopyOnWriteArrayList<>();
		// Array cell so the progress lambda can store the reported length.
		int[] duration = {-1};
		PlayerController player = new PlayerController(null);
		try {
			player.setPlayerListener((what, arg1, arg2) -> events.add(what));
			// Keeps the reported duration and answers true only once it is not negative.
			player.setProgressListener((p, percent, original, error) -> (duration[0] = original) >= 0);
			player.setFrameSink(new PlayerController.FrameSink() {
				public int onVideoData(ByteBuffer buffer) {
					return 0;
				}

				public int onGpsData(GpsPoint point) {
					return points.add(point) ? 0 : -1;
				}
			});
			player.setDataSource("file://" + ts.getPath());
			assertEquals(0, player.startPlayback());
			await("GPS point", () -> !points.isEmpty());
			// The last video frame is stamped 1900 ms.
			assertEquals(1900, duration[0]);
			assertEquals(1900, player.getDuration());
			assertEquals(1700000000, points.get(0).time);
			// 31234567 millionths of a degree.
			assertEquals(31.234567, points.get(0).latitude, 1e-9);
			assertFalse(events.isEmpty());

			player.pause();
			assertFalse(player.isPlaying());
			// Seeking while paused must move the position but not restart playback.
			player.seekTo(1200);
			assertEquals(1200, player.getCurrentPosition());
			assertFalse("a seek keeps it paused", player.isPlaying());
			player.resume();
			assertTrue(player.isPlaying());
			// isEndOfFile reports an int, 1 once the file is used up.
			await("end of file", () -> player.isEndOfFile() == 1);
			assertTrue(player.getCurrentPosition() >= 1200);
		} finally {
			player.release();
		}
	}

	@Test
	public void theAudioTailUnderTheBufferThresholdPlaysAtTheEnd() throws Exception {
		List<Integer> events = new CopyOnWriteArrayList<>();
		PlayerController player = new PlayerController(null);
		try {
			player.setPlayerListener((what, arg1, arg2) -> events.add(what));
			// No data source: the test feeds the player itself through onPacket.
			assertEquals(0, player.startPlayback());
			// The playback thread finds no audio, says so, and waits for 1000 ms of it.
			await("waiting for audio", () -> events.contains(0));
			// The audio config goes in before any audio packet.
			player.onPacket(MediaExtractor.MEDIAEXTRACTOR_AUDIO_CONFIG_DATA, "codec_id:86018,samplerate:16000,channel:1".getBytes(), 0);
			// Six packets stamped 0..500 ms, less than the 1000 ms the player waits for, so only
			// the end-of-file marker can get them played.
			for (int ms = 0; ms <= 500; ms += 100) {
				player.onPacket(MediaExtractor.MEDIAEXTRACTOR_AUDIO_PACKET, AAC, ms);
			}
			player.onPacket(MediaExtractor.MEDIAEXTRACTOR_META_END_OF_FILE, new byte[] {1}, 0);
			// 500 is the timestamp of the last packet.
			await("the last 500 ms played", () -> player.getPlaybackTime() == 500);
		} finally {
			player.release();
		}
	}

	@Test
	public void tsCaptureRecorderCapturesToAFileWithProgress() throws Exception {
		File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "capture.mp4");
		// Temporary capture beside the output; it must be gone once the capture finishes.
		File tmp = new File(out.getPath() + ".ts");
		List<Integer> progress = new CopyOnWriteArrayList<>();
		boolean[] finished = {false};
		TsCaptureRecorder recorder = new TsCaptureRecorder();
		recorder.setCallback(new TsCaptureRecorder.CaptureCallback() {
			public int onProgress(int remainingMs) {
				return progress.add(remainingMs) ? 0 : -1;
			}

			public int onFinished() {
				// True only if the output file already exists when the finish is reported.
				finished[0] = out.exists();
				return 0;
			}
		});
		// Captures 500 ms of stream time.
		recorder.startCapture(tmp.getPath(), out.getPath(), 500);
		byte[] ts = stream(0, 2000);
		recorder.writeBuffer(ByteBuffer.wrap(ts));
		await("finished with its file", () -> finished[0]);
		// The countdown runs from 500 + 999 ms by each PCR step (the SPS and first frame share 0), and
		// the time-out converts.
		assertEquals(Arrays.asList(1499, 1499, 1399, 1299), progress.subList(0, 4));
		// 1499 - 1400 = 99: the report at the 1400 ms frame is the last one.
		assertEquals(99, (int) progress.get(progress.size() - 1));
		// The whole buffer, given in one writeBuffer call, comes out unchanged.
		assertArrayEquals(ts, Files.readAllBytes(out.toPath()));
		assertFalse(tmp.exists());
	}

	@Test
	public void pcrCountdownSkipsVideoPacketsWithoutAPcr() throws Exception {
		List<Integer> progress = new CopyOnWriteArrayList<>();
		TsCaptureRecorder recorder = new TsCaptureRecorder();
		recorder.setCallback(new TsCaptureRecorder.CaptureCallback() {
			public int onProgress(int remainingMs) {
				return progress.add(remainingMs) ? 0 : -1;
			}

			public int onFinished() {
				return 0;
			}
		});
		File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pcr.mp4");
		recorder.startCapture(out.getPath() + ".ts", out.getPath(), 1000);
		// Hand-made 188-byte TS packet: sync byte 0x47, PID 0x1e3 in the 13 low bits of bytes
		// 1..2, adaptation-field control set to payload only.
		byte[] payloadOnly = new byte[188];
		Arrays.fill(payloadOnly, (byte) 0xff);
		payloadOnly[0] = 0x47;
		payloadOnly[1] = 0x01;
		payloadOnly[2] = (byte) 0xe3;
		payloadOnly[3] = 0x10; // payload only: bytes 6..11 are no PCR
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		for (int ms = 0; ms <= 300; ms += 100) {
			ts.writeBytes(CloudServer.tsPacket(0x1e3, ms, IDR));
			ts.writeBytes(payloadOnly);
		}
		recorder.writeBuffer(ByteBuffer.wrap(ts.toByteArray()));
		// One report is expected per PCR-carrying packet, at 0, 100, 200 and 300 ms.
		await("progress", () -> progress.size() == 4);
		// 1000 + 999 = 1999 at 0 ms, then 100 less per PCR step; the 0xff-filled packets in
		// between add no step.
		assertEquals(Arrays.asList(1999, 1899, 1799, 1699), progress);
		recorder.stopCapture();
	}

	@Test
	public void mediaProcessConvertWritesTheOutputWithProgress() throws Exception {
		// 30 s of input, so conversion emits several progress reports.
		byte[] input = stream(0, 30000);
		File in = file("in.ts", input);
		File out = new File(in.getParent(), "out.mp4");
		List<Integer> progress = new CopyOnWriteArrayList<>();
		MediaProcess process = new MediaProcess(MediaProcess.CONVERT);
		process.setInputFile(in.getPath());
		process.setOutFile(out.getPath());
		// Any other message type is stored as -1, which would break the final 100 check.
		process.setListener((type, arg1, bitmap) -> progress.add(type == MediaProcess.MSG_CONVERT_PROGRESS ? arg1 : -1));
		assertEquals(0, process.start());
		// Progress is posted to the main looper; idling it below delivers what is pending.
		process.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// The output must equal the input byte for byte.
		assertArrayEquals(input, Files.readAllBytes(out.toPath()));
		assertTrue(progress.size() > 1);
		assertEquals(100, (int) progress.get(progress.size() - 1));
	}

	/**
	 * Records each callback as a short name. onInfo appears as "info<what>@<arg1>" and its obj is
	 * kept as a byte[], so an info callback whose obj is not a byte[] throws here.
	 */
	static class Events implements MediaPlayerBase.Callback {
		final List<String> seen = new CopyOnWriteArrayList<>();
		final List<byte[]> gps = new CopyOnWriteArrayList<>();

		public void onBuffering(boolean start, int percent) {
			seen.add(start ? "buffering" : "buffered");
		}

		public void onPrepared() {
			seen.add("prepared");
		}

		public void onCompletion() {
			seen.add("completion");
		}

		public void onSeekComplete() {
			seen.add("seek");
		}

		public void onInfo(int what, int arg1, int arg2, Object obj) {
			seen.add("info" + what + "@" + arg1);
			gps.add((byte[]) obj);
		}
	}

	@Test
	public void glMediaPlayerPlaysAFileWithCallbacks() throws Exception {
		File ts = file("play.ts", stream(0, 1500));
		GLMediaPlayer player = new GLMediaPlayer(RuntimeEnvironment.getApplication(), null);
		Events events = new Events();
		player.registerCallback(events);
		try {
			player.setDataSource(ts.getPath(), false);
			player.start();
			await("prepared", () -> events.seen.contains("prepared"));
			// stream(0, 1500) ends with a video frame at 1400 ms.
			assertEquals(1400, player.getDuration());
			assertTrue(player.isPlaying());
			// Waits for the GPS record at 500 ms, which arrives as info 20 with its time in arg1.
			await("GPS info", () -> events.seen.contains("info20@500"));
			// The first info carries the 0 ms record.
			GpsPoint point = TrackPointParser.parse(events.gps.get(0));
			assertEquals(1700000000, point.time);
			assertEquals(-122.4, point.longitude, 1e-9);
			player.pause();
			assertFalse(player.isPlaying());
			player.seekTo(1000);
			player.start();
			await("end", () -> events.seen.contains("completion"));
			// Reading went on from 1000 ms.
			List<String> afterSeek = events.seen.subList(events.seen.indexOf("seek"), events.seen.size());
			assertTrue(afterSeek.contains("info20@1000"));
			// The 500 ms record lies before the seek point, so it must not come again after the
			// seek.
			assertFalse(afterSeek.contains("info20@500"));
		} finally {
			player.stop();
		}
		player.unregisterCallback(events);
	}

	@Test
	public void glMediaPlayerRecordsTheStreamItReads() throws Exception {
		// Grows during the test; each request serves a snapshot taken under its lock.
		ByteArrayOutputStream object = new ByteArrayOutputStream();
		object.writeBytes(stream(0, 1000));
		// Port 0 lets the system choose a free port.
		HttpServer oss = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		oss.createContext("/bucket/live.ts", exchange -> {
			byte[] body;
			synchronized (object) {
				body = object.toByteArray();
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		oss.start();
		File mp4 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "livestream.mp4");
		GLMediaPlayer player = new GLMediaPlayer(RuntimeEnvironment.getApplication(), null);
		Events events = new Events();
		player.registerCallback(events);
		try {
			player.setDataSource("url:////ep=http://127.0.0.1:" + oss.getAddress().getPort()
					+ "//bk=bucket//file=live.ts//id=key//secret=secret", false);
			player.start();
			// Waiting for the 0 ms GPS record makes sure the first second was read before
			// recording starts.
			await("prepared", () -> events.seen.contains("prepared") && events.seen.contains("info20@0"));
			player.startRecord(mp4.getPath(), 5, -1);
			// Appended only after recording started, so only these bytes are expected in the mp4.
			byte[] more = stream(1000, 2600);
			synchronized (object) {
				object.writeBytes(more);
			}
			// The 2000 ms record and the end of buffering show the appended part was read.
			await("the appended part played", () -> events.seen.contains("info20@2000") && events.seen.contains("buffered"));
			player.stopRecord();
			assertArrayEquals(more, Files.readAllBytes(mp4.toPath()));
		} finally {
			player.stop();
			oss.stop(0);
		}
	}

	@Test
	public void gpsRecordDecodingBranches() {
		// Both top bits set: no kind, the altitude is the signed top half.
		GpsPoint none = TrackPointParser.parse(gps(100, 31234567, -122400000, 0xfff65a3f));
		assertEquals(100, none.time);
		assertEquals(31.234567, none.latitude, 1e-9);
		assertEquals(-122.4, none.longitude, 1e-9);
		assertEquals(GpsPoint.KIND_NONE, none.kind);
		assertEquals(-10, none.altitude);
		assertEquals(180, none.angle);
		assertEquals(63, none.speed);
		// Otherwise the kind is the top two bits and the altitude 14 signed bits.
		GpsPoint one = TrackPointParser.parse(gps(0, 0, 0, 1 << 30 | (-5 & 0x3fff) << 16 | 359 << 7 | 120));
		assertEquals(GpsPoint.KIND_ONE, one.kind);
		assertEquals(-5, one.altitude);
		assertEquals(359, one.angle);
		assertEquals(120, one.speed);
		// 8191 is the largest positive 14-bit signed value.
		GpsPoint two = TrackPointParser.parse(gps(0, 0, 0, 2 << 30 | 8191 << 16));
		assertEquals(GpsPoint.KIND_TWO, two.kind);
		assertEquals(8191, two.altitude);
		// 15 bytes, one short of a record, gives a point with time 0.
		assertEquals(0, TrackPointParser.parse(new byte[15]).time);
	}

	@Test
	public void readGpsChunkFindsTheGpsiBoxInTheFirst20KiB() throws Exception {
		// Boxes are a big-endian 4-byte size followed by a 4-byte type, ByteBuffer's default
		// order.
		byte[] payload = gps(7, 1, 2, 3);
		ByteBuffer mp4 = ByteBuffer.allocate(30000);
		mp4.putInt(16).put("ftypisom".getBytes()).putInt(0);
		// Box size 16 + 16 = 32: size, "gpsi" twice, a zero int, then the record.
		mp4.putInt(16 + payload.length).put("gpsigpsi".getBytes()).putInt(0).put(payload);
		mp4.putInt(30000 - mp4.position()).put("mdat".getBytes());
		assertArrayEquals(payload, PlayerController.readGpsChunk("file://" + file("gps.mp4", mp4.array()).getPath()));
		// A box reaching past the first 20 KiB ends the search; so does a file shorter than that.
		ByteBuffer late = ByteBuffer.allocate(30000);
		// A 25000-byte first box reaches past 20480 bytes, so the gpsi box at 25000 is never
		// reached.
		late.putInt(25000).put("mdat".getBytes()).position(25000);
		late.putInt(16 + payload.length).put("gpsigpsi".getBytes()).putInt(0).put(payload);
		assertNull(PlayerController.readGpsChunk(file("late.mp4", late.array()).getPath()));
		// 20000 bytes is under 20 KiB, so null even though the gpsi box at offset 16 is present.
		assertNull(PlayerController.readGpsChunk(file("short.mp4", Arrays.copyOf(mp4.array(), 20000)).getPath()));
	}
}
