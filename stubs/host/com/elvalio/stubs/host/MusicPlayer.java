package com.elvalio.stubs.host;

/*
 * Stand-in for another app on the phone playing music: a player with a playlist that holds a media
 * session among the phone's active ones, plays, pauses and skips on its controllers' commands and
 * tells them what it plays. Started by the start command's music action (play). Its Controller
 * stands in for the link Android makes between a MediaController and its session: the controller
 * asks the session through the session's binder, as on a phone (Robolectric's own shadow answers
 * from each controller's own fields). Controller is named in src/test/resources/robolectric.properties.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public final class MusicPlayer {

    /** A MediaController runs Android's own code, which reaches its session through the session's binder. */
    @Implements(MediaController.class)
    public static class Controller {
    }

    private final Binder binder = new Binder();
    private final List<MediaMetadata> playlist = new ArrayList<>();
    private final List<ISessionControllerCallback> controllers = new ArrayList<>();
    private int track;
    private int state = PlaybackState.STATE_PLAYING;

    private MusicPlayer(String tracks) {
        for (String track : tracks.split(",")) {
            int dash = track.indexOf(" - ");
            playlist.add(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, dash < 0 ? "" : track.substring(0, dash).trim())
                    .putString(MediaMetadata.METADATA_KEY_TITLE, track.substring(dash < 0 ? 0 : dash + 3).trim()).build());
        }
    }

    /** Starts playing the tracks, "artist - title,...", and holds the player's session among the active ones. */
    public static void play(String tracks) {
        MusicPlayer player = new MusicPlayer(tracks);
        ISessionController session = (ISessionController) Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
                new Class<?>[] {ISessionController.class}, (proxy, method, args) -> player.answer(proxy, method, args));
        MediaSession.Token token = ReflectionHelpers.callConstructor(MediaSession.Token.class,
                ClassParameter.from(int.class, 10123), ClassParameter.from(ISessionController.class, session));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(new MediaController(app, token));
    }

    private Object answer(Object proxy, Method method, Object[] args) throws RemoteException {
        switch (method.getName()) {
            case "asBinder": return binder;
            case "hashCode": return binder.hashCode();
            case "equals": return proxy == args[0];
            case "toString": return "MusicPlayer";
            case "getPackageName": return "com.example.music";
            case "getTag": return "player";
            case "getMetadata": return playlist.get(track);
            case "getPlaybackState": return playbackState();
            case "registerCallback": controllers.add((ISessionControllerCallback) args[1]); return null;
            case "unregisterCallback": controllers.remove(args[0]); return null;
            case "play": changed(PlaybackState.STATE_PLAYING, track); return null;
            case "pause": changed(PlaybackState.STATE_PAUSED, track); return null;
            case "next": changed(state, (track + 1) % playlist.size()); return null;
            case "previous": changed(state, (track + playlist.size() - 1) % playlist.size()); return null;
            default:
                Class<?> type = method.getReturnType();
                if (type == boolean.class) return false;
                if (type == int.class) return 0;
                if (type == long.class) return 0L;
                return null;
        }
    }

    private PlaybackState playbackState() {
        return new PlaybackState.Builder().setState(state, 0, 1).setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS).build();
    }

    private void changed(int newState, int newTrack) throws RemoteException {
        boolean skipped = newTrack != track;
        state = newState;
        track = newTrack;
        for (ISessionControllerCallback controller : controllers) {
            controller.onPlaybackStateChanged(playbackState());
            if (skipped) {
                controller.onMetadataChanged(playlist.get(track));
            }
        }
    }
}
