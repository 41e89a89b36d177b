/*
 * Plays short speech-feedback cues from a process-wide SoundPool. create() builds the single
 * instance and preloads five raw sounds, playSound() plays one by index, and destroy() releases
 * the pool. playSound and destroy both dereference the instance, so create must run first.
 */
package com.car.control.iflytek;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.car.control.R;

public class SoundPlayer
{
	private static SoundPlayer sInstance;
	
	/**
	 * Order fixes the index constants below; for example, Sound_SpeechError (2) plays
	 * recognition_error.
	 */
	private static final int[] SOUNDS = 
	{
		R.raw.recognition_start,
		R.raw.speech_end,
		R.raw.recognition_error,
		R.raw.recognition_cancel,
		R.raw.recognition_success
	};
	
	private int[] mSoundID;
	private SoundPool mSoundPool;
	
	public static final int Sound_SpeechStart = 0;
	public static final int Sound_SpeechEnd = 1;
	public static final int Sound_SpeechError = 2;
	public static final int Sound_SpeechCancel = 3;
	public static final int Sound_SpeechSucess = 4;
	
	private SoundPlayer(Context context)
	{
		mSoundID = new int[SOUNDS.length];
		// At most five streams play at once on the music stream. Loading is asynchronous, so a cue
		// requested before it has loaded may not sound.
		mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		for(int i = 0 ; i < SOUNDS.length; i ++)
		{
			mSoundID[i] = mSoundPool.load(context, SOUNDS[i], 1);
		}
	}
	
	public static void create(Context context)
	{
		sInstance =  new SoundPlayer(context); 
	}
	
	private void destorySoundPlayer()
	{
		mSoundPool.release();
	}
	
	public static void destroy()
	{
		sInstance.destorySoundPlayer();
	}
	
	private boolean play(int index)
	{
		// Only indexes 0 to 4 are played; any other index returns false without touching the pool.
		if(index < 0 || index > 4)
		{
			return false;
		}
		mSoundPool.play(mSoundID[index], 1, 1, 0, 0, 1);
		
		return true;
	}
	
	public static boolean playSound(int index)
	{
		return sInstance.play(index);
	}
	
}
