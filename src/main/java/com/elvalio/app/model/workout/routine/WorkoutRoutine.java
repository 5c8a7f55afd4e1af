/*
 * Wraps a routine under the JSON key routine and builds the request that asks for one routine by
 * its key.
 */
package com.elvalio.app.model.workout.routine;

import com.elvalio.app.api.WeblockerRequest;
import com.google.gson.annotations.SerializedName;

public class WorkoutRoutine {

    @SerializedName("routine")
    public Routine routine;

    public static class WorkoutRoutineDetailRequest extends WeblockerRequest {

        public WorkoutRoutineDetailRequest(String routineKey) {

            // Puts the routine key into the params map inherited from WeblockerRequest, under the
            // name "key".
            params.put("key", routineKey);
        }
    }
}
