/*
 * Plays queued voice messages one at a time. Each message is either spoken through Android
 * TextToSpeech or handed to the VoiceMediaPlayer singleton as recorded clips, depending on
 * DeviceConfig.isAndroidTTSEnabled. enqueueVoiceMessage starts a message only when none is in the
 * STARTED state; otherwise the message waits in the FIFO queue until onPlayerComplete polls the
 * next one, and VoiceMediaPlayer.finish is what calls onPlayerComplete. A message older than 15
 * seconds when its turn comes is skipped. While speech is playing, a timer re-requests audio focus
 * every 400 ms and releases it once the engine goes quiet.
 */
package com.elvalio.app.voice;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.elvalio.app.R;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

/**
 * Queues and plays TTS or voice clip output
 **/
public class VoiceFeedback {

    private static final String TAG      = "VoiceFeedback";
    /**
     * Last name passed to selectVoice; it is only stored and returned here, while the clip folder
     * choice lives in VoiceMediaPlayer.
     */
    private String currentVoice;
    // Singleton instance
    private static VoiceFeedback feedback  = null;
    /**
     * Compared with strictly greater than, so a message exactly 15000 ms old still plays.
     */
    private static final int MAXIMUM_AGE_OF_MESSAGE = 15000; // in milliseconds
    /**
     * Poll interval of checkSpeaking while the TTS engine is still speaking.
     */
    private static final int PAUSE_BETWEEN_TWO_MESSAGE = 400; // in milliseconds
    /**
     * Marker inside a message's text; processMessageInPlay splits on it and adds a 400 ms silent
     * utterance after each part.
     */
    public  static final String PAUSE_CHAR_BETWEEN_TWO_MESSAGE = "_silence_";

    private VoiceMediaPlayer mediaPlayer;
    private Queue<VoiceMessage> messageQueue;
    /**
     * Holds either "STARTED" or "COMPLETE"; enqueueVoiceMessage starts a new message only when
     * this is not "STARTED".
     */
    private String messageInPlayStatus;
    /**
     * The message being played, null when idle; it stays set after a TTS message because that path
     * only changes the status.
     */
    private VoiceMessage messageInPlay;

    /**
     * Private so all access goes through getInstance; the context only reaches
     * VoiceMediaPlayer.getInstance, which ignores it once that singleton exists.
     */
    private VoiceFeedback(Context context) {
        Log.e("TTS", "VoiceFeedback init started");
        mediaPlayer = VoiceMediaPlayer.getInstance(context);

        messageQueue = new LinkedList<>();
        messageInPlayStatus = "COMPLETE";
        messageInPlay = null;
    }

    /**
     * Return the VoiceFeedback Singleton
     */
    public synchronized static VoiceFeedback getInstance(Context context) {
        if (feedback == null) {
            feedback = new VoiceFeedback(context);
        }

        return feedback;
    }


    /**
     * Shuts down the current TextToSpeech and drops the reference. The next getInstance builds a
     * new instance with its own TextToSpeech, but it reuses the VoiceMediaPlayer singleton.
     */
    public synchronized static void clearInstance() {
        if (feedback != null && feedback.tts != null) {
            feedback.tts.shutdown();
        }
        feedback = null;
    }


    /**
     * Built as a field initializer with the Facebook SDK application context, so each
     * VoiceFeedback instance gets its own engine before the constructor body runs; setup finishes
     * in onInit.
     */
    public TextToSpeech tts = new TextToSpeech(FacebookSdk
            .getApplicationContext(), new TextToSpeech.OnInitListener() {

        @Override
        public void onInit(int status) {
            Locale currentLocale = Locale.getDefault();
            DebugLog.e("TTS", "currentLocale: " + currentLocale.toString());
            // On success, sets the default locale and then the voice saved in DeviceConfig. If
            // none is saved, it uses the engine's default voice and saves that one so later
            // instances reuse it.
            if (status == TextToSpeech.SUCCESS) {
                Log.e("TTS", "TTS init SUCCESS");
                int result = tts.setLanguage(currentLocale);
                Voice voice = DeviceConfig.getInstance(FacebookSdk
                        .getApplicationContext()).getVoice(FacebookSdk
                        .getApplicationContext());
                if (voice != null) {
                    tts.setVoice(voice);
                } else {
                    // getVoices is only checked for null, not for emptiness, before the default
                    // voice is taken.
                    if (tts.getVoices() != null && tts
                            .getDefaultVoice() != null) {
                        voice = tts.getDefaultVoice();
                        DeviceConfig.getInstance(FacebookSdk
                                .getApplicationContext()).setVoice(FacebookSdk
                                .getApplicationContext(), voice);
                        tts.setVoice(voice);
                    }
                }
                // An unsupported locale is only logged; the progress listener is still attached
                // and the engine stays in use.
                if (result == TextToSpeech.LANG_MISSING_DATA || result ==
                        TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e("TTS", "This Language is not supported");
                }
                tts.setOnUtteranceProgressListener(mProgressListener);
            } else {
                Log.e("TTS", "Initilization Failed!");
            }
        }
    });

