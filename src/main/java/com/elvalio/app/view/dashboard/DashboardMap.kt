/*
 * Shows the active workout's route on a Google map inside a dashboard tile and turns the camera to
 * follow the device heading. Construction inflates the layout, builds a GestureMapView and asks
 * for the map asynchronously. onMapReady styles the map and creates the WorkoutMap. onMapLoaded
 * then hands it the workout and sets isWorkoutSet, which every control handler checks before
 * acting. subscribe feeds newly added snapshots from the workout observable and registers the
 * orientation listener, whose events rotate the camera, and unsubscribe undoes both. In edit mode
 * no workout is shown and a map tap opens the metric selector instead.
 */
package com.elvalio.app.view.dashboard

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.ToggleButton
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.elvalio.app.R
import com.elvalio.app.model.dashboard.DashboardMetric
import com.elvalio.app.view.CurrentLocationImageView
import com.elvalio.app.view.GestureMapView
import com.elvalio.app.view.WorkoutMap
import com.elvalio.kit.development.DebugLog
import com.elvalio.kit.profile.Profile
import com.elvalio.kit.util.DensityTool
import com.elvalio.kit.workout.WorkoutManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.MapStyleOptions
import io.reactivex.disposables.Disposable
import java.util.Calendar
import kotlin.math.abs

/**
 * A dashboard tile whose content is a live map; dashboardSectionCount decides both lite mode and
 * whether the on-map controls are added, with the controls added only at two sections or fewer.
 */
