/*
 * Shows a device's recorded GPS tracks on a map. A calendar picks the day, and a seek bar with
 * timed playback walks the points; the view also handles live positions, sharing and deletion.
 * When the view is shown or a device is picked, it subscribes to live GPS for the default device
 * and fetches the days that have tracks, caching them per serial in availableDays. Picking a
 * listed day requests that day's track over the web socket, decodes the attachment and hands the
 * points to the map, which calls onTrackLoaded to arm the seek bar. The seek bar and playback
 * share trackPoints: playHandler advances the bar, and the bar's listener moves the map marker.
 * Every network callback here acts only on a reply whose percent is 100.
 */
package com.car.control.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.car.cloud.CloudStorage;
import com.car.cloud.WebSocketUtil;
import com.car.cloud.CloudData.DeviceInfo;
import com.car.cloud.TrackInfo;
import com.car.control.ControlConfig;
import com.car.control.R;
import com.car.control.util.TrackDecoder;
import com.media.tool.GpsPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements MapTrackView.MapListener so that the result of drawTrack comes back through
 * onTrackLoaded.
 */
public class TrackView extends BaseCloudView implements MapTrackView.MapListener {
  private ProgressDialog trackDialog;
  private ProgressDialog shareDialog;
  private ProgressDialog deleteDialog;
  private MapTrackView mapView;
  private ImageView playPauseButton;

  /**
   * Cache of yyyy-MM-dd day strings that have tracks, keyed by device serial. loadAvailableDays
   * fills it and deleteTrack edits it, so the calendar can be refreshed without a new request.
   */
  private Map<String, ArrayList<String>> availableDays = new HashMap<String, ArrayList<String>>();

  private SeekBar seekBar;
  /**
   * Points of the loaded track, or null when none is loaded. The seek bar's progress is an index
   * into this list.
   */
  private List<GpsPoint> trackPoints;
  /**
   * Longer tracks advance several points per tick, so one playback loop takes roughly 400 to 800
   * ticks whatever the track length.
   */
  private int seekThreshold = 400;
  /**
   * Interval between playback ticks. With a 1000-point track the step is 1000 / 400 = 2, so a loop
   * is 500 ticks, about 100 seconds.
   */
  private int playDelayMillis = 200;
  /**
   * Passed to showPoint with each point. setCurrentGPSPos also checks it, so live positions do not
   * interrupt a replay.
   */
  private boolean playing = false;

  private SimpleDateFormat dateFormat;
  private View calendarLayout;
  private CalendarView calendarView;
  private TextView yearMonthText;
  private ImageButton prevButton;
  private ImageButton nextButton;

  /**
   * Day picked in the calendar as yyyy-MM-dd, or empty when none is picked. Live points are shown
   * only while it is empty or equal to today.
   */
  private String selectedDay = "";
  /**
   * Serial currently subscribed for live GPS, or empty. It is kept so the subscription can be
   * ended with subscribeGps(..., 0) before another one starts.
   */
  private String selectedDevice = "";

