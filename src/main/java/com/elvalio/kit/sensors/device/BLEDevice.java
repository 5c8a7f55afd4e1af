/*
 * Gathers live readings from Bluetooth LE workout sensors by binding to BluetoothLeService, asking
 * it to connect to each chosen sensor's address, and listening for its broadcasts. startForWorkout
 * stores the sensor list and calls connect, which registers the broadcast receiver and binds the
 * service. onServiceConnected then walks the list and starts one GATT connection per sensor,
 * falling back to an LE scan when the device reports no name. The receiver writes incoming values
 * into fields that the polling getters read and then reset or compare, so callers see fresh data
 * per poll. disconnect tears all of this down and blocks later retries, while retryConnection
 * restarts the whole cycle after one second.
 */
package com.elvalio.kit.sensors.device;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elvalio.app.R;
import com.elvalio.kit.bluetooth.BluetoothLeScanner;
import com.elvalio.kit.bluetooth.BluetoothLeService;
import com.elvalio.kit.bluetooth.BluetoothScanner;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.sensors.ActiveSensor;
import com.elvalio.kit.sensors.SensorTypes;
import com.elvalio.kit.sensors.dataelement.BPMItem;
import com.elvalio.kit.sensors.dataelement.CadenceItem;
import com.elvalio.kit.sensors.dataelement.DistanceItem;
import com.elvalio.kit.sensors.dataelement.LocationItem;
import com.elvalio.kit.sensors.dataelement.PowerItem;
import com.elvalio.kit.sensors.dataelement.SpeedItem;
import com.elvalio.kit.sensors.dataelement.StepsCountItem;

import java.util.ArrayList;
import java.util.List;

//representation of the sensors associated to the active workout.
//it will initiate and connect any of the bluetooth le sensors selected for the workout
public class BLEDevice implements ElvalioDeviceInterface, ServiceConnection {
    public static final String TAG = "BLEDevice";


    private Context context;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeService mBluetoothLeService;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * that thread must have one; the delayed reconnect in retryConnection runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * Set only by startForWorkout; processGattConnections and retryPeripheral read it without a
     * null check, so startForWorkout must succeed before the service connects or a sensor is
     * retried.
     */
    private List<ActiveSensor> mSensors;
    private boolean connected = false;
    private boolean hasReceivedSensorData = false;
    /**
     * Cleared only by disconnect and never set back, so after disconnect this instance ignores
     * every later retryConnection call.
     */
    private boolean alwaysRetryConnection = true;

    //sensor active flags for this workout
    private boolean bpmActive;
    /**
     * These flags are only stored and returned; the receiver updates every reading whether or not
     * its flag is set.
     */
    private boolean cadenceActive;
    private boolean speedActive;
    private boolean powerActive;
    private boolean pedometerActive;
    private boolean distanceActive;
    private boolean locationActive;

    /**
     * -1 means no reading has arrived since the last poll; each getter writes its value back to
     * this sentinel after reading it, except pedometer and distance, which follow their own rules.
     */
    private int bleHeartRate = -1;
    private float bleRunningCadence = -1;
    private int cyclingCadence = -1;
    private int cyclingPower = -1;
    /**
     * Holds the latest cumulative total from the service; getDistance turns it into a per-poll
     * increment using lastCumulativeDistanceInMiles, and neither field is reset between polls.
     */
    private float cumulativeDistanceInMiles = -1;
    private float lastCumulativeDistanceInMiles = -1;
    private float speedMPH = -1;

