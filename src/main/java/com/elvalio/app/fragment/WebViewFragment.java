/*
 * Shows one web page, whose URL comes from the fragment arguments, in a WebView. A spinner shows
 * while the page loads, and a reload panel shows when the device is offline. launch packs the
 * title and URL into the arguments, onCreate copies them into fields, and onViewCreated configures
 * the WebView and starts the first load; the reload button repeats that same load. Analytics
 * tracking starts when the view is created, records a page view named after the title on every
 * resume, and finishes on destroy. The workout-view callbacks it must implement do nothing here.
 */
package com.elvalio.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutPresenter;

public class WebViewFragment extends Fragment implements WorkoutFragment {

    private static final String TAG = "WebViewActivity";
    /**
     * onCreate reads this key, but launch never sets it, so fragments built by launch get
     * Bundle.getBoolean's default of false.
     */
    private static final String WEB_VIEW_IS_GOALS_VIEW = "web_view_is_goals_view";
    public static final String WEB_VIEW_URL_KEY = "web_view_url";
    public static final String WEB_VIEW_TITLE_KEY = "web_view_title";
    private WebView webView;
    private Button reloadButton;
    private String title;
    private String url;
    private View reloadView;
    private ProgressBar progress;
    private boolean isGoalsView;

    public WebViewFragment() {

    }

    /**
     * Use this factory instead of the constructor. The title and URL travel in the arguments
     * Bundle, which the system keeps when it recreates the fragment.
     */
    public static WebViewFragment launch(String title, String url) {
        WebViewFragment webView = new WebViewFragment();
        Bundle intent = new Bundle();
        intent.putString(WEB_VIEW_TITLE_KEY, title);
        intent.putString(WEB_VIEW_URL_KEY, url);
        webView.setArguments(intent);
        return webView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle intent = getArguments();
        // With no arguments, only a toast is shown and title and url stay null.
        if (intent == null) {
            Toast.makeText(getContext(), R.string.webview_empty, Toast.LENGTH_SHORT).show();
        } else {
            title = intent.getString(WEB_VIEW_TITLE_KEY);
            url = intent.getString(WEB_VIEW_URL_KEY);
            isGoalsView = intent.getBoolean(WEB_VIEW_IS_GOALS_VIEW);
            DebugLog.i(TAG, "web view with url: " + url);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.web_view_activity, container, false);
    }


    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppAnalyticsManager.getInstance(getContext()).startTrackingActivity(getClass().getSimpleName());
        progress = view.findViewById(R.id.web_view_activity_progress);
        webView = view.findViewById(R.id.web_view_activity_webview);
        // The background follows the dark or light theme until the page paints over it.
        webView.setBackgroundColor(FDTheme.getColor(FDTheme.isDarkTheme() ? R.color.elvalio_black : R.color.elvalio_white));
        // Overview mode with a wide viewport fits the page width to the screen, and the zoom
        // controls and JavaScript let pages be scaled and run scripts.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // When a load completes, this hides the spinner that loadUrl showed and makes the WebView
        // visible.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }
        });

        reloadView = view.findViewById(R.id.web_view_activity_reload_view);
        reloadButton = view.findViewById(R.id.web_view_activity_reload_button);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUrl();
            }
        });
        loadUrl();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page-view name embeds the title, so a title of "Help" is recorded as
        // "/webView_title_Help".
        AppAnalyticsManager.getInstance().trackPageView("/webView_title_" + title);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
    }

    /**
     * Checks connectivity before every load. When offline it shows the reload panel and hides the
     * spinner. When online it hides the panel, shows the spinner until onPageFinished fires, and
     * loads the stored url. It needs the view fields that onViewCreated sets.
     */
    private void loadUrl() {
        if (!HttpConnection.isNetworkAvailable(getActivity())) {
            reloadView.setVisibility(View.VISIBLE);
            progress.setVisibility(View.INVISIBLE);
        } else {
            reloadView.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        }


    }

    @Override
    public void onPaused(boolean isPaused) {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void setDataModel(WorkoutPresenter model) {

    }

    @Override
    public void setOrientation(int orientation) {

    }

    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener) {

    }

    @Override
    public void setSeriesType(int seriesType) {

    }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot latest, boolean isSnapshotFinished, boolean paintGlance) {

    }

    @Override
    public void onSelected(boolean selected, boolean isRestore) {

    }

    @Override
    public void setDaylightMode(boolean shouldBeHighContrast) {

    }
}
