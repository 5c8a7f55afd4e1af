/*
 * Displays a historical workout's images in a ViewPager. setDataModel and setListener only store
 * their arguments. onCreateView then inflates the layout and builds a PictureViewPagerAdapter from
 * the presenter's image list and the listener, so both must be set before the view is created.
 * refresh notifies the adapter and, when the presenter flags a newly added image, moves the pager
 * to the end and clears that flag.
 */
package com.elvalio.app.fragment.workout.viewer;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.app.R;
import com.elvalio.app.adapter.workout.viewer.PictureViewPagerAdapter;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutPresenter;

public class HistoricalPictureView extends Fragment implements WorkoutFragment {

    private static final String TAG = "HistoricalPictureView";

    private WorkoutPresenter workout;
    private WorkoutView.WorkoutViewListener listener;
    /**
     * Both stay null until setupView runs, and refresh checks for that before using them.
     */
    PictureViewPagerAdapter pictureViewPagerAdapter;
    ViewPager viewPager;

    public HistoricalPictureView() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workout_historical_picture_view, container, false);

        setupView(view);
        return view;
    }

    @Override
    public void setOrientation(int orientation) {
        // Not Applicable when displaying Historical Workout
    }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean isSnapshotFinished, boolean paintGlance) {
        // Not Applicable when displaying Historical Workout
    }

    @Override
    public void onPaused(boolean isWorkoutPaused) {
        // Not Applicable when displaying Historical Workout
    }

    @Override
    public void setSeriesType(int seriesType) {
        // Not Applicable when displaying Historical Workout
    }

    @Override
    public void setDaylightMode(boolean isLight) {
        // Not Applicable when displaying Historical Workout
    }

    private void setupView(View view) {

        Log.e(TAG, "===setupView====");
        viewPager = (ViewPager)view.findViewById(R.id.historical_picture_view_pager);

        // workout is used here without a null check, so setDataModel must have been called before
        // onCreateView. The adapter receives the listener as it is at this moment, and a later
        // setListener call does not reach it.
        pictureViewPagerAdapter = new PictureViewPagerAdapter(getContext(), workout.getWorkoutImages(), listener);
        viewPager.setAdapter(pictureViewPagerAdapter);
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

    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDataModel(WorkoutPresenter workoutPresenter) {
        this.workout = workoutPresenter;
    }

    @Override
    public void refresh() {
        if (pictureViewPagerAdapter != null) {
            // notifyAdapter runs whenever the adapter exists, before any of the image checks.
            pictureViewPagerAdapter.notifyAdapter();
        }

        if (viewPager != null && workout != null &&
                workout.getWorkoutImages() != null && workout.getWorkoutImages().size() > 0 && workout.getIsImageAdded()){

            // The target position equals the image count, for example 3 for three images indexed 0
            // to 2. Clearing isImageAdded afterward means only the first refresh after an addition
            // moves the pager.
            viewPager.setCurrentItem(workout.getWorkoutImages().size());
            workout.setIsImageAdded(false);
        }
    }

    @Override
    public void onSelected(boolean newSelectionState, boolean isRestore) {
        // Not Applicable when displaying Historical Workout
    }
}
