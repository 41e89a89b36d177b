/*
 * Full-screen dialog that shows a voice session as a scrolling chat. Recognized speech appears as
 * right-aligned bubbles, and tips and errors as left-aligned ones. Suggestions appear as tappable
 * numbered lists, tips starting with "http" as an embedded web page, and random command hints as a
 * centred block. Every block is appended to mLinearLayout inside mScrollView through one of the
 * addView overloads, which track the height added since the last clear in mHeight, pad with a
 * spacer view and scroll to the end. An engine drives it through the VoiceUI methods, and user
 * actions go out through VoiceUICallback. The views are looked up in onCreate, which Dialog runs
 * on the first show(), so content can only be added after the dialog has been shown.
 */
package com.car.control.iflytek;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.car.common.voice.SuggestionItem;
import com.car.common.voice.TextParser;
import com.car.control.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class VoiceDialog extends Dialog implements VoiceUI {
	private static final String TAG = "CarSvc_VoiceDialog";
	private Context mUIContext;
	private boolean mSpeeching;
	/**
	 * Only stored and returned here; nothing in this class reacts to it.
	 */
	private boolean mPhoneIncoming = false;

	/**
	 * Recognition type from the latest prepareUI call.
	 */
	private int mRecType;

	private ScrollView mScrollView;
	private LinearLayout mLinearLayout;
	private View mHelpView;
	/**
	 * Spacer kept as the last child when the content added since the last clear is shorter than
	 * the viewport; it pads the list to one full viewport so that scrolling to the bottom puts
	 * that content at the top of the view.
	 */
	private View mEmptyView;
	/**
	 * Sum of the heights of the blocks added since the last clear or reset, in pixels.
	 */
	private int mHeight = 0;

	/**
	 * Pool of hints from resources; doShowCommandTips needs at least TIP_NUM distinct entries here
	 * to finish choosing.
	 */
	private String[] mCommandTips;
	private Random mRandom;
	private static final int TIP_NUM = 7;

	private final static int MSG_REFRESH_VOICE = 0;

	private VoiceUICallback mCallback;
	private VolumeView mVolumeView; // volume and speak button

	LayoutInflater mInflater;
	WebView mWebView;
	ProgressBar mProgressBar;

	private int mVoiceResIndex = 0;

	/**
	 * Generation counter bumped by clear(); each list's click listener keeps the value from its
	 * creation and ignores clicks once it differs.
	 */
	private int mClearID = 0;

	/**
	 * Bound to the looper of the thread that builds the dialog; it is used only to post runnables
	 * that must run after the pending layout pass.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
		}

	};

	/**
	 * The inflater is kept for setUrl, which inflates the web page layout.
	 */
	public VoiceDialog(Context context, int theme) {
		super(context, theme);
		mUIContext = context;
		mInflater = LayoutInflater.from(mUIContext);
	}

	/**
	 * Adds v at a known height h. Example with a 600 px viewport: after a clear, a 466 px page
	 * gives mHeight 466 and a 134 px spacer, so scrolling to the bottom shows the page at the top
	 * with the older blocks above it. With clear true the count restarts at h.
	 */
	private void addView(View v, int h, boolean clear) {
		if (clear)
			mHeight = 0;
		mHeight += h;
		// The old spacer must go first, or the new block would land below it.
		if (containEmptyView()) {
			mLinearLayout.removeView(mEmptyView);
		}
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, h);
		mLinearLayout.addView(v, lp);
		// Once the blocks since the clear reach the viewport height, no spacer is needed and the
		// list simply grows.
		if (mHeight < mScrollView.getHeight()) {
			lp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, mScrollView
							.getHeight()
							- mHeight);
			mLinearLayout.addView(mEmptyView, lp);
		}
		flipScrollView();
	}

	/**
	 * Same as the other overload, but for wrap-content blocks whose height is unknown until
	 * layout, so the height bookkeeping and spacer are deferred to the posted runnable.
	 */
	private void addView(final View v, boolean clear) {
		if (clear)
			mHeight = 0;
		if (containEmptyView()) {
			mLinearLayout.removeView(mEmptyView);
		}
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mLinearLayout.addView(v, lp);

		// the view's height is only known after layout, so measure it later
		mHandler.post(new Runnable() {
			public void run() {
				int h = v.getHeight();
				mHeight += h;
				// The spacer check is repeated because another call may have added a spacer
				// between posting and running.
				if (mHeight < mScrollView.getHeight()) {
					if (containEmptyView()) {
						mLinearLayout.removeView(mEmptyView);
					}
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, mScrollView
									.getHeight()
									- mHeight);
					mLinearLayout.addView(mEmptyView, lp);
				}
				flipScrollView();
			}
		});
	}

	/**
	 * Views already shown stay in place; resetting mHeight makes the next blocks start a fresh
	 * viewport page through the spacer, and the counter bump disables clicks on older lists.
	 */
	private void clear() {
		Log.d(TAG, "clear");
		mClearID++;
		mHeight = 0;
	}

	/**
	 * The spacer is appended after the content it pads, so only the last child is checked.
	 */
	private boolean containEmptyView() {
		int childCount = mLinearLayout.getChildCount();
		if (childCount > 0
				&& mLinearLayout.getChildAt(childCount - 1) == mEmptyView) {
			return true;
		}
		return false;
	}

	/**
	 * Rounds to the nearest pixel, e.g. at density 1.5 a value of 10 gives (int)(15 + 0.5) = 15,
	 * and at density 2 a value of 5 gives (int)(10.5) = 10.
	 */
	private int dip2px(float dipValue) {
		final float scale = mUIContext.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	private void doShowCommandTips() {
		List<String> list = new ArrayList<String>(TIP_NUM);
		// Duplicates are rejected and drawn again, so the list ends with TIP_NUM distinct hints in
		// random order.
		while (list.size() < TIP_NUM) {
			int i = mRandom.nextInt(mCommandTips.length);
			if (!list.contains(mCommandTips[i]))
				list.add(mCommandTips[i]);
		}

		RelativeLayout mybackground = new RelativeLayout(getContext());// 设置主背景
		mybackground.setBackgroundDrawable(null);
		LinearLayout mbackground = new LinearLayout(getContext());// 设置内背景
		mbackground.setBackgroundDrawable(null);
		mbackground.setOrientation(LinearLayout.VERTICAL);
		// The header goes in at index 0, so the loop below gives it the larger text size.
		list.add(0, "您可以这样对我说:");
		for (String s : list) {
			Log.i(TAG, s);
			TextView text = new TextView(getContext());
			text.setGravity(Gravity.CENTER); // 文字居中对齐
			text.setText(s);

			if(list.get(0).equals(s)){//第一个文字用大号字体
				text.setTextSize(24);
			}else{
				text.setTextSize(20);
			}
			
			text.setTextColor(Color.WHITE);
			text.setBackgroundDrawable(null);
			AlphaAnimation mAlphaAnimation = new AlphaAnimation(0.0f, 1.0f);
			mAlphaAnimation.setInterpolator(new LinearInterpolator());
			mAlphaAnimation.setDuration(1000);
			text.startAnimation(mAlphaAnimation);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.topMargin = dip2px(5);
			lp.bottomMargin = dip2px(5);
			mbackground.addView(text, lp);
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mybackground.addView(mbackground, lp);

		if (containEmptyView()) {
			mLinearLayout.removeView(mEmptyView);
		}
		// The block is exactly one viewport tall, so it needs no spacer.
		ViewGroup.LayoutParams blockParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, mScrollView.getHeight());
		mLinearLayout.addView(mybackground, blockParams);

		// Since the block filled a whole viewport, restarting the count makes the next bubbles
		// plus spacer form a new page below it.
		mHeight = 0;
		flipScrollView();
	}

	/**
	 * Posted so the scroll runs after the newly added children are laid out and the full content
	 * height is known.
	 */
	private void flipScrollView() {
		mHandler.post(new Runnable() {
			public void run() {
				mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Shows the items as a list numbered from 1, e.g. "1, item". Its height is computed from the
	 * item dimension: with a 60 px item and 3 items, (int)((60 + 1) * 3 + 1) = 184. An empty list
	 * gives a 1 px block.
	 */
	private void setChooseList(List<SuggestionItem> list) {
		List<String> stringList = new ArrayList<String>();
		int i = 1;
		for (SuggestionItem item : list) {
			stringList.add(i++ + ", " + item.toString());
		}
		ListView listView = new ListView(getContext());
		listView.setBackgroundResource(R.drawable.tip_b);
		listView.setPadding(dip2px(10), 0, dip2px(10), 0);
		listView.setAdapter(new ArrayAdapter<String>(getContext(),
				R.layout.chooselist_item, stringList));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// ignore clicks on a list that was shown before the last clear()
			private int clearID = mClearID;

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i(TAG, "onItemClick");
				if (clearID == mClearID) {
					String s = null;
					// Positions 0 to 9 become the Chinese ordinal words for first to tenth, as the
					// user would say them. Later rows fall back to the 1-based number, e.g.
					// position 12 sends "13".
					switch (position) {
					case 0:
						s = "第一";
						break;
					case 1:
						s = "第二";
						break;
					case 2:
						s = "第三";
						break;
					case 3:
						s = "第四";
						break;
					case 4:
						s = "第五";
						break;
					case 5:
						s = "第六";
						break;
					case 6:
						s = "第七";
						break;
					case 7:
						s = "第八";
						break;
					case 8:
						s = "第九";
						break;
					case 9:
						s = "第十";
						break;
					default:
						s = Integer.toString(position + 1);
						break;
					}
					if (mCallback != null) {
						// The choice is sent as a small JSON text result, e.g. position 10 gives
						// {"text":"11"}, as if it had been spoken.
						mCallback.onVoiceUIResult("{\"text\":\"" + s + "\"}");
					}
				}
			}
		});
		AlphaAnimation mAlphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		mAlphaAnimation.setInterpolator(new LinearInterpolator());
		mAlphaAnimation.setDuration(500);
		listView.startAnimation(mAlphaAnimation);
		addView(listView,
				(int) ((getContext().getResources().getDimension(
						R.dimen.chooselist_item_height) + 1) * list.size() + 1),
				false);
	}

	private void setSpeeching(boolean speeching) {
		mSpeeching = speeching;
		mVolumeView.setSpeeching(mSpeeching);
	}

	/**
	 * Left-aligned tip bubble in a padded wrapper, appended without clearing and with a 500 ms
	 * fade-in.
	 */
	private void setTipString(String tip) {
		TextView textView = new TextView(getContext());
		textView.setBackgroundResource(R.drawable.tip_b);
		textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		textView.setText(tip);
		textView.setTextSize(20);
		textView.setPadding(dip2px(10), 0, dip2px(10), 0);
		textView.setTextColor(getContext().getResources().getColor(
				R.color.tip_string_color));
		AlphaAnimation mAlphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		mAlphaAnimation.setInterpolator(new LinearInterpolator());
		mAlphaAnimation.setDuration(500);
		textView.startAnimation(mAlphaAnimation);

		RelativeLayout mybackground = new RelativeLayout(getContext());// 设置主背景
		mybackground.setBackgroundDrawable(null);
		mybackground.setPadding(0, dip2px(5), 0, dip2px(5));

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mybackground.addView(textView, lp);

		addView(mybackground, false);
	}

	/**
	 * Mirror of setTipString for the user's recognized speech: right-aligned, with the voice
	 * background and colour.
	 */
	private void setVoiceString(String voice) {
		TextView textView = new TextView(getContext());
		textView.setBackgroundResource(R.drawable.voice_b);
		textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		textView.setText(voice);
		textView.setTextSize(20);
		textView.setPadding(dip2px(10), 0, dip2px(10), 0);
		textView.setTextColor(getContext().getResources().getColor(
				R.color.voice_string_color));
		AlphaAnimation mAlphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		mAlphaAnimation.setInterpolator(new LinearInterpolator());
		mAlphaAnimation.setDuration(500);
		textView.startAnimation(mAlphaAnimation);

		RelativeLayout mybackground = new RelativeLayout(getContext());// 设置主背景
		mybackground.setBackgroundDrawable(null);
		mybackground.setPadding(0, dip2px(5), 0, dip2px(5));

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mybackground.addView(textView, lp);
		addView(mybackground, false);
	}

	/**
	 * Levels outside 0 to 30 are dropped, e.g. 31 leaves the volume view unchanged.
	 */
	private void setVolume(int volume) {
		if (volume >= 0 && volume <= 30) {
			mVolumeView.setVolume(volume);
		}
	}

	private void showCommandTips() {
		// Before the first layout the scroll view is 0 px tall, and the tips block, whose height
		// is the viewport height, would be invisible.
		if (mScrollView.getHeight() == 0) {// 解决初始命令提示不能直接显示问题
			mHandler.post(new Runnable() {
				public void run() {
					if (mScrollView.getHeight() == 0) {
						// Removing itself before re-posting keeps at most one pending copy; it
						// retries every 100 ms until the height is non-zero.
						mHandler.removeCallbacks(this);
						mHandler.postDelayed(this, 100);
						return;
					}
					doShowCommandTips();
				}
			});
		} else {
			doShowCommandTips();
		}
	}

	private void showHelpMessage() {

	}

	@Override
	public void dismissUI() {
		// Dismissing only when shown avoids running the dismiss listener for a dialog that is not
		// up.
		if (isShowing()) {
			dismiss();
		}
	}

	@Override
	public Context getUIContext() {
		return mUIContext;
	}

	@Override
	public boolean isPhoneCallIncoming() {
		return mPhoneIncoming;
	}

	@Override
	public void onClear() {
		clear();
	}

	/**
	 * Looks up the views and links the microphone to the volume view. It sizes the window to the
	 * full display and installs the dismiss handling. Tapping the microphone asks the callback to
	 * restart recognition.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_dialog);

		mScrollView = (ScrollView) findViewById(R.id.scrollview);
		mVolumeView = (VolumeView) findViewById(R.id.voice_button);
		ImageView microphone = (ImageView) findViewById(R.id.microphone);
		mVolumeView.setImageView(microphone);
		microphone.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCallback != null) {
					mCallback.onVoiceUIRestartRecognizer();
				}
			}
		});
		mLinearLayout = (LinearLayout) findViewById(R.id.linearlayout);

		// One spacer view is created here and reused by every addView call.
		mEmptyView = new View(getContext());
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) mUIContext
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = dm.widthPixels;
		lp.height = dm.heightPixels;
		Log.i(TAG, "lp.width = " + lp.width);
		Log.i(TAG, "lp.height = " + lp.height);
		getWindow().setAttributes(lp);

		// Dismissal drops every block and resets the height count, so the next prepareUI starts
		// from an empty list, then notifies the callback.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mLinearLayout.removeAllViews();
				mHeight = 0;
				if (mCallback != null) {
					mCallback.onVoiceUIDismiss();
				}
			}
		});
		mCommandTips = getContext().getResources().getStringArray(
				R.array.command_tips);
		mRandom = new Random(System.currentTimeMillis());
	}

	@Override
	public void onEngineError(String error) {
		setTipString(error);
	}

	@Override
	public void onEngineStopped() {
	}

	/**
	 * Each search error is shown as a tip, with the result's error value after a fixed prefix.
	 */
	@Override
	public void onGetGeoError(GeoCodeResult error) {
		setTipString("无法找到地址:" + error.error);
		
	}

	@Override
	public void onGetPoiDetailError(PoiDetailResult error) {
		setTipString("无法找到地址:" + error.error);
		
	}

	@Override
	public void onGetPoiError(PoiResult error) {
		setTipString("无法找到地址:" + error.error);
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyDown:keyCode = " + keyCode);
		// Only the first Home press dismisses; repeats and other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_HOME
				&& event.getRepeatCount() == 0) {
			Log.i(TAG, "Key Down Home,Dismiss VoiceDialog");
			dismiss();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onNaviLocation(String location) {
		setTipString("准备导航到:" + location);
	}

	@Override
	public void onRecognizeError(String error) {
		setTipString(error);
	}

	/**
	 * Null or empty text is ignored; otherwise only the text field that TextParser extracts is
	 * shown.
	 */
	@Override
	public void onRecognizeString(String text) {
		if (text == null || text.length() <= 0)
			return;
		setVoiceString(TextParser.parse(text).text);
	}

	@Override
	public void onShowCommandTip() {
		showCommandTips();
	}

	@Override
	public void onShowPhoneCallIncoming(String info) {
	}

	@Override
	public void onSpeech(boolean speeching) {
		setSpeeching(speeching);
	}

	@Override
	public void onSuggestionResult(List<SuggestionItem> result) {
		// A null result is ignored; a non-null one is appended as a numbered list.
		if (result != null)
			setChooseList(result);
	}

	@Override
	public void onTipString(String tip) {
		// Tips that start with "http" are opened as a web page instead of a bubble; tip must not
		// be null.
		if(tip.startsWith("http")){
			setUrl(tip);
		}else{
			setTipString(tip);
		}
	}

	@Override
	public void onVolumeUpdate(int volume) {
		setVolume(volume);
	}

	/**
	 * Returns true only when this call opened the dialog. On opening it clears, shows and notifies
	 * the callback, and shows command hints unless recType is 3 or a suggestion was given. If the
	 * dialog is already up, only the suggestion list is added.
	 */
	@Override
	public boolean prepareUI(int recType, String suggestion) {
		mRecType = recType;
		boolean show = false;
		if (isShowing() == false) {
			clear();
			show();
			if (mCallback != null) {
				mCallback.onVoiceUIShow();
			}
			if (recType != 3
					&& suggestion == null) {
				showCommandTips();
			}

			if (suggestion != null) {
				// String.split drops trailing empty parts, so "a,b," gives the two items numbered
				// 1 and 2.
				String[] strings = suggestion.split(",");
				List<SuggestionItem> list = new ArrayList<SuggestionItem>();

				for (String string : strings) {
					SuggestionItem item = new SuggestionItem();
					item.text = string;
					list.add(item);
				}

				setChooseList(list);
			}
			show = true;
		} else {
			if (suggestion != null) {
				String[] strings = suggestion.split(",");
				List<SuggestionItem> list = new ArrayList<SuggestionItem>();

				for (String string : strings) {
					SuggestionItem item = new SuggestionItem();
					item.text = string;
					list.add(item);
				}

				setChooseList(list);
			}

		}
		return show;
	}

	@Override
	public void setCallback(VoiceUICallback cb) {
		// Null is allowed: every use of mCallback in this class checks for null first.
		mCallback = cb;
	}

	@Override
	public void setPhoneCallIncoming(boolean incoming) {
		mPhoneIncoming = incoming;
	}

	@Override
	public void setProcess(boolean busy) {
		// Guarded because this may be called before onCreate has looked up the volume view.
		if (mVolumeView != null) {
			mVolumeView.setProcess(busy);
		}
	}
	/**
	 * Shows url in an inflated web page, with JavaScript on and its progress bar visible until
	 * loading completes. The page is added with clear true at two thirds of the viewport height,
	 * using integer division: 700 px gives 700 / 3 * 2 = 466. mWebView and mProgressBar refer to
	 * the most recently added page.
	 */
	void setUrl(String url){
		View page = mInflater.inflate(R.layout.webview_display, null);
		mProgressBar = (ProgressBar)page.findViewById(R.id.progressBar1);
		mProgressBar.setVisibility(View.VISIBLE);
		mWebView = (WebView) page.findViewById(R.id.webView1);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(url);
		mWebView.setWebChromeClient(new MyWebChromeClient()); 
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		addView(page, mScrollView.getHeight()/3*2, true);
	}
	/**
	 * Hides the bar held in mProgressBar once loading reports 100.
	 */
	class MyWebChromeClient extends WebChromeClient{
		@Override  
	    public void onProgressChanged(WebView view, int newProgress)  
	    {  
	        Log.d(TAG,"newProgress="+newProgress);  
	        if(newProgress==100)  
	        {  
	        	mProgressBar.setVisibility(View.INVISIBLE);
	        }  
	    }  
	    
	}
	
	/**
	 * Fixed tip asking the user to start again after no speech was heard.
	 */
	@Override
	public void showUnSpeech() {
		setTipString("你好像没有说话，请重新开始");
	}

	/**
	 * Fixed tip asking the user to start again after an unrecognized command.
	 */
	@Override
	public void showUnknownAction() {
		setTipString("未识别的命令，请重新开始");
	}

}
