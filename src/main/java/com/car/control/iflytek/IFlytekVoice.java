/*
 * Wraps the iFlytek speech understander for voice requests. create() initialises the SDK once and
 * creates the understander, whose setup finishes asynchronously in mInitListener. start() records
 * the request ID and type, then either starts at once or leaves onInit to start it. Each start
 * reapplies the engine parameters before listening. The session callbacks forward volume, speech
 * begin and end, and results to the VoiceListener, tagged with the current request ID and carrying
 * code 0 for success or -3 for failure. stop() and destroy() cancel the engine and clear the
 * request state.
 */
package com.car.control.iflytek;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.car.common.NetChangeReceiver;
import com.car.common.voice.TextParser;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUnderstander;
import com.iflytek.cloud.SpeechUnderstanderListener;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.UnderstanderResult;

public class IFlytekVoice
{
	private static String			TAG						= "CarSvc_Flytek";

	/**
	 * Posted 15 s after end of speech. It is cleared by a result, an error, stop(), destroy() and
	 * the next doStart(), so only a silent engine reports the timeout.
	 */
	private static final int		MSG_RECOGNITION_TIMEOUT	= 1 << 0;

	/**
	 * Set by create() and cleared by destroy(); setParams uses it to check whether the network is
	 * up.
	 */
	private Context					mContext				= null;
	/**
	 * Receives every callback from this class; create() must set it before any start, since the
	 * init, result and timeout paths call it without a null check.
	 */
	private VoiceEngineFactory.VoiceListener			mVoiceListener			= null;

	SpeechUnderstander			mSpeechRec			= null;							// ASR
	/**
	 * Becomes true only when onInit reports 0; until then start() just records the request.
	 */
	boolean							mInitOK					= false;
	ApkInstaller					mInstaller				= null;

	/**
	 * Reset to empty by each doStart before a session begins.
	 */
	private String					mResultText;
	private String					mParam;
	/**
	 * -1 means no request is waiting. start() stores the caller's type, and onEndOfSpeech, stop()
	 * and destroy() put it back to -1, so onInit only starts a request that is still pending; a
	 * value of 2 selects the mix engine in setParams.
	 */
	private int						mRecType				= -1;
	/**
	 * Echoed as the first argument of every listener result; stop() resets it to 0.
	 */
	private int						mCurrentReqID			= 0;
	/**
	 * Static so the SDK utility is created once per process, however many instances call create().
	 */
	private static boolean			sInited					= false;

	/**
	 * Returns -1 if there is no understander, otherwise the engine's start code. A nonzero code is
	 * also reported to the listener as -3 results, the second of them final.
	 */
	private int doStart()
	{
		int ret = 0;

		if (null == mSpeechRec)
		{
			ret = -1;
		}
		else
		{
			mHandler.removeMessages(MSG_RECOGNITION_TIMEOUT);
			setParams();

			mResultText = "";
			ret = mSpeechRec.startUnderstanding(mSpeechUnderstanderListener);
			if (ret != 0)
			{
				Log.e(TAG, "startListening error:" + ret);
				mVoiceListener.onResult(mCurrentReqID, -3, "startListening Error", false);
				mVoiceListener.onResult(mCurrentReqID, -3, "无法启动讯飞识别引擎:"+ret, true);
			}
		}
		return ret;
	}

	/**
	 * Clears the previous parameter set and configures one session; doStart calls it before every
	 * start, so network changes are picked up each time.
	 */
	private void setParams()
	{
		if (null == mSpeechRec)
		{
			return;
		}

		mSpeechRec.setParameter("params", null);
		// 设置识别引擎类型
		String engineType = null;
		// For example, type 2 gives mix whatever the network state, while type 1 gives local with
		// no network and cloud with one.
		if (mRecType == 2)
		{
			engineType = "mix";
		}
		else if (!NetChangeReceiver.isNetworkAvailable(mContext))
		{
			engineType = "local";
		}
		else
		{
			engineType = "cloud";
		}

		// 清空参数
		mSpeechRec.setParameter("cloud_grammar", null);

		// Requests JSON output with NLP version 2.0, which onResult passes to the listener
		// unparsed.
		mSpeechRec.setParameter("params", "nlp_version=2.0,rst=json,plain_result=1");
		
		mSpeechRec.setParameter("engine_type", engineType);
		mSpeechRec.setParameter("asi", "1");
		mSpeechRec.setParameter("result_type", "json");

		
		// 设置听写引擎
		mSpeechRec.setParameter("domain", "iat");
		mSpeechRec.setParameter("sample_rate", "16000");
		// language is fixed here, so the else branch runs and sets zh_cn with a mandarin accent.
		String language = "mandarin";
		// 设置语言区域
		if (language.equals("en_us"))
		{
			mSpeechRec.setParameter("language", "en_us");
		}
		else 
		{
			mSpeechRec.setParameter("language", "zh_cn");
			mSpeechRec.setParameter("accent", language);
		}

		// 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
		mSpeechRec.setParameter("vad_bos", "10000");
		// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 
		// 自动停止录音
		if(NetChangeReceiver.isNetworkAvailable(mContext))
			mSpeechRec.setParameter("vad_eos", "1500");
		else
			mSpeechRec.setParameter("vad_eos", "1500");
		
		// 设置标点符号，设置为"0"返回结果无标点，设置为"1"返回结果有标点
		mSpeechRec.setParameter("asr_ptt", "0");
		// 设置开始录音的录音时间
		mSpeechRec.setParameter("timeout", "10000");
		// 设置音频保存路径，保存音频格式支持pcm、wav，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
		mSpeechRec.setParameter("asr_audio_path", Environment.getExternalStorageDirectory()+"/iflytek/wavaudio.pcm");

		Log.d(TAG, "setParams done, type=" + engineType);
	}

