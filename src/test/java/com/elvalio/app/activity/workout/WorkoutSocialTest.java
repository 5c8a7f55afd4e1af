/*
 * Checks social flows around a workout: posting to Facebook through the SDK's test user, the store
 * rating prompt, and a cheer push received mid-workout. recording signs up fresh, uploads a chosen
 * number of workouts through the API as if from another device, switches GPS sensors off and
 * starts a quick-start workout. feed reads back what a Facebook id's feed holds, so posts can be
 * checked there.
 */
package com.elvalio.app.activity.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.elvalio.app.R;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.service.FDFirebaseMessagingService;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.sensors.Sensor;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.sensors.SensorTypes;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.stubs.host.Host;
import com.facebook.AccessToken;
import com.facebook.HttpMethod;
import com.facebook.TestUser;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/** A workout shared on Facebook, the rating prompt after a long one, a friend's cheer. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutSocialTest {

    private static String feed(String id) {
        // A GET on id/feed with the current access token, returned as JSON text so the post can be
        // searched for.
        return TestUser.answer(AccessToken.getCurrentAccessToken(), HttpMethod.GET, id + "/feed", null, null).getJSONObject().toString();
    }

    /** A signed-up user with this many workouts in the cloud (from another device), recording a quick start without GPS. */
    private static Host recording(String email, int cloudWorkouts) throws Exception {
        Host host = SavedWorkoutTest.signedUpInNewProcess(email);
        String deviceId = ElvalioAccount.getInstance(host.front()).getDeviceId();
        for (int i = 0; i < cloudWorkouts; i++) {
            // The day digit is 1 + i % 9, so it stays a single digit from 1 to 9 for any count.
            // With 19 uploads the days run 1 to 9 twice, then 1. Each upload is a 600 s workout of
            // type 1 on this device's id.
            Weblocker.api().uploadWorkouts(RequestBody.create("{\"deviceId\":\"" + deviceId + "\",\"workout\":{\"workoutType\":1,"
                    + "\"elapsedSeconds\":600,\"date\":\"2026-12-0" + (1 + i % 9) + "T07:00:00\"}}", MediaType.parse("application/json"))).execute();
        }
        WorkoutsTest.skipOnboarding(host);
        // Every GPS sensor is disabled and the list saved before the workout starts.
        for (Sensor gps : SensorList.getInstance(host.front()).getSensorsForType(SensorTypes.SENSOR_TYPE_GPS)) {
            gps.setSensorEnabled(false);
        }
        SensorList.save(host.front());
        // The hidden option starts a quick start; OK and start-now skip the countdown.
        host.tap("nav_hidden_option");
        host.tap("OK");
        host.tap("workout_countdown_start_now");
        host.waitMs(2000);
        return host;
    }

    @Test
    public void workoutIsSharedOnFacebook() throws Exception {
        Host host = SavedWorkoutTest.syncedWorkoutOpen("facebook@social.test");
        host.menu("Share workout");
        host.tap("share_facebook");
        host.tap("facebook_login_button");
        host.tap("your_wall_button");
        assertEquals(host.front().getString(R.string.wall_post_made), ShadowToast.getTextOfLatestToast());
        // The restored 1200 s shows as 20:00 in the post.
        assertTrue(feed("me").contains("I worked out for 20:00"));
        host.tap("friend_button");
        host.tap("Ben Rider");
        // The friend's and the page's feeds are read by their own ids and hold the same text.
        assertTrue(feed("100000000000003").contains("I worked out for 20:00"));
        host.back();
        host.tap("page_button");
        host.tap("Trail Runners Club");
        assertTrue(feed("200000000000001").contains("I worked out for 20:00"));
    }

    @Test
    public void longWorkoutAsksForARating() throws Exception {
        // 19 workouts in the cloud, plus the one recorded here.
        Host host = recording("review@social.test", 19);
        // The clock here is the machine's: start the workout 31 minutes earlier instead of waiting.
        Workout workout = WorkoutManager.getInstance(host.front()).getActiveWorkout().getWorkout();
        // 31 * 60 * 1000 = 1,860,000 ms earlier, so the workout is over 31 minutes long when it
        // ends.
        workout.setStartTime(new Date(workout.getStartTime().getTime() - 31 * 60 * 1000));
        host.waitMs(2000);
        host.slide("workout_controls_slide_to_pause", 100);
        host.tap("btn_pause_end");
        host.waitMs(3000);
        host.tap("5 Stars");
        // Five stars sends the user to the store page and records the version the prompt was shown
        // for.
        assertEquals("market://details?id=com.elvalio.app", host.outside.get(0).getDataString());
        assertEquals("11.006", PrefUtil.getString(host.front(), "fd_app_review_last_version_prompted_for_review"));
    }

    @Test
    public void friendsCheerShowsDuringTheWorkout() throws Exception {
        Host host = recording("cheer@social.test", 0);
        // Mimics a cheer push: cheer_type, cheer_data with the message and sent_from with the
        // sender, handed straight to the messaging service.
        Bundle push = new Bundle();
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Cheer");
        push.putString("cheer_type", "applause");
        push.putString("cheer_data", "{\"message\":\"Keep going!\"}");
        push.putString("sent_from", "{\"name\":\"Ann\",\"accountID\":\"42\",\"has_image\":false}");
        Robolectric.setupService(FDFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        // The sender's name and message show on the active workout screen.
        assertTrue(host.texts().contains("iv_user_cheers_name: Ann"));
        assertTrue(host.texts().contains("iv_user_cheers_message: Keep going!"));
    }
}