    BLEDevice(Context context){
        // The application context is kept so registering the receiver and binding the service
        // don't depend on a caller's shorter-lived context.
        this.context = context.getApplicationContext();
        BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth; isDeviceEnabled and
        // startForWorkout both test for that.
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    private String errorInfo;


    @Override
    public boolean isDeviceEnabled() {
        // Every check runs even after one fails, so errorInfo holds the message of the last
        // failing check; with Bluetooth off and permissions missing on API 31+, the permission
        // message is the one kept.
        boolean result = true;
        if (mBluetoothAdapter == null) {
            DebugLog.i(TAG, "BLUETOOTH NOT SUPPORTED ON THIS DEVICE!");
            errorInfo = context.getString(R.string.bluetooth_not_supported_on_this_device);
            result = false;
        }
        if(mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()){
            DebugLog.i(TAG, "Bluetooth not enabled");
            errorInfo = context.getString(R.string.bluetooth_not_enabled);
            result = false;
        }
        if (Build.VERSION.SDK_INT >= 31) {
            //Android 12 requires BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions before starting GATT connection
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                result = false;
                DebugLog.i(TAG, "Android 12: Bluetooth permission for not enabled");
                errorInfo = context.getString(R.string.bluetooth_not_enabled);
            }

        }
        return result;
    }

    @Override
    public String getErrorInfo(){
        return errorInfo;
    }

