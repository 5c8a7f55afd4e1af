/*
 * Classifies the user's activity level after a workout and reports it to analytics.
 * trackUserActivityStatus merges the current workout with the stored workout history to count
 * workouts and minutes in the last 30 days and to find the oldest workout date. It sends both
 * counts as custom variables, then picks one user type. It reads and writes two sticky preference
 * flags that record whether the user was ever active or inactive, so earlier calls shape later
 * classifications.
 */
package com.elvalio.app.app;

import android.content.Context;

import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutSummary;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ElvalioAppAnalytics {
    private static final String TAG = "ElvalioAppAnalytics";

    /**
     * Preference keys for the sticky flags. They are only ever set to true here and never cleared,
     * so once a flag is written it influences every later classification.
     */
    public static final String kEverBeenActiveKey = "everBeenActive";
    public static final String kEverBeenInActiveKey = "everBeenInActive";

    public static void trackUserActivityStatus(Context context, Workout workout) {

        DebugLog.i(TAG, "trackUserActivityStatus()");

        ArrayList<WorkoutSummary> workouts = WorkoutHistory.getInstance(context).getAllWorkouts();
        Date now = new Date();
        // Starts at now and moves back to the oldest history start time. With no other history it
        // stays at now, giving 0 days since the first workout and therefore a "New" user.
        Date appFirstRunDate = new Date();
        // Minutes of the current workout as a float, for example 1830 elapsed seconds gives 30.5.
        // It seeds the 30-day total and, truncated, becomes the event value.
        float workoutMinutes = (float)workout.getElapsedSeconds()/60.0f;

        // The current workout counts once toward both tallies before the history is scanned.
        int nWorkoutsLast30Days = (workout != null)? 1:0;
        int nWorkoutsTotal = workouts.size() + ((workout != null)? 1:0);

        // loop workout history and grab metrics
        DebugLog.i(TAG, "trackUserActivityStatus(): looping workouts");
        float totalWorkoutMinutes = workoutMinutes;
        for (int i = 0; i < workouts.size(); i++) {
            WorkoutSummary next = workouts.get(i);
            // A history entry with the current workout's id is the same workout already added to
            // the total, so it is taken back out here and skipped by the branch below.
            if (next != null && next.workoutId.equals(workout.getWorkoutId())) {
                nWorkoutsTotal -= 1;
            }
            if (next != null && !next.workoutId.equals(workout.getWorkoutId())) {

                // update 1st workout date
                if (next.startTime.compareTo(appFirstRunDate) < 0) {
                    DebugLog.i(TAG, "next.startTime = " + next.startTime + " older than " + appFirstRunDate);
                    appFirstRunDate = next.startTime;
                }

                // The integer interval divided by 60, 60 and 24 yields whole days, rounded down.
                // For example, 200000 gives 2, and anything under 30 days counts as recent.
                int nDaysSince = DateUtil.timeIntervalSinceDate(now, next.startTime)/60/60/24;
                DebugLog.i(TAG, "nDaysSince = " + nDaysSince);

                // store metrics based on age of workout
                if (nDaysSince < 30) {
                    nWorkoutsLast30Days += 1;
                    totalWorkoutMinutes += (float) (next.elapsedSeconds / 60);
                }
            }
        }
        DebugLog.i(TAG, "trackUserActivityStatus(): finished looping workouts");

        trackUserWorkoutCounts(nWorkoutsTotal, nWorkoutsLast30Days);

        boolean hasEverBeenActive = isUserEverBeenActive(context);
        boolean hasEverBeenInActive = isUserEverBeenInActive(context);
        boolean isActive = false;
        String userType = "";

        // Both thresholds must hold, including the current workout. Four 30-minute workouts
        // qualify (4 workouts, 120 minutes), but three 60-minute workouts do not (only 3
        // workouts).
        if (nWorkoutsLast30Days >= 4 && totalWorkoutMinutes >= 120.0f) {
            isActive = true;
        }

        int nDaysSince1stWorkout = DateUtil.timeIntervalSinceDate(now, appFirstRunDate)/60/60/24;
        boolean isNew = nDaysSince1stWorkout < 30;

        DebugLog.i(TAG, String.format("nWorkoutsLast30Days=%d nWorkoutsTotal=%d hasEverBeenActive=%b " +
                "hasEverBeenInActive=%b isActive=%b isNew=%b nDaysSince1stWorkout=%d",
                nWorkoutsLast30Days, nWorkoutsTotal, hasEverBeenActive, hasEverBeenInActive, isActive, isNew, nDaysSince1stWorkout));

        // track user type
        if (isNew && isActive) {
            DebugLog.i(TAG, "NewActive User");
            setUserEverBeenActive(context);
            userType = "NewActive";
        } else if (isNew) {
            DebugLog.i(TAG, "New User");
            userType = "New";
        } else if (hasEverBeenInActive && isActive) {
            DebugLog.i(TAG, "ReActive User");
            setUserEverBeenActive(context);
            userType = "ReActive";
        } else if (!isActive && !hasEverBeenActive) {
            DebugLog.i(TAG, "NeverActive User");
            setUserEverBeenInActive(context);
            userType = "NeverActive";
        } else if (!isActive) {
            DebugLog.i(TAG, "InActive User");
            setUserEverBeenInActive(context);
            userType = "InActive";
        } else if (isActive) {
            DebugLog.i(TAG, "Active User");
            setUserEverBeenActive(context);
            userType = "Active";
        }

        // Reports the chosen type as the event label, with the current workout's minutes truncated
        // to an int as the value.
        AppAnalyticsManager.getInstance().trackEvent("UserType", userType, null, (int) workoutMinutes);
    }

    /**
     * Sends both counts as custom variables in slots 2 and 3. It returns -1 if either call reports
     * failure and 0 otherwise. The second call is made even when the first fails.
     */
    static int trackUserWorkoutCounts(int totalWorkouts, int monthWorkouts) {

        DebugLog.i(TAG, String.format("trackUserWorkoutCounts(%d, %d)", totalWorkouts, monthWorkouts));

        int result = 0;

        // Locale.US keeps the digits ASCII regardless of the device locale.
        String totalWorkoutsString = String.format(Locale.US, "%d", totalWorkouts);
        String monthWorkoutString = String.format(Locale.US, "%d", monthWorkouts);

        // workout counter - total
        if (!AppAnalyticsManager.getInstance().trackCustomVar(2, "nWorkoutsTotal", totalWorkoutsString, 1)) {
            result = -1;
            DebugLog.i(TAG, String.format("analytics error: %s", "workoutCounter-" + "nWorkouts"));
        }

        // workout counter - last 30 days
        if (!AppAnalyticsManager.getInstance().trackCustomVar(3, "nWorkoutsLast30", monthWorkoutString, 1)) {
            result = -1;
            DebugLog.i(TAG, String.format("analytics error: %s", "workoutCounter - nWorkoutsLast30"));
        }

        return result;
    }

    /**
     * These four helpers wrap PrefUtil boolean reads and writes on the two sticky keys.
     */
    static void setUserEverBeenActive(Context context) {
        PrefUtil.putBoolean(context, kEverBeenActiveKey, true);
    }

    static boolean isUserEverBeenActive(Context context) {
        return PrefUtil.getBoolean(context, kEverBeenActiveKey);
    }

    static void setUserEverBeenInActive(Context context) {
        PrefUtil.putBoolean(context, kEverBeenInActiveKey, true);
    }

    static boolean isUserEverBeenInActive(Context context) {
        return PrefUtil.getBoolean(context, kEverBeenInActiveKey);
    }
}