	/**
	 * Called by the SDK once the understander built in create() is ready. A nonzero code is
	 * reported as a final -3 result; on success, a request that start() recorded before init
	 * (mRecType not -1) is started now with its stored ID.
	 */
	private InitListener			mInitListener			= new InitListener()
															{
																@Override
																public void onInit(int ret)
																{
																	Log.d(TAG, "SpeechRecognizer init ret=" + ret + ",recType=" + mRecType);
																	if (ret != 0)
																	{
																		Log.e(TAG, "iflytek init error：" + ret);
																		mVoiceListener.onResult(mCurrentReqID, -3, "IFlytek Init Error", true);
																	}
																	else
																	{
																		mInitOK = true;
																		if (mRecType != -1)
																		{
																			doStart();
																		}
																	}
																}
															};
															
	/**
	 * Passed to startUnderstanding in doStart, so it receives the callbacks of every session;
	 * results and errors cancel the pending timeout before reaching the listener.
	 */
	private SpeechUnderstanderListener mSpeechUnderstanderListener = new SpeechUnderstanderListener()
	{

		@Override
		public void onVolumeChanged(int volume, byte[] data)
		{
			mVoiceListener.onVolumeChanged(volume);
		}

		@Override
		public void onResult(UnderstanderResult result)
		{
			mHandler.removeMessages(MSG_RECOGNITION_TIMEOUT);
			Log.i(TAG, "text=" + result.getResultString());

			// The raw JSON string is forwarded as the final result with code 0; this path produces
			// no partial results.
			mVoiceListener.onResult(mCurrentReqID, 0, result.getResultString(), true);
		}

		@Override
		public void onError(SpeechError error)
		{
			mHandler.removeMessages(MSG_RECOGNITION_TIMEOUT);
			Log.d(TAG, "onError: " + error.getPlainDescription(true));
			// The error text becomes a final -3 result; the detailed description goes only to the
			// log.
			mVoiceListener.onResult(mCurrentReqID, -3, error.getPlainDescription(false), true);
		}

		@Override
		public void onEndOfSpeech()
		{
			Log.d(TAG, "onEndOfSpeech");

			// The request no longer counts as pending once speech has ended.
			mRecType = -1;

			mVoiceListener.onEndOfSpeech();
			mHandler.sendEmptyMessageDelayed(MSG_RECOGNITION_TIMEOUT, 15 * 1000);
		}
		
		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
			Log.d(TAG, "onEvent: " + eventType);
		}

