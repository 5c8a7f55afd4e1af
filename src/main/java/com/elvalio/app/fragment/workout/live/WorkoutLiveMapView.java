/*
 * Shows a live workout on a Google map, with overlay toggles, a dashboard or stats strip, an
 * optional banner ad and a one-time tooltip intro. onCreateView inflates the layout and calls
 * setupViews, then asks the map view for its map; onMapReady styles the map and builds the
 * WorkoutMap, and onMapLoaded gives it the workout and sets isWorkoutSet, which every overlay
 * click handler checks first. Snapshots then flow through onActiveWorkoutSnapshot into the map and
 * the heart zone bar, while refresh repaints colors and the stats strip. While the fragment is
 * resumed, orientation sensor events turn the camera bearing, or reset it to north in some
 * location states. A workout must be supplied through setDataModel before the first onCreateView,
 * because setupViews reads it.
 */
package com.elvalio.app.fragment.workout.live;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.elvalio.app.R;
import com.elvalio.app.activity.workout.active.WorkoutActivity;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.dashboard.Dashboard;
import com.elvalio.app.model.dashboard.DashboardList;
import com.elvalio.app.view.CurrentLocationImageView;
import com.elvalio.app.view.GestureMapView;
import com.elvalio.app.view.HeartZoneLiveSeekBar;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutMap;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.app.view.dashboard.DashboardView;
import com.elvalio.app.view.intro.SimpleTooltip;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutPresenter;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.util.Calendar;
import java.util.List;

/**
 * Receives the map's ready and loaded callbacks and tap gestures from GestureMapView, and is
 * driven by its host through the WorkoutFragment methods below.
 */
public class WorkoutLiveMapView extends Fragment implements WorkoutFragment, OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, GestureMapView.OnGestureMapViewListener {
    static final private String TAG = "WorkoutLiveMapView";

    /**
     * Preference key for the intro. Once it is true, setMenuVisibility no longer starts the
     * tooltips. It is written when the map-lock tooltip is dismissed.
     */
    private static final String SHOW_MAP_INTRO_PREFS = "show_map_intro_prefs";
    /**
     * Smallest bearing difference, in degrees, that moves the camera. Bearings are whole ints, so
     * any change of 1 or more passes.
     */
    public static final double MINIMUM_DEGREE_CHANGE = 1;

    private WorkoutView.WorkoutViewListener listener;
    private WorkoutPresenter workout;
    private WorkoutMap workoutMap;
    private GoogleMap googleMap;

    private GestureMapView mapView;
    private int seriesType;

    /**
     * Daylight setting last applied to the map style. refresh compares it with the profile so the
     * style is reloaded only when the setting has changed.
     */
    private boolean isDaylightEnabled = false;

    private LinearLayout mapOverview;
    private ImageView map_image;
    private TextView map_duration;
    private TextView map_bpm;
    private TextView workout_live_bpm_units;
    private ImageView duration_image;
    private DashboardView dashboardLayout;
    private LinearLayout parentMapLayout;
    private RelativeLayout mapLayout;
    private LinearLayout llMaskView;
    private HeartZoneLiveSeekBar heartZoneLiveSeekBar;

    private CurrentLocationImageView ivCurrentLocation;
    private ToggleButton mapLockToggle;
    /**
     * Stays false until onMapLoaded has handed the workout to workoutMap. The toggle handlers
     * return while it is false, because before then workoutMap may still be null.
     */
    private boolean isWorkoutSet;
    /**
     * Set from the configuration in onCreateView or from setOrientation. Only the portrait value
     * selects the portrait branch in setupViews.
     */
    private int orientation;

    private LinearLayout adLayout;
    private LinearLayout adPlaceholder;
    private AdView googleAdView;

    /**
     * The handler and runnable pairs for the intro are kept as fields so cancelIntroSteps can
     * remove whichever callbacks are still pending.
     */
    private Handler tooltipHandler;
    private Runnable tooltipRunnable;

    private Handler headsUpHandler;
    private Runnable headsUpRunnable;

    private Handler mapLockToggleHandler;
    private Runnable mapLockToggleRunnable;

    private SensorManager sensorManager;
    /**
     * Receives the first three values of each orientation event. Only index 0, the azimuth, feeds
     * the bearing.
     */
    private float[] gravityData = new float[3];
    private float[] magneticData = new float[3];

