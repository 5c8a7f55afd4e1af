/*
 * Shows one stored sensor, lets the user enable it, change settings that apply only to its type,
 * and run a live test read. launch packs the sensor id, name and workout type into the intent.
 * onCreate looks the sensor up in SensorList, wires the views and switches, and finishes early if
 * the id or the sensor is missing. onResume fills in the sensor details and starts a SensorService
 * for this one sensor; readings arrive through onDataReceived, move to the UI thread and are drawn
 * by handleData, which colours the readings panel by signal state. stopReadingData runs on cancel,
 * on a failed start and in onDestroy; it resets the panel and detaches the listener.
 */
package com.elvalio.app.activity.sensors;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.app.FDTheme;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.sensors.ActiveSensor;
import com.elvalio.kit.sensors.CycleTire;
import com.elvalio.kit.sensors.Sensor;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.sensors.SensorService;
import com.elvalio.kit.sensors.SensorTypes;
import com.elvalio.kit.sensors.dataelement.BPMItem;
import com.elvalio.kit.sensors.dataelement.CadenceItem;
import com.elvalio.kit.sensors.dataelement.DeviceItem;
import com.elvalio.kit.sensors.dataelement.LocationItem;
import com.elvalio.kit.sensors.dataelement.PowerItem;
import com.elvalio.kit.sensors.dataelement.SpeedItem;
import com.elvalio.kit.sensors.dataelement.StepsCountItem;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.UnitsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own SensorServiceListener, so the service created in startReadingData reports
 * straight back to this activity's callback methods.
 */
public class SensorDetailActivity extends BaseActivity implements SensorService.SensorServiceListener
{
    private static final String TAG = "SensorDetailActivity";
    private TextView currentReadingsType;

    /**
     * Extra keys read in onCreate; the id and name keys are also reused as extra keys when
     * WheelSizeActivity is launched.
     */
    public static final String SENSOR_ID_BUNDLE_KEY = "sensor_id_bundle_key";
    public static final String SENSOR_NAME_BUNDLE_KEY = "sensor_name_bundle_key";
    public static final String WORKOUT_TYPE_BUNDLE_KEY = "workout_type_bundle_key";

    ImageView sensorTypeImageView;
    TextView sensorTypeTextView;
    CompoundButton sensorSwitch;
    TextView sensorNameTextView;
    TextView sensorConnectionTypeTextView;
    TextView sensorIdTextView;
    TextView currentReadingsTextView;
    TextView sensorSearchingTextView;
    TextView sensorSearchingSubTitleTextView;
    TextView sensorSearchingCancel;
    LinearLayout sensorNameView;
    LinearLayout currentReadingsView;
    TextView sensorWheelSizeTextView;
    LinearLayout sensorWheelSizeLinear;

    CompoundButton polarWearlinkReflectionAPISwitch;

    ImageView sensorBatteryLeveImageView;

    /**
     * Set from SensorList in onCreate; later methods use it without a null check, which holds
     * because onCreate finishes the activity when the lookup fails.
     */
    Sensor sensor;
    /**
     * Replaced by a new instance on each startReadingData call and null until the first start,
     * which is why stopReadingData checks it before stopping.
     */
    SensorService sensorService;
    CompoundButton preferGPSForSpeedDistance;
    private ActivityResultLauncher<Intent> wheelSizeResultLauncher;
    CompoundButton usePowerForCadenceSwitch;

    /**
     * Stops a second service from starting while one runs; it is set only after a successful start
     * and cleared by stopReadingData.
     */
    boolean isReadingData = false;
    /**
     * Keeps -1 only if onCreate never assigns it; with extras present but the key absent,
     * Bundle.getInt returns 0 instead.
     */
    int workoutType = -1;
    String sensorName = "";

