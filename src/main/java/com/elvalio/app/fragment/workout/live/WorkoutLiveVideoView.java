/*
 * Plays a workout video in an embedded YouTube player next to live workout stats, and the host
 * drives it through the WorkoutFragment callbacks. The presenter must be in place before the view
 * is built, either from setDataModel or restored from the active workout, because
 * initCurrentVideo, setUpView and refresh use it unchecked. onViewCreated first attaches a player
 * listener. That listener loads the video once the player is ready and keeps recording the
 * playback second in duration. setUpView then binds the widgets and adds the heart-zone bar and
 * landscape metrics. setOrientation rebuilds the layout but keeps the same player view, so
 * playback carries over; onPaused and onStart control that player.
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

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.model.dashboard.Dashboard;
import com.elvalio.app.model.dashboard.DashboardList;
import com.elvalio.app.view.HeartZoneLiveSeekBar;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.app.view.dashboard.DashboardMetricView;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.video.CurrentVideo;
import com.elvalio.kit.workout.ActiveWorkout;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutPresenter;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.util.List;

public class WorkoutLiveVideoView extends Fragment implements WorkoutFragment {

    /**
     * Workout presenter read unchecked by setUpView, initCurrentVideo and refresh, so it must be
     * set before onViewCreated runs.
     */
    private WorkoutPresenter workout;
    /**
     * Configuration orientation constant; taken from the activity in onCreateView and replaced by
     * setOrientation. Only landscape builds the dashboard metric row.
     */
    private int orientation;
    /**
     * Last playback second reported by onCurrentSecond. onReady seeks here, so a player that
     * becomes ready again resumes where it stopped instead of at 0.
     */
    private float duration = 0;

    //Video
    private CurrentVideo currentVideo;
    private YouTubePlayerView youtubePlayerView;
    /**
     * Null until onReady fires; onStart and onPaused skip player control while it is null.
     */
    private YouTubePlayer initializedYouTubePlayer;
    private RelativeLayout youtubePlayerViewLayout; //used when the youtubePlayerView is from a different layout; swap out the container

    private LinearLayout mapOverview;
    private ImageView map_image;
    private TextView map_bpm;
    private TextView map_duration;
    private ImageView duration_image;
    private LinearLayout dashboardLayout;
    private TextView workout_live_bpm_units;

    private HeartZoneLiveSeekBar heartZoneLiveSeekBar;

    /**
     * Mirrors setMenuVisibility and starts false. While it is false, any transition to PLAYING is
     * paused at once in onStateChange.
     */
    private boolean isFragmentVisible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.workout_live_video_view, container, false);
        // On recreation the host may not have called setDataModel yet, so the presenter is taken
        // from the active workout, which must exist here because the result is dereferenced
        // directly.
        if (savedInstanceState != null) {
            workout = WorkoutManager.getInstance().getActiveWorkout().getWorkout();
        }
        orientation = getActivity().getResources().getConfiguration().orientation;
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        youtubePlayerView = view.findViewById(R.id.video_view_youtubePlayerView);
        // Lets the player library follow this fragment's lifecycle events.
        getLifecycle().addObserver(youtubePlayerView);

        // The listener is attached before setUpView moves the player view, and both calls need
        // workout to be set.
        initCurrentVideo(view);
        setUpView(view);
    }

    /**
     * @param root :current view
     */
    private void setUpView(View root) {

        mapOverview = (LinearLayout) root.findViewById(R.id.workout_live_map_overview);
        map_image = (ImageView) root.findViewById(R.id.workout_live_map_image);
        map_bpm = (TextView) root.findViewById(R.id.workout_live_map_bpm);
        workout_live_bpm_units = (TextView) root.findViewById(R.id.workout_live_bpm_units);
        map_duration = (TextView) root.findViewById(R.id.workout_live_map_duration);
        duration_image = (ImageView) root.findViewById(R.id.duration_image);
        youtubePlayerViewLayout = (RelativeLayout) root.findViewById(R.id.workout_live_video_layout);

        // On the first pass the view found by id is the player itself, so it is removed and
        // re-added with its own params and ends up as the container's last child. After
        // setOrientation re-inflates, the found view is a fresh placeholder, which is swapped out
        // for the kept player so the video keeps its state.
        if (youtubePlayerView != null) {
            View container = root.findViewById(R.id.video_view_youtubePlayerView);
            youtubePlayerView.setLayoutParams(container.getLayoutParams());
            youtubePlayerViewLayout.removeView(container);
            youtubePlayerViewLayout.addView(youtubePlayerView);
        }

        //showing the heart rate if available
        heartZoneLiveSeekBar = root.findViewById(R.id.progress_bar_test);
        SensorList sensors = SensorList.getInstance(getActivity());

        if (heartZoneLiveSeekBar != null) {
            // The bar appears only when a heart sensor is enabled and is seeded with the workout's
            // target zones; snapshots then move it.
            if (sensors.isHeartSensorEnabled()) {
                heartZoneLiveSeekBar.setVisibility(View.VISIBLE);
                heartZoneLiveSeekBar.initData(workout.getTargetHeartZoneSet());
            } else {
                heartZoneLiveSeekBar.setVisibility(View.GONE);
            }
        }


        //dashboard generation start
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            List<Dashboard> dashboards = DashboardList.getEnabledDashboards(workout.getWorkoutType());
            // First enabled dashboard for this workout type, or null when none are enabled, in
            // which case no metric views are added.
            Dashboard dash = (dashboards.size() > 0 ? dashboards.get(0) : null);

             dashboardLayout = (LinearLayout) root.findViewById(R.id.video_dashboard_layout);
            // One params object with weight 1 is shared by every metric view so each gets an equal
            // share of the row.
            LinearLayout.LayoutParams lnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            lnParams.weight = 1.0f;

            // Each of the first four sections adds one view showing its first metric, and every
            // view is told the total section count. For example, 3 sections give three views built
            // with count 3, and sections beyond four are not shown. get(0) requires each shown
            // section to hold at least one metric.
            if (dash != null) {
                if (dash.getSections().size() > 0) {
                    DashboardMetricView view1 = new DashboardMetricView(getActivity(), false,  0, 0, dash.getSections().size());
                    view1.setLayoutParams(lnParams);
                    view1.setupForLandscapeMetrics();
                    view1.load(dash.getSections().get(0).getMetrics().get(0));
                    dashboardLayout.addView(view1);
                }
                if (dash.getSections().size() > 1) {
                    DashboardMetricView view2 = new DashboardMetricView(getActivity(), false,  0,0, dash.getSections().size());
                    view2.setLayoutParams(lnParams);
                    view2.setupForLandscapeMetrics();
                    view2.load(dash.getSections().get(1).getMetrics().get(0));
                    dashboardLayout.addView(view2);
                }
                if (dash.getSections().size() > 2) {
                    DashboardMetricView view3 = new DashboardMetricView(getActivity(), false,  0,0, dash.getSections().size());
                    view3.setLayoutParams(lnParams);
                    view3.setupForLandscapeMetrics();
                    view3.load(dash.getSections().get(2).getMetrics().get(0));
                    dashboardLayout.addView(view3);
                }
                if (dash.getSections().size() > 3) {
                    DashboardMetricView view4 = new DashboardMetricView(getActivity(), false,   0,0, dash.getSections().size());
                    view4.setLayoutParams(lnParams);
                    view4.setupForLandscapeMetrics();
                    view4.load(dash.getSections().get(3).getMetrics().get(0));
                    dashboardLayout.addView(view4);
                }
            }

        }
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        // Stored so the player listener can pause playback started while this page is not the
        // visible one.
        isFragmentVisible = visible;
    }

    @Override
    public void onStart() {
        super.onStart();
        ActiveWorkout activeWorkout = WorkoutManager.getInstance().getActiveWorkout();
        // Resumes the video on start unless the active workout is paused; getActiveWorkout() is
        // dereferenced directly, so a workout must be active.
        if(initializedYouTubePlayer != null && !activeWorkout.isWorkoutPaused()) {
            initializedYouTubePlayer.play();
        }
    }

    private void initCurrentVideo(View root) {

        // The default video is chosen from the workout type.
        currentVideo = new CurrentVideo(getActivity(), workout.getWorkoutType());
        youtubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
                 @Override
                 public void onReady(YouTubePlayer youTubePlayer) {
                     final String videoID = currentVideo.getCurrentVideoId();
                     ActiveWorkout activeWorkout = WorkoutManager.getInstance().getActiveWorkout();
                     // A video URL on the active workout overrides the default id. The default is
                     // used when there is no active workout or its URL is null.
                     String videoId = (activeWorkout == null || activeWorkout.getVideoUrl() == null) ? videoID : activeWorkout.getVideoUrl();
                     // Loads from 0 and then seeks to the last recorded second, which is 0 on the
                     // first load.
                     youTubePlayer.loadVideo(videoId,  0f);
                     youTubePlayer.seekTo(duration);
                     // Kept so onStart and onPaused can drive this player later.
                     initializedYouTubePlayer = youTubePlayer;
                }

                @Override
                public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
                    super.onStateChange(youTubePlayer, state);
                    if (state == PlayerConstants.PlayerState.PLAYING && !isFragmentVisible) {
                        youTubePlayer.pause();
                    }
                }

                @Override
                public void onCurrentSecond(YouTubePlayer youTubePlayer, float seconds) {
                    super.onCurrentSecond(youTubePlayer, seconds);
                    // Updated on every progress callback, so duration always holds the latest
                    // position for the next onReady seek.
                    duration = seconds;
                }

            });
    }

    @Override
    public void setDataModel(WorkoutPresenter workoutPresenter) {
        workout = workoutPresenter;
    }

    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener) {
    }

    @Override
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        // The player is detached from its old container first because a view that still has a
        // parent cannot be added to the new one. The layout is then inflated into the existing
        // root and setUpView rebinds every field, so the metric views go into a fresh
        // dashboardLayout without duplicates. With no view yet, only the field changes.
        LinearLayout root = (LinearLayout) getView();
        if (root != null) {
            youtubePlayerViewLayout.removeView(youtubePlayerView);
            root.removeAllViews();
            View.inflate(getActivity(), R.layout.workout_live_video_view, root);
            setUpView(root);
        }
    }

    @Override
    public void setDaylightMode(boolean isEnabled) {
    }

    @Override
    public void refresh() {

        // Does nothing when detached, since Profile needs the activity.
        if (getActivity() == null) return;
        // Daylight mode gives a white background with black text, otherwise black with white text.
        int backgroundColor = Profile.getInstance(getActivity()).isDaylightEnabled() ? Color.WHITE : Color.BLACK;

        int textColor = Profile.getInstance(getActivity()).isDaylightEnabled() ? Color.BLACK : Color.WHITE;

        String bpm = "-";
        String title = "-";
        // The overview widgets are used only when the inflated layout contains all of them;
        // otherwise only the dashboard row's background is recoloured.
        if (mapOverview != null && map_image != null && map_bpm != null && map_duration != null) {
            mapOverview.setBackgroundColor(backgroundColor);
            map_image.setImageResource(R.drawable.white_icons_location);
            map_image.setColorFilter(FDTheme.getColor(R.color.elvalio_yellow), PorterDuff.Mode.MULTIPLY);
            map_bpm.setTextColor(textColor);
            map_duration.setTextColor(textColor);
            // Only types 1 and 1024 with heart data switch to the red heart icon, current bpm and
            // the "bpm" unit. Every other case shows total distance with its title under the
            // location icon.
            if (workout.getWorkoutType() == 1 || workout.getWorkoutType() == 1024) {
                if (workout.hasHeartData()) {
                    map_image.setImageResource(R.drawable.white_icons_heart);
                    map_image.setColorFilter(FDTheme.getColor(R.color.elvalio_red), PorterDuff.Mode.MULTIPLY);

                    bpm = workout.getCurrBPM();
                    title = "bpm";
                } else {
                    bpm = String.format("%s", workout.getTotalDistance());
                    title = workout.getTotalDistanceTitle();
                }
            } else {
                bpm = String.format("%s", workout.getTotalDistance());
                title = workout.getTotalDistanceTitle();
            }
            map_bpm.setText(bpm);
            workout_live_bpm_units.setText(title);

            map_duration.setText(StringUtil.formatSeconds(workout.getElapsedSeconds(), false, false));
        } else {
            dashboardLayout.setBackgroundColor(backgroundColor);
        }
    }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot sSnapshot, boolean isSnapshotFinished, boolean paintGlance) {
        if (heartZoneLiveSeekBar != null) {
            // BPM is truncated to an int before it reaches the seek bar.
            heartZoneLiveSeekBar.refresh((int) sSnapshot.getCurrBPM());
        }
    }

    @Override
    public void onPaused(boolean paused) {

        // Pausing the workout pauses the video and any other call resumes it; before onReady there
        // is no player and nothing happens.
        if(paused && initializedYouTubePlayer != null) {
            initializedYouTubePlayer.pause();
        } else if(initializedYouTubePlayer != null) {
            initializedYouTubePlayer.play();
        }
    }

    @Override
    public void onSelected(boolean isSelected, boolean isRestore) {
    }

    @Override
    public void setSeriesType(int type) {

    }
}
