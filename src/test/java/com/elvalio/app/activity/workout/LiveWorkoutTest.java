package com.elvalio.app.activity.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.view.View;

import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.SignedUp;
import com.elvalio.app.view.dashboard.DashboardMusicPlayerItem;
import com.elvalio.app.voice.VoiceFeedback;
import com.elvalio.app.widgets.musicplayer.MediaControllerUtil;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.workout.ActiveWorkout;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.stubs.devices.Devices;
import com.elvalio.stubs.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** While a workout runs: auto-pause (W2), discard and cancel (W3), a routine's zone cues (W6), music controls (W25). */
@RunWith(RobolectricTestRunner.class)
public class LiveWorkoutTest {

    /** Ends the workout in front without keeping it, so that its clock stops. */
    static void discard(Host host) {
        host.slide("workout_controls_slide_to_pause", 100);
        host.tap("btn_pause_end");
        host.tap("Discard");
    }

    @Test
    public void aRideThatStopsPausesItselfPerTheTypesSetting() {
        Devices.install("gps,accelerometer");
        Host host = RoutinesTest.home("w2a@live.test");
        SignedUp.quickStartAllowingBackgroundLocation(host);
        ActiveWorkout ride = WorkoutManager.getInstance(host.front()).getActiveWorkout();
        for (int i = 0; i < 90 && !ride.isRecording(); i++) {
            host.waitMs(1000);
        }
        host.waitMs(10000);
        assertFalse(ride.isWorkoutPaused());
        Devices.stop();
        for (int i = 0; i < 60 && !ride.isWorkoutPaused(); i++) {
            host.waitMs(1000);
        }
        assertTrue(ride.isWorkoutPaused());
        assertTrue(host.texts().contains("workout_controls_pause_status: Auto pause"));
        host.tap("tv_auto_pause_off");
        assertFalse(ride.isWorkoutPaused());
        assertEquals(0, WorkoutProfile.getInstance(host.front(), 2).getAutoPauseSetting());
        discard(host);
    }

    @Test
    public void cancelledAndDiscardedWorkoutsAreNeitherSavedNorListed() {
        Host host = RoutinesTest.home("w3@live.test");
        WorkoutsTest.quickStartWithoutGps(host);
        host.tap("workout_countdown_dismiss_button");
        assertEquals(MainActivity.class, host.front().getClass());
        assertNull(WorkoutManager.getInstance(host.front()).getActiveWorkout());
        WorkoutsTest.quickStartWithoutGps(host);
        host.tap("workout_countdown_start_now");
        host.waitMs(20000);
        discard(host);
        assertEquals(MainActivity.class, host.front().getClass());
        host.tap("Results");
        assertTrue(host.texts().contains("tv_results_no_workouts: No workouts recorded yet. Start one from the home screen."));
        assertTrue(WorkoutHistory.getInstance(host.front()).getLocalWorkouts().isEmpty());
    }

    @Test
    public void aRoutineAnnouncesAndShowsEachIntervalsZone() throws Exception {
        RoutinesTest.addVideoRoutine("Zone steps video", "zone000AAAA",
                "{duration:30,durationUnits:1,zoneRef:[{zonePos:2}]},{duration:30,durationUnits:1,zoneRef:[{zonePos:1}]}");
        Devices.install("gps");
        WorkoutManager.getInstance(RuntimeEnvironment.getApplication()).clearActiveWorkout();
        Host host = WorkoutsTest.signedUpInNewProcess("w6z@live.test");
        host.tap("activity_selector_gear");
        host.tap("Voice settings");
        host.tap("Voice audio coaching");
        host.back();
        host.back();
        host.tap("activity_selector_gear");
        host.tap("YouTube workouts");
        host.tap("I agree");
        host.waitMs(1000);
        ActiveWorkout workout = RoutinesTest.routineRidden(host, "Zone steps video", 22);
        List<String> spoken = shadowOf(VoiceFeedback.getInstance(host.front()).tts).getSpokenTextList();
        assertTrue(spoken.contains("Prepare To Speed up To Zone 3 "));
        assertTrue(spoken.contains("Prepare To Slow down To Zone 2 "));
        assertTrue(host.texts().contains("tv_zone_title: Zone 2 - Fitness / fat burn"));
        while (host.find("workout_controls_slide_to_pause") == null) {
            host.back(); // the lap popup
        }
        discard(host);
    }

    /** A music player's media session, as another app holds it: it records the commands that reach it. */
    static MediaController musicPlayer(List<String> commands) {
        Binder binder = new Binder();
        ISessionController session = (ISessionController) Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
                new Class<?>[] {ISessionController.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return binder;
                        case "hashCode": return 7;
                        case "equals": return proxy == args[0];
                        case "play": case "pause": case "next": case "previous": commands.add(method.getName()); return null;
                        default:
                            Class<?> type = method.getReturnType();
                            if (type == boolean.class) return false;
                            if (type == int.class) return 0;
                            if (type == long.class) return 0L;
                            return null;
                    }
                });
        MediaSession.Token token = ReflectionHelpers.callConstructor(MediaSession.Token.class,
                ClassParameter.from(int.class, 10123), ClassParameter.from(ISessionController.class, session));
        return new MediaController(RuntimeEnvironment.getApplication(), token);
    }

    @Test
    public void theMusicTileShowsAndControlsThePlayingApp() throws Exception {
        List<String> commands = new ArrayList<>();
        shadowOf((MediaSessionManager) RuntimeEnvironment.getApplication().getSystemService(Context.MEDIA_SESSION_SERVICE))
                .addController(musicPlayer(commands));
        Host host = RoutinesTest.home("w25m@live.test");
        host.tap("activity_selector_gear");
        host.tap("Custom dashboard");
        host.menu("1");
        host.tap("dashboard_metric_value");
        host.pick("dashboard_metric_selector_dialog_category_picker", 0);
        host.pick("dashboard_metric_selector_dialog_metric_picker", 10);
        host.tap("dashboard_metric_selector_dialog_choose_button");
        host.tap("Settings");
        // The user allows the app notification access in the system settings, then comes back.
        host.allow("");
        host.front().onBackPressed();
        host.type("Dashboard name", "Tunes");
        host.tap("OK");
        host.back();
        host.back();
        WorkoutsTest.quickStartWithoutGps(host);
        host.tap("workout_countdown_start_now");
        host.waitMs(3000);
        host.tap("Tunes");
        host.tap("pause_play");
        host.tap("skip_next");
        // The player reports what it plays to the tile's controller.
        View tile = host.find("pause_play");
        while (!(tile instanceof DashboardMusicPlayerItem)) {
            tile = (View) tile.getParent();
        }
        MediaController tileController = (MediaController) ((MediaControllerUtil) ReflectionHelpers.getField(tile, "mediaControllerUtil"))
                .getMController().getMediaController();
        shadowOf(tileController).executeOnMetadataChanged(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Run")
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "Live").putString(MediaMetadata.METADATA_KEY_ARTIST, "The Pacers").build());
        PlaybackState playing = new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1).build();
        shadowOf(tileController).setPlaybackState(playing);
        shadowOf(tileController).executeOnPlaybackStateChanged(playing);
        host.tap("pause_play");
        assertEquals(List.of("play", "next", "pause"), commands);
        List<String> texts = host.texts();
        assertTrue(texts.contains("dashboard_music_song_name: Run / Live"));
        assertTrue(texts.contains("dashboard_music_singer_name: The Pacers"));
        discard(host);
    }
}
