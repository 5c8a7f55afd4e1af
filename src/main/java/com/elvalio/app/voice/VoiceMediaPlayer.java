/*
 * Plays a VoiceMessage as recorded .ogg clips from the app's assets, with one MediaPlayer per
 * clip, chained so each starts the next. selectVoice picks the asset folder and caches its file
 * list, and it must run before play, because the clip lookup reads that cache. finish releases all
 * players and calls VoiceFeedback.onPlayerComplete, which drives the next queued message; it runs
 * when the last clip completes, when a player errors, or when play gives up. The AudioManager and
 * focus listener are public so VoiceFeedback can use them for TTS focus too.
 */
package com.elvalio.app.voice;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.elvalio.app.R;
import com.elvalio.kit.development.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VoiceMediaPlayer  {
    public static final String TAG="VoiceMediaPlayer";
    /**
     * Singleton, set on the first getInstance call.
     */
    public static VoiceMediaPlayer instance;
    /**
     * Application context, so the singleton does not hold on to an Activity.
     */
    private Context context;

    /**
     * Asset folder name chosen by selectVoice; it prefixes every clip path.
     */
    private String extension;
    /**
     * Players for the current message, in clip order; finish empties it.
     */
    private List<MediaPlayer> mediaPlayers;
    /**
     * Asset paths for the current message; entry i pairs with mediaPlayers entry i.
     */
    private List<String> clipQueue;
    public AudioManager audioManager;
    /**
     * Cached file names from the current asset folder; null until loaded.
     */
    private List<String> mVoiceClips;
    /**
     * When false, setVolume sets clip volume to zero while playback still runs; VoiceFeedback sets
     * it to false for TTS and true for clips.
     */
    private boolean mediaPlayerEnabled;



    private VoiceMediaPlayer(Context context) {
        this.context = context.getApplicationContext();
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        mediaPlayers = new ArrayList<>();
        clipQueue = new ArrayList<>();
    }

    public synchronized static VoiceMediaPlayer getInstance(Context context) {
        if (instance==null) {
            instance = new VoiceMediaPlayer(context);
        }
        return instance;
    }

    /**
     * voiceName must be non-null. "female" or the lowercased advanced-gender preference value
     * selects FemaleVoice, "male" selects MaleVoice, and any other name selects Assessment. The
     * cache is dropped and reloaded so lookups match the new folder.
     */
    void selectVoice(String voiceName) {
        if (voiceName.equals("female") || voiceName.equals(context.getString(R.string.pref_gender_values_advanced).toLowerCase())) {
            extension="FemaleVoice";
        } else if (voiceName.equals("male")) {
            extension="MaleVoice";
        } else {
            extension="Assessment";
        }

        mVoiceClips=null;
        getAvailableVoiceClips();
    }

    /**
     * Only logs focus changes; playback is neither paused nor ducked in response.
     */
    public AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                DebugLog.i(TAG,"AudioFocus LossTransient");
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                DebugLog.i(TAG,"AudioFocus Loss");
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                DebugLog.i(TAG,"AudioFocus Gain");
            }
        }
    };

    /**
     * Returns true once the first player has started. Returns false when the message is null, no
     * clip resolves, or focus is denied, and each of these paths except null calls finish.
     * Example: ["BEGIN_VOICE_MESSAGE", "go", "END_VOICE_MESSAGE"] with go.ogg in FemaleVoice gives
     * ["FemaleVoice/go.ogg"].
     */
    public boolean play(VoiceMessage message) {
        if (message == null) {
            DebugLog.e(TAG, "play(): message is null");
            return false;
        } else {
            List<String> voiceMessageComponents =
                    message.getVoiceMessageComponents();
            for (int i = 0; i < voiceMessageComponents.size(); i++) {
                if (voiceMessageComponents.get(i).equals
                        ("BEGIN_VOICE_MESSAGE")) {
                    clipQueue.add(voiceMessageComponents.get(i));
                } else if (voiceMessageComponents.get(i).equals
                        ("END_VOICE_MESSAGE")) {
                    clipQueue.add(voiceMessageComponents.get(i));
                } else {
                    // A name without a matching asset is dropped without notice, so a message can
                    // play with some words missing.
                    String path = getPathToClipByName
                            (voiceMessageComponents.get(i));
                    DebugLog.i(TAG, "addVoiceMessage: path = " + path);

                    if (path != null) {
                        clipQueue.add(path);
                    }
                }
            }
        }

        if (clipQueue.size() ==0) {
            DebugLog.e(TAG, "play(): clipQueue is empty");
            finish();
            return false;
        }

        // Drop the begin marker
        if (clipQueue.get(0).equals("BEGIN_VOICE_MESSAGE")) {
            DebugLog.i(TAG, "Begin voice message");
            clipQueue.remove(0);
        }

        // Drop the end marker
        if (clipQueue.get(clipQueue.size() - 1).equals("END_VOICE_MESSAGE")) {
            // Only a marker in the first or last position is removed.
            clipQueue.remove(clipQueue.size() - 1);
        }

        if (clipQueue.isEmpty()) {
            DebugLog.e(TAG, "play(): clipQueue is empty");
            // No completion will follow, so the message ends here and the next one can play.
            finish();
            return false;
        }

        // All players are created before any loading, so their indexes match clipQueue.
        for(int i=0;i<clipQueue.size();i++) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnErrorListener(new MediaPlayerOnErrorListener());
            mediaPlayers.add(mediaPlayer);
        }
        setVolume();

        // Request audio focus for playback
        if(audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            // Ducking focus is requested once for the whole message before any clip is loaded.
            for(int i=0;i<clipQueue.size();i++) {
                String audioEntity=clipQueue.get(i);
                MediaPlayer mp=mediaPlayers.get(i);
                try {
                    // Each clip is opened from assets and prepared synchronously; the descriptor
                    // is closed in finally whether or not prepare succeeds.
                    AssetFileDescriptor afd = context.getAssets().openFd(audioEntity);
                    try {
                        mp.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());


                        mp.prepare();
                    } finally {
                        afd.close();
                    }

                    if (i!=0) {
                        // chain the players so each one starts the next
                        // automatically when it completes
                        mediaPlayers.get(i-1).setNextMediaPlayer(mp);
                        // Clearing the previous player's listener leaves the listener only on the
                        // last loaded player, so finish runs once at the end of the chain.
                        mediaPlayers.get(i-1).setOnCompletionListener(null);
                    }
                    // release all players once the last chained clip completes
                    mp.setOnCompletionListener(new NewMediaPlayerOnCompletionListener());
                }
                catch(IllegalArgumentException e) {
                    // A load failure is only logged, and the loop goes on to the next clip.
                    DebugLog.i(TAG, e.getMessage());
                }
                catch(IllegalStateException e) {
                    DebugLog.i(TAG, e.getMessage());
                }
                catch(IOException e) {
                    DebugLog.i(TAG, e.getMessage());
                }

            }
        } else {
            // Focus denied: nothing is loaded, and the message ends here so the queue moves on.
            finish();
            return false;
        }

        // Only start playing our first media player. The next ones will start automatically
        if (!mediaPlayers.isEmpty()) {
            mediaPlayers.get(0).start();
        }

        return true;
    }


    /**
     * Requires mVoiceClips loaded by selectVoice. Example: with the FemaleVoice folder, "go" maps
     * to "FemaleVoice/go.ogg" only if go.ogg is in the cached list; otherwise the result is null.
     */
    private String getPathToClipByName(String clipName) {
        if (mVoiceClips.contains(clipName+".ogg")) {
            return extension+"/"+clipName+".ogg";
        } else
            return null;
    }



    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener; finish ends the whole message.
     */
    private class MediaPlayerOnErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            DebugLog.i(TAG, "MediaPlayer Error: " + what + "," + extra);
            finish();
            return true;
        }
    }

    /**
     * Attached to each player as it loads, but only the last one in the chain keeps it.
     */
    private class NewMediaPlayerOnCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer n) {
            DebugLog.i(TAG, "end voice message");
            finish();
        }
    }



    /**
     * Lists the asset folder once per selectVoice; later calls return the cached list.
     */
    private List<String> getAvailableVoiceClips() {

        if (mVoiceClips == null) {
            mVoiceClips = new ArrayList<>();
            String[] files = null;
            try {
                files = context.getAssets().list(extension);
            } catch (IOException e) {
                DebugLog.i(TAG, e.getMessage());
            }
            for (String clip : files) {
                mVoiceClips.add(clip);
            }
        }

        return mVoiceClips;
    }



    /**
     * Also called by VoiceFeedback.cancelAll and by play's failure paths. Stops and releases every
     * player, then calls onPlayerComplete, which can start the next queued message within this
     * call. getInstance recreates VoiceFeedback if it was cleared.
     */
    public void finish() {
        clipQueue.clear();
        for(MediaPlayer mp: mediaPlayers) {
            if(mp.isPlaying()) {
                mp.stop();
            }
            mp.reset();
            mp.release();
        }
        mediaPlayers.clear();

        VoiceFeedback.getInstance(context).onPlayerComplete();
        audioManager.abandonAudioFocus(afChangeListener);
    }

    /**
     * The int stream volume is promoted to float before the division. Example: volume 5 of a
     * maximum of 15 gives 0.333 when enabled, and 0.0 when disabled.
     */
    private void setVolume() {
        // if audio output is enabled, we use the device's current volume.
        // if not, we set the volume to zero, but continue playing audio
        float volume = (mediaPlayerEnabled ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : 0.0f) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        for(MediaPlayer mp : mediaPlayers){
            mp.setVolume(volume, volume);
        }
    }

    /**
     * Only read by setVolume, which runs once for each play.
     */
    public void setMediaPlayerEnabled(boolean enable) {
        mediaPlayerEnabled = enable;
    }

    public boolean getMediaPlayerEnabled() {
        return mediaPlayerEnabled;
    }
}
