/*
 * Builds the request to create a workout from a video: the nested request stores the workout type,
 * the video id and a fixed "youtube" video type in its inherited params.
 */
package com.elvalio.app.model.workout.routine;

import com.elvalio.app.api.WeblockerRequest;

public class CreateYoutubeWorkout {
    public static class CreateYoutubeWorkoutRequest extends WeblockerRequest {
        public CreateYoutubeWorkoutRequest(int workoutType, String videoId) {
            params.put("workoutType", workoutType);
            params.put("videoId", videoId);
            params.put("videoType", "youtube");
        }
    }
}
