/*
 * Drives the main live-workout screen: a dashboard looked up by the id given to create(), a
 * heart-zone bar updated from snapshots, an optional banner ad, and a spoken-text (text-to-speech)
 * line. onCreateView registers observers on the active workout's text-to-speech and
 * dashboard-switch observables, and onDestroyView removes them; the ad view is kept until
 * onDestroy. For the "PSTAssess" assessment routine, a double tap on the dashboard shortens the
 * warmup by moving the routine's trigger thresholds. Orientation changes switch the heart-zone bar
 * and the ads on or off.
 */
package com.elvalio.app.fragment.workout.live;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.dashboard.Dashboard;
import com.elvalio.app.model.dashboard.DashboardList;
import com.elvalio.app.view.HeartZoneLiveSeekBar;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.app.view.dashboard.DashboardView;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.routines.RoutineDef;
import com.elvalio.kit.routines.RoutineTrigger;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutPresenter;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Main workout view
 */
public class WorkoutLiveStatsView extends Fragment implements WorkoutFragment {

    /**
     * Argument key holding the dashboard id passed to create().
     */
    private static final String WORKOUT_LIVE_STATS_VIEW_DASHBOARD_ID = "dashboard_bundle_id";

    private DashboardView dashboardView;
    private HeartZoneLiveSeekBar heartZoneLiveSeekBar;
    private Dashboard dashboard;
    private TextView liveStatsTTSMessage;
    private WorkoutPresenter workout;
    private int orientation;

    private WorkoutView.WorkoutViewListener listener;

    private LinearLayout adLayout;
    private LinearLayout adPlaceholder;
    private AdView googleAdView;

    /**
     * The observable/observer pairs are kept so onDestroyView removes exactly the instances that
     * were added.
     */
    private Observable ttsTextObservable;
    private Observer ttsTextObserver;
    private Observable updateDashboardObservable;
    private Observer updateDashboardObserver;


    public WorkoutLiveStatsView() {
        // Required mEmpty public constructor
    }

    /**
     * The id goes into the arguments Bundle because Android restores arguments when it recreates a
     * fragment through the empty constructor.
     */
    public static WorkoutLiveStatsView create(String id) {
        WorkoutLiveStatsView f = new WorkoutLiveStatsView();
        Bundle args = new Bundle();
        args.putString(WORKOUT_LIVE_STATS_VIEW_DASHBOARD_ID, id);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced, so the fragment must be built through create(); if there
        // is no id, dashboard stays null.
        String id = getArguments().getString(WORKOUT_LIVE_STATS_VIEW_DASHBOARD_ID, null);
        if (null != id) {
            dashboard = DashboardList.getDashboard(id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workout_live_stats, container, false);
        if (savedInstanceState != null) {
            // On a fresh creation, setDataModel must already have run, because setUpView reads
            // workout when the heart sensor is enabled.
            workout = WorkoutManager.getInstance().getActiveWorkout().getWorkout();
        }

        liveStatsTTSMessage = (TextView) view.findViewById(R.id.workout_live_stats_tts_message);
        dashboardView = (DashboardView) view.findViewById(R.id.workout_live_stats_dashboard_view);
        dashboardView.disableEditorOptions();
        dashboardView.setDashboard(dashboard);
        dashboardView.reload();

        // Cached here and replaced by setOrientation; it decides whether the heart-zone bar is
        // shown.
        orientation = getActivity().getResources().getConfiguration().orientation;

        adLayout = (LinearLayout) view.findViewById(R.id.google_ad_view);
        adPlaceholder = (LinearLayout) view.findViewById(R.id.google_ad_placeholder);
        setupAds();

        initObserverForTTSText();

        setUpView(view);

        // The detector receives touches only if handlePSTWarmUpIntervalSkip attaches it to the
        // dashboard.
        WorkoutLiveStatsView.HandleDoubleTapGestureMainView handleDoubleTapGestureMainView = new WorkoutLiveStatsView.HandleDoubleTapGestureMainView();

        // Assign on touch listener
        final GestureDetector gestureDetectorForDoubleTap = new GestureDetector(getActivity(), handleDoubleTapGestureMainView);
        handlePSTWarmUpIntervalSkip(gestureDetectorForDoubleTap);

        // Runs after setUpView, so these visibility choices override the ones based on the sensor:
        // PSTAssess shows the text line and hides the bar, and other routines show the bar in
        // portrait only.
        if (WorkoutManager.getInstance().getActiveWorkout().getWorkout().getRoutineDef() != null && WorkoutManager.getInstance().getActiveWorkout().getWorkout().getRoutineDef().getId().equals("PSTAssess")) {
            liveStatsTTSMessage.setVisibility(View.VISIBLE);

            if (heartZoneLiveSeekBar != null) {
                heartZoneLiveSeekBar.setVisibility(View.GONE);
            }

        } else {
            liveStatsTTSMessage.setVisibility(View.GONE);

            if (heartZoneLiveSeekBar != null) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    heartZoneLiveSeekBar.setVisibility(View.VISIBLE);
                } else {
                    heartZoneLiveSeekBar.setVisibility(View.GONE);
                }
            }
        }

