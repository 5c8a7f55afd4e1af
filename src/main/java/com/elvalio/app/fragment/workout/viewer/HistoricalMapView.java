/*
 * Shows a finished workout on a Google map, with three toggle buttons laid over it. The map is
 * requested in onCreate and arrives later in onMapReady, which styles it, builds the WorkoutMap
 * helper and draws whatever presenter setDataModel has stored so far; if the presenter comes after
 * the map, setDataModel draws it instead. workoutMap is the shared state: refresh, setDataModel
 * and every toggle handler skip their map work while it is still null. Several WorkoutFragment
 * callbacks meant for live workouts are left empty here.
 */
package com.elvalio.app.fragment.workout.viewer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.elvalio.app.R;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutMap;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutPresenter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

public class HistoricalMapView extends SupportMapFragment implements WorkoutFragment, OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {

    private static final String TAG = "HistoricalMapView";

    /**
     * Set in onMapReady and null until the asynchronous map request completes.
     */
    private GoogleMap googleMap;
    /**
     * Becomes true once the map reports that it has finished loading, and nothing here resets it.
     */
    private boolean isMapLoaded;

    /**
     * Built in onMapReady and null before that.
     */
    private WorkoutMap workoutMap;
    /**
     * Stored by setDataModel, which may not have run yet when onMapReady draws it.
     */
    private WorkoutPresenter workout;
    private WorkoutView.WorkoutViewListener listener;
    private FrameLayout rootLayout;