class DashboardMap(context: Context, editMode: Boolean, sectionIndex: Int, sectionCount: Int, private val dashboardSectionCount: Int) :
	DashboardItem(context, editMode, sectionIndex, sectionCount), OnMapReadyCallback,
	GoogleMap.OnMapLoadedCallback, GestureMapView.OnGestureMapViewListener {

    private lateinit var mapLayout: RelativeLayout

    /**
     * Null until onMapReady runs; the subscription handler checks for null, while the toggle
     * handlers rely on isWorkoutSet, which is only set after it exists.
     */
    private var workoutMap: WorkoutMap? = null
    private var mapView: GestureMapView? = null

    /**
     * Non-null while subscribed; subscribe does nothing when it is already set, so repeated load
     * calls don't stack subscriptions.
     */
    private var disposable: Disposable? = null

    private var googleMap: GoogleMap? = null

    private lateinit var ivCurrentLocation: CurrentLocationImageView
    private lateinit var mapLockToggle: ToggleButton

    /**
     * Set once onMapLoaded has given the workout to the map outside edit mode; until then every
     * control click is ignored.
     */
    private var isWorkoutSet = false

    /**
     * How many of the workout's snapshots the map has been given, those without a valid location
     * included; the map keeps only the valid ones, so its own count can lag behind.
     */
    private var snapshotsGiven = 0

    /**
     * The last camera bearing applied, in whole degrees; 0 also stands for north, so
     * setCompassToNorth skips the camera move when it is already 0.
     */
    private var lastDegrees: Int

    /**
     * Holds the three values of the latest orientation event; only index 0, the azimuth, feeds the
     * bearing.
     */
    private val gravityData = FloatArray(3)
    private val magneticData = FloatArray(3)

    private lateinit var sensorManager: SensorManager

    companion object {
        private const val TAG = "DashboardMap"
    }

    init
    {
        this.lastDegrees = 0

        this.setupViews()
    }

    private fun setupViews()
    {
        // Inflates dashboard_map_view into this view, so the findViewById call below searches the
        // inflated children.
        inflate(context, R.layout.dashboard_map_view, this)

        // Layout for the live workout map
        mapLayout = findViewById<View>(R.id.workout_live_map_layout) as RelativeLayout

        this.sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager


        // Lite mode renders a static map image; it is chosen when the dashboard has three or more
        // sections, and the same threshold skips the controls below.
        val options = GoogleMapOptions().liteMode(this.dashboardSectionCount > 2)

        this.mapView = GestureMapView(context, options)
        mapView!!.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )

        this.mapLayout.addView(mapView)
        // getMapAsync only registers this view as the callback and onMapReady arrives later, so
        // workoutMap is still null when addToggles runs below.
        this.mapView?.let {
            it.getMapAsync(this)
            it.onCreate(null)
        }

        if (this.dashboardSectionCount <= 2)
        {
            this.addToggles()
        }

    }


    override fun onMapReady(map: GoogleMap) {

        googleMap = map

        // The my-location setter needs location permission, so it is only touched when both fine
        // and coarse permissions are granted.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED)
        {
            googleMap?.isMyLocationEnabled = false
        }
        googleMap?.uiSettings?.isCompassEnabled = false
        googleMap?.uiSettings?.isMapToolbarEnabled = false

        // Picks the light or dark JSON style from raw resources by the profile's daylight flag;
        // setDaylightMode repeats the same choice later.
        if (Profile.getInstance(context).isDaylightEnabled()) {
            val style = MapStyleOptions.loadRawResourceStyle(context, R.raw.light_mode_map)
            map.setMapStyle(style)
        } else {
            val style = MapStyleOptions.loadRawResourceStyle(context, R.raw.dark_map)
            map.setMapStyle(style)
        }

        workoutMap = WorkoutMap(context, map)


        // Route drawing waits for onMapLoaded, which the map calls once it has finished rendering.
        googleMap?.setOnMapLoadedCallback(this)


        if (this.dashboardSectionCount <= 2)
        {

            // Full-size layout only: it enables the compass and zoom controls, moves the compass
            // and pads the map at the top and bottom by 30 density-adjusted units; the catch
            // handles the SecurityException the my-location setter can throw.
            try {

                map.isMyLocationEnabled = false
                map.uiSettings.isCompassEnabled = true
                map.uiSettings.isMapToolbarEnabled = false
                map.uiSettings.isZoomControlsEnabled = true

                // The compass is found by its view tag inside the map view and reshaped into a
                // 56dp square; the addRule call with 0 clears its start alignment so that the end
                // alignment can take effect, with a 72dp top margin.
                val compassView: View = mapView!!.findViewWithTag("GoogleMapCompass")
                val compassParams: RelativeLayout.LayoutParams =
                    compassView.layoutParams as RelativeLayout.LayoutParams
                compassParams.width = DensityTool.dipToPixels(context, 56f)
                compassParams.height = DensityTool.dipToPixels(context, 56f)
                compassParams.addRule(RelativeLayout.ALIGN_PARENT_START, 0)
                compassParams.addRule(RelativeLayout.ALIGN_PARENT_END)
                compassParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                compassParams.topMargin = DensityTool.dipToPixels(context, 72f)
                val padding: Int = DensityTool.adjustToDensity(context, 30f)
                map.setPadding(0, padding, 0, padding) // (left, top, right, bottom)
            } catch (e: SecurityException) {
                DebugLog.e(TAG, "my location button click failed")
            }

        }



        // Reset bearing and zoom once the map has settled
        val mainHandler = Handler(Looper.getMainLooper())
        // Keeps the target and tilt and uses zoom 12 in a live tile or zoom 0, the whole world, in
        // edit mode; any exception is only logged.
        mainHandler.postDelayed(Runnable() {

            try {

                val currentLocationCameraPosition = CameraPosition.Builder()
                    .target(map.cameraPosition.target)
                    .bearing(0f)
                    .zoom(if (editMode == false)12f else 0f)
                    .tilt(map.cameraPosition.tilt)
                    .build()
                map.moveCamera(CameraUpdateFactory.newCameraPosition(currentLocationCameraPosition))

            }
            catch (ex: Exception)
            {
                DebugLog.e(TAG, "exception setting last location in live map view: $ex")
            }

        }, 1000)


    }

    /**
     * Outside edit mode it gives the map the active workout, which may be null when none is
     * running, and records its snapshot count. For example, 40 snapshots at load set
     * snapshotsGiven to 40, so a later emission with 43 adds only indices 40 to 42. In edit mode a
     * map tap opens the metric selector instead.
     */
    override fun onMapLoaded()
    {
        if (!editMode)
        {
            val activeWorkout = WorkoutManager.getInstance().activeWorkout
            val workout = activeWorkout?.workout

            workoutMap!!.showLiveWorkout(workout)
            snapshotsGiven = workout?.snapshotCount ?: 0

            isWorkoutSet = true
        }
        else
        {
            googleMap?.setOnMapClickListener {
                selectMetric()
            }
        }
    }

    // OnGestureMapViewListener interface implementations
    override fun onSingleTap(x: Float, y: Float) {

    }


    /**
     * The dialog is shown through the host's support fragment manager, so the context must be an
     * AppCompatActivity or the cast throws; the dialog then gets this view and the removal
     * listener.
     */
    override fun selectMetric()
    {
        val dialogFragment = DashboardMetricSelectorDialog()
        dialogFragment.show((context as AppCompatActivity).supportFragmentManager, "metricSelectorDialog")
        dialogFragment.setMetricView(this)
        dialogFragment.setOnMetricRemovedListener(listener)
    }

    override fun setOnMetricRemovedListener(listener: DashboardMetricSelectorDialog.OnMetricRemovedListener?) {
        this.listener = listener
    }

    /**
     * Stores the metric and then subscribes; refresh does nothing for this tile.
     */
    override fun load(metric: DashboardMetric?)
    {
        dashboardMetric = metric
        refresh()
        subscribe()
    }

    override fun refresh()
    {
    }

    override fun refresh(metricScale: Float)
    {
        // nothing to resize
    }


    /**
     * Subscribes only when no subscription exists, a workout is active and the view is not in edit
     * mode; otherwise it returns without effect, so a later call can still subscribe once a
     * workout starts.
     */
    override fun subscribe() {

        if (disposable == null)
        {
            val activeWorkout = WorkoutManager.getInstance().activeWorkout
            if (activeWorkout != null && !editMode)
            {
                // Orientation events carry the azimuth in values[0], which the listener uses as
                // the heading.
                val sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)


                // Emissions that arrive before workoutMap exists change nothing and leave
                // snapshotsGiven untouched; later emissions register the listener and append the
                // snapshots.
                disposable = activeWorkout.workout.observable.subscribe { workout ->

                    if (workoutMap != null)
                    {
                        sensorManager.registerListener(
                            sensorEventListener,
                            sensor,
                            SensorManager.SENSOR_DELAY_GAME
                        )

                        // Each emission adds, in order, every snapshot the map has not been given
                        // yet.
                        val count = workout.snapshotCount
                        // With snapshotsGiven 40 and count 43, indices 40, 41 and 42 are added and
                        // snapshotsGiven becomes 43; a count at or below snapshotsGiven adds
                        // nothing.
                        if (workout.snapshotArray != null && snapshotsGiven < count)
                        {
                            for (i in snapshotsGiven until count)
                            {
                                workoutMap!!.addSnapshot(workout.snapshotArray[i])
                            }
                            snapshotsGiven = count
                        }
                    }


                }
            }
        }

    }

    /**
     * Stops the orientation listener, disposes the subscription and clears the field so that
     * subscribe can start again; it does nothing when not subscribed.
     */
    override fun unsubscribe() {

        if (disposable != null && !disposable!!.isDisposed)
        {
            sensorManager.unregisterListener(sensorEventListener)
            disposable!!.dispose()
            disposable = null
        }

    }

    /**
     * Reapplies the light or dark style from the profile's daylight flag; before onMapReady
     * googleMap is null and nothing changes.
     */
    override fun setDaylightMode(isDaylightEnabled: Boolean)
    {
        if (Profile.getInstance(context).isDaylightEnabled()) {
            val style = MapStyleOptions.loadRawResourceStyle(context, R.raw.light_mode_map)
            googleMap?.setMapStyle(style)
        } else {
            val style = MapStyleOptions.loadRawResourceStyle(context, R.raw.dark_map)
            googleMap?.setMapStyle(style)
        }
    }

    /**
     * Turns the camera to the device heading. Some location view states force the bearing back to
     * north; otherwise the bearing is the azimuth plus the magnetic declination at the map's
     * position plus the screen rotation.
     */
    private val sensorEventListener = object : SensorEventListener {

        override fun onSensorChanged(event: SensorEvent)
        {
            // State 1 together with a last state other than 2 forces north, and this check runs
            // before any sensor data is read.
            if (workoutMap!!.getCurrentLocationViewState() == 1 && workoutMap!!.getLastLocationViewState() != 2)
            {
                // North view
                setCompassToNorth()
            }
            else
            {
                if (workoutMap!!.getCurrentLocationViewState() != 0)
                {
                    if (event.sensor.type == Sensor.TYPE_ORIENTATION) {
                        for (i in 0 until 3) {
                            gravityData[i] = event.values[i]
                        }
                    }

                    val windowManager: WindowManager =
                        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    // Each display rotation adds 0, 90, 180 or 270 degrees to the heading.
                    val rotation: Int = windowManager.defaultDisplay.rotation
                    var angleSign = 0
                    when (rotation) {

                        Surface.ROTATION_0 -> angleSign = 0
                        Surface.ROTATION_90 -> angleSign = 90
                        Surface.ROTATION_180 -> angleSign = 180
                        Surface.ROTATION_270 -> angleSign = 270
                    }


                    // The declination is taken at the map's lat/lon, at altitude 0 and at the
                    // current time, and it turns the magnetic azimuth into a true heading.
                    val geomagneticField = GeomagneticField(
                        workoutMap!!.lat,
                        workoutMap!!.lon,
                        0f,
                        Calendar.getInstance().timeInMillis
                    )

                    // Example: an azimuth of 350.7 plus a declination of 3.2 gives 353.9, which
                    // truncates to 353. ROTATION_90 raises that to 443, and the wrap below brings
                    // it to 83.
                    var degrees: Int = (gravityData[0] + geomagneticField.declination).toInt()

                    degrees += angleSign

                    if (degrees > 360) degrees -= 360

                    // Both values are integers, so this skips only an exactly equal bearing; any
                    // other value moves the camera and keeps its target, zoom and tilt.
                    if (abs(degrees - lastDegrees) < 1)
                    {

                        DebugLog.i(TAG, "degrees hasn't changed much using last known value")

                    }
                    else
                    {

                        val cameraPosition: CameraPosition = CameraPosition.Builder()
                            .target(googleMap!!.cameraPosition.target)
                            .bearing(degrees.toFloat())
                            .zoom(googleMap!!.cameraPosition.zoom)
                            .tilt(googleMap!!.cameraPosition.tilt)
                            .build()

                        googleMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))

                    }

                    lastDegrees = degrees
                }
                else
                {
                    setCompassToNorth()
                }

            }

        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
            // not used
        }
    }


    /**
     * Builds an overlay of four controls over the map: a scroll-lock toggle at the top left,
     * satellite and lap toggles on the right at the top and bottom, and the current-location
     * button under the satellite toggle.
     */
    private fun addToggles()
    {

        val toggleLayout = RelativeLayout(context)
        toggleLayout!!.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )

        //create the toggle buttons
        mapLockToggle = ToggleButton(context)
        val satelliteToggle = ToggleButton(context)
        val lapToggle = ToggleButton(context)
        ivCurrentLocation = CurrentLocationImageView(context)

        mapLockToggle.text = ""
        mapLockToggle.textOn = ""
        mapLockToggle.textOff = ""
        mapLockToggle.setBackgroundResource(R.drawable.map_lock_toggle)

        satelliteToggle.id = R.id.satellite_toggle
        satelliteToggle.text = ""
        satelliteToggle.textOn = ""
        satelliteToggle.textOff = ""
        satelliteToggle.setBackgroundResource(R.drawable.map_satellite_toggle)

        lapToggle.text = ""
        lapToggle.textOn = ""
        lapToggle.textOff = ""
        lapToggle.setBackgroundResource(R.drawable.map_laps_toggle)

        //setup layout parameters for the toggles
        val mapLockToggleParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // Margins here are set in pixels, while widths and heights go through DensityTool.
        mapLockToggleParams.topMargin = 10
        mapLockToggleParams.leftMargin = 10
        mapLockToggleParams.width = DensityTool.adjustToDensity(context, 58f)
        mapLockToggleParams.height = DensityTool.adjustToDensity(context, 50f)
        mapLockToggleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        mapLockToggleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)

        val satelliteToggleParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        satelliteToggleParams.topMargin = 10
        satelliteToggleParams.rightMargin = 5
        satelliteToggleParams.width = DensityTool.adjustToDensity(context, 140f)
        satelliteToggleParams.height = DensityTool.adjustToDensity(context, 35f)
        satelliteToggleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        satelliteToggleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)

        val lapToggleParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        lapToggleParams.bottomMargin = 10
        lapToggleParams.rightMargin = 5
        lapToggleParams.width = DensityTool.adjustToDensity(context, 140f)
        lapToggleParams.height = DensityTool.adjustToDensity(context, 35f)
        lapToggleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        lapToggleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)

        val currLocationParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        currLocationParams.topMargin = 16
        currLocationParams.rightMargin = 5
        currLocationParams.width = DensityTool.dipToPixels(context, 56f)
        currLocationParams.height = DensityTool.dipToPixels(context, 56f)
        currLocationParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        // BELOW refers to the satellite toggle's id, which is why that id is assigned above and
        // both views share the same parent.
        currLocationParams.addRule(RelativeLayout.BELOW, satelliteToggle.id)

        ivCurrentLocation.id = R.id.map_current_location
        // Because this runs during construction, before onMapReady, workoutMap is null here and
        // the button starts in state 0.
        if (workoutMap != null) ivCurrentLocation.setCurrentViewState(workoutMap!!.getCurrentLocationViewState()) else ivCurrentLocation.setCurrentViewState(
            0
        )

        // While scrolling is off, a tap flips the button between states 0 and 2 and leaves any
        // other state as it is. While scrolling is on, a tap unchecks the lock, disables scrolling
        // and restores the previous state. In both cases the resulting state is then pushed to the
        // map.
        ivCurrentLocation.setOnClickListener {
            if (isWorkoutSet) {
                if (!workoutMap!!.isScrollingEnabled()) {
                    if (ivCurrentLocation.getCurrentViewState() == 0) ivCurrentLocation.setCurrentViewState(
                        2
                    ) else if (ivCurrentLocation.getCurrentViewState() == 2) ivCurrentLocation.setCurrentViewState(
                        0
                    )
                } else {
                    mapLockToggle.isChecked = false
                    workoutMap!!.setScrollingEnabled(false)
                    ivCurrentLocation.setCurrentViewState(ivCurrentLocation.getLastViewState())
                }
                workoutMap!!.updateLiveWorkoutMapState(ivCurrentLocation.getCurrentViewState())
            }
        }

        // ToggleButton has already flipped isChecked when this runs. Checking it enables scrolling
        // and puts the button in state 1, and unchecking disables scrolling and restores the last
        // state.
        mapLockToggle.setOnClickListener {
            if (isWorkoutSet) {
                if (mapLockToggle.isChecked) {
                    workoutMap!!.setScrollingEnabled(true)
                    ivCurrentLocation.setCurrentViewState(1)
                } else {
                    workoutMap!!.setScrollingEnabled(false)
                    ivCurrentLocation.setCurrentViewState(ivCurrentLocation.getLastViewState())
                }
                workoutMap!!.updateLiveWorkoutMapState(ivCurrentLocation.getCurrentViewState())
            }
        }

        satelliteToggle.setOnClickListener {
            if (isWorkoutSet) {
                if (satelliteToggle.isChecked) {
                    workoutMap!!.setSatelliteModeOn(true)
                }
                else {
                    workoutMap!!.setSatelliteModeOn(false)
                }
            }
        }

        // Both branches redraw after setting the distance flag, so the route is repainted with or
        // without the lap markers.
        lapToggle.setOnClickListener {
            if (isWorkoutSet) {
                if (lapToggle.isChecked) {
                    workoutMap!!.setDistanceOn(true)
                    workoutMap!!.redraw()
                } else {
                    workoutMap!!.setDistanceOn(false)
                    workoutMap!!.redraw()
                }
            }
        }


        toggleLayout.addView(mapLockToggle, mapLockToggleParams)

        toggleLayout.addView(satelliteToggle, satelliteToggleParams)

        toggleLayout.addView(lapToggle, lapToggleParams)

        toggleLayout.addView(ivCurrentLocation, currLocationParams)

        // The overlay is added after the map view, so it is drawn on top of the map.
        mapLayout!!.addView(toggleLayout)
    }


    /**
     * Double taps reach the map only while scrolling is unlocked.
     */
    override fun onDoubleTap(x: Float, y: Float)
    {
        if (workoutMap!!.isScrollingEnabled()) workoutMap!!.handleDoubleClick(x, y)
    }

    /**
     * Sets the bearing to 0 while keeping the target, zoom and tilt, and records 0 in lastDegrees;
     * when lastDegrees is already 0 it does nothing, so repeated sensor events in north mode cause
     * no camera moves.
     */
    fun setCompassToNorth()
    {
        if (googleMap != null && lastDegrees != 0)
        {
            lastDegrees = 0

            val cameraPosition: CameraPosition = CameraPosition.Builder()
                .target(googleMap!!.cameraPosition.target)
                .bearing(0f)
                .zoom(googleMap!!.cameraPosition.zoom)
                .tilt(googleMap!!.cameraPosition.tilt)
                .build()

            googleMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        }
    }

}
