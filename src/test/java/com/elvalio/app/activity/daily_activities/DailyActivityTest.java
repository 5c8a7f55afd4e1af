package com.elvalio.app.activity.daily_activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elvalio.app.activity.MainHubTest;
import com.elvalio.app.activity.SignedUp;
import com.elvalio.app.activity.partners.HealthPartnersActivity;
import com.elvalio.app.activity.sync.SyncLogActivity;
import com.elvalio.stubs.host.Host;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DailyActivityTest {

    /**
     * Google Fit's steps, calories and active time of today show on the daily page, the weekly
     * step goal's progress on the weekly page, and the cloud's bests of the synced days on the
     * best page.
     */
    @Test
    public void dailyActivityShowsItsPeriodsAndBests() throws Exception {
        // midday where the user is, so the hour of readings lies within today
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "Etc/GMT%+d", utcHour - 12)));
        Host host = MainHubTest.home("daily1@example.com");
        SignedUp.open(host, HealthPartnersActivity.class, null);
        host.tap("Google Fit");
        host.tap("Link account");
        host.tap("Yes");
        long now = System.currentTimeMillis();
        record(DataType.TYPE_STEP_COUNT_DELTA, now - 7200000, now - 3600000, Field.FIELD_STEPS, 4321);
        record(DataType.TYPE_CALORIES_EXPENDED, now - 7200000, now - 3600000, Field.FIELD_CALORIES, 450f);
        record(DataType.TYPE_ACTIVITY_SEGMENT, now - 7200000, now - 4500000, Field.FIELD_ACTIVITY, "walking");
        SignedUp.open(host, SyncLogActivity.class, null);
        host.tap("Google Fit sync");
        host.tap("Let's do it!");
        host.waitMs(3000);
        host.launch();
        host.tap("nav_goals");
        host.tap("70,000 steps per week");
        host.tap("nav_more");
        host.tap("menu_daily_activity");
        // The pages take the records that arrive once they exist: the host's clock stands still
        // while the cloud answers, so the first answer can come before the pages are laid out.
        host.tap("History");
        host.back();
        for (int i = 0; i < 50 && !host.texts().contains("tv_daily_activity_calories: 450"); i++) {
            Thread.sleep(100);
            host.waitMs(100);
        }
        List<String> texts = host.texts();
        assertEquals(2, texts.stream().filter("tv_step_count_from_google_fit: 4,321"::equals).count());
        assertTrue(texts.contains("tv_daily_activity_active_time: 0h 45m active"));
        assertTrue(texts.contains("tv_daily_activity_goal_steps: 70K"));
        assertTrue(texts.contains("tv_daily_activity_goal_percentage: 7 %"));
        assertEquals(4, texts.stream().filter("tv_value: 4,321"::equals).count());
        assertEquals(4, texts.stream().filter("tv_value: 45"::equals).count());
    }

    /** A reading that the phone's step counter writes to Google Fit. */
    private static void record(DataType type, long from, long to, Field field, Object value) {
        Context app = RuntimeEnvironment.getApplication();
        DataSource counter = new DataSource.Builder().setDataType(type).setType(DataSource.TYPE_RAW)
                .setAppPackageName("com.example.stepcounter").build();
        DataPoint.Builder point = DataPoint.builder(counter).setTimeInterval(from, to, TimeUnit.MILLISECONDS);
        if (value instanceof String) {
            point.setActivityField(field, (String) value);
        } else if (value instanceof Integer) {
            point.setField(field, (Integer) value);
        } else {
            point.setField(field, (Float) value);
        }
        Fitness.getHistoryClient(app, GoogleSignIn.getLastSignedInAccount(app)).insertData(DataSet.builder(counter).add(point.build()).build()).getResult();
    }
}