    @Override
    public void startForWorkout(ArrayList<ActiveSensor> sensorsList, int workoutType) {
        DebugLog.i(TAG,"startForWorkout()");

        //connect to the sensors of this workout
        if (mBluetoothAdapter == null || sensorsList == null) {
            // Without an adapter or a sensor list nothing is bound or registered, and isConnected
            // stays false.
            return;
        }
        mSensors = sensorsList;

        // connect is also what retryConnection calls after its delay, so this path and a retry
        // register and bind the same way.
        connect();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean hasReceivedSensorData() {
        return hasReceivedSensorData;
    }

    @Override
    public void setBPMActive(boolean isActive) {
        bpmActive = isActive;
    }

    @Override
    public void setCadenceActive(boolean isActive) {
        cadenceActive = isActive;
    }

    @Override
    public void setSpeedActive(boolean isActive) {
        speedActive = isActive;
    }

    @Override
    public void setPowerActive(boolean isActive) {
        powerActive = isActive;
    }

    @Override
    public void setPedometerActive(boolean isActive) {
        pedometerActive = isActive;
    }

    @Override
    public void setDistanceActive(boolean isActive) {
        distanceActive = isActive;
    }

    @Override
    public void setLocationActive(boolean isActive) {
        locationActive = isActive;
    }



    @Override
    public boolean isBPMActive() {
        return bpmActive;
    }

    @Override
    public boolean isCadenceActive() {
        return cadenceActive;
    }

    @Override
    public boolean isSpeedActive() {
        return speedActive;
    }

    @Override
    public boolean isPowerActive() {
        return powerActive;
    }

    @Override
    public boolean isPedometerActive() {
        return pedometerActive;
    }

    @Override
    public boolean isDistanceActive() {
        return distanceActive;
    }

    @Override
    public boolean isLocationActive() {
        return locationActive;
    }

    @Override
    public BPMItem getBPM() {
        DebugLog.i(TAG,"getBPM() called");
        BPMItem bpmItem = new BPMItem();
        DebugLog.i(TAG,"BPM: "+bleHeartRate);
        // Only a positive reading marks the device connected and as having delivered data, so the
        // -1 sentinel and a zero reading leave both flags unchanged.
        if(bleHeartRate > 0){
            connected = true;
            hasReceivedSensorData = true;
        }
        bpmItem.setDataValue(bleHeartRate);
        // Resetting means a poll with no broadcast in between reports -1: a broadcast of 72
        // followed by two polls yields 72, then -1.
        bleHeartRate = -1; //reset value
        return bpmItem;
    }

    @Override
    public CadenceItem getCadence() {
        DebugLog.i(TAG,"getCadence() called");
        CadenceItem item = new CadenceItem();

        DebugLog.i(TAG,"Cadence: "+ cyclingCadence);
        // The connection flags are set before the range check, so an out-of-range value still
        // counts as received data.
        if(cyclingCadence > 0){
            connected = true;
            hasReceivedSensorData = true;
        }
        // Readings above 230 are reported as -1, the same as no reading; for example 250 arrives,
        // the flags are set, and the item carries -1.
        if(cyclingCadence > 230){
            cyclingCadence = -1;
        }
        item.setDataValue(cyclingCadence);
        cyclingCadence = -1; //reset value
        return item;
    }

    @Override
    public SpeedItem getSpeed() {
        DebugLog.i(TAG,"getSpeed() called");
        SpeedItem item = new SpeedItem();

        DebugLog.i(TAG,"Speed(mph): "+ speedMPH);
        if(speedMPH > 0){
            connected = true;
            hasReceivedSensorData = true;
        }
        item.setDataValue(speedMPH);
        speedMPH = -1; //reset value
        return item;
    }

    @Override
    public PowerItem getPower() {
        DebugLog.i(TAG,"getPower() called");
        PowerItem item = new PowerItem();
        DebugLog.i(TAG,"Power: "+ cyclingPower);
        if(cyclingPower > 0){
            connected = true;
            hasReceivedSensorData = true;
        }
        item.setDataValue(cyclingPower);
        cyclingPower = -1; //reset value
        return item;
    }

    @Override
    public StepsCountItem getPedometerStepsCount() {
        DebugLog.i(TAG,"getPedometerStepsCount() called");
        // Strides are a running sum built by the receiver, not a single reading; this getter never
        // changes the connection flags.
        float strides = bleRunningCadence;
        DebugLog.i(TAG,"Strides since last request: "+ strides);
        StepsCountItem strideItem = new StepsCountItem();
        strideItem.setDataValue(strides);
        // Reset to 0 rather than -1, so after the first poll an idle interval reports 0 steps;
        // before any broadcast the value is still -1. Broadcasts of 3 and 2 give max(-1,0)+3 = 3,
        // then 5, so the poll returns 5.
        bleRunningCadence = 0; //reset value
        return strideItem;
    }

    @Override
    public DistanceItem getDistance() {
        DebugLog.i(TAG,"getDistance() called");
        DistanceItem distanceItem = new DistanceItem();
        DebugLog.i(TAG,"Distance(miles): "+ cumulativeDistanceInMiles);
        float delta = cumulativeDistanceInMiles;
        // The first poll has no earlier total above zero, so the whole cumulative value becomes
        // the delta; later, totals 1.20 then 1.25 give 0.05, and a poll with no new broadcast
        // gives 0.
        if(lastCumulativeDistanceInMiles > 0){
            delta = cumulativeDistanceInMiles - lastCumulativeDistanceInMiles;
        }
        // The cumulative value is kept rather than reset, so the baseline always follows the
        // service's running total.
        lastCumulativeDistanceInMiles = cumulativeDistanceInMiles;
        if(delta > 0){
            connected = true;
            hasReceivedSensorData = true;
        }
        distanceItem.setDataValue(delta);
        return distanceItem;
    }

    @Override
    public LocationItem getLocation() {
        // Location isn't produced by this device, which doesSupportLocation and doesSupportGPS
        // also report.
        return null;
    }

    @Override
    public void connect() {
        DebugLog.i(TAG,"connect()");
        // Each action string here must match a branch in mGattUpdateReceiver; an action left out
        // of the filter is never delivered to it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elvalio.kit.BluetoothLeService.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.elvalio.kit.BluetoothLeService.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.elvalio.kit.BluetoothLeService.ACTION_HEART_RATE_DATA_AVAILABLE");
        intentFilter.addAction("com.elvalio.kit.BluetoothLeService.ACTION_RUNNING_CADENCE_DATA_AVAILABLE");
        intentFilter.addAction("com.elvalio.kit.BluetoothLeService.ACTION_CYCLING_CADENCE_DATA_AVAILABLE");
        intentFilter.addAction("com.elvalio.kit.BluetoothLeService.ACTION_DISTANCE_DATA_AVAILABLE");
        intentFilter.addAction("com.elvalio.kit.BluetoothLeService.ACTION_SPEED_DATA_AVAILABLE");
        intentFilter.addAction("com.elvalio.kit.BluetoothLeService.ACTION_CYCLING_POWER_DATA_AVAILABLE");

        // The receiver is registered before binding so broadcasts sent as soon as connections
        // begin are caught; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        context.registerReceiver(mGattUpdateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if needed; the binding completes asynchronously
        // through onServiceConnected, which passes this object as the ServiceConnection.
        context.bindService(gattServiceIntent, this, Context.BIND_AUTO_CREATE);
    }

    // Code to manage Service lifecycle.
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        // A failed initialize is only logged, and processGattConnections still runs afterwards.
        if (!mBluetoothLeService.initialize()) {
            DebugLog.e(TAG, "Unable to initialize Bluetooth");
        }

        //when the service has been connected, start connecting to the sensors
        processGattConnections();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // With the reference cleared, startGattConnection and the scan listener skip their connect
        // calls until the service is bound again.
        mBluetoothLeService = null;
    }

