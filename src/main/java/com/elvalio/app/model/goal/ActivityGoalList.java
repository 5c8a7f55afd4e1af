/*
 * Builds the goal-list request and holds its reply, which Gson fills with a favorite goal and a
 * list of goal records.
 */
package com.elvalio.app.model.goal;

import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.kit.development.DebugLog;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import retrofit2.Call;

public class ActivityGoalList
{
    public static class ActivityGoalRequest extends WeblockerRequest
    {
        ActivityGoalRequest()
        {
        }
    }

    /**
     * Returns a Retrofit Call that has not run yet, after logging the empty request's JSON; the
     * caller must execute or enqueue it.
     */
    public static Call<WeblockerResponse<ActivityGoalList>> WeblockerGetActivityGoalList()
    {
        ActivityGoalRequest request = new ActivityGoalRequest();
        DebugLog.i("DailyActivityBaseFragment", "getActivityGoalListAPI Payload: " + new Gson().toJson(request));
        return Weblocker.api().getActivityGoalList(request);
    }

    @Expose
    @SerializedName("favorite_goal")
    public ActivityGoal favoriteGoal;
    /**
     * Either field stays null if the reply lacks its key.
     */
    @Expose
    @SerializedName("records")
    public List<ActivityGoal> records;
}
