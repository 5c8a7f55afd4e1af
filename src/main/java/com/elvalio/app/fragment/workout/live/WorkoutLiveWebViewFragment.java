/*
 * Shows a web page in a WebView together with a read-only dashboard of live workout metrics.
 * launch stores a title and URL as arguments and onCreate reads them back. onViewCreated starts
 * analytics tracking, which onDestroy finishes. setUpView configures the WebView, loads the URL or
 * shows a reload panel when offline, and lays out the dashboard by orientation. setOrientation
 * re-inflates the layout and repeats setUpView. The workout presenter must be set before the view
 * is built because the dashboard lookup uses it unchecked.
 */
package com.elvalio.app.fragment.workout.live;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.model.dashboard.Dashboard;
import com.elvalio.app.model.dashboard.DashboardList;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.app.view.dashboard.DashboardView;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutPresenter;

import java.util.List;

public class WorkoutLiveWebViewFragment extends Fragment implements WorkoutFragment {
    private static final String TAG = "WorkoutLiveWebViewFragment";
    public static final String WEB_VIEW_TITLE_KEY = "web_view_title";
    public static final String WEB_VIEW_URL_KEY = "web_view_url";
    /**
     * Read in onCreate but never written by launch, so fragments created there get getBoolean's
     * default of false.
     */
    private static final String WEB_VIEW_IS_GOALS_VIEW = "web_view_is_goals_view";

    private String title;
    private String url;
    private boolean isGoalsView;

    private LinearLayout parentLayout;
    private ProgressBar progress;
    private WebView webView;
    private View reloadView;
    private Button reloadButton;

    private DashboardView webViewOverview;
    private WorkoutPresenter workout;

    private int orientation;

    public static WorkoutLiveWebViewFragment launch(String title, String url) {
        WorkoutLiveWebViewFragment fragment = new WorkoutLiveWebViewFragment();
        Bundle args = new Bundle();
        args.putString(WEB_VIEW_TITLE_KEY, title);
        args.putString(WEB_VIEW_URL_KEY, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments only a toast is shown, and title and url stay null.
        if (args == null) {
            Toast.makeText(getActivity(), R.string.webview_empty, Toast.LENGTH_SHORT).show();
        } else {
            title = args.getString(WEB_VIEW_TITLE_KEY);
            url = args.getString(WEB_VIEW_URL_KEY);
            isGoalsView = args.getBoolean(WEB_VIEW_IS_GOALS_VIEW);
            DebugLog.i(TAG, "web view with url: " + url);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.workout_live_web_view_fragment, container, false);
        if (savedInstanceState != null) {
            // Restores the presenter from the active workout when the fragment is recreated, since
            // setDashboard selection below needs workout.
            workout = WorkoutManager.getInstance().getActiveWorkout().getWorkout();
        }
        orientation = getActivity().getResources().getConfiguration().orientation;
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with finishTrackingActivity in onDestroy under the same class-name key.
        AppAnalyticsManager.getInstance(getActivity()).startTrackingActivity(this.getClass().getSimpleName());
        setUpView(view);
    }

    private void setUpView(View root) {
        progress = (ProgressBar) root.findViewById(R.id.web_view_fragment_progress);
        webView = (WebView) root.findViewById(R.id.web_view_fragment_webview);

        int contentBackground = FDTheme.isDarkTheme() ? R.color.elvalio_black : R.color.elvalio_white;
        webView.setBackgroundColor(FDTheme.getColor(contentBackground));

        // Wide viewport plus overview mode fits the page to the view width; zoom controls and
        // JavaScript are enabled for the page.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);

        //Show webView when loaded
        WebViewClient webClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }
        };
        webView.setWebViewClient(webClient);

        reloadView = root.findViewById(R.id.web_view_fragment_reload_view);
        reloadButton = (Button) root.findViewById(R.id.web_view_fragment_reload_button);
        // Reload simply reruns loadUrl, which checks connectivity again.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUrl();
            }
        });
        loadUrl();


        // The LiveTracking dashboard is preferred, then the first enabled one, and null if none
        // are enabled. When several match LiveTracking, the last one in the list wins.
        List<Dashboard> dashboards = DashboardList.getEnabledDashboards(workout.getWorkoutType());
        Dashboard dash = (dashboards.size() > 0 ? dashboards.get(0) : null);
        for (Dashboard d : dashboards) {
            if (Dashboard.Keys.LiveTracking.toString().equals(d.getTempID())) {
                dash = d;
            }
        }

        parentLayout = (LinearLayout) root.findViewById(R.id.live_view_layout);
        webViewOverview = (DashboardView) root.findViewById(R.id.webview_overview);
        // The overview is configured only when the layout contains it and a dashboard was found.
        if (webViewOverview != null && dash != null) {
            // In portrait the overview's weight depends on the first section's metric count. None
            // gives 0, fewer than three 0.5; otherwise it stays 1.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                LinearLayout.LayoutParams lnParams = (LinearLayout.LayoutParams) webViewOverview.getLayoutParams();
                lnParams.weight = 1.0f;
                if (dash.getSections() != null && dash.getSections().size() > 0 && dash.getSections().get(0).getMetrics().isEmpty()) {
                    lnParams.weight = 0f;
                } else if (dash.getSections() != null && dash.getSections().size() > 0 && dash.getSections().get(0).getMetrics().size() < 3) {
                    lnParams.weight = 0.5f;
                }
            } else {
                // Landscape stacks the parent vertically and always gives the overview weight 1.
                parentLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams lnParams = (LinearLayout.LayoutParams) webViewOverview.getLayoutParams();
                lnParams.weight = 1.0f;

            }
            // Editing is disabled so the overview is display-only; reload renders the chosen
            // dashboard.
            webViewOverview.disableEditorOptions();
            webViewOverview.setDashboard(dash);
            webViewOverview.reload();
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // Page path is built from the title; a null title produces the text "null".
        AppAnalyticsManager.getInstance().trackPageView("/webView_title_" + title);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
    }

    private void loadUrl() {
        // Offline shows the reload panel and hides the spinner without touching the WebView.
        // Online shows the spinner and starts loading, and onPageFinished completes the switch.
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
    public void setDaylightMode(boolean isEnabled) {}

    @Override
    public void setDataModel(WorkoutPresenter workoutPresenter) {
        workout = workoutPresenter;
    }

    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener) {}

    @Override
    public void setOrientation(int orientation) {
        this.orientation = orientation;

        // Re-inflating creates a new WebView, so setUpView loads the page again from scratch.
        // Analytics tracking is not restarted because onViewCreated does not run again.
        LinearLayout root = (LinearLayout) getView();
        if (root != null) {
            root.removeAllViews();
            View.inflate(getActivity(), R.layout.workout_live_web_view_fragment, root);
            setUpView(root);
        }
    }

    @Override
    public void refresh() {

    }

    /**
     * Snapshots, pause, selection and series type leave the web page and overview unchanged here.
     */
    @Override
    public void onActiveWorkoutSnapshot(WSnapshot sSnapshot, boolean isSnapshotFinished, boolean paintGlance) {}

    @Override
    public void onSelected(boolean isSelected, boolean isRestore) {}

    @Override
    public void onPaused(boolean isPaused) {}

    @Override
    public void setSeriesType(int type) {

    }
}