    /**
     * Delegates to VoiceMediaPlayer, which maps the name to an asset folder and reloads its clip
     * list; it must run before any clip-based message plays.
     */
    public void selectVoice(String voiceName) {
        currentVoice=voiceName;

        mediaPlayer.selectVoice(voiceName);
    }

    public String getVoiceName() {
        return currentVoice;
    }

    /**
     * Always appends first, so the message that starts is the queue head, possibly an older
     * waiting one, not necessarily this one. If a message is STARTED, this one waits for
     * onPlayerComplete. Example: with an empty queue and nothing playing, M is added, polled,
     * marked STARTED and processed.
     */
    void enqueueVoiceMessage(VoiceMessage message) {
        messageQueue.add(message);

        if (messageInPlay == null || !messageInPlayStatus.equals("STARTED")) {
            // Always true here because a message was just added; poll takes the oldest waiting
            // message.
            if (messageQueue.size() > 0) {
                DebugLog.i(TAG, "no messageinplay and status is complete");
                messageInPlay = messageQueue.poll();
                messageInPlayStatus = "STARTED";
            }
            if (messageInPlayStatus.equals("STARTED")) {
                processMessageInPlay();
            }
        }
    }

    /**
     * Requires messageInPlay to be non-null. A stale message goes through onPlayerComplete, which
     * moves on to the next one and calls back here, so a run of stale messages is drained in one
     * call chain.
     */
    private void processMessageInPlay() {
        if (isMessageTooOld(messageInPlay)) {
            onPlayerComplete();
        } else {
            DebugLog.i(TAG, "playMessage");

            if (DeviceConfig.getInstance(FacebookSdk
                    .getApplicationContext()).isAndroidTTSEnabled()) {
                // Keeps clip output silent while TTS speaks; setVolume reads this flag.
                mediaPlayer.setMediaPlayerEnabled(false);

                DebugLog.d(TAG, "TTS DefaultEngine: " + tts
                        .getDefaultEngine());
                String fullMessage = messageInPlay
                        .messageComponentsAsString();
                DebugLog.d(TAG, "TTS Speak: " + fullMessage);
                Log.e(TAG, "TTS Speak: " + fullMessage);
                // Example: "Ready_silence_Go" gives ["Ready", "Go"]. Each part is spoken with
                // QUEUE_ADD and followed by 400 ms of silence, so the parts play in order after
                // anything already queued in the engine.
                String[] splited = fullMessage.split
                        (PAUSE_CHAR_BETWEEN_TWO_MESSAGE);
                HashMap<String, String> params = new HashMap<String,
                        String>();
                // A message starting with the localized "workout total" phrase takes exclusive
                // transient focus so other audio pauses; every other message asks other audio to
                // duck.
                if (fullMessage.toLowerCase().startsWith
                        (FacebookSdk.getApplicationContext().getString(R
                                .string.workout).toLowerCase() + " " +
                                FacebookSdk.getApplicationContext()
                                        .getString(R.string.total)
                                        .toLowerCase())) {
                    mediaPlayer.audioManager.requestAudioFocus(mediaPlayer
                                    .afChangeListener, AudioManager.STREAM_MUSIC,
                            AudioManager
                                    .AUDIOFOCUS_GAIN_TRANSIENT);
                } else {
                    mediaPlayer.audioManager.requestAudioFocus(mediaPlayer
                                    .afChangeListener, AudioManager.STREAM_MUSIC,
                            AudioManager
                                    .AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                }


                params.put("volume", "1");
                Log.e("fullMessage", " " + fullMessage);
                for (String message : splited) {
                    params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String
                            .valueOf(AudioManager.STREAM_MUSIC));
                    tts.speak(message, TextToSpeech.QUEUE_ADD, params);
                    tts.playSilentUtterance(400, TextToSpeech
                            .QUEUE_ADD, null);
                    // Starts one focus polling loop per part, so a message with several parts runs
                    // several loops that overlap in time.
                    checkSpeaking(true, fullMessage.toLowerCase().startsWith
                            (FacebookSdk.getApplicationContext().getString(R
                                    .string.workout).toLowerCase() + " " +
                                    FacebookSdk.getApplicationContext()
                                            .getString(R.string.total)
                                            .toLowerCase()));
                }
                // Marked COMPLETE right after the speech is queued, without waiting for it to end,
                // so the next enqueue starts another message; messages already waiting stay queued
                // until that enqueue.
                messageInPlayStatus = "COMPLETE";
            } else {
                // Clip path: the players are not muted, and completion or failure reaches
                // onPlayerComplete through VoiceMediaPlayer.finish.
                mediaPlayer.setMediaPlayerEnabled(true);
                mediaPlayer.play(messageInPlay);
            }


        }

    }

