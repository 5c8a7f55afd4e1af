/*
 * Creates live-activity trackers and reports the app-config live-tracking flag; each call returns
 * a new, separate tracker.
 */
package com.elvalio.app.model.livetracking;

import android.content.Context;

import com.elvalio.app.app.Config;

public class LiveActivityFactory {

    public static LiveActivityTracker getActiveSession(Context c, LiveActivityTracker.LiveActivityTrackerListener l) {
        return new LiveActivity(c, l);
    }

    public static boolean isLiveTrackingEnabled() {
        return Config.appConfig().liveTrackingEnabled();
    }
}
