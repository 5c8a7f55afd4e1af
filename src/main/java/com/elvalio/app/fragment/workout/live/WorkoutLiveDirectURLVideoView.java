/*
 * Plays the active workout's video URL in an ExoPlayer view alongside live heart rate or distance,
 * elapsed time and, in landscape, up to four dashboard metrics. onViewCreated builds the player
 * through ExoPlayerHelper and then calls setUpView to bind the widgets. refresh later repaints
 * those widgets from the shared WorkoutPresenter, which arrives through setDataModel or, after a
 * state restore, from the WorkoutManager singleton. Playback follows the fragment's start and stop
 * lifecycle events and the workout's pause state through onPaused, and onDestroy releases the
 * player. setOrientation swaps in a freshly inflated layout and rebinds it while keeping the same
 * PlayerView instance.
 */
package com.elvalio.app.fragment.workout.live;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.model.dashboard.Dashboard;
import com.elvalio.app.model.dashboard.DashboardList;
import com.elvalio.app.model.dashboard.DashboardMetric;
import com.elvalio.app.model.dashboard.DashboardSection;
import com.elvalio.app.view.HeartZoneLiveSeekBar;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.app.view.dashboard.DashboardMetricView;
import com.elvalio.app.view.video.ExoPlayerHelper;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.workout.ActiveWorkout;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutPresenter;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.List;

/**
 * Registers itself as a LifecycleObserver in onCreateView, so the annotated stopPlayer and
 * startPlayer methods below run on the fragment's own ON_STOP and ON_START events.
 */
public class WorkoutLiveDirectURLVideoView extends Fragment implements WorkoutFragment, LifecycleObserver {
    /**
     * Read by setUpView and refresh; set by setDataModel or, when a saved state exists, taken from
     * the manager's active workout.
     */
    private WorkoutPresenter workout;
    /**
     * Found by id once in onViewCreated; setUpView then re-parents this same instance into each
     * newly inflated layout, so a layout swap keeps the existing player surface.
     */
    private PlayerView youtubePlayerView;
    private float duration =0.0f;

    // UI COmponenets
    private LinearLayout mapOverview;
    private LinearLayout dashboardLayout;
    private RelativeLayout youtubePlayerViewLayout;
    private ImageView map_image;
    private TextView workout_live_bpm_units;
    private TextView map_bpm;
    private TextView map_duration;
    private ImageView duration_image;
    private boolean isFragmentVisible;
    private HeartZoneLiveSeekBar heartZoneLiveSeekBar;

    private ExoPlayerHelper mExoPlayerHelper;

    /**
     * Holds a Configuration orientation constant; setUpView adds dashboard metric views only when
     * it equals ORIENTATION_LANDSCAPE.
     */
    private int orientation;

    public WorkoutLiveDirectURLVideoView() {


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedState){
        View view = inflator.inflate(R.layout.workout_live_direct_video_view, container, false);
        ActiveWorkout restored = WorkoutManager.getInstance().getActiveWorkout();
        // Only a restore takes the workout from the manager; a fresh fragment waits for
        // setDataModel, and a restore with no active workout leaves the field as it was.
        if (savedState != null && restored != null) {
            workout = restored.getWorkout();
        }

        orientation = getActivity().getResources().getConfiguration().orientation;

        getLifecycle().addObserver(this);
        
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActiveWorkout aw = WorkoutManager.getInstance().getActiveWorkout();
        String videoUrl = "";
        // With no active workout the helper is built with the empty default URL.
        if(aw !=null) {
            videoUrl = aw.getVideoUrl();
        }
        youtubePlayerView = view.findViewById(R.id.exoPlayerView);
        // An earlier helper is released before a new one is built, so running onViewCreated again
        // does not leave the previous player unreleased.
        if (mExoPlayerHelper != null) {
            mExoPlayerHelper.releasePlayer();
        }
        // Builds and prepares a player for the single URL, with controls shown and autoplay
        // requested.
        mExoPlayerHelper = new ExoPlayerHelper.Builder(getActivity(), youtubePlayerView)
                .setUiControllersVisibility(true)
                .setAutoPlayOn(true)
                .setVideoUrls(videoUrl)
                .createAndPrepare();




        // Runs after the player exists because setUpView moves youtubePlayerView into the video
        // layout.
        setUpView(view);
    }