    /**
     * Every 400 ms while the engine is speaking, it re-requests the same focus type and schedules
     * itself again. The first check that finds the engine silent calls again with speaking false,
     * which abandons focus. The Handler binds to the calling thread's Looper, so this must run on
     * a thread that has one.
     */
    private void checkSpeaking(boolean speaking, final boolean
            isPauseOtherSound) {

        if (speaking) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tts.isSpeaking()) {

                        if (isPauseOtherSound) {
                            mediaPlayer.audioManager
                                    .requestAudioFocus(mediaPlayer
                                                    .afChangeListener,
                                            AudioManager.STREAM_MUSIC,
                                            AudioManager
                                                    .AUDIOFOCUS_GAIN_TRANSIENT);
                        } else {
                            mediaPlayer.audioManager
                                    .requestAudioFocus(mediaPlayer
                                                    .afChangeListener,
                                            AudioManager.STREAM_MUSIC,
                                            AudioManager
                                                    .AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                        }
                        checkSpeaking(true, isPauseOtherSound);
                    } else {
                        checkSpeaking(false, isPauseOtherSound);
                    }
                }
            }, PAUSE_BETWEEN_TWO_MESSAGE);
        } else {

            mediaPlayer.audioManager.abandonAudioFocus(mediaPlayer
                    .afChangeListener);
        }


    }

    /**
     * Only logs; the end of speech does not advance the queue.
     */
    private final UtteranceProgressListener mProgressListener = new UtteranceProgressListener() {

        @Override
        public void onStart(String utteranceId) {
            Log.e("TTS", "onStart");
        }

        @Override
        public void onError(String utteranceId) {
            Log.e("TTS", "onError");
        }

        @Override
        public void onDone(String utteranceId) {
            Log.e("TTS", "onDone");
        }

    };

    /**
     * Called by VoiceMediaPlayer.finish and for stale messages. It clears the current message and
     * starts the next queued one if there is one; with an empty queue it leaves the player idle.
     */
    void onPlayerComplete() {
        DebugLog.i(TAG, "onPlayerComplete");
        messageInPlayStatus = "COMPLETE";
        messageInPlay = null;
        if (messageQueue.size() > 0) {
            DebugLog.i(TAG, "play next message");
            messageInPlay = messageQueue.poll();
            messageInPlayStatus = "STARTED";
        }
        if (messageInPlayStatus.equals("STARTED")) {
            processMessageInPlay();
        }
    }

    /**
     * Replaces the queue and resets the state, then finish releases any clip players; the callback
     * from finish to onPlayerComplete finds the queue empty and starts nothing.
     */
    public void cancelAll() {
        DebugLog.i(TAG, "cancelAll(): disableMessageQueue");
        messageQueue = null;
        messageQueue = new LinkedList<>();
        messageInPlayStatus = "COMPLETE";
        messageInPlay = null;
        mediaPlayer.finish();
    }


    /**
     * Age is the current time minus the message timestamp. Example: a message stamped 20000 ms ago
     * gives 20000 > 15000, so it is too old; one stamped 15000 ms ago is not.
     */
    private static boolean isMessageTooOld(VoiceMessage message) {
        DebugLog.e(TAG, "In " + message.getVoiceMessageComponents().size() +
                (System
                        .currentTimeMillis() - message.getMessageTimestamp()
                > MAXIMUM_AGE_OF_MESSAGE));
        boolean isTooOld = false;

        // If the message is older than 15 seconds, it is too old
        if (System.currentTimeMillis() - message.getMessageTimestamp() >
                MAXIMUM_AGE_OF_MESSAGE) {
            DebugLog.i(TAG, "Message: " + message
                    .messageComponentsAsString() + " is too old!");
            isTooOld = true;
        }

        return isTooOld;
    }

}