    /**
     * Builds the intent on the application context and starts it from the given activity, which is
     * not finished here and stays on the back stack.
     */
    public static void launch(AppCompatActivity closingActivity, String sensorId, String sensorName,int workoutType)
    {
        Intent intent = new Intent(closingActivity.getApplicationContext(), SensorDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(SENSOR_ID_BUNDLE_KEY, sensorId);
        bundle.putString(SENSOR_NAME_BUNDLE_KEY, sensorName);
        bundle.putInt(WORKOUT_TYPE_BUNDLE_KEY, workoutType);

        intent.putExtras(bundle);
        closingActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_sensors_detail_activity);
        // The result is set before any early finish, so a caller waiting for a result gets
        // RESULT_OK even when the sensor cannot be loaded.
        setResult(RESULT_OK);

        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());

        // Needs both an extras bundle and a sensor id; otherwise the else branch finishes before
        // any view is looked up.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString(SENSOR_ID_BUNDLE_KEY) != null)
        {

            if (getIntent().getExtras() != null) {
                sensorName = getIntent().getExtras().getString(SENSOR_NAME_BUNDLE_KEY);
            }

            if (getIntent().getExtras() != null) {
                workoutType = getIntent().getExtras().getInt(WORKOUT_TYPE_BUNDLE_KEY);
            }

            String sensorId = getIntent().getExtras().getString(SENSOR_ID_BUNDLE_KEY);
            DebugLog.i(TAG, "Sensor ID: " + sensorId);

            // An id that no longer matches a stored sensor yields null here.
            sensor = SensorList.getInstance(this).getSensor(sensorId);

            if (sensor == null)
            {
                DebugLog.e(TAG, "SensorDetailActivity given id loaded null sensor!");
                // Finishing here leaves every view field null, and Android goes straight to
                // onDestroy without onResume; onDestroy's null check on currentReadingsView relies
                // on this.
                finish();
                return;
            }

            getSupportActionBar().setTitle(R.string.sensor_detail);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            //region assign layout widgetry

            sensorTypeImageView = (ImageView) findViewById(R.id.sensor_detail_activity_sensor_type_image);
            sensorTypeTextView = (TextView) findViewById(R.id.sensor_detail_activity_sensor_type_text);
            sensorSwitch = (CompoundButton) findViewById(R.id.sensor_detail_activity_sensor_switch);
            sensorNameTextView = (TextView) findViewById(R.id.sensor_detail_activity_sensor_name_text);
            sensorConnectionTypeTextView = (TextView) findViewById(R.id.sensor_detail_activity_sensor_connection_type_text);
            sensorIdTextView = (TextView) findViewById(R.id.sensor_detail_activity_sensor_id_text);

            sensorNameView = (LinearLayout) findViewById(R.id.sensor_detail_activity_ll_sensor_name);

            sensorBatteryLeveImageView = (ImageView) findViewById(R.id.sensor_detail_activity_sensor_battery_level_image);

            currentReadingsTextView = (TextView) findViewById(R.id.sensor_detail_activity_current_readings_text);
            currentReadingsType = (TextView) findViewById(R.id.sensor_detail_activity_current_readings_type);
            currentReadingsView = (LinearLayout) findViewById(R.id.sensor_detail_activity_current_readings_view);

            sensorSearchingTextView = (TextView) findViewById(R.id.sensor_detail_activity_searching);
            sensorSearchingSubTitleTextView = (TextView) findViewById(R.id.sensor_detail_activity_sub_title);

            sensorWheelSizeTextView = findViewById(R.id.sensor_detail_activity_sensor_wheel_size_text);
            sensorWheelSizeLinear = findViewById(R.id.sensor_wheel_size_linear);
            // Wheel size applies only to speed and speed-cadence sensors, so the row is hidden for
            // other types, yet setWheelSizeData below still runs for every type.
            if (sensor.getType() == SensorTypes.SENSOR_TYPE_SPEED ||
                    sensor.getType() == SensorTypes.SENSOR_TYPE_SPEEDCADENCE){
                sensorWheelSizeLinear.setVisibility(View.VISIBLE);
            }else{
                sensorWheelSizeLinear.setVisibility(View.GONE);
            }
            setWheelSizeData();
            sensorWheelSizeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // wheelSizeResultLauncher is assigned later in onCreate by
                    // setUpActivityResultLauncher; a click can only arrive after onCreate returns,
                    // so by then it is set.
                    Intent intent = new Intent(getApplicationContext(), WheelSizeActivity.class);
                    intent.putExtra(SENSOR_ID_BUNDLE_KEY, sensor.getId());
                    intent.putExtra(SENSOR_NAME_BUNDLE_KEY, sensor.getType());
                    wheelSizeResultLauncher.launch(intent);
                }
            });

            sensorSearchingCancel = (TextView) findViewById(R.id.sensor_detail_activity_sensor_scan_cancel);
            sensorSearchingCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel stops the service and replaces the searching texts with the
                    // placeholder reading.
                    stopReadingData();
                }
            });

            //endregion assign layout widgetry

            sensorSwitch.setOnCheckedChangeListener(mSensorSwitchCheckedChangeListener);
            // registerForActivityResult has to be called before the activity reaches STARTED,
            // which calling it from onCreate satisfies.
            setUpActivityResultLauncher();
            //region: show or set preferGPSForDistance
            if(sensor.getType() == SensorTypes.SENSOR_TYPE_SPEED ||
               sensor.getType() == SensorTypes.SENSOR_TYPE_SPEEDCADENCE)
            {
                findViewById(R.id.my_sensors_detail_activity_prefer_gps_distance_view).setVisibility(View.VISIBLE);
                preferGPSForSpeedDistance = (CompoundButton) findViewById(R.id.my_sensors_detail_activity_prefer_gps_distance_switch);
                // The listener is attached before setChecked, so restoring the stored value fires
                // it when that value differs from the switch's initial state, and the same value
                // is written back to DeviceConfig.
                preferGPSForSpeedDistance.setOnCheckedChangeListener(mPreferGpsForDistanceCheckedChangedListener);
                boolean preferGPSForDistance = DeviceConfig.getInstance(getApplicationContext()).preferGPSForDistance();
                preferGPSForSpeedDistance.setChecked(preferGPSForDistance);
            }
            //endregion show or set preferGPSForDistance

            //region: show or set UsePowerForCadence
            if(sensor.getType() == SensorTypes.SENSOR_TYPE_POWER)
            {
                findViewById(R.id.my_sensors_detail_activity_use_power_for_cadence_view).setVisibility(View.VISIBLE);
                usePowerForCadenceSwitch = (CompoundButton) findViewById(R.id.my_sensors_detail_activity_use_power_for_cadence_switch);
                usePowerForCadenceSwitch.setOnCheckedChangeListener(mUsePowerForCadenceCheckedChangedListener);
                boolean shouldUsePowerForCadence = Profile.getInstance(getApplicationContext()).getShouldUsePowerForCadence();
                usePowerForCadenceSwitch.setChecked(shouldUsePowerForCadence);
            }
            //endregion show or set UsePowerForCadence

            if(sensor.getDescription() != null && sensor.getDescription().contains("Wearlink+"))
            {
                DebugLog.i(TAG, "wearlink sensor, enabling api selection");

                findViewById(R.id.my_sensors_detail_activity_polar_wearlink_optional_text).setVisibility(View.VISIBLE);
                findViewById(R.id.my_sensors_detail_activity_polar_wearlink_optional_view).setVisibility(View.VISIBLE);
                polarWearlinkReflectionAPISwitch = (CompoundButton) findViewById(R.id.my_sensors_detail_activity_polar_wearlink_optional_switch);
                polarWearlinkReflectionAPISwitch.setOnCheckedChangeListener(mPolarWearlinkCheckedChangeListener);

                boolean isSet = DeviceConfig.getInstance(getApplicationContext()).usePolarWearlinkReflectionConnectCall();

                polarWearlinkReflectionAPISwitch.setChecked(isSet);

                // The helper text is brought in line with the stored value now; after this the
                // switch listener keeps it in step.
                updateWearlinkStatusText(isSet);
            }
        }
        else
        {
            DebugLog.e(TAG, "SensorDetailActivity requires sensor id to instantiate!");
            finish();

            return;
        }
    }

    private void setUpActivityResultLauncher() {
        // The callback ignores the result code and intent, so the wheel size label is re-read from
        // storage whether the picker returns OK or is cancelled.
        wheelSizeResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    setWheelSizeData();
                });
    }

    private void setWheelSizeData(){
        // Looks up the tire saved for this sensor id and type; when none is saved it falls back to
        // the entry at index 3 of the built-in size list and shows that.
        CycleTire cycleTire = CycleTire.getTireDetailForSensor(this,sensor.getId(),sensor.getType());
        if (cycleTire == null){
            cycleTire = CycleTire.cycleTireSizes().get(3);
        }
        sensorWheelSizeTextView.setText(cycleTire.getCycleTyreWithDesc());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        AppAnalyticsManager.getInstance().trackPageView("/sensorDetail");

        // Details are filled on every resume, so an enabled state or name changed elsewhere shows
        // on return.
        setUpSensorInformation();

        // onPause does not stop reading, so a read that is still running survives leaving and
        // returning, and this check keeps a second service from starting.
        if(!isReadingData)
        {
            startReadingData();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());

        //views are not set up when onCreate finished early
        if(currentReadingsView != null)
            stopReadingData();
    }

    //region menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sensor_detail_activity, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int itemId = item.getItemId();

        // Up navigation just finishes, returning to the activity beneath this one.
        if(itemId == android.R.id.home)
        {
            finish();
            return false;
        }
        else if(itemId == R.id.menu_delete_sensor)
        {
            // The sensor is deleted only from the confirm callback, so the screen stays open until
            // the user confirms.
            onDeleteClicked();
            return false;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }
    //endregion menu

    //region listeners

    private CompoundButton.OnCheckedChangeListener mSensorSwitchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        // Also fires when setUpSensorInformation calls setChecked with a value different from the
        // switch's current state, so a resume can save the list and disable other sensors without
        // a tap.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            DebugLog.i(TAG, "mSensorSwitchCheckedChangeListener: onCheckedChanged(): "+isChecked);

            // The in-memory sensor is updated first, other sensors are disabled if needed, and
            // only then is the whole list saved, so one save covers both changes.
            sensor.setSensorEnabled(isChecked);

            if(isChecked && !sensor.isThisStandardGPSSensor()) //enabling a non-GPS sensor disables the other sensors
                SensorList.getInstance(getApplicationContext()).disableSensorsOtherThan(sensor);

            SensorList.save(getApplicationContext());
        }
    };

    private CompoundButton.OnCheckedChangeListener mPolarWearlinkCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            DebugLog.i(TAG, "mPolarWearlinkCheckedChangeListener: onCheckedChanged(): "+isChecked);
            // The choice is stored at once and the helper text swapped to match it.
            DeviceConfig.getInstance(getApplicationContext()).setUsePolarWearlinkReflectionConnectCall(isChecked);
            updateWearlinkStatusText(isChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener mPreferGpsForDistanceCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            DebugLog.i(TAG, "PreferGPSForDistance: onCheckedChanged(): "+isChecked);
            DeviceConfig.getInstance(getApplicationContext()).setPreferGPSForDistance(isChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener mUsePowerForCadenceCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            DebugLog.i(TAG, "UsePowerForCadence: onCheckedChanged(): "+isChecked);
            Profile.getInstance(getApplicationContext()).setShouldUsePowerForCadence(isChecked);
        }
    };

    private void updateWearlinkStatusText(boolean isOn)
    {
        if(isOn) {
            ((TextView) findViewById(R.id.my_sensors_detail_activity_polar_wearlink_optional_text)).setText(R.string.if_issues_persist_please_check_troubleshooting);
        }
        else {
            ((TextView) findViewById(R.id.my_sensors_detail_activity_polar_wearlink_optional_text)).setText(R.string.issues_try_enabling_alternate_connection_procedure);
        }
    }

    //endregion listeners

    //region action clicks

    public void onTestClicked(View view)
    {
        DebugLog.i(TAG, "onTestClicked()");

        // Does nothing while a read is already running, so repeated taps never stack services.
        if(!isReadingData)
           startReadingData();
    }

    public void onDeleteClicked()
    {
        AlertUtil.showWithCancel(this,
                getString(R.string.delete_sensor_),
                getString(R.string.are_you_sure),
                getString(R.string.ok),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        // Deletes by the loaded sensor's id and closes the screen, since the
                        // sensor it shows no longer exists in the list.
                        SensorList.getInstance(SensorDetailActivity.this).deleteSensorById(sensor.getId());

                        finish();
                    }
                },
                null
        );
    }

    public void onTroubleshootingClicked(View view)
    {
        // The address is built in this order: base address, the fixed fitness-sensors segment, the
        // info piece that Sensor returns for this sensor's type, then the shared web parameters
        // appended as one string.
        String sensorWebbingUrl = DeviceConfig.getInstance(this).getURLStringWithPath("");


        String url = sensorWebbingUrl + "fitness-sensors/";

        //sensorInfoPiece
        String infoPiece = Sensor.getSensorInfoForSensorType(sensor.getType());
        String totalURL = url + infoPiece;

        String params = DeviceConfig.getInstance(this).getWebParamsAsString();
        totalURL = totalURL + params;

        Intent intent = new Intent(this, WebViewActivity.class);
        Bundle bundle = new Bundle();

        // The page title and full address are handed over under these two literal keys.
        bundle.putString("web_view_title", getString(R.string.sensor_troubleshooting));
        bundle.putString("web_view_url", totalURL);

        intent.putExtras(bundle);

        startActivity(intent);
    }

    // endregion action clicks

    //region myFunctions

    private void setUpSensorInformation()
    {
        //region: type

        sensorTypeImageView.setImageResource(SensorTypes.getSensorIconId(sensor.getType()));
        // The tint entry for the type is resolved to a colour with ContextCompat and laid over the
        // type icon as a colour filter.
        sensorTypeImageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), SensorTypes.getSensorTintColor(sensor.getType())));

        sensorTypeTextView.setText(SensorTypes.getSensorTypeString(sensor.getType()));

        //endregion type

        sensorSwitch.setChecked(sensor.getSensorEnabled());

        sensorNameTextView.setText(sensor.getName());

        sensorConnectionTypeTextView.setText(SensorTypes.getSensorConnectionTypeString(sensor.getConnectionType()));

        sensorIdTextView.setText(sensor.getSensorId());

        // The standard GPS sensor shows no hardware id, battery or name block, so those rows are
        // hidden; other sensors refresh their battery image instead.
        if(sensor.isThisStandardGPSSensor())
        {
            //don't show all details, such as battery life
            hideTableRow(sensorIdTextView);
            hideTableRow(sensorBatteryLeveImageView);

            sensorNameView.setVisibility(View.GONE);
        }
        else
            updateBatteryLevel();

        //the battery row is always hidden
        hideTableRow(sensorBatteryLeveImageView);

    }

    /**
     * Hides the view's parent row rather than the view itself; the parent must be a LinearLayout
     * or the cast throws.
     */
    private void hideTableRow(View view) {

        LinearLayout linearLayout = (LinearLayout) view.getParent();
        linearLayout.setVisibility(View.GONE);
    }

    private void startReadingData()
    {
        // The service gets a list holding only this sensor, so the test read covers just the
        // sensor on screen.
        ActiveSensor activeSensor = SensorList.getActivatedSensor(sensor);

        List<ActiveSensor> activeSensorsList = new ArrayList<ActiveSensor>();
        activeSensorsList.add(activeSensor);

        sensorService = new SensorService(getApplicationContext());
        // The listener is added before start, so this activity is already attached when the
        // service begins.
        sensorService.addListener(this);

        // The log lines below read 0 as a full start, -1 as device not ready and -2 as no sensors
        // enabled; any other code leaves the screen and flag unchanged.
        int responseCode = sensorService.start(activeSensorsList);

        if(responseCode == 0)//complete success
        {
            DebugLog.i(TAG, "SensorService: successfully started.");

            isReadingData = true;

            sensorSearchingTextView.setText(getString(R.string.searching));
            sensorSearchingTextView.setVisibility(View.VISIBLE);
            sensorSearchingSubTitleTextView.setVisibility(View.VISIBLE);
            sensorSearchingCancel.setVisibility(View.VISIBLE);
            currentReadingsType.setVisibility(View.GONE);
            currentReadingsTextView.setVisibility(View.GONE);

            if(sensor.isThisStandardGPSSensor())
             sensorSearchingSubTitleTextView.setText(getString(R.string.location_requires_satellite_access_and_is_best_when_outdoors));
            else
             sensorSearchingSubTitleTextView.setText(getString(R.string.make_sure_your_sensor_worn_and_on));

            // Yellow marks searching with nothing received yet; handleData turns the panel green
            // once a usable reading arrives.
            currentReadingsView.setBackgroundColor(FDTheme.getColor(R.color.elvalio_yellow));//set background color to not found
        }
        else if(responseCode == -1)
        {
            DebugLog.e(TAG, "SensorService: device not ready.");

            // The service is stopped first and then still queried for its active sensors, so one
            // error toast appears per sensor in that list.
            stopReadingData();

            List<ActiveSensor> sensors = sensorService.getActiveSensors();

            for(ActiveSensor aSensor : sensors)
                 showError(aSensor.getSensorErrorInfo());
        }
        else if(responseCode == -2)
        {
            DebugLog.e(TAG, "SensorService: no sensors enabled.");

            // Stopping resets the panel to the placeholder, so the screen does not stay in its
            // searching state after a refused start.
            stopReadingData();
        }
    }

    private void showError(String err)
    {
        Toast toast = Toast.makeText(this, getString(R.string.error_)+err, Toast.LENGTH_LONG);
        toast.show();
    }

    private void stopReadingData()
    {
        // Clearing the flag first lets a later resume or test tap start a new read.
        isReadingData = false;

        currentReadingsView.setBackgroundColor(FDTheme.getColor(android.R.color.transparent));

        // setCurrentReading also hides the searching texts and cancel button, so the placeholder
        // fully replaces the searching state.
        setCurrentReading("--", FDTheme.getTextColor());

        if(sensorService != null)
        {
            // stop and removeListener act on the same instance that startReadingData created; the
            // next start builds a fresh service.
            sensorService.stop();

            sensorService.removeListener(this);
        }

    }

    private void updateBatteryLevel()
    {
        // getBatteryLevelDescription yields a drawable resource id, not text, so it goes straight
        // into setImageResource.
        int imageIdForBattery = sensor.getBatteryLevelDescription();

        sensorBatteryLeveImageView.setImageResource(imageIdForBattery);
    }

    private void setCurrentReading(String value, int textColor)
    {
        // Any reading, the placeholder included, ends the searching state by hiding its three
        // views.
        sensorSearchingCancel.setVisibility(View.GONE);
        sensorSearchingTextView.setVisibility(View.GONE);
        sensorSearchingSubTitleTextView.setVisibility(View.GONE);

        currentReadingsType.setVisibility(View.VISIBLE);
        currentReadingsTextView.setVisibility(View.VISIBLE);


        // The unit label comes from the sensor type; GPS gets an empty one, since its value text
        // carries its own labels.
        currentReadingsType.setText(getSensorTypeUnit());
        currentReadingsType.setTextColor(textColor);

        currentReadingsTextView.setText(value);
        currentReadingsTextView.setTextColor(textColor);

        // The GPS reading spans four lines, so it gets a fixed size; because the sensor type never
        // changes here, other types keep the layout's size.
        if (sensor.getType() == SensorTypes.SENSOR_TYPE_GPS) {
            currentReadingsTextView.setTextSize(40f);
        }
    }

    private String getSensorTypeUnit()
    {
        // Cadence and speed-cadence share RPM, footpod and pedometer share Steps, and any type
        // without a case, GPS included, falls through to an empty label.
        switch (sensor.getType())
        {
            case SensorTypes.SENSOR_TYPE_BPM:
                return "BPM";

            case SensorTypes.SENSOR_TYPE_CADENCE:
            case SensorTypes.SENSOR_TYPE_SPEEDCADENCE:
                return "RPM";

            case SensorTypes.SENSOR_TYPE_SPEED:
                return "MPH";

            case SensorTypes.SENSOR_TYPE_POWER:
                return "WATTS";

            case SensorTypes.SENSOR_TYPE_FOOTPOD:
            case SensorTypes.SENSOR_TYPE_PEDOMETER:
                return "Steps";
        }

        return "";
    }

    private void handleData(DeviceItem item)
    {
        DebugLog.i(TAG, "handleData()");

        // A null item is dropped with no change to the screen.
        if(item == null)
            return;

        // Each branch drops items whose class does not match the sensor type and ignores values of
        // zero or below, so the panel stays yellow and searching until a positive reading arrives;
        // %1.0f under Locale.US shows 72.6 as 73.
        if(sensor.getType() == SensorTypes.SENSOR_TYPE_BPM)
        {
            if(!(item instanceof BPMItem))
              return;

            if(item.getDataValue() > 0)
            {
                currentReadingsView.setBackgroundColor(FDTheme.getColor(R.color.elvalio_green));
                setCurrentReading(String.format(Locale.US, "%1.0f", item.getDataValue()), FDTheme.getColor(R.color.elvalio_black));

                // The battery image is refreshed with each accepted reading, as the level can
                // change during the test.
                updateBatteryLevel();
            }
        }
        else if(sensor.getType() == SensorTypes.SENSOR_TYPE_POWER)
        {
            if(!(item instanceof PowerItem))
                return;

            if(item.getDataValue() > 0)
            {
                currentReadingsView.setBackgroundColor(FDTheme.getColor(R.color.elvalio_green));
                setCurrentReading(String.format(Locale.US, "%1.0f", item.getDataValue()), FDTheme.getColor(R.color.elvalio_black));

                updateBatteryLevel();
            }
        }
        else if(sensor.getType() == SensorTypes.SENSOR_TYPE_SPEED)
        {
            if(!(item instanceof SpeedItem))
                return;

            if(item.getDataValue() > 0)
            {
                currentReadingsView.setBackgroundColor(FDTheme.getColor(R.color.elvalio_green));

                setCurrentReading(String.format(Locale.US, "%1.0f", item.getDataValue()), FDTheme.getColor(R.color.elvalio_black));

                updateBatteryLevel();
            }

        }
        else if(sensor.getType() == SensorTypes.SENSOR_TYPE_CADENCE ||
                sensor.getType() == SensorTypes.SENSOR_TYPE_SPEEDCADENCE)
        {
            if(!(item instanceof CadenceItem))
                return;

            if(item.getDataValue() > 0)
            {
                currentReadingsView.setBackgroundColor(FDTheme.getColor(R.color.elvalio_green));

                setCurrentReading(String.format(Locale.US, "%1.0f", item.getDataValue()), FDTheme.getColor(R.color.elvalio_black));

                updateBatteryLevel();
            }
        }
        else if(sensor.getType() == SensorTypes.SENSOR_TYPE_FOOTPOD ||
                sensor.getType() == SensorTypes.SENSOR_TYPE_PEDOMETER)
        {
            if(!(item instanceof StepsCountItem))
                return;

            if(item.getDataValue() > 0)
            {
                currentReadingsView.setBackgroundColor(FDTheme.getColor(R.color.elvalio_green));

                setCurrentReading(String.format(Locale.US, "%1.0f", item.getDataValue()), FDTheme.getColor(R.color.elvalio_black));

                updateBatteryLevel();
            }
        }
        else if(sensor.getType() == SensorTypes.SENSOR_TYPE_GPS)
        {
            if(!(item instanceof LocationItem))
                return;

            // Green is set before the coordinate is checked; an invalid coordinate then returns
            // with green kept and the previous text unchanged, while getLocationAccuracy may swap
            // green for yellow or red.
            currentReadingsView.setBackgroundColor(FDTheme.getColor(R.color.elvalio_green));

            Location location = ((LocationItem)item).getCurrentCoordinate();

            //-91 / -181 mark an invalid coordinate
            if(location == null ||
               location.getLatitude() == -91 || location.getLongitude() == -181)
                return;

            String accuracyText = getLocationAccuracy(location);

            // Speed comes from Location in metres per second and is shown in mph with no decimals;
            // accuracy is in metres with one decimal, followed by the strength label.
            setCurrentReading(String.format(Locale.US, "Lat: %f\nLong: %f\nSpeed (mph): %1.0f\nAccuracy: (meters)%1.1f (%s)", location.getLatitude(), location.getLongitude(), UnitsUtil.metersPerSecondToMPH(location.getSpeed()), location.getAccuracy(), accuracyText), FDTheme.getColor(R.color.elvalio_black));
        }
    }

    /**
     * Maps horizontal accuracy in metres to a label and recolours the panel as it goes. No
     * accuracy means lost and red; 0 to 20 m is strong and green; above 20 and below 100 the score
     * is (int)(100 - accuracy) / 80 * 100, so 40 m gives 60 and 75 percent (medium), and 80 m
     * gives 20 and 25 percent (weak). At 100 m or more, or when negative, it returns an empty
     * label and leaves the colour as it was.
     */
    private String getLocationAccuracy(Location location)
    {
        String floatingPointAccuracy;


        if(!location.hasAccuracy())
        {
            currentReadingsView.setBackgroundColor(FDTheme.getColor(R.color.elvalio_red));  //Lost
            floatingPointAccuracy = getString(R.string.lost);
        }
        else if(location.getAccuracy() >= 0 &&
                location.getAccuracy() <= 20)
        {
            currentReadingsView.setBackgroundColor(FDTheme.getColor(R.color.elvalio_green));//STRONG
            floatingPointAccuracy = getString(R.string.strong);
        }
        else if(location.getAccuracy() > 20 &&
                location.getAccuracy() < 100)
        {
            // Truncation to int comes before the percentage, so 71 m gives 29 and 36.25 percent
            // (medium), while 72 m gives 28 and exactly 35 percent, which is not above 35 and so
            // reads weak.
            int accuracyFloat = (int) (100 - location.getAccuracy());
            float accuracyFloatPercentage =   ((float) accuracyFloat)/80.f  * 100f;

            if(accuracyFloatPercentage > 35)
            {
                currentReadingsView.setBackgroundColor(FDTheme.getColor(R.color.elvalio_yellow));  //MEDIUM
                floatingPointAccuracy = getString(R.string.medium);

            }
            else if(accuracyFloatPercentage > 5)
            {
                currentReadingsView.setBackgroundColor(FDTheme.getColor(R.color.elvalio_red));  //WEAK
                floatingPointAccuracy = getString(R.string.weak);
            }
            else
            {
                // At 95 m the score is 5 and 6.25 percent, still weak; at 96 m it is 4 and 5
                // percent, not above 5, so it falls here to lost and red.
                currentReadingsView.setBackgroundColor(FDTheme.getColor(R.color.elvalio_red));
                floatingPointAccuracy = getString(R.string.lost);
            }
        }
        else
            floatingPointAccuracy = "";

        return floatingPointAccuracy;
    }

    //endregion myFunctions

    //region SensorServiceListener

    @Override
    public void onBeginDataReceived()
    {
        // Only logged; the searching state set in startReadingData stays until handleData shows a
        // reading.
        DebugLog.i(TAG, "onBeginDataReceived()");
    }

    @Override
    public void onDataReceived(DeviceItem item)
    {
        DebugLog.i(TAG, "onDataReceived()");

        final DeviceItem i = item;
        // handleData touches views, so it is posted with runOnUiThread, which runs it at once when
        // already on the UI thread; the final copy lets the anonymous Runnable capture the item.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                handleData(i);
            }
        });
    }

    @Override
    public void onEndDataReceived()
    {
        DebugLog.i(TAG, "onEndDataReceived()");
    }

    //endregion SensorServiceListener
}
