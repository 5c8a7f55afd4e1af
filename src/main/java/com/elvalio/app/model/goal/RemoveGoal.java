/*
 * Builds a request whose only parameter is the given goal ID under the key "goalID".
 */
package com.elvalio.app.model.goal;

import com.elvalio.app.api.WeblockerRequest;

public class RemoveGoal {
    public static class RemoveGoalRequest extends WeblockerRequest
    {
        public RemoveGoalRequest(String goalID) {
            this.params.put("goalID",goalID);
        }
    }
}