    /**
     * Bearing last applied to the camera. A value of 0 means north, so setCompassToNorth does
     * nothing while it is 0.
     */
    private int lastDegrees = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sensor manager is fetched once here. The listener is registered in onResume and
        // removed in onPause.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workout_live_map, container, false);

        // After recreation the presenter is read again from WorkoutManager's active workout.
        // Otherwise it must already be set, since setupViews dereferences it.
        if (savedInstanceState != null) {
            workout = WorkoutManager.getInstance().getActiveWorkout().getWorkout();
        }

        Configuration configuration = getActivity().getResources().getConfiguration();
        orientation = configuration.orientation;

        // On first creation mapView is still null here, so setupViews skips its reparenting
        // branch. That branch serves setOrientation, where the existing map view is kept.
        setupViews(view);

        mapView = view.findViewById(R.id.workout_live_map_map_view);
        // MapView needs onCreate with the saved state before getMapAsync. The lifecycle methods
        // below forward resume, pause, destroy, low memory and save state to it.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        mapView.setListener(this);

        return view;
    }

    /**
     * Binds the views under the given root, reattaches the existing map view, adds the overlay
     * toggles and configures the heart zone bar, the dashboard and the ads for the current
     * orientation. It is called from onCreateView and from setOrientation.
     */
    void setupViews(View view) {
        mapOverview = view.findViewById(R.id.workout_live_map_overview);
        map_image = view.findViewById(R.id.workout_live_map_image);
        map_bpm = view.findViewById(R.id.workout_live_map_bpm);
        workout_live_bpm_units = view.findViewById(R.id.workout_live_bpm_units);
        map_duration = view.findViewById(R.id.workout_live_map_duration);
        duration_image = view.findViewById(R.id.duration_image);
        parentMapLayout = view.findViewById(R.id.map_layout);
        mapLayout = view.findViewById(R.id.workout_live_map_layout);

        // The mask view belongs to WorkoutActivity and is only available under that host. The
        // intro uses it to cover the screen.
        if (getActivity() != null && getActivity() instanceof WorkoutActivity) {
            llMaskView = ((WorkoutActivity) getActivity()).getLlMaskView();
        }

        // On reinflation the freshly inflated map placeholder is swapped for the existing
        // GestureMapView, which takes over its layout params. The same map view, and the GoogleMap
        // and WorkoutMap behind it, stay in use.
        if (mapView != null) {
            View layoutMap = view.findViewById(R.id.workout_live_map_map_view);
            mapView.setLayoutParams(layoutMap.getLayoutParams());

            mapLayout.removeView(layoutMap);
            mapLayout.addView(mapView);
        }

        // addToggles adds its overlay to mapLayout, so it has to run after the map view has been
        // placed in that layout.
        addToggles();

        heartZoneLiveSeekBar = view.findViewById(R.id.progress_bar_test);

        SensorList sensors = SensorList.getInstance(getActivity());
        if (heartZoneLiveSeekBar != null) {
            // The bar is shown only when the heart sensor is enabled. initData reads the workout's
            // target zone set, so the workout must be non-null here.
            if (sensors.isHeartSensorEnabled()) {
                heartZoneLiveSeekBar.setVisibility(View.VISIBLE);
                heartZoneLiveSeekBar.initData(workout.getTargetHeartZoneSet());
            } else {
                heartZoneLiveSeekBar.setVisibility(View.GONE);
            }
        }

        dashboardLayout = view.findViewById(R.id.map_dashboard_layout);
        // The first enabled dashboard is the default, and it is replaced by any dashboard whose
        // temp id equals the Map key; if several match, the last one wins. For example, [A, Map,
        // B] gives Map and [A, B] gives A. An empty list leaves it null, which skips the dashboard
        // setup.
        Dashboard dashboard = null;
        List<Dashboard> dashboards = DashboardList.getEnabledDashboards(workout.getWorkoutType());
        if (dashboards.size() > 0) {
            dashboard = dashboards.get(0);
        }
        for (Dashboard currentDashboard : dashboards) {
            if (Dashboard.Keys.Map.toString().equals(currentDashboard.getTempID())) {
                dashboard = currentDashboard;
            }
        }

        if (dashboardLayout != null && dashboard != null) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                LinearLayout.LayoutParams dashboardLayoutParams = (LinearLayout.LayoutParams) dashboardLayout.getLayoutParams();
                // Portrait weight starts at 1. It drops to 0 when the first section has no metrics
                // and to 0.5 when it has fewer than three. For example, two metrics give 0.5 and
                // none give 0, which collapses the dashboard.
                dashboardLayoutParams.weight = 1;

                if (dashboard.getSections() != null && dashboard.getSections().size() > 0 && dashboard.getSections().get(0).getMetrics().isEmpty()) {
                    dashboardLayoutParams.weight = 0;
                } else if (dashboard.getSections() != null && dashboard.getSections().size() > 0 && dashboard.getSections().get(0).getMetrics().size() < 3) {
                    dashboardLayoutParams.weight = 0.5f;
                }

                DebugLog.i(TAG, "configuration changed to portrait");

                // Ads are set up only in portrait, and only when a dashboard was found.
                adLayout = view.findViewById(R.id.google_ad_view);
                adPlaceholder = view.findViewById(R.id.google_ad_placeholder);
                setupAds();
            } else {
                dashboardLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams dashboardLayoutParams = (LinearLayout.LayoutParams) dashboardLayout.getLayoutParams();
                dashboardLayoutParams.weight = 1;
                DebugLog.i(TAG, "configuration changed to landscape");

                // On phones in landscape the banner is destroyed and the reference cleared, so the
                // next portrait setupAds builds a new one. Tablets keep the existing banner.
                boolean isTablet = getResources().getBoolean(R.bool.isTablet);
                if (!isTablet) {
                    if (googleAdView != null) {
                        googleAdView.destroy();
                    }
                    googleAdView = null;
                }
            }

            // Editing is switched off before the dashboard is assigned and reloaded.
            dashboardLayout.disableEditorOptions();
            dashboardLayout.setDashboard(dashboard);
            dashboardLayout.reload();
        }
    }

    /**
     * Returns at once when the build should not show ads. Otherwise it shows the ad containers and
     * sizes the placeholder to large-banner pixel dimensions for this context.
     */
    private void setupAds() {
        if (ElvalioAppBuild.shouldShowAd(getContext()) == false) {
            return;
        }

        adPlaceholder.setVisibility(View.VISIBLE);
        adLayout.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams params = adPlaceholder.getLayoutParams();
        params.height = AdSize.LARGE_BANNER.getHeightInPixels(getContext());
        params.width = AdSize.LARGE_BANNER.getWidthInPixels(getContext());
        adPlaceholder.setLayoutParams(params);

        // An existing ad view means the banner was already created; creating a second one would
        // stack two, so it is moved into the current container instead. The placeholder is still
        // sized to a large banner either way.
        if (googleAdView != null) {
            if (googleAdView.getParent() != adLayout) {
                if (googleAdView.getParent() != null) {
                    ((ViewGroup) googleAdView.getParent()).removeView(googleAdView);
                }
                adLayout.addView(googleAdView);
            }
            return;
        }

        // Debug builds use the test unit id string resource in place of the map view's unit id.
        int id = R.string.admob_unit_id_workout_map_view;
        if (ElvalioAppBuild.isDebugBuild()) {
            id = R.string.admob_test_unit_id;
        }
        String adUnitId = getString(id);

        // The new banner is kept in googleAdView, so later calls reuse it and onDestroy can
        // destroy it.
        googleAdView = ElvalioAppBuild.getBannerGoogleAdView(getContext(), adUnitId);

        adLayout.addView(googleAdView);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

        // Orientation events arrive at game rate while the fragment is resumed. onPause
        // unregisters the listener, so the camera is not turned in the background.
        Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        sensorManager.registerListener(sensorEventListener, orientationSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the mask so a covering left by the intro does not stay after the fragment pauses.
        if (llMaskView != null)
            llMaskView.setVisibility(View.GONE);
        mapView.onPause();

        sensorManager.unregisterListener(sensorEventListener);
    }

    @Override
    public void onDestroy() {
        // Besides the map view and the banner, any intro callbacks still pending are removed, so
        // none of them runs after the fragment is destroyed.
        mapView.onDestroy();
        if (googleAdView != null) {
            googleAdView.destroy();
        }
        cancelIntroSteps();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Stores the map, applies the light or dark raw style, creates the WorkoutMap, moves the
     * compass, schedules the first camera move and registers the loaded callback.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        DebugLog.i(TAG, "onMapReady()");
        googleMap = map;
        // Records the daylight setting the style is chosen from, so refresh restyles the map only
        // when the setting changes.
        isDaylightEnabled = Profile.getInstance(getActivity()).isDaylightEnabled();

        if (Profile.getInstance(getActivity()).isDaylightEnabled()) {
            MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.light_mode_map);
            googleMap.setMapStyle(style);
        } else {
            MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.dark_map);
            googleMap.setMapStyle(style);
        }

        // workoutMap exists only from here on. Snapshots that arrive before this are logged and
        // dropped in onActiveWorkoutSnapshot.
        workoutMap = new WorkoutMap(getActivity(), googleMap);

        try {
            googleMap.setMyLocationEnabled(false);
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.getUiSettings().setMapToolbarEnabled(false);

            // The compass view is found by its tag inside the map view. Passing 0 to addRule
            // removes the start alignment, so the 56dp compass sits top-end with a 72dp top
            // margin.
            View compass = mapView.findViewWithTag("GoogleMapCompass");
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) compass.getLayoutParams();
            params.width = DensityTool.dipToPixels(getActivity(), 56);
            params.height = DensityTool.dipToPixels(getActivity(), 56);
            params.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.topMargin = DensityTool.dipToPixels(getActivity(), 72);

            // Equal top and bottom padding, adjusted to density, is reserved on the map. It is
            // applied after the compass changes in the same try block.
            int paddingShift = DensityTool.adjustToDensity(getActivity(), 35.0f);
            googleMap.setPadding(0, paddingShift, 0, paddingShift);
        } catch (SecurityException e) {
            DebugLog.e(TAG, "my location button click failed");
        }

        Handler handler = new Handler();
        // center the last location after a second so you can look at the map before it begins zooming to your last location
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Skips the move when no last location is stored or the map is gone. Zoom 18
                    // is a close street-level view. Any exception, for example from a detached
                    // fragment whose activity is null, is logged and not rethrown.
                    Location lastLocation = Profile.getInstance(getActivity()).getLastLocation();
                    if (lastLocation != null && googleMap != null) {
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))      // Sets the center of the map to the last location
                                .zoom(18)                   // Sets the zoom
                                .build();                   // Creates a CameraPosition from the builder
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                } catch (Exception e) {
                    DebugLog.e(TAG, "exception setting last location in live map view: " + e);
                }
            }
        }, 1000);

        // onMapLoaded, which draws the live workout and enables the toggles, is registered only
        // after the setup above.
        googleMap.setOnMapLoadedCallback(this);

        // This has an effect only if a bearing other than 0 was applied earlier.
        setCompassToNorth();
    }

    @Override
    public void onMapLoaded() {
        // Hands the workout to the map for drawing, then sets the flag that lets the overlay
        // toggles act on workoutMap.
        DebugLog.i(TAG, "onMapLoaded()");

        workoutMap.showLiveWorkout(workout);

        isWorkoutSet = true;
    }


    /*******************************************
     * WorkoutFragment interface
     *******************************************/

    @Override
    public void refresh() {
        // Profile needs the activity as its context, so a detached fragment skips the whole
        // repaint.
        if (getActivity() == null) {
            return;
        }

        // Daylight gives a white background with black text; otherwise it is black with white
        // text.
        int backgroundColor = Profile.getInstance(getActivity()).isDaylightEnabled() ? Color.WHITE : Color.BLACK;
        int foregroundColor = Profile.getInstance(getActivity()).isDaylightEnabled() ? Color.BLACK : Color.WHITE;
        mapLayout.setBackgroundColor(backgroundColor);
        parentMapLayout.setBackgroundColor(backgroundColor);

        if (googleMap != null) {
            // Reloads the style only when the profile setting differs from the one applied last.
            if (isDaylightEnabled != Profile.getInstance(getActivity()).isDaylightEnabled()) {
                isDaylightEnabled = Profile.getInstance(getActivity()).isDaylightEnabled();
                if (Profile.getInstance(getActivity()).isDaylightEnabled()) {
                    MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.light_mode_map);
                    googleMap.setMapStyle(style);
                } else {
                    MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.dark_map);
                    googleMap.setMapStyle(style);
                }
            }
        }

        // The stats strip exists only in some layouts. Without it, only the dashboard background
        // is repainted.
        if (mapOverview != null && map_image != null && map_bpm != null && map_duration != null) {
            mapOverview.setBackgroundColor(backgroundColor);
            mapOverview.setPadding(20, 0, 20, 0);

            String statBpm = null;
            String statBpmUnit = null;
            // The default icon is the location icon tinted yellow. With MULTIPLY, a white icon
            // takes on the tint color.
            map_image.setImageResource(R.drawable.white_icons_location);
            int mapTintColor = FDTheme.getColor(R.color.elvalio_yellow);
            map_image.setColorFilter(mapTintColor, PorterDuff.Mode.MULTIPLY);

            map_bpm.setTextColor(foregroundColor);
            workout_live_bpm_units.setTextColor(foregroundColor);

            map_duration.setTextColor(foregroundColor);

            // For workout types 1 and 1024 with heart data, the strip shows the current BPM and a
            // red heart icon. Every other case shows total distance with its title; for example,
            // type 1 without heart data shows distance.
            if (workout.getWorkoutType() == 1 || workout.getWorkoutType() == 1024) {
                if (workout.hasHeartData()) {
                    statBpm = workout.getCurrBPM();
                    statBpmUnit = "bpm";

                    // Update map watermark icon when HeartRate Sensor Used
                    map_image.setImageResource(R.drawable.white_icons_heart);
                    int heartTintColor = FDTheme.getColor(R.color.elvalio_red);
                    map_image.setColorFilter(heartTintColor, PorterDuff.Mode.MULTIPLY);
                } else {
                    statBpm = String.format("%s", workout.getTotalDistance());
                    statBpmUnit = workout.getTotalDistanceTitle();
                }
            } else {
                statBpm = String.format("%s", workout.getTotalDistance());
                statBpmUnit = workout.getTotalDistanceTitle();
            }

            map_bpm.setText(statBpm);
            workout_live_bpm_units.setText(statBpmUnit);
            // Elapsed seconds are formatted by StringUtil with both flags false.
            map_duration.setText(StringUtil.formatSeconds(workout.getElapsedSeconds(), false, false));
        } else {
            dashboardLayout.setBackgroundColor(backgroundColor);
        }

    }

    /**
     * Each snapshot is appended to the map's live track. The heart bar gets the current BPM
     * truncated to an int, so 142.7 becomes 142.
     */
    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean isSnapshotFinished, boolean paintGlance) {
        if (workoutMap != null) {
            workoutMap.addSnapshot(snapshot);
        } else {
            DebugLog.e(TAG, "map is null!");
        }

        if (heartZoneLiveSeekBar != null) {
            heartZoneLiveSeekBar.refresh((int) snapshot.getCurrBPM());
        }
    }

    @Override
    public void onSelected(boolean newSelectionState, boolean isRestore) {
    }

    @Override
    public void onPaused(boolean paused) {
    }

    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDataModel(WorkoutPresenter workout) {
        this.workout = workout;
    }

    @Override
    public void setSeriesType(int seriesType) {
        this.seriesType = seriesType;
    }

    /**
     * refresh reads the mode from Profile, so the value passed in is not used here.
     */
    @Override
    public void setDaylightMode(boolean daylight) {
        refresh();
    }

    /**
     * Rebuilds the view tree for the new orientation. If there is no view yet, only the stored
     * orientation changes.
     */
    @Override
    public void setOrientation(int orientation) {
        this.orientation = orientation;

        if (mapView != null && mapLayout != null) {
            // The map view is detached from its old layout first, because setupViews adds it to
            // the new layout and a view that still has a parent cannot be added again.
            mapLayout.removeView(mapView);
        }

        ViewGroup parent = (ViewGroup) getView();
        if (parent != null) {
            // The root is cleared and the layout inflated straight into it. setupViews then
            // rebinds every field to the new views.
            parent.removeAllViews();

            View.inflate(getActivity(), R.layout.workout_live_map, parent);
            setupViews(parent);
        }
    }

    /**
     * Builds a full-size overlay: the lock toggle top-left, the satellite toggle top-right, the
     * laps toggle bottom-right and the current-location button below the satellite toggle. Margins
     * other than the sizes are raw pixels.
     */
    void addToggles() {
        RelativeLayout layout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);

        mapLockToggle = new ToggleButton(getActivity());
        ToggleButton satelliteToggle = new ToggleButton(getActivity());
        ToggleButton lapsToggle = new ToggleButton(getActivity());
        ivCurrentLocation = new CurrentLocationImageView(getActivity());

        mapLockToggle.setText("");
        mapLockToggle.setTextOn("");
        mapLockToggle.setTextOff("");
        mapLockToggle.setBackgroundResource(R.drawable.map_lock_toggle);

        // The satellite toggle needs an id, because the current-location button's BELOW rule
        // refers to it.
        satelliteToggle.setId(R.id.satellite_toggle);
        satelliteToggle.setText("");
        satelliteToggle.setTextOn("");
        satelliteToggle.setTextOff("");
        satelliteToggle.setBackgroundResource(R.drawable.map_satellite_toggle);

        lapsToggle.setText("");
        lapsToggle.setTextOn("");
        lapsToggle.setTextOff("");
        lapsToggle.setBackgroundResource(R.drawable.map_laps_toggle);

        RelativeLayout.LayoutParams mapLockToggleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mapLockToggleParams.topMargin = 10;
        mapLockToggleParams.leftMargin = 10;
        mapLockToggleParams.width = DensityTool.adjustToDensity(getActivity(), 58.0f);
        mapLockToggleParams.height = DensityTool.adjustToDensity(getActivity(), 50.0f);
        mapLockToggleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mapLockToggleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        RelativeLayout.LayoutParams satelliteToggleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        satelliteToggleParams.topMargin = 10;
        satelliteToggleParams.rightMargin = 5;
        satelliteToggleParams.width = DensityTool.adjustToDensity(getActivity(), 140.0f);
        satelliteToggleParams.height = DensityTool.adjustToDensity(getActivity(), 35.0f);
        satelliteToggleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        satelliteToggleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        RelativeLayout.LayoutParams lapsToggleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lapsToggleParams.bottomMargin = 10;
        lapsToggleParams.rightMargin = 5;
        lapsToggleParams.width = DensityTool.adjustToDensity(getActivity(), 140.0f);
        lapsToggleParams.height = DensityTool.adjustToDensity(getActivity(), 35.0f);
        lapsToggleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lapsToggleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        RelativeLayout.LayoutParams currentLocationParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentLocationParams.topMargin = 16;
        currentLocationParams.rightMargin = 5;
        currentLocationParams.width = DensityTool.dipToPixels(getContext(), 56);
        currentLocationParams.height = DensityTool.dipToPixels(getContext(), 56);
        currentLocationParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        currentLocationParams.addRule(RelativeLayout.BELOW, satelliteToggle.getId());

        ivCurrentLocation.setId(R.id.map_current_location);
        // During first creation workoutMap is still null, so the state starts at 0. After
        // reinflation the button takes the map's current state.
        if (workoutMap != null) {
            ivCurrentLocation.setCurrentViewState(workoutMap.getCurrentLocationViewState());
        } else {
            ivCurrentLocation.setCurrentViewState(0);
        }

        ivCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isWorkoutSet) {
                    return;
                }

                // With scrolling off, a click switches the state between 0 and 2 and leaves any
                // other state alone. With scrolling on, the click turns scrolling off, unchecks
                // the lock toggle and restores the button's last state. Either way, the resulting
                // state is then passed to workoutMap.
                if (!workoutMap.isScrollingEnabled()) {
                    if (ivCurrentLocation.getCurrentViewState() == 0) {
                        ivCurrentLocation.setCurrentViewState(2);
                    } else if (ivCurrentLocation.getCurrentViewState() == 2) {
                        ivCurrentLocation.setCurrentViewState(0);
                    }
                } else {
                    mapLockToggle.setChecked(false);
                    workoutMap.setScrollingEnabled(false);
                    ivCurrentLocation.setCurrentViewState(ivCurrentLocation.getLastViewState());
                }

                workoutMap.updateLiveWorkoutMapState(ivCurrentLocation.getCurrentViewState());
            }
        });

        mapLockToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isWorkoutSet) {
                    return;
                }

                // Checked turns scrolling on and sets state 1. Unchecked turns it off and restores
                // the last state. The map is then updated with that state.
                if (mapLockToggle.isChecked()) {
                    workoutMap.setScrollingEnabled(true);
                    ivCurrentLocation.setCurrentViewState(1);
                } else {
                    workoutMap.setScrollingEnabled(false);
                    ivCurrentLocation.setCurrentViewState(ivCurrentLocation.getLastViewState());
                }

                workoutMap.updateLiveWorkoutMapState(ivCurrentLocation.getCurrentViewState());
            }
        });

        satelliteToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isWorkoutSet) {
                    return;
                }

                // The satellite mode simply follows the toggle's checked state.
                if (satelliteToggle.isChecked()) {
                    workoutMap.setSatelliteModeOn(true);
                } else {
                    workoutMap.setSatelliteModeOn(false);
                }
            }
        });

        lapsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isWorkoutSet) {
                    return;
                }

                // Both branches set the distance flag and then redraw the map so the change shows
                // at once.
                if (lapsToggle.isChecked()) {
                    workoutMap.setDistanceOn(true);
                    workoutMap.redraw();
                } else {
                    workoutMap.setDistanceOn(false);
                    workoutMap.redraw();

                }
            }
        });

        layout.addView(mapLockToggle, mapLockToggleParams);
        layout.addView(satelliteToggle, satelliteToggleParams);
        layout.addView(lapsToggle, lapsToggleParams);
        layout.addView(ivCurrentLocation, currentLocationParams);

        // The overlay is added after the map view, so it is drawn on top of the map.
        mapLayout.addView(layout);
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);

        // When the page becomes visible and the intro has not been completed, the mask is shown
        // and the heads-up tooltip is scheduled after one second. When the page is hidden, pending
        // steps are cancelled and the mask is hidden.
        if (visible) {
            if (!PrefUtil.getBoolean(ElvalioApplication.get(), SHOW_MAP_INTRO_PREFS)) {
                if (llMaskView != null)
                    llMaskView.setVisibility(View.VISIBLE);
                tooltipHandler = new Handler();
                tooltipRunnable = new Runnable() {
                    @Override
                    public void run() {
                        showHeadsUpIntroScreen();
                    }
                };
                tooltipHandler.postDelayed(tooltipRunnable, 1000);
            }
        } else {
            cancelIntroSteps();

            if (llMaskView != null) {
                llMaskView.setVisibility(View.GONE);
            }
        }
    }

    /** Cancels the intro's pending tooltip steps. */
    private void cancelIntroSteps() {
        // Only pending callbacks are removed; a tooltip that is already showing is not dismissed
        // here.
        if (tooltipHandler != null) {
            tooltipHandler.removeCallbacks(tooltipRunnable);
        }

        if (mapLockToggleHandler != null) {
            mapLockToggleHandler.removeCallbacks(mapLockToggleRunnable);
        }

        if (headsUpHandler != null) {
            headsUpHandler.removeCallbacks(headsUpRunnable);
        }
    }

    /**
     * Second intro step, anchored to the lock toggle. Its dismissal, whether by the six-second
     * timer or otherwise, stores the preference so the intro is not shown again, and hides the
     * mask.
     */
    public void showMapLockToggleIntroScreen() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.intro_view, null, false);
        view.findViewById(R.id.tv_into_msg_bubble).setBackgroundResource(R.drawable.arrow_2);

        final SimpleTooltip tooltip = new SimpleTooltip.Builder(getActivity())
                .anchorView(mapLockToggle)
                .text(getString(R.string.map_intro_unlock_map_view))
                .gravity(Gravity.END | Gravity.BOTTOM)
                .highlightShape(0)
                .animated(true)
                .showArrow(false)
                .contentView(view, R.id.tv_into_msg_bubble)
                .transparentOverlay(false)
                .onDismissListener(new SimpleTooltip.OnDismissListener() {
                    @Override
                    public void onDismiss(SimpleTooltip tooltip) {
                        PrefUtil.putBoolean(ElvalioApplication.get(), SHOW_MAP_INTRO_PREFS, true);
                        if (llMaskView != null)
                            llMaskView.setVisibility(View.GONE);
                    }
                })
                .build();
        tooltip.show();

        mapLockToggleRunnable = new Runnable() {
            @Override
            public void run() {
                if (tooltip.isShowing())
                    tooltip.dismiss();
            }
        };
        mapLockToggleHandler = new Handler();
        mapLockToggleHandler.postDelayed(mapLockToggleRunnable, 6000);
    }

    /**
     * First intro step, anchored to the current-location button. It closes itself after six
     * seconds, and its dismissal opens the lock-toggle step.
     */
    void showHeadsUpIntroScreen() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.intro_view, null, false);
        view.findViewById(R.id.tv_into_msg_bubble).setBackgroundResource(R.drawable.arrow_1);

        final SimpleTooltip tooltip = new SimpleTooltip.Builder(getActivity())
                .anchorView(ivCurrentLocation)
                .text(getString(R.string.map_intro_heads_up_map_view))
                .highlightShape(0)
                .gravity(Gravity.START | Gravity.BOTTOM)
                .animated(true)
                .showArrow(false)
                .contentView(view, R.id.tv_into_msg_bubble)
                .transparentOverlay(false)
                .onDismissListener(new SimpleTooltip.OnDismissListener() {
                    @Override
                    public void onDismiss(SimpleTooltip tooltip) {
                        showMapLockToggleIntroScreen();
                    }
                })
                .build();
        tooltip.show();

        headsUpRunnable = new Runnable() {
            @Override
            public void run() {
                if (tooltip.isShowing())
                    tooltip.dismiss();
            }
        };
        headsUpHandler = new Handler();
        headsUpHandler.postDelayed(headsUpRunnable, 6000);
    }

    @Override
    public void onSingleTap(float x, float y) {
    }

    @Override
    public void onDoubleTap(float x, float y) {
        // if manual scrolling is disabled, then double tapping the map is ignored.
        if (workoutMap != null && workoutMap.isScrollingEnabled()) {
            workoutMap.handleDoubleClick(x, y);
        }
    }

    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // A missing map, state 0, or state 1 when the last state was not 2 resets the bearing
            // to north and skips the event. For example, current 1 with last 2 falls through and
            // rotates the camera. A non-null workoutMap also means googleMap is already set.
            if (workoutMap == null || (workoutMap.getCurrentLocationViewState() == 1 && workoutMap.getLastLocationViewState() != 2) || workoutMap.getCurrentLocationViewState() == 0) {
                setCompassToNorth();
                return;
            }

            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                for (int i = 0; i < 3; i++) {
                    gravityData[i] = event.values[i];
                }
            }

            int degrees = 0;

            // The display rotation, 0, 90, 180 or 270 degrees, is added to the heading.
            int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_0) {
                degrees = 0;
            } else if (rotation == Surface.ROTATION_90) {
                degrees = 90;
            } else if (rotation == Surface.ROTATION_180) {
                degrees = 180;
            } else if (rotation == Surface.ROTATION_270) {
                degrees = 270;
            }

            // Declination turns magnetic heading into true heading. It is computed from the map's
            // last lat and lon at altitude 0 for the current time.
            GeomagneticField geomagneticField = new GeomagneticField(
                    workoutMap.lat,
                    workoutMap.lon,
                    0.0f,
                    Calendar.getInstance().getTimeInMillis()
            );

            int angle = 0;
            // Azimuth plus declination is truncated, then the rotation is added. For example,
            // 350.4 + 3.2 gives 353, plus 90 gives 443, which becomes 83. A sum of exactly 360
            // stays 360.
            angle = (int) (gravityData[0] + geomagneticField.getDeclination()) + degrees;

            if (angle > 360) {
                angle -= 360;
            }

            // The camera moves only when the bearing differs from the last one applied by at least
            // the minimum. It keeps its target, zoom and tilt and moves without animation.
            if (Math.abs(angle - lastDegrees) >= MINIMUM_DEGREE_CHANGE) {
                CameraPosition currentCameraPosition = new CameraPosition.Builder()
                        .target(googleMap.getCameraPosition().target)
                        .bearing(angle)
                        .zoom(googleMap.getCameraPosition().zoom)
                        .tilt(googleMap.getCameraPosition().tilt)
                        .build();

                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(currentCameraPosition));

                lastDegrees = angle;
            } else {
                DebugLog.i(TAG, "degrees hasn't changed much using last known value");
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Returns when there is no map yet or the bearing is already 0. Otherwise it sets the bearing
     * to 0 and keeps the camera's target, zoom and tilt.
     */
    public void setCompassToNorth() {
        if (googleMap == null || lastDegrees == 0) {
            return;
        }

        lastDegrees = 0;
        CameraPosition currentCameraPosition = new CameraPosition.Builder()
                .target(googleMap.getCameraPosition().target)
                .bearing(0)
                .zoom(googleMap.getCameraPosition().zoom)
                .tilt(googleMap.getCameraPosition().tilt)
                .build();

        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(currentCameraPosition));
    }
}