    //iterate through the sensors and use their addresses to connect
    private void processGattConnections(){

        int size = mSensors.size();
        for(int index = 0; index < size; index++) {
            ActiveSensor sensor = mSensors.get(index);
            DebugLog.i(TAG, "sensor address: " + sensor.getSensorId());

            // getRemoteDevice throws IllegalArgumentException for a malformed address; catching
            // per sensor lets the remaining sensors still be connected.
            try {
                BluetoothDevice btDevice = mBluetoothAdapter.getRemoteDevice(sensor.getSensorId());
                startGattConnection(btDevice, sensor.getType(), sensor.getId());
            } catch(Exception e){
                DebugLog.e(TAG, "Exception: "+ e);
            }
        }
    }



    private void startGattConnection(final BluetoothDevice device, final int sensorType, final String id){
        DebugLog.i(TAG,"Device Name: "+ device.getName());
        DebugLog.i(TAG,"Device class: "+ device.getBluetoothClass());
        DebugLog.i(TAG,"Device bond state: "+ device.getBondState());

        // A null name makes the code scan all devices and connect only once the stored address is
        // seen again; a named device is connected right away.
        if(device.getName() == null){
            DebugLog.e(TAG,"error: bluetooth device name came back null. Starting new LE scan");
            final BluetoothScanner scanner = BluetoothLeScanner.getLeScanner(context, null);
            scanner.setListener(new BluetoothScanner.BluetoothScannerListener() {
                @Override
                public void onDeviceFound(BluetoothScanner.ScannerId scannerId, BluetoothDevice btDevice) {
                    DebugLog.e(TAG,"le scan found device: "+ btDevice);
                    // Scan results for other addresses are ignored and the scan continues; the
                    // scan is cancelled only on a match or when discovery finishes.
                    if (!btDevice.getAddress().equals(device.getAddress())) {
                        return;
                    }
                    scanner.cancelScan();
                    if (mBluetoothLeService != null) {
                        DebugLog.i(TAG,"device address: "+ btDevice.getAddress());
                        // Only a device whose address matches is connected. Other devices found
                        // are skipped and the scan goes on until the matching device is found.
                        if (btDevice.getAddress().equals(device.getAddress())) {
                            // The original device object is passed to the service, not the scanned
                            // one, along with the sensor type and id, which the service uses to
                            // tag its broadcasts.
                            mBluetoothLeService.connect(device, sensorType, id);
                        }
                    }
                }

                @Override
                public void onDiscoveryFinished(BluetoothScanner.ScannerId scannerId) {
                    DebugLog.i(TAG,"onDiscoveryFinished");
                    // The scan period ends the search, found or not.
                    scanner.cancelScan();
                }

                @Override
                public void onDeviceBonded(BluetoothScanner.ScannerId scannerId, BluetoothDevice btDevice) {
                    DebugLog.e(TAG,"onDeviceBonded: "+ btDevice);
                }

                @Override
                public void onBondingFailed(BluetoothScanner.ScannerId scannerId, String errorMessage) {
                    DebugLog.e(TAG,"onBondingFailed: "+errorMessage);
                }
            });
            scanner.startScanningAllDevices();
        } else {
            if (mBluetoothLeService != null) {
                DebugLog.i(TAG, "device address: " + device.getAddress());
                mBluetoothLeService.connect(device, sensorType, id);
            }
        }
    }