  /**
   * Created with the view, so its messages and posted runnables run on the thread that constructed
   * the view. Message 1 is the playback tick.
   */
  private Handler playHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 1) {
        int progress = seekBar.getProgress();
        // Example: a max of 250 is below 400, so the step is 1; a max of 1000 gives 1000 / 400 =
        // 2.
        if (seekBar.getMax() >= seekThreshold) {
          progress += seekBar.getMax() / seekThreshold;
        } else {
          progress += 1;
        }

        // Wraps to the start: with max 1000, progress 998 + 2 = 1000 becomes 0, so playback loops
        // until it is stopped.
        progress = progress % seekBar.getMax();
        // Setting progress fires onProgressChanged, which moves the marker to the new point.
        seekBar.setProgress(progress);
        // Reschedules itself. The pause, day, device, reset and visibility paths end the loop with
        // removeMessages(1).
        playHandler.sendEmptyMessageDelayed(1, playDelayMillis);
      }
    }
  };

  public TrackView(Context context) {
    super(context);
    initViews();
  }

  public TrackView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public TrackView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initViews();
  }

  /**
   * Runs on the worker thread started by shareMap. It writes the snapshot as a JPEG into
   * ControlConfig.IMAGE_DIR under a name stamped to the second, then opens TrackShareActivity with
   * the file's Uri as EXTRA_STREAM.
   */
  private void saveAndShareMap(Bitmap bitmap) {
    String fileName =
      ControlConfig.IMAGE_DIR + "/MAP" + DateFormat.format("yyyyMMddHHmmss", new Date()).toString() + ".jpg";
    File file = new File(fileName);

    // Creates the image directory on first use.
    File parent = new File(file.getParentFile().getAbsolutePath());
    if (!parent.exists()) {
      parent.mkdirs();
    }

    // A second snapshot taken within the same second replaces the earlier file.
    if (file.exists()) {
      file.delete();
    }

    try {
      file.createNewFile();
    } catch (IOException e) {
      e.printStackTrace();
    }

    FileOutputStream outputStream = null;
    try {
      outputStream = new FileOutputStream(file);
      // Quality 80. The bitmap is recycled right after compressing, so it cannot be drawn again.
      boolean saveSucc = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
      bitmap.recycle();

      // The dialog is dismissed through playHandler because this method runs off the UI thread. It
      // closes whether or not compress succeeded.
      playHandler.post(new Runnable() {
        @Override
        public void run() {
          shareDialog.dismiss();
        }
      });

      // When compress fails, the dialog still closes but nothing is shared.
      if (saveSucc) {
        Uri uri = Uri.fromFile(new File(fileName));
        Intent intent = new Intent(getContext(), TrackShareActivity.class);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        getContext().startActivity(intent);
      }
    } catch (Exception e) {
      e.printStackTrace();
      // A file that cannot be opened or a missing snapshot closes the dialog too.
      playHandler.post(new Runnable() {
        @Override
        public void run() {
          shareDialog.dismiss();
        }
      });
    } finally {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Handles the share list from DevicePicker.showList. Position 0 shares a map snapshot. Position
   * 1 deletes the day pressed in the calendar after confirmation. Position 2 deletes every day's
   * track after confirmation by passing an empty day.
   */
  private AdapterView.OnItemClickListener shareItemListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      if (position == 0) {
        shareMap();
      } else if(position == 1) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.delete_gps_title);
        builder.setMessage(R.string.delete_gps_message);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Date date = calendarView.getDownDate();
            // Formatted yyyy-MM-dd with Locale.US so the string matches the cached day entries.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String day = sdf.format(date);
            deleteTrack(day);
          }
        });
        builder.create().show();
      } else if(position == 2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.delete_gps_title);
        builder.setMessage(R.string.delete_gps_message);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            deleteTrack("");
          }
        });
        builder.create().show();
      }
    }
  };

  /**
   * On success the progress dialog stays open. It is dismissed later in onTrackLoaded, once
   * the map reports the drawn points.
   */
  private void applyTrackData(final TrackInfo info, List<GpsPoint> points) {
    // A null info or point list comes from a failed reply or a day that is not listed. It clears
    // the map, shows an error toast and closes the track dialog.
    if (info == null || points == null) {
      Toast.makeText(getContext(), R.string.process_track_error, Toast.LENGTH_SHORT).show();
      mapView.clearTrack();

      playHandler.post(new Runnable() {
        @Override
        public void run() {
          trackDialog.dismiss();
        }
      });
    } else {
      mapView.drawTrack(points);
    }
  }

  /**
   * Fills the calendar with the days that have tracks for sn. It uses the cache when an entry
   * exists. Otherwise it sends getGpsData with an empty day; the reply's list array is cached
   * before the calendar is updated.
   */
  private void loadAvailableDays(final String sn) {
    // 要获取的GPS数据
    if (availableDays.containsKey(sn)) {
      ArrayList<String> list = availableDays.get(sn);
      calendarView.setAvailableDay(list);
      Log.i("CarSvc_TrackView",  "sn = " + sn);
      for(String str: list) {
        Log.d("CarSvc_TrackView", "day : " + str);
      }
    } else {
      // 获取GPS数据信息
      calendarView.clearAvailableDays();
      WebSocketUtil.getInstance().getGpsData(sn, "", new WebSocketUtil.ReplyCallback() {
        @Override
        public void onReply(int percent, JSONObject json, byte[] attachment) {
          Log.i("CarSvc_TrackView", "");
          // Only a complete reply with ret 0 is used. Any other reply caches nothing, so the next
          // call asks the server again.
          if (percent == 100 && json != null && json.optInt("ret", -1) == 0) {
            ArrayList<String> dayList = new ArrayList<String>();
            try {
              JSONArray array = json.getJSONArray("list");
              for (int i = 0; i < array.length(); i++) {
                dayList.add(array.getString(i));
              }
              availableDays.put(sn, dayList);
              Log.i("CarSvc_TrackView", "sn = " + sn);
              for(String str: dayList) {
                Log.d("CarSvc_TrackView", "day : " + str);
              }

              calendarView.setAvailableDay(dayList);
            } catch (Exception e) {
              // A malformed list is logged and not cached, and the calendar stays empty.
              Log.w("CarSvc_TrackView",  "get gps days error", e);
            }
          }
        }
      });
    }
  }

  /**
   * Asks the server to delete the default device's track for day, or for all days when day is
   * empty. Nothing happens when no default device is set.
   */
  private void deleteTrack(final String day) {
    String sn = "";
    CloudStorage storage = AccountManager.getStorage();
    if (storage != null) {
      DeviceInfo device = storage.getDefaultDevice();
      if (device != null) {
        sn = device.sn;
      }
    }

    if (!sn.equals("")) {
      deleteDialog.show();
      final String deviceSn = sn;
      WebSocketUtil.getInstance().deleteGpsData(sn, day, new WebSocketUtil.ReplyCallback() {
        @Override
        public void onReply(int percent, JSONObject json, byte[] attachment) {
          if (percent == 100) {
            deleteDialog.dismiss();
            if (json != null && json.optInt("ret", -1) == 0) {
              Toast.makeText(getContext(), R.string.delete_gps_success, Toast.LENGTH_SHORT).show();
              // Keeps the cache in step with the server. An empty day drops the whole entry, so
              // loadAvailableDays fetches the list again. A single day is removed from the list,
              // and the calendar is refreshed from the cache.
              if (availableDays.containsKey(deviceSn)) {
                if (day.isEmpty()) {
                  availableDays.remove(deviceSn);
                } else {
                  ArrayList<String> gpsDays = availableDays.get(deviceSn);
                  gpsDays.remove(day);
                }

                loadAvailableDays(deviceSn);
              }

              mapView.clearTrack();
            } else {
              Toast.makeText(getContext(), R.string.delete_gps_fail, Toast.LENGTH_SHORT).show();
            }
          }
        }
      });
    }
  }

  /**
   * Inflates the layout, adds the map, and wires the play button, calendar, month buttons, seek
   * bar and share list. Each constructor calls it, so every view field is set before any other
   * method runs.
   */
  private void initViews() {
    LayoutInflater inflater =
      (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.track_fragment, this);

    // The map is built in code and added to the placeholder layout. It gets this view as its
    // listener so drawTrack results reach onTrackLoaded.
    mapView = MapTrackView.create(getContext());
    mapView.setMapListener(this);
    RelativeLayout mapViewParent =
      (RelativeLayout) findViewById(R.id.tarck_map_view_parent);
    mapViewParent.addView(mapView);

    playPauseButton = (ImageView) findViewById(R.id.play_pause);
    playPauseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Playback needs at least three points, although onTrackLoaded already accepts two.
        if (trackPoints == null || trackPoints.size() <= 2) {
          return;
        }

        if (playing) { // 暂停
          playPauseButton.setImageResource(R.drawable.btn_play);
          playing = false;
          playHandler.removeMessages(1);
        } else { // 播放
          playPauseButton.setImageResource(R.drawable.btn_pause);
          playing = true;
          playHandler.sendEmptyMessageDelayed(1, playDelayMillis);
        }
      }
    });

    // Toggles the calendar panel.
    findViewById(R.id.track_calendar).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (calendarLayout.getVisibility() == View.VISIBLE) {
          calendarLayout.setVisibility(View.GONE);
        } else {
          calendarLayout.setVisibility(View.VISIBLE);
        }
      }
    });

    trackDialog = new ProgressDialog(getContext());
    trackDialog.setMessage(getContext().getString(R.string.process_track_tip));

    shareDialog = new ProgressDialog(getContext());
    shareDialog.setMessage(getContext().getString(R.string.process_share_tip));

    deleteDialog = new ProgressDialog(getContext());
    deleteDialog.setMessage(getContext().getString(R.string.process_delete_tip));

    seekBar = (SeekBar) findViewById(R.id.track_seekbar);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for user drags and playback ticks alike. Because max equals the point count,
        // progress can equal the list size; the size check skips that value.
        if (trackPoints != null && trackPoints.size() > progress) {
          mapView.showPoint(trackPoints.get(progress), playing);
        }
      }
    });

    calendarLayout = findViewById(R.id.layout_calendar);
    dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    calendarView = (CalendarView) findViewById(R.id.calendar);
    calendarView.setSelectMore(false);
    prevButton = (ImageButton) findViewById(R.id.calendarLeft);
    yearMonthText = (TextView) findViewById(R.id.calendarCenter);
    nextButton = (ImageButton) findViewById(R.id.calendarRight);
    try {
      // The calendar starts at a fixed month, and the header text below is filled from it.
      Date date = dateFormat.parse("2015-01-01");
      calendarView.setCalendarData(date);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    String currentDate = calendarView.getYearAndmonth();
    String[] ym = currentDate.split("-");
    // Example: a month part of 1 or of 01 both show as 2015/01.
    yearMonthText.setText(ym[0] + "/" + String.format("%02d", Integer.valueOf(ym[1])));

    prevButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String currentDate = calendarView.previousMonth();
        String[] ym = currentDate.split("-");
        yearMonthText.setText(ym[0] + "/" + String.format("%02d", Integer.valueOf(ym[1])));
      }
    });

    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String currentDate = calendarView.nextMonth();
        String[] ym = currentDate.split("-");
        yearMonthText.setText(ym[0] + "/" + String.format("%02d", Integer.valueOf(ym[1])));
      }
    });

    findViewById(R.id.baidumap_tarck_share).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        String[] entries = getContext().getResources().getStringArray(R.array.share_track);
        String title = getContext().getString(R.string.share_track_title);
        DevicePicker.showList(getContext(), title, entries, shareItemListener);
      }
    });

    // Month changes reported by the calendar reuse the arrow buttons, so the header text is
    // updated in one place.
    calendarView.setOnCalendarListener(new CalendarView.OnCalendarListener() {
      @Override
      public void onNextMonth() {
        nextButton.performClick();
      }

      @Override
      public void onPrevMonth() {
        prevButton.performClick();
      }

      @Override
      public void onDateSelected(Date startDate, Date endDate, Date pickedDate) {
        // Switches from live display to history: it ends the live subscription, stops playback,
        // shows the progress dialog and requests the day's track.
        calendarLayout.setVisibility(View.GONE);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The day is taken from pickedDate, formatted yyyy-MM-dd to match the strings in
        // availableDays.
        String date = format.format(pickedDate);
        selectedDay = date;

        format.format(new Date());
        Log.i("CarSvc_TrackView",  "date = " + date);
        // Ends live GPS for the previous device. selectedDevice is then emptied, so later
        // visibility changes do not end it again.
        if (!selectedDevice.equals("")) {
          WebSocketUtil.getInstance().subscribeGps(selectedDevice, 0);
        }

        selectedDevice = "";
        trackPoints = null;
        playPauseButton.setImageResource(R.drawable.btn_play);
        playing = false;
        playHandler.removeMessages(1);
  
        if (date != null) {
          trackDialog.show();
        }
  
        String sn = "";
        CloudStorage storage = AccountManager.getStorage();
        if (storage != null) {
          DeviceInfo device = storage.getDefaultDevice();
          if (device != null) {
            sn = device.sn;
          }
        }

        if (sn.equals("")) {
          trackDialog.dismiss();
        } else if (date == null || (availableDays.get(sn) != null && availableDays.get(sn).contains(date))) {
          WebSocketUtil.getInstance().getGpsData(sn, date, new WebSocketUtil.ReplyCallback() {
            @Override
            public void onReply(int percent, JSONObject json, byte[] attachment) {
              if (percent == 100) {
                if (attachment != null && json != null) {
                  // The decoded attachment supplies the points and the JSON supplies the
                  // TrackInfo. A reply missing either one takes the error path.
                  List<GpsPoint> points = TrackDecoder.decode(attachment, true, false, true);
                  TrackInfo info = TrackInfo.fromJson(json);
                  applyTrackData(info, points);
                } else {
                  applyTrackData(null, null);
                }
              }
            }
          });
        } else {
          applyTrackData(null, null);
        }
      }
    });
  }

  /**
   * Shows the share dialog and takes a map snapshot. Saving runs on a new thread so compression
   * and file writing stay off the UI thread; saveAndShareMap closes the dialog.
   */
  private void shareMap() {
    shareDialog.show();
    mapView.takeSnapshot(new MapTrackView.SnapshotCallback() {
      @Override
      public void onSnapshotReady(final Bitmap bitmap) {
        new Thread() {
          public void run() {
            saveAndShareMap(bitmap);
          }
        }.start();
      }
    });
  }

  /**
   * Resets the map, stops playback, and turns off location display when the view is visible.
   * trackPoints and the seek bar are left as they are.
   */
  public void reset() {
    mapView.reset();
    playPauseButton.setImageResource(R.drawable.btn_play);
    playing = false;
    playHandler.removeMessages(1);

    if (getVisibility() == View.VISIBLE) {
      mapView.setLocationEnabled(false);
    }
  }

  public void restoreMapState(Bundle savedInstanceState) {
    // Forwards the saved state to the map's own onCreate.
    mapView.onCreate(savedInstanceState);
  }

  @Override
  public void onTrackLoaded(List<GpsPoint> points) {
    if (points == null || points.size() < 2) {
      trackDialog.dismiss();
      trackPoints = null;
      Toast.makeText(getContext(), R.string.process_track_error, Toast.LENGTH_SHORT).show();
      mapView.clearTrack();
      return;
    }

    trackPoints = points;
    trackDialog.dismiss();

    seekBar.setMax(trackPoints.size());
    seekBar.setProgress(0);
    mapView.showPoint(trackPoints.get(0), playing);
  }

  @Override
  public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu) {
    menuInflater.inflate(R.menu.track_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the track_device item is handled: it hides the calendar and opens the device picker;
    // every other item returns false.
    if (item.getItemId() == R.id.track_device) {
      if (calendarLayout.getVisibility() == View.VISIBLE) {
        calendarLayout.setVisibility(View.GONE);
      }
      DevicePicker.show(getContext(), 0, new DevicePicker.OnDevicePickedListener() {
        @Override
        public void onDevicePicked(DeviceItem deviceItem) {
          // After a pick, the serial is read from storage's default device. The same reset and
          // resubscribe as in setVisibility then runs for it.
          String sn = "";
          CloudStorage storage = AccountManager.getStorage();
          if (storage != null) {
            DeviceInfo device = storage.getDefaultDevice();
            if (device != null) {
              sn = device.sn;
            }
          }

          if (!selectedDevice.equals("")) {
            WebSocketUtil.getInstance().subscribeGps(selectedDevice, 0);
          }
          calendarView.resetSelection();
          calendarView.clearAvailableDays();
          selectedDay = "";
          playPauseButton.setImageResource(R.drawable.btn_play);
          playing = false;
          playHandler.removeMessages(1);
          mapView.clearTrack();
          trackPoints = null;
          seekBar.setProgress(0);

          // With no default device, the view stays cleared, with no subscription and no days
          // loaded.
          if (!sn.equals("")) {
            mapView.showLocation();
            WebSocketUtil.getInstance().subscribeGps(sn, 1);
            selectedDevice = sn;
            loadAvailableDays(sn);
          }
        }
      });

      return true;
    } else {
      return false;
    }
  }

  @Override
  public void onPageHidden() {}

  public void resume() {
    // Resumes the map and turns location display back on only while the view is visible.
    mapView.onResume();
    if (getVisibility() == View.VISIBLE) {
      mapView.setLocationEnabled(true);
    }
  }

  public void pauseMap() {
    mapView.onPause();
  }

  /**
   * Shows a live position pushed for deviceId. It only acts when the view is visible, the picked
   * day is empty or today, deviceId matches the default device, and no playback is running.
   */
  public void setCurrentGPSPos(String deviceId, final GpsPoint gpsPoint) {
    if (getVisibility() == View.VISIBLE) {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      String today = sdf.format(new Date());
      final String sn;
      CloudStorage storage = AccountManager.getStorage();
      if (storage != null) {
        DeviceInfo device = storage.getDefaultDevice();
        if (device != null) {
          sn = device.sn;
        } else {
          sn = "";
        }
      } else {
        sn = "";
      }

      // Example: with yesterday picked, live points are ignored so they do not mix with the
      // historical track.
      if (!today.equals(selectedDay) && !selectedDay.equals("")) {
        return;
      }

      if (!sn.equals(deviceId)) {
        return;
      }

      if (playing) {
        return;
      }

      mapView.showPoint(gpsPoint, playing);
    }
  }

  @Override
  public void setVisibility(int visibility) {
    // A call with the current visibility returns at once, so the subscription and reset below run
    // once per change.
    if (getVisibility() == visibility) {
      return;
    }

    super.setVisibility(visibility);

    // The calendar panel is closed on both showing and hiding.
    if (calendarLayout.getVisibility() == View.VISIBLE) {
      calendarLayout.setVisibility(View.GONE);
    }

    if (visibility == View.VISIBLE) {
      // On show, the view starts clean. It ends the previous live subscription and clears the
      // calendar selection, playback and track. It then subscribes the default device with 1 and
      // loads its days.
      mapView.setLocationEnabled(true);

      String sn = "";
      CloudStorage storage = AccountManager.getStorage();
      if (storage != null) {
        DeviceInfo device = storage.getDefaultDevice();
        if (device != null) {
          sn = device.sn;
        }
      }

      if (!selectedDevice.equals("")) {
        WebSocketUtil.getInstance().subscribeGps(selectedDevice, 0);
      }
      calendarView.resetSelection();
      calendarView.clearAvailableDays();
      selectedDay = "";
      playPauseButton.setImageResource(R.drawable.btn_play);
      playing = false;
      playHandler.removeMessages(1);
      mapView.clearTrack();
      trackPoints = null;
      seekBar.setProgress(0);

      if (!sn.equals("")) {
        mapView.showLocation();
        WebSocketUtil.getInstance().subscribeGps(sn, 1);
        selectedDevice = sn;
        loadAvailableDays(sn);
      }
    } else {
      // On hide, playback stops and live GPS for the selected device ends. selectedDevice keeps
      // its value, so the next show ends it again before subscribing.
      playPauseButton.setImageResource(R.drawable.btn_play);
      playing = false;
      playHandler.removeMessages(1);

      if (!selectedDevice.equals("")) {
        WebSocketUtil.getInstance().subscribeGps(selectedDevice, 0);
      }

      mapView.setLocationEnabled(false);
    }
  }
}
