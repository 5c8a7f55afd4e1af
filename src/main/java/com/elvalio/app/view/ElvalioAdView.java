/*
 * Shows a promotion page in a WebView that spans the display width and ignores double-tap
 * gestures. The host calls initialize once the view has layout params. initialize sets the theme
 * background, fetches AdSettings, sets the initial scale, enables JavaScript and a wide viewport,
 * loads the address from createWebViewUrl and then sizes the view. createWebViewUrl builds that
 * address from the device config, the account, the profile, the last workout and the ad settings.
 * For isBeColoradoBuild builds with no account id it returns a fixed image URL instead.
 */
package com.elvalio.app.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.ads.AdSettings;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.workout.WorkoutHistory;

import java.util.Locale;

public class ElvalioAdView extends WebView {
    private static final String TAG = "ElvalioAdView";

    /**
     * Both constants replace the /rpc/ suffix of the base API URL in createWebViewUrl, and the _BC
     * path is used when isBeColoradoBuild is true.
     */
    public static final String ADS_DISPATCH = "/promos";
    public static final String ADS_DISPATCH_BC = "/cuhp-move-goal";

    private AdSettings adSettings;
    /**
     * Set by the gesture callbacks during doubleTapDetector.onTouchEvent, and cleared by
     * onTouchEvent after it has been read.
     */
    private boolean isDoubleTapEvent = false;
    private GestureDetector doubleTapDetector;

    public ElvalioAdView(Context context) {
        super(context);
        disallowDoubleTap();
    }

    public ElvalioAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        disallowDoubleTap();
    }

    // Flags double taps so onTouchEvent can swallow them
    private void disallowDoubleTap() {
        doubleTapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                isDoubleTapEvent = true;
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                isDoubleTapEvent = true;
                return false;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent e){
        // The detector must see the event first so the flag is set before it is tested below.
        doubleTapDetector.onTouchEvent(e);
        if(isDoubleTapEvent){
            isDoubleTapEvent = false;
            // A double-tap event is not passed on to the WebView, so the WebView's own double-tap
            // handling never sees it. The flag is reset so the next event goes through normally.
            return false;
        }
        return super.onTouchEvent(e);
    }

    public void initialize() {
        // set background color depending on theme
        setBackgroundColor(FDTheme.getColor(FDTheme.isDarkTheme() ? R.color.elvalio_black : R.color.elvalio_white));

        // This must be assigned before createWebViewUrl runs below, because the URL reads the
        // campaign and the display count from it.
        adSettings = AdSettings.getInstance(getContext());

        setScale();

        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setBuiltInZoomControls(false);
        getSettings().setJavaScriptEnabled(true);
        setFocusableInTouchMode(false);

        setHorizontalScrollBarEnabled(false); // hide horizontal bar
        setVerticalScrollBarEnabled(false); // hide vertical bar

        loadUrl(createWebViewUrl());

        int width = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Height follows width at a fixed ratio: a 1080 px display gives 1080 / 1.317 = 820.04,
        // cast down to 820 px. getLayoutParams must already return non-null here.
        lp.height = (int)(width / 1.317);
        lp.width = width;
        setLayoutParams(lp);
    }

    public void setScale() {
        setInitialScale(getWebviewScale());
    }

    private int getWebviewScale() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int deviceWidth = windowManager.getDefaultDisplay().getWidth();

        double deviceRatio = Double.valueOf(deviceWidth);

        Double justRight = 723.0;

        double webviewRatio = Double.valueOf(justRight);

        double ratio = deviceRatio / webviewRatio;
        Double webviewScale = Double.valueOf(ratio * 100.0);

        // The result is a percentage for setInitialScale: for a 1080 px display, 1080 / 723 * 100
        // = 149.38, truncated to 149, plus 1 gives 150.
        return webviewScale.intValue() + 1;
    }

    private String createWebViewUrl() {
        // Stays null when there is no previous workout, and the workoutType parameter is then left
        // out.
        String workoutType = null;
        if (WorkoutHistory.getInstance(getContext()).getTheLastWorkout() != null) {
            // Get the workout type of the last workout
            workoutType = WorkoutHistory.getInstance(getContext()).getTheLastWorkout().getWorkoutTypeDef().getAnalyticsPageName();
        }

        String baseUrl;
        boolean isBeColoradoClient = AppBuild.isBeColoradoBuild();

        // If no account id is known for a BeColorado build, show a fixed BeColorado image instead
        if ((true == isBeColoradoClient) && (null == ElvalioAccount.getInstance(getContext()).getAccountId())) {
            DebugLog.i(TAG, "BeColorado view, no account id specified. hardcoding the url!");

            // Early return, so none of the query parameters below are added to this address.
            return "http://ads.example/static/img/ads/fullUpgraded/bcInspiration6.jpg";
        } else {

                // A base URL B becomes B/rpc/ here, and then B/promos or B/cuhp-move-goal once the
                // suffix is replaced.
                baseUrl = (DeviceConfig.getInstance(getContext()).getBaseAPIUrl() + "/rpc/");

                // replace /rpc/ with /promos or /cuhp-move-goal
                if (true == isBeColoradoClient) {
                    baseUrl = baseUrl.replace("/rpc/", ADS_DISPATCH_BC);
                } else {
                    baseUrl = baseUrl.replace("/rpc/", ADS_DISPATCH);
                }

                if (ElvalioAccount.getInstance(getContext()).hasRegistered()) {
                    baseUrl = baseUrl + "?device_id=" + ElvalioAccount.getInstance(getContext()).getDeviceId();
                }

            }


        // device_id may already have opened the query string, so the separator is chosen by
        // looking for a question mark, and every later parameter is appended with an ampersand.
        baseUrl = baseUrl + String.format((baseUrl.contains("?") ? "&" : "?") + "adCampaign=%s", adSettings.getAdCampaign());
        // Locale.US keeps the count in ASCII digits whatever the device locale is.
        baseUrl = baseUrl + String.format(Locale.US, "&count=%d", adSettings.getAdDisplayCount());
        if (workoutType != null)
            baseUrl = baseUrl + String.format("&workoutType=%s", Uri.encode(workoutType));
        // Only the workoutType, appName and device values are passed through Uri.encode.
        baseUrl = baseUrl + String.format("&appName=%s", Uri.encode(AppBuild.getAppName()));
        baseUrl = baseUrl + String.format("&appVersion=%s", AppBuild.getAppVersion());
        baseUrl = baseUrl + String.format("&build=%s", ElvalioAppBuild.getAppVersionCode(getContext()));

        if (ElvalioAccount.getInstance(getContext()).getAccountId() != null)
            baseUrl = baseUrl + String.format("&accountID=%s", ElvalioAccount.getInstance(getContext()).getAccountId());

        // firstLogin is true when no workout sync date has been stored yet.
        baseUrl = baseUrl + String.format("&firstLogin=%b", ElvalioAccount.getInstance(getContext()).getLastSyncDateForWorkout() == null);

        baseUrl = baseUrl + String.format("&gender=%s", Profile.getInstance(getContext()).getGender());

        baseUrl = baseUrl + String.format("&device=%s", Uri.encode(AppBuild.getDeviceName()));

        baseUrl = baseUrl + String.format("&language=%s", Locale.getDefault().getLanguage());
        if (FDTheme.isDarkTheme()) {
            // Added only for the dark theme, so the light theme sends no colortheme parameter.
            baseUrl = baseUrl + String.format("&colortheme=dark");
        }

        DebugLog.i(TAG, "AdUrl: " + baseUrl);

        return baseUrl;
    }
}