        return view;
    }

    private void setupAds() {
        // When the build says no ads, the ad containers keep their inflated visibility and no ad
        // view is created.
        if (!ElvalioAppBuild.shouldShowAd(getContext())) {
            return;
        }

        adPlaceholder.setVisibility(View.VISIBLE);
        adLayout.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams params = adPlaceholder.getLayoutParams();
        // The placeholder gets the large-banner size in pixels for this context, so the space
        // stays reserved while the ad loads.
        params.height = AdSize.LARGE_BANNER.getHeightInPixels(getContext());
        params.width = AdSize.LARGE_BANNER.getWidthInPixels(getContext());

        adPlaceholder.setLayoutParams(params);

        // The ad view is created only once per fragment instance; a recreated layout gets the
        // same view. Later calls only restore visibility and size.
        if (googleAdView != null) {
            if (googleAdView.getParent() != adLayout) {
                // A view can have only one parent, so it is removed from the old layout before
                // being added; otherwise addView throws IllegalStateException.
                if (googleAdView.getParent() != null) {
                    ((ViewGroup) googleAdView.getParent()).removeView(googleAdView);
                }
                adLayout.addView(googleAdView);
            }
            return;
        }

        // Debug builds request the test ad unit; release builds use the unit for this screen.
        int bannerId = ElvalioAppBuild.isDebugBuild() ? R.string.admob_test_unit_id : R.string.admob_unit_id_workout_stats_view;
        String adTitle = getString(bannerId);

        googleAdView = ElvalioAppBuild.getBannerGoogleAdView(getContext(), adTitle);
        adLayout.addView(googleAdView);
    }

    private void setUpView(View view){
        heartZoneLiveSeekBar = (HeartZoneLiveSeekBar) view.findViewById(R.id.progress_bar_test);
        SensorList sensors = SensorList.getInstance(getActivity());

        // Heart Zone
        if (heartZoneLiveSeekBar != null) {
            // The zone bar appears only with a heart sensor enabled, and is filled with the
            // workout's target zones.
            if (sensors.isHeartSensorEnabled()) {
                heartZoneLiveSeekBar.setVisibility(View.VISIBLE);
                heartZoneLiveSeekBar.initData(workout.getTargetHeartZoneSet());
            } else {
                heartZoneLiveSeekBar.setVisibility(View.GONE);
            }
        }
    }

    private void handlePSTWarmUpIntervalSkip(final GestureDetector gestureDetectorForDoubleTap) {
        RoutineDef def = WorkoutManager.getInstance().getActiveWorkout().getWorkout().getRoutineDef();
        if (def != null) {
            // The double-tap skip is attached only when the routine is an assessment and its id is
            // "PSTAssess".
            if (def.isAssessment() && def.getId().equals("PSTAssess")) {
                dashboardView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return gestureDetectorForDoubleTap.onTouchEvent(event);
                    }
                });
            }
        }
    }

    private void initObserverForTTSText() {
        // TextToSpeech message shown on the dashboard, hidden while empty:
        liveStatsTTSMessage.setText(String.valueOf(WorkoutManager.getInstance().getActiveWorkout().getTtsTextForDashboard().getStringValue()));
        ttsTextObservable = WorkoutManager.getInstance().getActiveWorkout().getTtsTextForDashboard();
        ttsTextObserver = new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                // The observer decides the visibility: a null or empty value hides the line, and
                // anything else is shown as text.
                if (o == null || String.valueOf(o).isEmpty()) {
                    liveStatsTTSMessage.setVisibility(View.GONE);
                } else {
                    liveStatsTTSMessage.setVisibility(View.VISIBLE);
                    liveStatsTTSMessage.setText(String.valueOf(o));
                }
            }
        };
        ttsTextObservable.addObserver(ttsTextObserver);

        // Switch dashboard setup when the workout signals "update" or "default"
        updateDashboardObservable = WorkoutManager.getInstance().getActiveWorkout().getUpdateDashboard();
        updateDashboardObserver = new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                // "update" switches to the newer PST assessment layout and "default" to the
                // earlier one; any other value is ignored. dashboard must be non-null here.
                if (o != null && String.valueOf(o).equals("update")) {
                    dashboard.setupDefaultForSpinPowerPSTAssessmentNew();
                    dashboardView.reload();

                } else if (o != null && String.valueOf(o).equals("default")) {
                    dashboard.setupDefaultForSpinPowerPSTAssessment();
                    dashboardView.reload();
                }
            }
        };
        updateDashboardObservable.addObserver(updateDashboardObserver);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Removing the observers stops the long-lived observables from calling into widgets of a
        // destroyed view; onCreateView adds fresh ones.
        if (ttsTextObservable != null) {
            ttsTextObservable.deleteObserver(ttsTextObserver);
        }
        if (updateDashboardObservable != null) {
            updateDashboardObservable.deleteObserver(updateDashboardObserver);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Releases the ad's resources; setupAds would build a new view because the field is null.
        if (googleAdView != null) {
            googleAdView.destroy();
            googleAdView = null;
        }
        super.onDestroy();
    }

    public class HandleDoubleTapGestureMainView extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // getRoutineDef() is not checked here; the listener is attached only when a PSTAssess
            // routine definition exists.
            ArrayList<RoutineTrigger> routineEndTriggers = WorkoutManager.getInstance().getActiveWorkout().getWorkout().getRoutineDef().getAryTriggers();
            float elapsed = WorkoutManager.getInstance().getWorkoutElapsedTimeValue();

            if (routineEndTriggers.size() > 0) {
                // end trigger of warmup interval:
                float warmUpEndTime = routineEndTriggers.get(0).getThresholdValue();
                // Nothing changes once the warmup is over or while not recording.
                if (elapsed < warmUpEndTime && WorkoutManager.getInstance().getActiveWorkout().isRecording()) {
                    // time left until the warmup ends
                    int diff = (int) Math.ceil(warmUpEndTime - elapsed);

                    for (RoutineTrigger eachTrigger : routineEndTriggers) {
                        float eachSegmentThresholdTime = eachTrigger.getThresholdValue();
                        // Example: a warmup end of 300 and 250.4 elapsed give a diff of 50, so
                        // each positive threshold drops by 48 and the warmup now ends at 252,
                        // about 1.6 s from now. Zero or negative thresholds are left as they are.
                        if (eachSegmentThresholdTime > 0)
                            eachTrigger.setThresholdValue(eachSegmentThresholdTime - (diff - 2));
                    }
                }
            }
            // The double tap is reported as handled even when no threshold moved.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }
    }

    @Override
    public void refresh() {

        if (getActivity() == null) {
            return;
        }
        if (getView() != null) {
            // The profile is read through the application context, so only the getActivity() check
            // above guards this.
            getView().setBackgroundColor(Profile.getInstance(ElvalioApplication.get()).isDaylightEnabled() ? Color.WHITE : Color.BLACK);
        }
        if (null != dashboardView) {
            dashboardView.setDaylightMode(Profile.getInstance(ElvalioApplication.get()).isDaylightEnabled());
        }
        if (liveStatsTTSMessage != null) {
            liveStatsTTSMessage.setTextColor(Profile.getInstance(ElvalioApplication.get()).isDaylightEnabled() ?
                    Color.BLACK : Color.WHITE);
        }
        workout.emit();
    }

    @Override
    public void onPaused(boolean pause) {
    }

    @Override
    public void onSelected(boolean newSelectionState, boolean isRestore) {
        // Subscribes when the tab is selected or when the deselection is part of a restore; it
        // unsubscribes only on a real deselection.
        if (newSelectionState) {
            dashboardView.subscribe();
        } else {
            if (isRestore) {
                dashboardView.subscribe();
            } else {
                dashboardView.unsubscribe();
            }
        }
    }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean isSnapshotFinished, boolean paintGlance) {
        if (heartZoneLiveSeekBar != null) {
            // The cast truncates the BPM, so 142.8 is shown as 142.
            heartZoneLiveSeekBar.refresh((int) snapshot.getCurrBPM());
        }
    }

    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDataModel(WorkoutPresenter presenter) {
        workout = presenter;
    }

    @Override
    public void setSeriesType(int seriesType) {
    }

    @Override
    public void setDaylightMode(boolean daylight) {
        // The argument is ignored; refresh reads the daylight setting from the profile again.
        refresh();
    }

    @Override
    public void setOrientation(int oritentation) {
        // The dashboard is reloaded to lay out its widgets for the new orientation.
        if (null != dashboardView) {
            dashboardView.reload();
        }

        orientation = oritentation;
        if (heartZoneLiveSeekBar != null) {

            // Landscape hides the bar and both ad containers. Portrait shows the bar and calls
            // setupAds, which reuses the existing ad view. Nothing here runs when the layout has
            // no zone bar.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                heartZoneLiveSeekBar.setVisibility(View.GONE);

                adPlaceholder.setVisibility(View.GONE);
                adLayout.setVisibility(View.GONE);
            } else {
                heartZoneLiveSeekBar.setVisibility(View.VISIBLE);

                setupAds();
            }

        }
    }
}
