/*
 * Factory methods that build a new AppConfigImpl or ActivityConfigImpl on every call and fail
 * fast. An invalid definition is logged and turned into a RuntimeException instead of being
 * returned.
 */
package com.elvalio.app.app;

import com.elvalio.app.model.preferences.ActivityConfigImpl;
import com.elvalio.app.model.preferences.AppConfigImpl;
import com.elvalio.kit.development.DebugLog;

public class Config {
    private final static String TAG = "Config";

    /**
     * Synchronized on the Config class, but activityConfig is not, so the two factories can still
     * run at the same time.
     */
    public synchronized static AppConfig appConfig() {
        AppConfig appConfig = new AppConfigImpl();
        if (!appConfig.isValid()) {
            DebugLog.e(TAG, "runtime crash: app_definitions configuration invalid. check definition");
            throw new RuntimeException("app_definitions configuration invalid! check definition");
        }
        return appConfig;
    }

    /**
     * The activity id appears in both the log line and the exception text, so the failing
     * definition can be traced.
     */
    public static ActivityConfig activityConfig(int activityId) {
        ActivityConfig activityConfig = new ActivityConfigImpl(activityId);
        if (!activityConfig.isValid()) {
            DebugLog.e(TAG, "runtime crash: activity_type_definitions configuration invalid. " +
                    "check definition for activity type: " + activityId);
            throw new RuntimeException("activity_type_definitions configuration invalid! " +
                    "check definition for activity type: " + activityId );
        }
        return activityConfig;
    }
}