    public HistoricalMapView() {
        //Required Empty Public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the asynchronous map request, with this fragment as the callback that receives
        // onMapReady once the map is available.
        getMapAsync(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view from SupportMapFragment is cast to FrameLayout so the toggle overlay can be
        // added as an extra child; the cast fails if that view is of another type.
        rootLayout = (FrameLayout) view;
        // A top padding of 10 dip, converted to pixels, pushes the map content down inside the
        // root.
        rootLayout.setPadding(0, DensityTool.dipToPixels(getActivity(), 10), 0, 0 );
        // Must come after rootLayout is assigned, because addToggles appends its layout to
        // rootLayout.
        addToggles();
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
    public void onMapReady(GoogleMap gMap) {
        DebugLog.i(TAG, "onMapReady: " + gMap);

        // change google map style
        if (Profile.getInstance(getActivity()).isDaylightEnabled()) {
            // The style follows the profile's daylight setting, read once when the map becomes
            // ready; setDaylightMode does nothing, so changing the setting afterward does not
            // restyle this map.
            gMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.light_mode_map));
        }
        else{
            gMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.dark_map));
        }

        try {
            // The value 35 goes through DensityTool.adjustToDensity and becomes equal top and
            // bottom map padding, which insets the region the map treats as visible for camera
            // positioning and its own controls.
            int verticalPadding = DensityTool.adjustToDensity(getActivity(), 35f);
            gMap.setPadding(0, verticalPadding, 0, verticalPadding);
        }
        catch(SecurityException se) {
            DebugLog.e(TAG, "my location button click failed");
        }

        googleMap = gMap;
        // The camera starts at a fixed coordinate with zoom 0, the widest zoom level, before
        // WorkoutMap draws the workout.
        gMap.moveCamera( CameraUpdateFactory.newLatLngZoom(new LatLng(41.850033, -87.6500523), 0f) );
        // Once workoutMap exists, refresh, setDataModel and the toggles can act on it; a presenter
        // stored earlier by setDataModel is drawn on the next line.
        workoutMap = new WorkoutMap(getActivity(), gMap);
        workoutMap.showHistoricalWorkout(workout);

        // Registered last; onMapLoaded fires once rendering is complete and sets isMapLoaded.
        gMap.setOnMapLoadedCallback(this);
    }

    @Override
    public void onMapLoaded() {
        isMapLoaded = true;
    }

    /**
     * Returns null until onMapReady has run.
     */
    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    public boolean isMapLoaded() {
        return isMapLoaded;
    }

    @Override
    public void setSeriesType(int seriesType) {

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
    public void setDaylightMode(boolean isLight) {
        // Not Applicable when displaying Historical Workout
    }

    @Override
    public void refresh() {
        // Calls that arrive before the map is ready are ignored, and onMapReady draws the workout
        // itself.
        if(workoutMap == null) {
            return;
        }

        workoutMap.redraw();
    }

    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDataModel(WorkoutPresenter workoutPresenter) {
        workout = workoutPresenter;
        // The presenter is only drawn once onMapReady has built workoutMap. Before that it is just stored.
        if(workoutMap != null) { // Indicates this method called after onMapReady()
            workoutMap.showHistoricalWorkout(workoutPresenter);
        }
    }

    @Override
    public void onSelected(boolean newSelectionState, boolean isRestore) {
        // Not Applicable when displaying Historical Workout
    }

    /**
     * Builds a full-size RelativeLayout holding three ToggleButtons: map lock at the top left,
     * satellite at the top right and laps at the bottom right. It then adds that layout to
     * rootLayout.
     */
    void addToggles() {
        // relative layout containing all toggles from top left to bottom right
        RelativeLayout parentLayout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        parentLayout.setLayoutParams(parentParams);

        ToggleButton mapLockToggleButton = new ToggleButton(getActivity());
        ToggleButton satelliteToggleButton = new ToggleButton(getActivity());
        ToggleButton lapsToggleButton = new ToggleButton(getActivity());

        // All three texts are cleared on each button, so only the background drawable shows the
        // button and its state.
        mapLockToggleButton.setText("");
        mapLockToggleButton.setTextOn("");
        mapLockToggleButton.setTextOff("");
        mapLockToggleButton.setBackgroundResource(R.drawable.map_lock_toggle);

        satelliteToggleButton.setText("");
        satelliteToggleButton.setTextOn("");
        satelliteToggleButton.setTextOff("");
        satelliteToggleButton.setBackgroundResource(R.drawable.map_satellite_toggle);

        lapsToggleButton.setText("");
        lapsToggleButton.setTextOn("");
        lapsToggleButton.setTextOff("");
        lapsToggleButton.setBackgroundResource(R.drawable.map_laps_toggle);

        // parameters for Lock Toggle Button
        RelativeLayout.LayoutParams lockToggleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Margins are plain pixel values, while width and height go through DensityTool, so the 58
        // by 50 size scales with screen density.
        lockToggleParams.topMargin = 10;
        lockToggleParams.leftMargin = 10;
        lockToggleParams.width = DensityTool.adjustToDensity(getActivity(), 58f);
        lockToggleParams.height = DensityTool.adjustToDensity(getActivity(), 50f);
        lockToggleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lockToggleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        // parameters for satellite toggle
        RelativeLayout.LayoutParams satellitToggleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The satellite and laps toggles share a 140 by 35 size and the right edge, with satellite
        // at the top and laps at the bottom.
        satellitToggleParams.topMargin = 10;
        satellitToggleParams.rightMargin =5;
        satellitToggleParams.width = DensityTool.adjustToDensity(getActivity(), 140f);
        satellitToggleParams.height = DensityTool.adjustToDensity(getActivity(), 35f);
        satellitToggleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        satellitToggleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // parameters for distance toggle
        RelativeLayout.LayoutParams lapToggleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        lapToggleParams.bottomMargin = 10;
        lapToggleParams.rightMargin = 5;
        lapToggleParams.width = DensityTool.adjustToDensity(getActivity(), 140f);
        lapToggleParams.height = DensityTool.adjustToDensity(getActivity(), 35f);
        lapToggleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lapToggleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        /*******  ToggleButton component clickListeners **********/

        mapLockToggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (workoutMap == null) {
                    return;
                }
                // When the lock toggle is checked, map scrolling is enabled, and when it is
                // unchecked, scrolling is disabled.
                if (mapLockToggleButton.isChecked()) {
                    workoutMap.setScrollingEnabled(true);
                } else {
                    workoutMap.setScrollingEnabled(false);
                }
            }
        });

        satelliteToggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (workoutMap == null) {
                    return;
                }
                // The checked state maps directly onto satellite mode.
                if(satelliteToggleButton.isChecked()) {
                    workoutMap.setSatelliteModeOn(true);
                } else {
                    workoutMap.setSatelliteModeOn(false);
                }
            }
        });

        lapsToggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (workoutMap == null) {
                    return;
                }
                // The distance display follows the checked state, and redraw is called after each
                // switch.
                if(lapsToggleButton.isChecked()) {
                    workoutMap.setDistanceOn(true);
                    workoutMap.redraw();
                } else {
                    workoutMap.setDistanceOn(false);
                    workoutMap.redraw();
                }
            }
        });

        parentLayout.addView(mapLockToggleButton, lockToggleParams);
        parentLayout.addView(satelliteToggleButton, satellitToggleParams);
        parentLayout.addView(lapsToggleButton, lapToggleParams);

        // This layout is added after the map's own children, so the FrameLayout draws the toggles
        // above the map.
        rootLayout.addView(parentLayout);
    }
}
