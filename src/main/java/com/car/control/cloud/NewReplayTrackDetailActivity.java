/*
 * Replays one recorded GPS track on a map. requestTrackData asks WebSocketUtil for the track named
 * by the intent extras. At 100 percent it decodes the payload and hands the points to
 * mapView.drawTrack; the MapListener callback onTrackLoaded then stores the points and sizes the
 * seek bar. The play button starts MSG_PLAY ticks through PlaybackHandler, each tick moves the
 * seek bar, and onProgressChanged moves the map marker. The same handler also carries the delayed
 * map pause and resume, so onDestroy clears it before destroying the map.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.car.cloud.TrackInfo;
import com.car.cloud.WebSocketUtil;
import com.car.control.BaseActivity;
import com.car.control.R;
import com.car.control.util.TrackDecoder;
import com.media.tool.GpsPoint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NewReplayTrackDetailActivity extends BaseActivity implements MapTrackView.MapListener {
	private static final String TAG = "NewReplayTrackDetailAct";
	private MapTrackView mapView;
	private ImageView playButton;
	private SeekBar progressSeekBar;
	/**
	 * Set to null after a failed load; the play button and the seek bar check for null and size
	 * before using it.
	 */
	private List<GpsPoint> trackPoints = new ArrayList<>();
	private ProgressDialog loadingDialog;
	/**
	 * Tracks whose seek-bar max is at least 400 advance max / 400 points per tick: 1000 points
	 * give 2, while 399 points give 1.
	 */
	private int fastStepThreshold = 400;
	/**
	 * Delay in milliseconds between playback ticks.
	 */
	private int playIntervalMs = 200;
	private boolean playing = false;
	/**
	 * Holds the activity through a WeakReference, so a queued tick does not keep it reachable.
	 */
	private Handler playHandler = new PlaybackHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate: ");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_new_replay_track_detail);

		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_title_background));
			setActionBarMidtitleAndUpIndicator(this, getTitle().toString(), getString(R.string.newreplay_track_title));
		}
		findViewById(R.id.summary_panel).setVisibility(View.GONE);
		findViewById(R.id.bottom_bar).setVisibility(View.GONE);
		// The map view is created in code and added to the container; its lifecycle calls are
		// forwarded from this activity's own methods.
		mapView = MapTrackView.create(this);
		mapView.onCreate(savedInstanceState);
		mapView.setMapListener(this);
		RelativeLayout mapContainer = (RelativeLayout) findViewById(R.id.map_container);
		mapContainer.addView(mapView);
		playButton = (ImageView) findViewById(R.id.play_button);
		playButton.setOnClickListener(view -> {
			// Playback toggles only when the track has more than 2 points.
			if (trackPoints != null && trackPoints.size() > 2) {
				if (playing) {
					playButton.setImageResource(R.drawable.ic_play_arrow_orange_48dp);
					playing = false;
					// stop
					playHandler.removeMessages(MSG_PLAY);
				} else {
					playButton.setImageResource(R.drawable.ic_pause_orange_48dp);
					playing = true;
					// start: schedule the next tick
					playHandler.sendEmptyMessageDelayed(MSG_PLAY, playIntervalMs);
				}
			}
		});

		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getString(R.string.loading));
		progressSeekBar = ((SeekBar) findViewById(R.id.seek_bar));
		progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// With 50 points the max is 50, so dragging to 50 would index past the list; the
				// size check skips that position.
				if (trackPoints != null && trackPoints.size() > progress) {
					mapView.showPoint(trackPoints.get(progress), playing);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		requestTrackData(getIntent());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The map pause or resume still queued from onPause or onResume must not reach the
		// destroyed map, nor a playback tick.
		playHandler.removeCallbacksAndMessages(null);
		mapView.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent()");
		requestTrackData(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The map pause is delayed 500 ms on playHandler, while playback is stopped and the button
		// reset at once.
		playHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mapView.onPause();
				mapView.setLocationEnabled(false);
			}
		}, 500);
		playButton.setImageResource(R.drawable.ic_play_arrow_orange_48dp);
		playing = false;
		playHandler.removeMessages(MSG_PLAY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		playHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mapView.onResume();
				mapView.setLocationEnabled(true);
			}
		}, 500);
	}

	/**
	 * Shows the loading dialog, which onTrackLoaded or the failure path dismisses.
	 */
	private void requestTrackData(Intent intent) {
		loadingDialog.show();
		String sn = intent.getStringExtra("KEY_SN");
		String trackTimestamp = intent.getStringExtra("KEY_DATE");


		WebSocketUtil.getInstance().getGpsData(sn, trackTimestamp, new WebSocketUtil.ReplyCallback() {
			@Override
			public void onReply(int percent, JSONObject metadata, byte[] payload) {
				// Only the complete reply (100 percent) is handled. Missing payload or
				// metadata counts as a failure.
				if (percent == 100) {
					if (payload != null && metadata != null) {
						List<GpsPoint> points = TrackDecoder.decode(payload, true, false, true);
						TrackInfo trackSummary = TrackInfo.fromJson(metadata);
						onTrackDataReceived(trackSummary, points);
					} else {
						onTrackDataReceived(null, null);
					}
				}
			}
		});
	}

	@Override // NOT called by this class
	public void onTrackLoaded(List<GpsPoint> trackPoints) {
		// Fewer than 2 points counts as a failure; setting trackPoints to null disables play and
		// seeking.
		if (trackPoints == null || trackPoints.size() < 2) {
			loadingDialog.dismiss();
			// empty data
			this.trackPoints = null;
			Toast.makeText(this, R.string.replay_track_failed, Toast.LENGTH_SHORT).show();
			mapView.clearTrack();
			return;
		}

		this.trackPoints = trackPoints;
		loadingDialog.dismiss();
		// The max is the point count and progress starts at 0, which shows the first point.
		progressSeekBar.setMax(this.trackPoints.size());
		progressSeekBar.setProgress(0);
		mapView.showPoint(this.trackPoints.get(0), playing);
	}

	private void onTrackDataReceived(TrackInfo trackSummary, List<GpsPoint> trackPoints) {
		if (trackSummary == null || trackPoints == null) {
			Toast.makeText(this, R.string.replay_track_failed, Toast.LENGTH_SHORT).show();
			mapView.clearTrack();
			// Posting through playHandler runs the dismiss on the thread whose looper the handler
			// was created with, the activity's main thread.
			playHandler.post(new Runnable() {
				@Override
				public void run() {
					loadingDialog.dismiss();
				}
			});
			return;
		}
		// Success only draws the track; the seek bar is set up when onTrackLoaded arrives.
		mapView.drawTrack(trackPoints);
	}

	public static final int MSG_PLAY = 1;

	/**
	 * Adds the step to the current progress and wraps it with the modulo: with a max of 10 and
	 * progress 9, the next value is 10 % 10 = 0. Each tick schedules the next, so playback stops
	 * only when MSG_PLAY messages are removed.
	 */
	public void onPlayTick(Message msg) {
		if (msg.what == MSG_PLAY) {
			int next = progressSeekBar.getProgress();
			if (progressSeekBar.getMax() >= fastStepThreshold) {
				next += progressSeekBar.getMax() / fastStepThreshold;
			} else {
				next += 1;
			}
			next = next % progressSeekBar.getMax();
			progressSeekBar.setProgress(next);
			playHandler.sendEmptyMessageDelayed(MSG_PLAY, playIntervalMs);
		}

	}

	@Override
	public void onMapReady() {

	}


	/**
	 * Drops messages once the activity has been collected.
	 */
	static final class PlaybackHandler extends Handler {
		private final WeakReference<NewReplayTrackDetailActivity> activityRef;

		PlaybackHandler(NewReplayTrackDetailActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			NewReplayTrackDetailActivity activity = activityRef.get();
			if (activity != null) {
				activity.onPlayTick(msg);
			}
		}
	}
}
