/*
 * Holds the success flag the server returns, plus three request types that each send the item's
 * key as a parameter.
 */
package com.elvalio.app.model.workout;

import com.elvalio.app.api.WeblockerRequest;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the favourite, saved and like calls on routines and messages.
 */
public class WorkoutSuccessResponse {

    @Expose
    @SerializedName("success")
    public boolean success;

    public static class WorkoutFavoriteUnFavoriteRequest extends WeblockerRequest {
        public WorkoutFavoriteUnFavoriteRequest(String key) {
            params.put("key", key);
        }
    }

    public static class WorkoutLikeUnLikeRequest extends WeblockerRequest {
        public WorkoutLikeUnLikeRequest(String key) {
            params.put("key", key);
        }
    }

    /**
     * Save also sends the wanted state as isSaved, while the favorite and like requests carry only
     * the key.
     */
    public static class WorkoutSaveRequest extends WeblockerRequest {
        public WorkoutSaveRequest(String key, boolean isSaved) {
            params.put("key", key);
            params.put("isSaved", isSaved);
        }
    }
}