    /**
     * Shared by retryConnection and disconnect, so it may run twice; unregisterReceiver and
     * unbindService throw IllegalArgumentException when nothing is registered or bound, and those
     * are caught so teardown always finishes.
     */
    private void stopService(){

        if(mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
        try {
            context.unregisterReceiver(mGattUpdateReceiver);
        } catch (IllegalArgumentException e){
            DebugLog.e(TAG, "IllegalArgumentException: " + e);
        }
        try {
            context.unbindService(this);
        } catch (IllegalArgumentException e){
            DebugLog.e(TAG, "IllegalArgumentException: " + e);
        }
        // Cleared here without waiting for onServiceDisconnected, which isn't called for a
        // deliberate unbind.
        mBluetoothLeService = null;
        connected = false;
    }

    @Override
    public void disconnect() {
        DebugLog.i(TAG,"disconnect()");
        // Removing pending callbacks drops a delayed connect queued by retryConnection, which
        // would otherwise re-register and rebind after this teardown.
        mHandler.removeCallbacksAndMessages(null);
        stopService();
        alwaysRetryConnection = false;
        connected = false; //ensure the connected state is false
    }

    @Override
    public void retryConnection() {
        DebugLog.i(TAG,"retryConnection()");
        //stop the service and reconnect after a short delay

        if (alwaysRetryConnection) {
            // The full teardown runs first, so the delayed connect starts from an unregistered,
            // unbound state instead of adding a second receiver registration.
            stopService();
            // After 1000 ms connect rebinds the service, and onServiceConnected then reconnects
            // every sensor in mSensors, not just the one that dropped.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            }, 1000);
        } else {
            DebugLog.i(TAG, "no need to retry, BLEDevice disconnected");
        }
    }

    @Override
    public int getConnectionType() {
        return 3;
    }

    @Override
    public String getDeviceName() {
        return "BLEDevice";
    }

    public int getConnectionState() {
        int connectionState = 0;

        return connectionState;
    }

    @Override
    public boolean doesSupportSensorType(int type) {
        boolean doesSupport = false;
        // Only type codes 1 to 6 are reported as supported; any other value, negative ones
        // included, returns false.
        switch(type){
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                doesSupport = true;
                break;
            default:
                doesSupport = false;
                break;
        }
        return doesSupport;
    }

    @Override
    public boolean doesSupportBPM() {
        return true;
    }

    @Override
    public boolean doesSupportCadence() {
        return true;
    }

    @Override
    public boolean doesSupportPower() {
        return true;
    }

    @Override
    public boolean doesSupportLocation() {
        return false;
    }

    @Override
    public boolean doesSupportDistance() {
        return true;
    }

    @Override
    public boolean doesSupportSpeed() {
        return true;
    }

    @Override
    public boolean doesSupportGPS() {
        return false;
    }

    @Override
    public boolean doesSupportPedometerStepsCount() {
        return true;
    }

    /**
     * This setter and the three below it have no effect on this device.
     */
    @Override
    public void setGPSAccuracyFilter(int accuracyFilter) {

    }

    @Override
    public void setGPSSmoothingWindow(int smoothingWindow) {

    }

    @Override
    public void setReasonableSpeedFilter(float speedFilter) {

    }

    @Override
    public void setBikeWheelCircumferenceInFeet(float bikeWheelCircumferenceInFeet) {

    }

    @Override
    public void reconnectLostSensor(ActiveSensor sensor) {
        // Also reached through the receiver's disconnect branch, both using the sensor type to
        // find which stored sensor to reconnect.
        retryPeripheral(sensor.getType());
    }

    public void raiseGPSAccuracyFilter() {

    }

    private void retryPeripheral(int sensorType) {
        DebugLog.i(TAG,"retryPeripheral: " + SensorTypes.getSensorTypeString(sensorType));

        int size = mSensors.size();
        // The break means only the first sensor of the given type is reconnected; a type with no
        // matching sensor does nothing.
        for(int index = 0; index < size; index++) {
            ActiveSensor sensor = mSensors.get(index);
            if (sensor.getType() == sensorType) {
                DebugLog.i(TAG, "sensor address: " + sensor.getSensorId());

                try {
                    // Same per-sensor exception handling as processGattConnections, so a bad
                    // address for this type is logged and nothing else is retried.
                    BluetoothDevice btDevice = mBluetoothAdapter.getRemoteDevice(sensor.getSensorId());
                    startGattConnection(btDevice, sensor.getType(), sensor.getId());
                } catch(Exception e){
                    DebugLog.e(TAG,"Exception: "+ e);
                }
                break;
            }
        }
    }

    //BroadcastReceiver for receiving the Gatt BLE connections, disconnections, and data reception
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.elvalio.kit.BluetoothLeService.ACTION_GATT_CONNECTED".equals(action)) {
                DebugLog.i(TAG,"connected");
                // Set on any sensor's connection; the getters also set it when a positive reading
                // or distance increment is polled.
                connected = true;
            } else if ("com.elvalio.kit.BluetoothLeService.ACTION_GATT_DISCONNECTED".equals(action)) {
                DebugLog.i(TAG,"disconnected");

                // The service tags disconnect broadcasts with the sensor type; without that extra
                // the default -1 means nothing is retried.
                final int extraData = intent.getIntExtra("PERIPHERAL_SENSOR_TYPE", -1);
                if(extraData != -1){
                    // The reconnect is started before connected is cleared; it uses the stored
                    // sensor list rather than the broadcast's device.
                    retryPeripheral(extraData);

                    connected = false;
                } else {
                    DebugLog.i(TAG,"no peripheral to retry");
                }
            } else if ("com.elvalio.kit.BluetoothLeService.ACTION_HEART_RATE_DATA_AVAILABLE".equals(action)) {
                final float extraData = intent.getFloatExtra("com.elvalio.kit.BluetoothLeService.EXTRA_DATA", 0.0f);
                // Values arrive as floats and are truncated, so 72.9 becomes 72; a missing extra
                // gives 0, which getBPM doesn't treat as a reading.
                bleHeartRate = (int) extraData;
            } else if ("com.elvalio.kit.BluetoothLeService.ACTION_RUNNING_CADENCE_DATA_AVAILABLE".equals(action)) {
                //strides are accumulated until the next request
                final float extraData = intent.getFloatExtra("com.elvalio.kit.BluetoothLeService.EXTRA_DATA", 0.0f);
                // Clamping at 0 turns the -1 sentinel into a fresh start, so the first broadcast
                // isn't reduced by one.
                bleRunningCadence = Math.max(bleRunningCadence, 0) + extraData;
            } else if ("com.elvalio.kit.BluetoothLeService.ACTION_CYCLING_CADENCE_DATA_AVAILABLE".equals(action)) {
                final float extraData = intent.getFloatExtra("com.elvalio.kit.BluetoothLeService.EXTRA_DATA", 0.0f);
                cyclingCadence = (int) extraData;
            } else if ("com.elvalio.kit.BluetoothLeService.ACTION_CYCLING_POWER_DATA_AVAILABLE".equals(action)) {
                final float extraData = intent.getFloatExtra("com.elvalio.kit.BluetoothLeService.EXTRA_DATA", 0.0f);
                cyclingPower = (int) extraData;
            } else if ("com.elvalio.kit.BluetoothLeService.ACTION_DISTANCE_DATA_AVAILABLE".equals(action)) {
                final float extraData = intent.getFloatExtra("com.elvalio.kit.BluetoothLeService.EXTRA_DATA", 0.0f);

                // Overwritten with the latest total rather than added to, since getDistance
                // computes the increment itself.
                cumulativeDistanceInMiles = extraData;
            } else if ("com.elvalio.kit.BluetoothLeService.ACTION_SPEED_DATA_AVAILABLE".equals(action)) {
                final float extraData = intent.getFloatExtra("com.elvalio.kit.BluetoothLeService.EXTRA_DATA", 0.0f);
                // Stored as received, fractions kept; getSpeed reports it unchanged and then
                // resets it to -1.
                speedMPH = extraData;
            }
        }
    };
}
