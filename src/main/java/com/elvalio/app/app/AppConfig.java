/*
 * App-wide settings: a live-tracking switch, a validity check enforced by Config.appConfig, and a
 * favorite-activity lookup.
 */
package com.elvalio.app.app;

import java.util.List;

public interface AppConfig {

    boolean liveTrackingEnabled();
    void setLiveTrackingEnabled(boolean enabled);
    boolean isValid();

    List<ActivityConfig> favoriteActivities(boolean onlyEnabled);
}
