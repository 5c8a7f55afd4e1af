package com.elvalio.kit.app;

import android.content.Context;
import android.os.Bundle;

import com.elvalio.app.app.ElvalioApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Page views, events and custom variables of the app, handed to Firebase Analytics. A page view
 * and a tracked activity are logged as screen views; an event is logged under its category.
 */
public class AppAnalyticsManager {

    private static AppAnalyticsManager instance;
    private final FirebaseAnalytics firebaseAnalytics;

    private AppAnalyticsManager(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    public static synchronized AppAnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AppAnalyticsManager(ElvalioApplication.get());
        }
        return instance;
    }

    public static AppAnalyticsManager getInstance(Context context) {
        return getInstance();
    }

    public void startTrackingActivity(String activityName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activityName);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * Firebase ends a screen's time when the next one is logged, so there is nothing to send.
     */
    public void finishTrackingActivity(String activityName) {
    }

    public void trackPageView(String page) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, page);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    public void trackEvent(String category, String action, String label, int value) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("label", label);
        bundle.putLong(FirebaseAnalytics.Param.VALUE, value);
        firebaseAnalytics.logEvent(category, bundle);
    }

    /**
     * The custom variable becomes a user property of the same name; the slot and scope have no
     * Firebase counterpart.
     */
    public boolean trackCustomVar(int index, String name, String value, int scope) {
        firebaseAnalytics.setUserProperty(name, value);
        return true;
    }
}
