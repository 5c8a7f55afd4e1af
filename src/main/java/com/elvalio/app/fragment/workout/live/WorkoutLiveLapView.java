/*
 * Shows the current lap's time, distance and speed or pace beside the same figures for the
 * previous lap, with a button that starts a new lap while recording. setupViews binds the widgets
 * from the inflated layout and wires the button to the listener given through setListener. refresh
 * repaints colours for day or night mode and fills every value from the WorkoutPresenter given
 * through setDataModel. Live snapshots only move the heart zone bar, which is shown only when a
 * heart sensor is enabled. setOrientation re-inflates the layout into the existing root and binds
 * it again.
 */
package com.elvalio.app.fragment.workout.live;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.app.R;
import com.elvalio.app.view.HeartZoneLiveSeekBar;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutPresenter;

public class WorkoutLiveLapView extends Fragment implements WorkoutFragment {

    // TAG
    private static final String TAG = "WorkoutLiveLapView";

    // Listeners
    private WorkoutView.WorkoutViewListener listener;

    /**
     * Read by refresh, setupViews and the lap button; set by setDataModel or, on a state restore,
     * taken from the manager's active workout.
     */
    private WorkoutPresenter workout;
    // UI Components
    private LinearLayout mainLayout;
    private TextView currentTime;
    private TextView currentDistance;
    private TextView currentSpeed;
    private Button lapButton;
    private TextView previousLapTitle;
    private TextView previousTime;
    private TextView previousDistance;
    private TextView previousSpeed;

    // heart zone widget
    private HeartZoneLiveSeekBar heartZoneLiveSeekBar;