		@Override
		public void onBeginOfSpeech()
		{
			Log.d(TAG, "onBeginOfSpeech");
			mVoiceListener.onBeginOfSpeech();
		}
	};

	private RecognizerListener		mRecognizerListener		= new RecognizerListener()
															{

																@Override
																public void onBeginOfSpeech()
																{
																	Log.d(TAG, "onBeginOfSpeech");
																	mVoiceListener.onBeginOfSpeech();
																}

																@Override
																public void onEndOfSpeech()
																{
																	Log.d(TAG, "onEndOfSpeech");

																	mRecType = -1;

																	mVoiceListener.onEndOfSpeech();
																	mHandler.sendEmptyMessageDelayed(MSG_RECOGNITION_TIMEOUT, 15 * 1000);
																}

																@Override
																public void onResult(RecognizerResult result, boolean isLast)
																{
																	mHandler.removeMessages(MSG_RECOGNITION_TIMEOUT);
																	String text = TextParser.parse(result.getResultString()).text;
																	Log.i(TAG, "text=" + text + ",isLast=" + isLast);

																	mResultText += text;
																	if (isLast)
																	{
																		if (!mVoiceListener.onResult(mCurrentReqID, 0, text, false))
																		{
																			mVoiceListener.onResult(mCurrentReqID, 0, mResultText, true);
																		}
																	}
																	else if (text != null && text.length() > 0)// 长语音输入中处理
																	{
																		mVoiceListener.onResult(mCurrentReqID, 0, text, false);
																	}
																}

																@Override
																public void onVolumeChanged(int volume, byte[] data)
																{
																	mVoiceListener.onVolumeChanged(volume);
																}

																@Override
																public void onError(SpeechError error)
																{
																	mHandler.removeMessages(MSG_RECOGNITION_TIMEOUT);
																	Log.d(TAG, "onError: " + error.getPlainDescription(true));
																	mVoiceListener.onResult(mCurrentReqID, -3, error.getPlainDescription(false), true);
																}

																@Override
																public void onEvent(int eventType, int arg1, int arg2, Bundle obj)
																{
																	Log.d(TAG, "onEvent: " + eventType);
																}
															};
	/**
	 * Built without a looper argument, so it binds to the looper of the thread that constructs
	 * this object and runs the timeout there as a final -3 result for the current request ID.
	 */
	private Handler					mHandler				= new Handler()
															{
																@Override
																public void handleMessage(Message msg)
																{
																	switch (msg.what)
																	{
																		case MSG_RECOGNITION_TIMEOUT:
																			mVoiceListener.onResult(mCurrentReqID, -3, "语音识别超时失败", true);
																			break;
																		default:
																			break;
																	}
																}
															};

	/**
	 * Must run before start(). mInitOK is reset here and set only when onInit succeeds, because
	 * setup finishes asynchronously.
	 */
	public void create(Context context, VoiceEngineFactory.VoiceListener listener)
	{
		if(!sInited)
		{
			sInited = true;
			SpeechUtility.createUtility(context, "appid=YOUR_IFLYTEK_APPID");
		}
		
		mContext = context;
		mInitOK = false;
		mVoiceListener = listener;

		// 创建语音识别对象
		mSpeechRec = SpeechUnderstander.createUnderstander(mContext, mInitListener);
		// The checks for the separate iFlytek service and its offline resources are only logged;
		// create carries on either way.
		SpeechUtility sUtility = SpeechUtility.getUtility();
		//判断是否安装了讯飞语音+
		if (!sUtility.checkServiceInstalled()) {
			Log.i(TAG, "未安装讯飞语言+");
		} else {
			//本地语音，需下载语记离线语音包
			String result = FucUtil.checkLocalResource();
			// A non-empty result from the resource check is taken to mean the offline pack is not
			// installed.
			if (!TextUtils.isEmpty(result)) {
				//未完成安装提示
				Log.d(TAG, "未安装讯飞离线语言包");
			}
		}
		Log.d(TAG, "IFlytekVoice create done");
	}

	/**
	 * Cancels any session, releases the understander and clears state. Afterwards start() only
	 * records requests, since mInitOK stays false until create() runs again and init succeeds.
	 */
	public void destroy()
	{
		Log.d(TAG, "destroy");
		mHandler.removeMessages(MSG_RECOGNITION_TIMEOUT);

		// 销毁对象
		if (null != mSpeechRec)
		{
			mSpeechRec.cancel();
			mSpeechRec.destroy();
		}

		mInitOK = false;
		mRecType = -1;
		mContext = null;

	}

	/**
	 * Records the request first, so a deferred start from onInit uses these values. Returns 0
	 * while waiting for init, so 0 does not mean listening began: start(7, 1, p) before init
	 * returns 0, and onInit(0) later calls doStart for request 7.
	 */
	public int start(final int reqID, final int type, final String param)
	{
		int ret = 0;
		mCurrentReqID = reqID;
		mRecType = type;
		mParam = param;
		if (!mInitOK)
		{
			Log.d(TAG, "Wait engine init...");
		}
		else
		{
			ret = doStart();
		}
		return ret;
	}

	public void stop()
	{
		mHandler.removeMessages(MSG_RECOGNITION_TIMEOUT);
		Log.d(TAG, "stop");

		if (null != mSpeechRec)
		{
			// stopUnderstanding ends recording, then cancel drops the session; clearing mRecType
			// below keeps onInit from starting it again.
			mSpeechRec.stopUnderstanding();
			mSpeechRec.cancel();
		}

		mRecType = -1;
		mCurrentReqID = 0;
	}

}
