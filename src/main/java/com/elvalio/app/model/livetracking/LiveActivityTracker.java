package com.elvalio.app.model.livetracking;

import org.json.JSONObject;

public interface LiveActivityTracker {

    /**
     * LiveActivity sends the ordinal as the status number (Active is 0 through Discarded 4), so
     * the order of these values is part of what the server sees.
     */
    enum LiveTrackingStatus {
        Active, Paused, Ended, Recovery, Discarded
    }

    interface LiveActivityTrackerListener {

        // to notify the status of the start of an activity
        void onLiveActivitySessionStarted(String sessionId);

        /**
         * Receives the response's error field when the start response carries no session id.
         */
        void onLiveActivitySessionError(String error);

        // to notify the status of the end of an activity
        void onLiveActivitySessionEnded();
    }

    /**
     * is connected for live activity sharing?
     */
    boolean isConnected();

    /**
     * get share url
     */
    String getShareUrl();

    /**
     * Start Activity with its initial params; the start request is queued for sync.
     */
    void startActivity(JSONObject startParams);

    /**
     * Post activity data with the current status. This is a non-blocking call; the data is
     * queued for sync.
     */
    void postActivityData(JSONObject updateParams, LiveTrackingStatus status);

    /**
     * End the Activity and send any data that you have; the end request is queued for sync.
     */
    void endActivity(JSONObject endParams);
}
