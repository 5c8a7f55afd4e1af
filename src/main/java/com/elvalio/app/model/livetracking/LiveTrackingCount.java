/*
 * Gson-mapped model with the total of live sessions and a list of per-session entries holding
 * account id, profile image and live-track id, plus an empty WeblockerRequest subclass; sessions
 * stays null when absent.
 */
package com.elvalio.app.model.livetracking;

import com.elvalio.app.api.WeblockerRequest;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class LiveTrackingCount {

	public static class LiveTrackingCountRequest extends WeblockerRequest {	}

	public class Sessions implements Serializable {
        @SerializedName("accountId")
        @Expose
        public String accountId;
        @SerializedName("profileImage")
        @Expose
        public String profileImage;
        @SerializedName("livetrackId")
        @Expose
        public String livetrackId;
    }

    @SerializedName("total_live")
    public int totalLive;
    
    @SerializedName("sessions")
    public ArrayList<Sessions> sessions = null;
	
	
}
