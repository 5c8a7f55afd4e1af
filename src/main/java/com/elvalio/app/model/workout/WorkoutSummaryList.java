package com.elvalio.app.model.workout;

import com.elvalio.app.api.WeblockerRequest;

/**
 * Types of the workout list call (rpc/json/workout/list), which nothing in the app makes today.
 */
public class WorkoutSummaryList {

    public static class WorkoutSummaryListCache {
    }

    public static class WorkoutSummaryRequest extends WeblockerRequest {
    }
}