    private void setUpView(View view){
         mapOverview = view.findViewById(R.id.workout_live_map_overview);

        map_image = view.findViewById(R.id.workout_live_map_image);
        map_bpm = view.findViewById(R.id.workout_live_map_bpm);
        workout_live_bpm_units = view.findViewById(R.id.workout_live_bpm_units);
        map_duration = view.findViewById(R.id.workout_live_map_duration);

        duration_image = view.findViewById(R.id.duration_image);

        youtubePlayerViewLayout = view.findViewById(R.id.workout_live_video_layout);

        // On the first call the lookup returns youtubePlayerView itself, so it is removed and
        // re-added as the layout's last child. After setOrientation inflates a new layout, the
        // lookup returns the new placeholder, which is replaced by the existing player view using
        // the placeholder's layout params.
        if (youtubePlayerView != null){
            View detached = view.findViewById(R.id.exoPlayerView);
            youtubePlayerView.setLayoutParams(detached.getLayoutParams());
            youtubePlayerViewLayout.removeView(detached);
            youtubePlayerViewLayout.addView(youtubePlayerView);
        }

        heartZoneLiveSeekBar =  view.findViewById(R.id.progress_bar_test);

        // let's see if we have a hartrare sensor attached.  If so
        // turn on the heartZoneWidget. IF not, turn it off!

        SensorList sensorList = SensorList.getInstance(getActivity());

        if (heartZoneLiveSeekBar != null) {

            // The heart zone bar is shown only when a heart sensor is enabled, and is then seeded
            // with the workout's target heart zone set.
            if (sensorList.isHeartSensorEnabled()) {
                heartZoneLiveSeekBar.setVisibility(View.VISIBLE);
                heartZoneLiveSeekBar.initData(workout.getTargetHeartZoneSet());

            } else {
                heartZoneLiveSeekBar.setVisibility(View.GONE);
            }
        }


        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Only the first enabled dashboard for this workout type is used; an empty list leaves
            // dashboard null and adds no metric views.
            List<Dashboard> dashboardArrayList = DashboardList.getEnabledDashboards(workout.getWorkoutType());
            Dashboard dashboard = null;
            if (dashboardArrayList.size() > 0 ) {
                dashboard = dashboardArrayList.get(0);
            }

            // Now populate those metrics!
            dashboardLayout = view.findViewById(R.id.map_dashboard_layout);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The same weighted params object is given to every metric view added below.
            params.weight = (float) 1.0;

            // One view is added per section, up to four, and each loads only that section's first
            // metric; for example, two sections give two views, and sections after the fourth are
            // ignored. Every view is told the total section count.
            if (dashboard != null) {
                if (dashboard.getSections().size() > 0) {
                    DashboardMetricView dmv = new DashboardMetricView(getActivity(), false, 0, 0, dashboard.getSections().size());
                    dmv.setLayoutParams(params);
                    dmv.setupForLandscapeMetrics();
                    dmv.load(dashboard.getSections().get(0).getMetrics().get(0));
                    dashboardLayout.addView(dmv);
                }
                if (dashboard.getSections().size() > 1) {
                    DashboardMetricView dmv = new DashboardMetricView(getActivity(), false, 0, 0, dashboard.getSections().size());
                    dmv.setLayoutParams(params);
                    dmv.setupForLandscapeMetrics();
                    dmv.load(dashboard.getSections().get(1).getMetrics().get(0));
                    dashboardLayout.addView(dmv);
                }
                if (dashboard.getSections().size() > 2) {
                    DashboardMetricView dmv = new DashboardMetricView(getActivity(), false, 0, 0, dashboard.getSections().size());
                    dmv.setLayoutParams(params);
                    dmv.setupForLandscapeMetrics();
                    dmv.load(dashboard.getSections().get(2).getMetrics().get(0));
                    dashboardLayout.addView(dmv);
                }
                if (dashboard.getSections().size() > 3) {
                    DashboardMetricView dmv = new DashboardMetricView(getActivity(), false, 0, 0, dashboard.getSections().size());
                    dmv.setLayoutParams(params);
                    dmv.setupForLandscapeMetrics();
                    dmv.load(dashboard.getSections().get(3).getMetrics().get(0));
                    dashboardLayout.addView(dmv);
                }
            }
        }

    }


    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Stores the latest menu-visibility value passed to the fragment.
        isFragmentVisible = menuVisible;
    }

    // tap into lifecycle events, specifically the stop event, to pause video playback.  This
    // will prevent videos from holding on to resources and allow the user to go home and
    // leave the app instead of reverting back to app to pause the video.

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void stopPlayer() {

        // Pauses rather than releases, so the prepared player can resume on ON_START.
        if (youtubePlayerView != null && mExoPlayerHelper !=null) {
            mExoPlayerHelper.playerPause();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void startPlayer() {
        ActiveWorkout aw = WorkoutManager.getInstance().getActiveWorkout();
        // Resumes on ON_START only when no workout is active or the active one is not paused, so
        // returning to the app does not restart the video during a paused workout.
        if (youtubePlayerView != null && mExoPlayerHelper != null && (aw == null || !aw.isWorkoutPaused())) {
            mExoPlayerHelper.playerPlay();
        }
    }

    @Override
    public void onDestroy() {
        // Pauses and then releases the player when the fragment itself is destroyed.
        if (youtubePlayerView != null) {
            if (mExoPlayerHelper !=null) {
                mExoPlayerHelper.playerPause();
                mExoPlayerHelper.releasePlayer();
            }
        }
        super.onDestroy();
    }

    @Override
    public void setDataModel(WorkoutPresenter workoutPresenter) {
        // Stored for setUpView and refresh to read.
        this.workout = workoutPresenter;
    }

    @Override
    public void setListener(WorkoutView.WorkoutViewListener workoutViewListener) {

    }

    @Override
    public void setSeriesType(int seriesType) {
    }

    @Override
    public void setDaylightMode(boolean daylightGraphicsOn) {
    }

    @Override
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        // Requires the root view to be a LinearLayout. Before onCreateView has returned, getView()
        // is null and only the orientation value is stored.
        LinearLayout layout  = (LinearLayout) getView();
        if (layout != null) {
            // The player view is detached from its current parent first, because setUpView adds it
            // to the new layout and a view cannot have two parents.
            youtubePlayerViewLayout.removeView(youtubePlayerView);
            layout.removeAllViews();
            // Inflating into the existing root attaches the new children to it, and setUpView then
            // rebinds every field to those children.
            View.inflate(getActivity(), R.layout.workout_live_direct_video_view, layout);
            setUpView(layout);
             
        }

    }


    @Override
    public void refresh() {
        // Returns when the fragment has no activity, since Profile is looked up with the activity
        // as its context.
        if(getActivity()==null){
            return;
        }

        // first tweak layout depending on day / night mdoe
        boolean day = Profile.getInstance(getActivity()).isDaylightEnabled();

        int bgColor = day ?  Color.WHITE : Color.BLACK;
        // The text colour is the inverse of the background: black on white in daylight, white on
        // black otherwise.
        int textColor = Profile.getInstance(getActivity()).isDaylightEnabled() ? Color.BLACK: Color.WHITE;

        // without the map overview views only the dashboard background is tinted
        if (mapOverview == null || map_image == null || map_bpm == null || map_duration == null) {
            if (dashboardLayout != null) {
                dashboardLayout.setBackgroundColor(bgColor);
            }
            return;
        }

        mapOverview.setBackgroundColor(bgColor);

        // reset the icon to the location default before picking the metric
        map_image.setImageResource(R.drawable.white_icons_location);
        // The MULTIPLY mode tints the white location icon with the theme's yellow.
        map_image.setColorFilter(FDTheme.getColor(R.color.elvalio_yellow), PorterDuff.Mode.MULTIPLY);
        map_bpm.setTextColor(textColor);
        map_duration.setTextColor(textColor);

        String bpmString = null;
        String units = null;

        // For these two workout type codes the heart value with "bpm" is shown when the workout
        // has heart data. Every other case shows total distance with its title, and the location
        // icon set above is kept.
        if (workout.getWorkoutType() == 0x1 || workout.getWorkoutType() == 0x400) {
            if(workout.hasHeartData()) {
                map_image.setImageResource(R.drawable.white_icons_heart);
                map_image.setColorFilter(FDTheme.getColor(R.color.elvalio_red), PorterDuff.Mode.MULTIPLY);
                bpmString = workout.getCurrBPM();
                units = "bpm";
            } else {
                bpmString = String.format("%s", workout.getTotalDistance());
                units = workout.getTotalDistanceTitle();
            }
        } else {
            bpmString = String.format("%s", workout.getTotalDistance());
            units = workout.getTotalDistanceTitle();
        }

        map_bpm.setText(bpmString);
        workout_live_bpm_units.setText(units);

        // Elapsed seconds are formatted by StringUtil with both flags false.
        map_duration.setText(StringUtil.formatSeconds(workout.getElapsedSeconds(), false, false));

    }

    @Override
    public void onSelected(boolean isSelected, boolean isRestore) {

    }

    // heart rate data is shown through the heart zone bar since there is no live graph
    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean isSnapshotFinished, boolean paintGlance) {


        if (heartZoneLiveSeekBar != null) {
            // The snapshot's BPM is truncated to an int, so 142.7 becomes 142.
            heartZoneLiveSeekBar.refresh((int) snapshot.getCurrBPM());
        }

    }

    @Override
    public void onPaused (boolean isPaused){
        // Pauses when the workout pauses and otherwise plays, so the video follows the workout's
        // pause state; both branches do nothing while the player is missing.
        if (isPaused && youtubePlayerView !=null && mExoPlayerHelper !=null ){
            mExoPlayerHelper.playerPause();
        } else {
            if (youtubePlayerView != null && mExoPlayerHelper != null) {
                mExoPlayerHelper.playerPlay();
            }
        }
    }
}
