/*
 * Android screen that lists the sensors held in the shared SensorList and offers a row for each
 * sensor kind to add. In simulation mode an add row puts a simulated sensor straight into the
 * list; otherwise it starts the Bluetooth pairing wizard for that sensor type. On creation,
 * checkBluetooth first asks for Bluetooth permissions through requestMultiplePermissions where
 * needed, then asks to switch the adapter on through requestBluetooth, and dialogs in both result
 * callbacks can call checkBluetooth again. refreshSensorList rebuilds every paired-sensor row
 * after each resume, add, delete or switch change, and each row's switch keeps its list index as a
 * tag so mCheckedChangeListener can find, update and save the matching sensor.
 */
package com.elvalio.app.activity.sensors;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.partners.HealthPartnersActivity;
import com.elvalio.app.activity.upgrades.MyUpgradesActivity;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.sensors.Sensor;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.sensors.SensorTypes;
import com.elvalio.kit.util.AlertUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MySensorsActivity extends BaseActivity{
    /**
     * Add rows found in onCreate; each is used only to attach its click listener there.
     */
    LinearLayout addActivityMonitorButton;
    LinearLayout addHeartRateMonitorButton;
    LinearLayout addPowerMonitorButton;
    LinearLayout addCadenceMonitorButton;
    LinearLayout addSpeedMonitorButton;
    LinearLayout addSpeedCadenceMonitorButton;
    LinearLayout addStepsMonitorButton;
    ImageView fitnessSensorsInfo;
    LinearLayout pairedSensorsLayout;
    /**
     * Shared list fetched in onCreate; each row and switch is built with the index its sensor has
     * in getSensors() at refresh time, and every change made on this screen is followed by
     * refreshSensorList so those indices are issued again.
     */
    SensorList sensorList;
    private final static String TAG = "MySensorsActivity";

    /**
     * Assigned in onCreate before checkBluetooth runs; both result callbacks read its adapter, and
     * those callbacks only fire after a launch made through checkBluetooth.
     */
    private BluetoothManager bluetoothManager;

    // Registers a callback for the permissions request
    // the launcher is registered for the permissions request callback
    // so that bluetooth can be enabled automatically if the user has
    // already granted permissions
    private final ActivityResultLauncher<String[]> requestMultiplePermissions =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
                // Receives permission names mapped to grant flags; since scan and connect are
                // requested together, the one entry read here decides the outcome for both.
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    // only the first permission result is examined
                    Iterator<String> iterator = result.keySet().iterator();
                    if (iterator.hasNext()) {
                        String key = iterator.next();
                        DebugLog.e(TAG, "Bluetooth Permission key: "+ key + " Value: "+ result.get(key));
                        if (!result.get(key)) {   // denied
                            // After a denial this returns true while the system still lets the app
                            // ask again, so a retry dialog is shown; it returns false once asking
                            // is no longer allowed, so the user is sent to the app settings
                            // instead.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(MySensorsActivity.this, key)) { // selected deny once
                                AlertUtil.showWithCancel(MySensorsActivity.this, getString(R.string.bluetooth_not_enabled), getString(R.string.bluetooth_permission_required_message), getString(R.string.allow), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Allow restarts the whole check, which launches the
                                        // permission request again while the permissions are still
                                        // missing.
                                        checkBluetooth();
                                    }
                                }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                            } else { // selected deny for ever
                                openBluetoothPermissionSettings();
                            }
                        } else {
                            DebugLog.i(TAG, "bluetooth "+ key + " permission authorized");
                            // After the grant, enabling is requested only when the adapter is off;
                            // if it is already on, nothing more is needed.
                            if(!bluetoothManager.getAdapter().isEnabled()) {
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                requestBluetooth.launch(enableBtIntent);
                            }
                        }
                    }
                }
            }
    );

    /**
     * Registered as a field initializer like the permission launcher; the permission callback
     * above can refer to it because that callback runs only after construction.
     */
    private ActivityResultLauncher<Intent> requestBluetooth = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        DebugLog.i(TAG, "bluetooth enabled by user");
                    }else {
                        // A non-OK result leads to the retry dialog only while the adapter is
                        // still off. Allow runs checkBluetooth again; Cancel leaves Bluetooth off
                        // with no further prompt.
                        if (!bluetoothManager.getAdapter().isEnabled()) {
                            AlertUtil.showWithCancel(MySensorsActivity.this, getString(R.string.bluetooth_not_enabled), getString(R.string.bluetooth_enable_required_message), getString(R.string.allow), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    checkBluetooth();
                                }
                            }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                }
            });
    /**
     * Stays 0 unless the launching intent supplies "ViewType"; it is only passed on unchanged to
     * SensorDetailActivity.
     */
    int workoutType = 0;

    @Override
    protected void onCreate(Bundle logBundle) {
        super.onCreate(logBundle);

        setContentView(R.layout.my_sensors_activity);
        // Changes are saved as they are made, so whoever opened this screen refreshes on return.
        setResult(RESULT_OK);
        // Must be set before the checkBluetooth call at the end of onCreate, which reads the
        // adapter from it.
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Tracking is keyed by the simple class name; onDestroy ends it with the same key.
        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());

        // set the title of the screen
        this.getSupportActionBar().setTitle(R.string.my_sensors);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // get the workout type passed as extra, if any
        if (this.getIntent().getExtras() != null || this.getIntent().hasExtra("ViewType")) {

            // Bundle.getInt yields 0 when the key is missing, which matches the field's default.
            this.workoutType = this.getIntent().getExtras().getInt("ViewType");
        }

        // get the sensor list so we can display it
        sensorList = SensorList.getInstance(getApplicationContext());

        // short click on Add Heart Rate Monitor row
        addHeartRateMonitorButton = (LinearLayout) findViewById(R.id.my_sensors_activity_add_heart_rate_monitor);
        // Each add row follows this pattern. In simulation mode a simulated sensor is added to the
        // shared list with a fixed number for this row, and the list is redrawn at once. Otherwise
        // the pairing wizard opens for the type, and a newly paired sensor appears when onResume
        // refreshes on return.
        addHeartRateMonitorButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                if (DeviceConfig.getInstance(MySensorsActivity.this).isSimulationMode()){
                    SensorList.getInstance(MySensorsActivity.this).createAndAddSimulatedSensor(1);
                    refreshSensorList();
                }else{
                    BluetoothPairingWizardActivity.launchForSensorType(MySensorsActivity.this, SensorTypes.SENSOR_TYPE_BPM);
                }
            }
        });

        // short click on Add Power Monitor row
        addPowerMonitorButton = (LinearLayout) findViewById(R.id.my_sensors_activity_add_power_monitor);
        addPowerMonitorButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                if (DeviceConfig.getInstance(MySensorsActivity.this).isSimulationMode()){
                    SensorList.getInstance(MySensorsActivity.this).createAndAddSimulatedSensor(4);
                    refreshSensorList();
                }else{
                    BluetoothPairingWizardActivity.launchForSensorType(MySensorsActivity.this, SensorTypes.SENSOR_TYPE_POWER);
                }
            }
        });

        // short click on Add Cadence Monitor row
        addCadenceMonitorButton = (LinearLayout) findViewById(R.id.my_sensors_activity_add_cadence_monitor);
        addCadenceMonitorButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                if (DeviceConfig.getInstance(MySensorsActivity.this).isSimulationMode()){
                    SensorList.getInstance(MySensorsActivity.this).createAndAddSimulatedSensor(2);
                    refreshSensorList();
                }else{
                    BluetoothPairingWizardActivity.launchForSensorType(MySensorsActivity.this, SensorTypes.SENSOR_TYPE_CADENCE);
                }
            }
        });

        // short click on Add Speed Monitor row
        addSpeedMonitorButton = (LinearLayout) findViewById(R.id.my_sensors_activity_add_speed_monitor);
        addSpeedMonitorButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                if (DeviceConfig.getInstance(MySensorsActivity.this).isSimulationMode()){
                    SensorList.getInstance(MySensorsActivity.this).createAndAddSimulatedSensor(3);
                    refreshSensorList();
                }else{
                    BluetoothPairingWizardActivity.launchForSensorType(MySensorsActivity.this, SensorTypes.SENSOR_TYPE_SPEED);
                }
            }
        });

        // short click on Add Speed Cadence Monitor row
        addSpeedCadenceMonitorButton = (LinearLayout) findViewById(R.id.my_sensors_activity_add_speedcadence_monitor);
        addSpeedCadenceMonitorButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                if (DeviceConfig.getInstance(MySensorsActivity.this).isSimulationMode()){
                    SensorList.getInstance(MySensorsActivity.this).createAndAddSimulatedSensor(5);
                    refreshSensorList();
                }else{
                    BluetoothPairingWizardActivity.launchForSensorType(MySensorsActivity.this, SensorTypes.SENSOR_TYPE_SPEEDCADENCE);
                }
            }
        });

        // short click on Add Steps Monitor row
        addStepsMonitorButton = (LinearLayout) findViewById(R.id.my_sensors_activity_add_steps_monitor);
        addStepsMonitorButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                if (DeviceConfig.getInstance(MySensorsActivity.this).isSimulationMode()){
                    SensorList.getInstance(MySensorsActivity.this).createAndAddSimulatedSensor(6);
                    refreshSensorList();
                }else{
                    BluetoothPairingWizardActivity.launchForSensorType(MySensorsActivity.this, SensorTypes.SENSOR_TYPE_FOOTPOD);
                }
            }
        });

        // handler for info button
        fitnessSensorsInfo = (ImageView)findViewById(R.id.my_sensors_activity_info_button);
        // The touch listener only changes the icon's alpha; because it returns false, the click
        // listener below still fires.
        fitnessSensorsInfo.setOnTouchListener(darkenOnTouchListener);
        fitnessSensorsInfo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onFitnessSensorsInfo();
            }
        });

        addActivityMonitorButton = (LinearLayout) findViewById(R.id.my_sensors_activity_add_activity_monitor);
        // Activity monitors are not paired on this screen; the row only opens
        // HealthPartnersActivity and leaves the sensor list untouched.
        addActivityMonitorButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(MySensorsActivity.this , HealthPartnersActivity.class);

                MySensorsActivity.this.startActivity(intent);
            }
        });

        // get handle to the linear layout that will hold each paired sensor
        pairedSensorsLayout = (LinearLayout)findViewById(R.id.my_sensors_activity_paired_sensors_layout);

        // request bluetooth on device if not enabled
        checkBluetooth();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppAnalyticsManager.getInstance().trackPageView("/mySensors");
        // Redrawn on every resume so sensors added or changed in the pairing wizard or the detail
        // screen show up when the user comes back.
        refreshSensorList();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the tracking started in onCreate under the same simple class name.
        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Only one item is added, chosen by membership when the menu is built; ids 0 and 1 are the
        // values onOptionsItemSelected dispatches on.
        if (!MembershipAccess.isPremiumMember(this)) { // if not premium - give option to purchase
            menu.add(0,0,0,  getString(R.string.purchase_sensors)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }else{ // premium sensors
            menu.add(0,1,0,  getString(R.string.troubleshooting)).setIcon(R.drawable.my_sensors_icon_troubleshooting).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            // Up closes this screen directly and returns false without calling the superclass; the
            // result was already set to RESULT_OK in onCreate.
            finish();
            return false;
        }else if (item.getItemId() == 0) {
            onPurchaseSensors();
        }else if (item.getItemId() == 1) {
            onTroubleshooting();
        }
        // Items 0 and 1, once handled, and any other id also go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks that Bluetooth is ready; called from onCreate and from the Allow buttons of the retry
     * dialogs. Without an adapter it only shows a toast. On Android 12 (API S) and later, a
     * missing scan or connect permission always leads to the permission request first, and
     * enabling is requested from the permission callback once the grant arrives. On earlier
     * versions, or when both permissions are held, an adapter that is off gets the system enable
     * request directly.
     */
    private void checkBluetooth() {
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if(bluetoothAdapter == null){
            Toast.makeText(this, R.string.bluetooth_is_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        if(!bluetoothAdapter.isEnabled()){
            //Bluetooth permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                // trigger permission request
                requestMultiplePermissions.launch(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT});

            }else {
                // The system enable dialog's outcome is handled by the requestBluetooth callback.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                requestBluetooth.launch(enableBtIntent);
            }
        } else {
            // An adapter that is already on still needs scan and connect permission on API S and
            // later, so only the permission request is launched here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                requestMultiplePermissions.launch(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT});
            }
        }
    }

    /**
     * Reached when permission can no longer be requested in-app. The Settings button opens this
     * app's details page, addressed by a package URI built from the application's package name, in
     * a new task.
     */
    private void openBluetoothPermissionSettings() {
        AlertUtil.showWithCancel(this, this.getString(R.string.bluetooth_permission_required), getString(R.string.bluetooth_permission_required_message), getString(R.string.settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.fromParts("package",
                        ElvalioApplication.get().getPackageName(), null));
                startActivity(intent);
            }
        }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /** Callback when the purchase sensors menu item is pressed. Launches the upgrades screen.
     *
     */
    private void onPurchaseSensors() {
        DebugLog.i(TAG,"onPurchaseSensors()");
        // Opens the upgrades screen; this is what item 0 leads to for users who are not premium
        // members.
        Intent intent = new Intent(this, MyUpgradesActivity.class);

        this.startActivity(intent);
    }

    /**
     * Opens WebViewActivity with its title and address in the extras web_view_title and
     * web_view_url, the same layout onFitnessSensorsInfo and onTroubleshooting use.
     */
    private void onSupportedSensorsInfo() {
        Intent intent = new Intent(this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("web_view_title", this.getString(R.string.supported_hrm_sensors));
        bundle.putString("web_view_url", "https://portal.sample-maker.example/compatibility?utm_source=androidapp&utm_campaign=inapp-links&utm_content=viewandroidsensorcompatibility&embed=true");
        intent.putExtras(bundle);
        this.startActivity(intent);
    }

    /**
     * Reached from the info icon set up in onCreate.
     */
    private void onFitnessSensorsInfo() {
        Intent intent = new Intent(this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("web_view_title", this.getString(R.string.sensors));
        bundle.putString("web_view_url", "https://portal.sample-maker.example/fitness-sensors");
        intent.putExtras(bundle);
        this.startActivity(intent);
    }

    /**
     * Reached from menu item 1, which is shown only to premium members.
     */
    private void onTroubleshooting() {
        Intent intent = new Intent(this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("web_view_title", this.getString(R.string.sensor_troubleshooting));
        bundle.putString("web_view_url", "https://portal.sample-maker.example/promos?utm_source=android&app_name=androidapp&link=usingtheApp");
        intent.putExtras(bundle);
        this.startActivity(intent);
    }

    /**
     * called when a sensor is long-clicked on the my sensors screen
     * @param sensor - the sensor in question
     */
    private void onDelete(final Sensor sensor) {
        DebugLog.i(TAG,"onDeleteClicked()");

        // The standard GPS sensor can never be deleted, so it only gets a toast. Any other sensor
        // is removed only when the user presses OK in the confirmation dialog.
        if (sensor.isThisStandardGPSSensor()) {
            Toast.makeText(MySensorsActivity.this, R.string.cannot_delete_gps_sensor, Toast.LENGTH_LONG).show();
        } else {
            AlertUtil.showWithCancel(MySensorsActivity.this, getString(R.string.delete_sensor_), getString(R.string.are_you_sure), getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                    // Deletion goes by the sensor's id rather than its row index. The redraw that
                    // follows gives the remaining rows fresh indices.
                    sensorList.deleteSensorById(sensor.getId());

                    // refresh list
                    refreshSensorList();
                }
            }, null);
        }
    }

    private void refreshSensorList(){

        // Rows are rebuilt from scratch; clearing first keeps repeated refreshes from stacking
        // duplicate rows.
        pairedSensorsLayout.removeAllViews();
        List<Sensor> sensors = sensorList.getSensors();
        for(int i=0; i< sensors.size(); i++) {
            // The loop index is copied into a final local so each anonymous listener keeps the
            // index of its own row.
            final int position = i; // for anonymous listeners to work below
            // create each sensor layout
            View sensorLayout = inflateSensorLayoutForSensor(sensors.get(i), i);

            // click => open sensor details
            sensorLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    DebugLog.i(TAG, "onItemClick(): position = " + position);

                    // The sensor is looked up by index when the row is clicked, and its id,
                    // description and workoutType are handed to the detail screen.
                    SensorDetailActivity.launch(
                            MySensorsActivity.this,
                            sensorList.getSensor(position).getId(),
                            sensorList.getSensor(position).getDescription(),
                            workoutType);
                }
            });

            // long click => prompt to delete sensor
            sensorLayout.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    DebugLog.i(TAG, "onItemLongClick(): position = " + position);

                    // long click to trigger delete
                    onDelete(sensorList.getSensor(position));

                    // Returning true consumes the long press, so the row's click listener does not
                    // also open the details.
                    return true;
                }
            });

            pairedSensorsLayout.addView(sensorLayout);
        }
    }

    // methods for each sensor
    private View inflateSensorLayoutForSensor(Sensor sensor, final int position) {
        // The wrapper is the parent of the item layout. With a non-null root, View.inflate
        // attaches the item to that root and returns it, so sensorItem is this wrapper and the
        // lookups below search inside it.
        LinearLayout inflatedView = new LinearLayout(this);

        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        inflatedView.setLayoutParams(params);
        // Being clickable and focusable lets the wrapper receive the click and long-click
        // listeners set in refreshSensorList.
        inflatedView.setClickable(true);
        inflatedView.setFocusable(true);

        View sensorItem = View.inflate(this, R.layout.my_sensors_activity_paired_sensor_list_item, inflatedView);
        TextView primaryText = (TextView) sensorItem.findViewById(R.id.my_sensors_activity_paired_sensor_list_item_primary_text);
        TextView secondaryText = (TextView) sensorItem.findViewById(R.id.my_sensors_activity_paired_sensor_list_item_secondary_text);

        // text names vary depending on type
        if (sensor.isThisStandardGPSSensor()) {
            // show standard name then description
            // hide second label
            primaryText.setText(sensor.getName());
            secondaryText.setText(sensor.getDescription());
            // The GPS row shows only its name; the description is set on the second label but the
            // label is hidden.
            secondaryText.setVisibility(View.GONE);
        } else {
            // show description, then sensor id in secondary text
            primaryText.setText(sensor.getDescription());
            // Other sensors show their description as the main text and getSensorId below it.
            secondaryText.setText(sensor.getSensorId());
        }

        // load sensor image based on type and tint it
        ImageView sensorImage = (ImageView)sensorItem.findViewById(R.id.my_sensors_activity_paired_sensor_list_item_image);
        // SensorTypes picks both the icon and the tint colour from the sensor's type.
        sensorImage.setImageResource(SensorTypes.getSensorIconId(sensor.getType()));
        sensorImage.setColorFilter(ContextCompat.getColor(getApplicationContext(), SensorTypes.getSensorTintColor(sensor.getType())));

        // if the this sensor is enabled - make the switch on
        CompoundButton sensorSwitch = (CompoundButton) sensorItem.findViewById(R.id.my_sensors_activity_paired_sensor_list_item_switch);
        // set the position each time
        sensorSwitch.setTag(position);
        // The listener is detached before setChecked so that setting the stored state does not
        // fire mCheckedChangeListener, which would save and redraw the whole list again.
        sensorSwitch.setOnCheckedChangeListener(null);
        sensorSwitch.setChecked(sensor.getSensorEnabled());
        sensorSwitch.setOnCheckedChangeListener(mCheckedChangeListener);

        // return view
        return inflatedView;
    }

    /**
     * Gives the info icon touch feedback. ACTION_DOWN and ACTION_MOVE dim it to 0.4 alpha, and
     * every other action, such as release or cancel, restores full opacity. It returns false so
     * the event goes on to click handling.
     */
    private View.OnTouchListener darkenOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch(motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    view.setAlpha(0.4f);
                    break;
                default:
                    view.setAlpha(1f);
                    break;
            }
            return false;
        }
    };

    /**
     * One listener serves every row's switch and tells them apart by the Integer tag, which
     * inflateSensorLayoutForSensor sets to the row index.
     */
    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            DebugLog.i(TAG, "onCheckedChanged(): " + isChecked);

            int position = (Integer) buttonView.getTag();

            Sensor sensor = sensorList.getSensor(position);

            // make the sensor enabled according to whether the switch is on or off
            sensor.setSensorEnabled(isChecked);

            // if turning on another one turn the others off
            if ( isChecked && !(sensor.isThisStandardGPSSensor()) ) {
                sensorList.disableSensorsOtherThan( sensor );
            }

            // save the updated list of sensors
            SensorList.save(MySensorsActivity.this.getApplicationContext());

            // reload sensors
            refreshSensorList();
        }
    };

}