    public WorkoutLiveLapView(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedState){
        View view = inflator.inflate(R.layout.workout_live_lap, container, false);
        if (savedState != null){
         // On a restore, an active workout must exist, since getWorkout is called on it directly.
         workout = WorkoutManager.getInstance().getActiveWorkout().getWorkout();
        }

        // Views are bound inside onCreateView, so the heart zone bar reads workout here, before
        // the view is returned.
        setupViews(view);
        return view;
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
    public void onDestroy() {
        super.onDestroy();
    }

    private void setupViews(View view) {

        currentTime = (TextView) view.findViewById(R.id.workout_live_lap_current_time);
        currentDistance= (TextView) view.findViewById(R.id.workout_live_lap_current_distance);
        currentSpeed= (TextView) view.findViewById(R.id.workout_live_lap_current_speed);
        lapButton = (Button) view.findViewById(R.id.workout_live_lap_button);
        lapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DebugLog.i(TAG, "LapButtonClicked");
                // A tap starts a new lap only while the workout is recording, and passes lap type
                // 3 unchanged to the listener set by setListener.
                if (workout.isRecording()) {
                    listener.startNewLapWithLapType(3);
                }
            }
        });

        previousLapTitle = (TextView) view.findViewById(R.id.workout_live_lap_previous_lap_title);
        previousLapTitle.setText(R.string.previous_lap);
        previousTime = (TextView) view.findViewById(R.id.workout_live_lap_previous_time);
        previousDistance = (TextView) view.findViewById(R.id.workout_live_lap_previous_distance);
        previousSpeed = (TextView) view.findViewById(R.id.workout_live_lap_previous_speed);

        mainLayout = (LinearLayout) view.findViewById(R.id.lap_main_layout);

        heartZoneLiveSeekBar = (HeartZoneLiveSeekBar) view.findViewById(R.id.progress_bar_test);

        // let's see if we have a hartrare sensor attached.  If so
        // turn on the heartZoneWidget. IF not, turn it off!

        if (heartZoneLiveSeekBar != null) {

            SensorList sensorList = SensorList.getInstance(getActivity());

            // The heart zone bar is shown and seeded with the target heart zones only when a heart
            // sensor is enabled; otherwise it is removed from the layout with GONE.
            if (sensorList.isHeartSensorEnabled()) {
                heartZoneLiveSeekBar.setVisibility(View.VISIBLE);
                heartZoneLiveSeekBar.initData(workout.getTargetHeartZoneSet());
            } else {
                heartZoneLiveSeekBar.setVisibility(View.GONE);
            }
        }
    }

    public void refresh() {

        DebugLog.i(TAG, "refreshWidgets()");
        if(getActivity()==null){
            return;
        }
        // first tweak layout depending on day / night mdoe

        if (Profile.getInstance(getActivity()).isDaylightEnabled()) {

            // In both modes the current time stays orange; only the background and the other text
            // colours change.
            mainLayout.setBackgroundColor(Color.WHITE);
            currentTime.setTextColor(ColorUtil.getWidgetColorOrange());
            currentDistance.setTextColor(Color.BLACK);
            currentSpeed.setTextColor(Color.BLACK);
            previousLapTitle.setTextColor(Color.BLACK);
            previousTime.setTextColor(Color.BLACK);
            previousDistance.setTextColor(Color.BLACK);
            previousSpeed.setTextColor(Color.BLACK);

        } else {
            mainLayout.setBackgroundColor(Color.BLACK);
            currentTime.setTextColor(ColorUtil.getWidgetColorOrange());
            currentDistance.setTextColor(ColorUtil.getDigifitLightGray());
            currentSpeed.setTextColor(ColorUtil.getDigifitLightGray());
            previousLapTitle.setTextColor(ColorUtil.getDigifitLightGray());
            previousTime.setTextColor(ColorUtil.getDigifitLightGray());
            previousDistance.setTextColor(ColorUtil.getDigifitLightGray());
            previousSpeed.setTextColor(ColorUtil.getDigifitLightGray());
        }

        // set lap button names to correspond to active lap
        int activeLap = workout.getSplitsArray().size() + 1;
        // Lap numbering is one-based and counts the lap in progress, so with 2 completed splits
        // the button shows lap 3.
        String numTitle = String.format(getString(R.string.interval_number), activeLap);
        lapButton.setText(numTitle);

        // set values for current statistics
        int previousLapIndex = workout.getSplitsArray().size() - 1;

        // The previous lap is the last completed split: with 2 splits the index is 1, and with
        // none it is -1, which is passed straight to the per-lap getters.
        currentTime.setText(String.format("%s",workout.getCurrentLapDurationString()));
        previousTime.setText(String.format("%s",workout.getDurationStringForLap(previousLapIndex)));


        String currentDistanceText = String.format("%s %s", workout.getCurrentLapDistanceString(),workout.getFootPodDistanceTitle());
        // Both distance strings use the foot pod distance title as their unit.
        String previousDistanceText = String.format("%s %s",workout.getDistanceStringForLap(previousLapIndex),workout.getFootPodDistanceTitle());

        currentDistance.setText(currentDistanceText);
        previousDistance.setText(previousDistanceText);

        String currentSpeedText = null;
        String previousSpeedText = null;

        // Run, walk and hike types pair pace with the foot pod speed title, and every other type
        // pairs speed with the MPH title, for the current and previous lap alike.
        if (workout.getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()) {
            // present as pace, rather than speed

            currentSpeedText = String.format("%s %s",workout.getCurrentLapPaceString(),workout.getFootPodSpeedTitle());
            previousSpeedText = String.format("%s %s",workout.getAvgPaceStringForLap(previousLapIndex),workout.getFootPodSpeedTitle());

        } else {
            // present as a speed

            currentSpeedText = String.format("%s %s",workout.getCurrentLapSpeedString() , workout.getMPHTitle());
            previousSpeedText = String.format("%s %s",workout.getAvgSpeedStringForLap(previousLapIndex) , workout.getMPHTitle());
        }

        currentSpeed.setText(currentSpeedText);
        previousSpeed.setText(previousSpeedText);
    }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean isSnapshotFinished, boolean paintGlance) {

        if (heartZoneLiveSeekBar != null) {
            // The snapshot's BPM is truncated to an int before the bar is refreshed, so 142.7
            // becomes 142.
            heartZoneLiveSeekBar.refresh((int) snapshot.getCurrBPM());
        }


    }

    @Override
    public void onSelected(boolean isSelected, boolean isRestore) {
    }

    @Override
    public void setListener(WorkoutView.WorkoutViewListener workoutViewListener) {
        listener = workoutViewListener;
    }
    @Override
    public void setDataModel(WorkoutPresenter workoutPresenter) {
        this.workout = workoutPresenter;
    }

    @Override
    public void setSeriesType(int seriesType) {
    }


    @Override
    public void setDaylightMode(boolean daylightGraphicsOn) {
        // Only logs the flag; the colours come from the Profile setting that refresh reads.
        DebugLog.i("WorkoutLiveStatsView", "setDaylightMode; isDaylightEnabled: " + daylightGraphicsOn);
    }
    public void setOrientation(int orientation) {
        // Requires a LinearLayout root; before the view exists getView() is null and nothing
        // happens. The orientation argument is not stored.
        LinearLayout layout  = (LinearLayout) getView();
        if (layout != null) {
            layout.removeAllViews();
            View.inflate(getActivity(), R.layout.workout_live_lap, layout);
            // Rebinding also re-wires the lap button and initialises the heart zone bar again for
            // the new children.
            setupViews(layout);

        }

    }

    @Override
    public void onPaused(boolean isPaused) {

    }
}
