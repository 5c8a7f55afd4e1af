/*
 * Plays short bundled .ogg assets and vibrations through one shared instance built on a SoundPool
 * and the system vibrator. The first request for a sound name loads the asset and records its
 * sample ID in soundPoolMap; the load-complete callback then plays it, and later requests play the
 * recorded ID directly. Both paths set volume from the music stream's current level as a fraction
 * of its maximum. releaseInstance frees the pool and vibrator and clears the singleton, so the
 * next getInstance builds a fresh one.
 */
package com.elvalio.kit.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import com.elvalio.kit.development.DebugLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SoundUtil implements SoundPool.OnLoadCompleteListener {
	
	private static final String TAG = "SoundUtil";
	
	/**
	 * Values are asset base names, resolved as Sounds/<name>.ogg by playInternalSound.
	 */
	public static final String SOUND_SILENCE 			= "MMPSilence";

    public static final String SOUND_SPLASH             = "splashSound";

    public static final String SOUND_SUBMARINE			= "Submarine";
    public static final String SOUND_BASSO				= "Basso";
    public static final String SOUND_BLOW				= "Blow";
    public static final String SOUND_BOTTLE				= "Bottle";
    public static final String SOUND_FROG				= "Frog";
    public static final String SOUND_FUNK				= "Funk";
    public static final String SOUND_GLASS				= "Glass";
    public static final String SOUND_HERO				= "Hero";
    public static final String SOUND_MORSE				= "Morse";
    public static final String SOUND_PING				= "Ping";
    public static final String SOUND_POP				= "Pop";
    public static final String SOUND_PURR				= "Purr";
    public static final String SOUND_SOSUMI				= "Sosumi";
    public static final String SOUND_TINK				= "Tink";
    public static final String SOUND_COWBELL			= "Cowbell";

    public static final String SOUND_MAILSENT 			= "mail-sent";

	
	// Singleton variables
	private static SoundUtil instance;
	private Context context;

	// creating variable for SoundPool
	private SoundPool soundPool;
	/**
	 * Maps a sound name to the sample ID returned by SoundPool.load; an entry exists as soon as
	 * loading starts, not when it finishes.
	 */
	Map<String,Integer> soundPoolMap;

	// creating variables for vibrator
	private Vibrator v;

    // --------------------------------------------------------------------------------------- //
    // Constructor
    // --------------------------------------------------------------------------------------- //

    SoundUtil(Context context) {
    	v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		// calling sound stream
    	soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
    	soundPool.setOnLoadCompleteListener(this);
		soundPoolMap = new HashMap<String,Integer>();
    	
        // Keeps the application context so the singleton holds no reference to an Activity.
        this.context = context.getApplicationContext();
    }

    // --------------------------------------------------------------------------------------- //
    // Singleton lifecycle
    // --------------------------------------------------------------------------------------- //
    public static SoundUtil getInstance(Context context) {

    	if (instance == null)
    		instance = new SoundUtil(context);

    	return instance;
    }
    /*
     * Singleton instance releaser
     */
    public static void releaseInstance()
    {
		DebugLog.i(TAG, "Releasing instance");

    	if(instance != null){
	        instance.v.cancel();
	        instance.v = null;
			
	        instance.soundPool.release();
			instance.soundPool = null;
			
	    	instance = null;
    	}
    }



    public void playVibrate(long length) {
    	v.vibrate(length);
    }

    public void playInternalSound(String soundToPlay) {
		AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Volume is a 0 to 1 ratio: stream level 6 of max 15 gives 0.4.
		float volume = (float) manager.getStreamVolume(AudioManager.STREAM_MUSIC) /
				manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		if(soundPoolMap.get(soundToPlay) == null) {	 // sound not loaded yet; it plays once loading completes
			AssetFileDescriptor fd = null;
			try {
				fd = context.getAssets().openFd("Sounds/" + soundToPlay + ".ogg");
			} catch (IOException e) {
				DebugLog.i(TAG, "IOException: "+e);
			}
			// The name is mapped before loading finishes, so a second request during loading plays
			// the ID directly instead of loading again.
			soundPoolMap.put(soundToPlay, soundPool.load(fd,1));
			// The descriptor is closed right after load hands it to SoundPool.
			if (fd != null) {
				try {
					fd.close();
				} catch (IOException e) {
					DebugLog.i(TAG, "IOException: "+e);
				}
			}

		} else { // sound found, let's play it
			soundPool.play(soundPoolMap.get(soundToPlay),volume, volume, 1, 0, 1);
		}
    }

	@Override
	public void onLoadComplete(SoundPool sound, int soundID, int status) {

		DebugLog.i(TAG,"onLoadComplete: " + soundID + " and the status: " + status);

		if(status==0) {
			// play it as soon as it is loaded
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float volume = actualVolume / maxVolume;
			sound.play(soundID, volume, volume, 1, 0, 1f);
		}
	}

}
