/*
 * Compound video player around a VideoView with a seek bar, elapsed and total time, a centre play
 * button, a play/pause toggle, a full-screen button, a buffering indicator and a thumbnail. Child
 * views are found lazily in initViews, so prepareVideo or play must run before the controls,
 * touches, getThumb or setThumb are used. A Handler message with what 2 refreshes time and seek
 * bar each second while playing and cancels itself once playback stops. Completion and errors
 * reset the controls, and full-screen changes are only reported to an OnPlayerListener.
 */
package com.car.control.carlife;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.car.control.R;

public class VideoViewPlayer extends RelativeLayout 
		implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, View.OnClickListener, View.OnTouchListener,
		SeekBar.OnSeekBarChangeListener {
	private String TAG = VideoViewPlayer.class.getName();

	private VideoView videoView;
	private SeekBar seekBar;
	private View bottomBar;
	private TextView durationView;
	private TextView timeView;
	private ToggleButton playPauseButton;
	private Button fullscreenButton;
	private View playButton;
	
	private ImageView thumbView;
	private View progressIndicator;

	private OnPlayerListener listener;

	public VideoViewPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnTouchListener(this);
	}

	/**
	 * The cast applies to millis before the division. For example 3,725,000 ms gives 3725 s, shown
	 * as "1:02:05", and 65,000 ms gives "01:05".
	 */
	public static String formatTime(long millis) {
		int totalSeconds = (int) millis / 1000;
		int seconds = totalSeconds % 60;
		int minutes = totalSeconds / 60 % 60;
		int hours = totalSeconds / 3600;

		return hours > 0 ? String.format("%d:%02d:%02d", hours,
				minutes, seconds) : String.format("%02d:%02d", minutes, seconds);
	}

	@SuppressLint("NewApi")
	private void initViews() {
		// The null check makes repeated calls from play and prepareVideo harmless; views are
		// looked up once.
		if (videoView == null) {
			videoView = (VideoView) findViewById(R.id.videoView);
			videoView.setOnPreparedListener(this);
			videoView.setOnInfoListener(this);
			videoView.setOnCompletionListener(this);
			videoView.setOnErrorListener(this);

			{
				seekBar = (SeekBar) findViewById(R.id.player_seekbar);
				seekBar.setOnSeekBarChangeListener(this);
			}

			playButton = findViewById(R.id.play);
			playButton.setOnClickListener(this);

			timeView = (TextView) findViewById(R.id.time);
			durationView = (TextView) findViewById(R.id.duration);

			playPauseButton = (ToggleButton) findViewById(R.id.play_pause);
			playPauseButton.setOnClickListener(this);

			fullscreenButton = (Button) findViewById(R.id.fullscreen);
			fullscreenButton.setOnClickListener(this);
			
			bottomBar = findViewById(R.id.bottombar);

			progressIndicator = findViewById(R.id.progress_indicator);
			
			thumbView = (ImageView) findViewById(R.id.videoview_thumb);
		}

	}

	private void showBottomBar() {
		bottomBar.setAnimation(AnimationUtils.loadAnimation(getContext(),
				R.anim.alpha_show));
		bottomBar.setVisibility(View.VISIBLE);
	}

	private void hideBottomBar() {
		bottomBar.setAnimation(AnimationUtils.loadAnimation(getContext(),
				R.anim.alpha_dismiss));
		bottomBar.setVisibility(View.GONE);
	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 2:
				// refresh progress every second while playing
				timeView.setText(formatTime(videoView.getCurrentPosition()));
				seekBar.setProgress(videoView.getCurrentPosition());
				// The next refresh is queued first; when playback has stopped, removeMessages
				// drops it again, which ends the loop.
				handler.sendEmptyMessageDelayed(2, 1000);
				if (isPlaying()) {
					playPauseButton.setChecked(true);
					playButton.setVisibility(View.GONE);
				} else {
					playPauseButton.setChecked(false);
					playButton.setVisibility(View.VISIBLE);
					handler.removeMessages(2);
				}
				break;
			}

		}
	};

	/**
	 * A 10 ms delay makes the first refresh almost immediate; handleMessage keeps the loop going
	 * after that.
	 */
	private void scheduleProgressUpdate() {
		handler.sendEmptyMessageDelayed(2, 10);
	}

	/**
	 * Removing pending refreshes stops the update loop before the time and seek bar return to
	 * zero.
	 */
	private void resetPlayback() {
		handler.removeMessages(2);
		timeView.setText(formatTime(0));
		seekBar.setProgress(0);

		playButton.setVisibility(View.VISIBLE);
		playPauseButton.setChecked(false);
		
		progressIndicator.setVisibility(View.GONE);
	}

	/**
	 * Starts at once without scheduling the refresh loop; onPrepared schedules it when the media
	 * is ready.
	 */
	public void play(Uri videoUri) {
		initViews();
		videoView.setVideoURI(videoUri);
		videoView.start();
		
		thumbView.setVisibility(View.GONE);
		
		playButton.setVisibility(View.GONE);
	}

	public boolean isPlaying() {
		return videoView.isPlaying();
	}

	public void stop() {
		videoView.stopPlayback();
	}

	/**
	 * Sets the source without starting it, leaving the thumbnail up until the play button is
	 * pressed.
	 */
	public void prepareVideo(Uri uri) {
		initViews();
		videoView.setVideoURI(uri);
		progressIndicator.setVisibility(View.GONE);
		
		thumbView.setVisibility(View.VISIBLE);
	}
	
	public ImageView getThumb() {
		return thumbView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.play:
			videoView.start();
			scheduleProgressUpdate();
			thumbView.setVisibility(View.GONE);
			break;

		case R.id.play_pause:
			// A ToggleButton has already flipped its checked state when onClick runs, so checked
			// means the user asked to play.
			if (playPauseButton.isChecked()) {
				videoView.start();
				thumbView.setVisibility(View.GONE);
			} else {
				videoView.pause();
			}
			scheduleProgressUpdate();
			break;

		case R.id.fullscreen:
			if (listener!=null) {
				// The button's context must be an Activity for the orientation check.
				Activity act = (Activity)v.getContext();
				// In landscape (full screen) the button leaves full screen; otherwise it enters it.
				if (act.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					fullscreenButton.setBackgroundResource(R.drawable.btn_fullscreen);
					listener.onExitFullscreen();
				} else {
					fullscreenButton.setBackgroundResource(R.drawable.btn_smallscreen);
					listener.onFullscreen();
				}
			}
			
			break;
		}

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		resetPlayback();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		resetPlayback();
		// False reports the error as not handled by this listener.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, what + ":" + extra);
		
		// When buffering starts, extra is shown as a percentage, or left blank when zero. The
		// indicator hides on buffering end or when the first video frame renders.
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			((TextView)progressIndicator.findViewById(R.id.loading_video_percent))
				.setText(extra==0 ? "" : (extra + "%"));
			progressIndicator.setVisibility(View.VISIBLE);
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END || 
				what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START ) {
			progressIndicator.setVisibility(View.GONE);
		}
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The seek bar range is the duration in milliseconds, so its progress can be passed to
		// seekTo as is.
		seekBar.setMax(mp.getDuration());
		durationView.setText(formatTime(mp.getDuration()));
		scheduleProgressUpdate();
	}

	@Override
	public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar s) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar s) {
		// Seeking happens only when the thumb is released; onProgressChanged is empty, so dragging
		// does not seek live.
		int progress = s.getProgress();
		if (videoView != null) {
			videoView.seekTo(progress);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean retEvent;
		switch (event.getAction()) {
		// A press toggles the bottom bar and returns false. Other actions go to the layout's own
		// onTouchEvent.
		case MotionEvent.ACTION_DOWN:
			// toggle the bottom control bar on touch
			if (bottomBar.getVisibility() == View.VISIBLE) {
				hideBottomBar();
			} else {
				showBottomBar();
			}
			retEvent = false;
			break;

		default:
			retEvent = super.onTouchEvent(event);
			break;
		}

		return retEvent;
	}
	
	public interface OnPlayerListener {
		void onFullscreen();
		void onExitFullscreen();
	}
	
	public void setOnPlayerListener(OnPlayerListener l) {
		listener = l;
	}

	/**
	 * thumbView is set only by initViews, so prepareVideo or play must come first.
	 */
	public void setThumb(Bitmap thumb) {
		thumbView.setImageBitmap(thumb);
	}

}
