/*
 * Adapts a classic Bluetooth heart-rate connection to ElvalioDeviceInterface so callers can treat
 * it like any other sensor source. The constructor fetches the system Bluetooth adapter.
 * isDeviceEnabled checks that adapter and, on Android 12 and later, the scan and connect
 * permissions. startForWorkout resolves each BPM sensor's address and calls connect, which
 * replaces any existing BluetoothConnection and starts it. Readings are pulled by polling getBPM,
 * the only place that sets connected and hasReceivedSensorData, while the Handler only clears
 * connected; every measurement other than BPM is reported unsupported and returns null.
 */
package com.elvalio.kit.sensors.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.ActivityCompat;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.bluetooth.BluetoothConnection;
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

public class BTDevice implements ElvalioDeviceInterface {

	private static final String TAG = "BTDevice";
	private Context context;
	/**
	 * Written only by isDeviceEnabled when a check fails and not cleared afterwards, so it holds
	 * the message of the most recent failed check.
	 */
	private String errorInfo;	
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothDevice mDevice;
	private BluetoothConnection bluetoothConnection;
	/**
	 * True only after getBPM sees a positive reading; cleared by disconnect and by handler message
	 * code 5.
	 */
	private boolean connected = false;
    private boolean hasReceivedSensorData = false;

	/**
	 * These flags are set and reported through the data interface, but getBPM does not consult
	 * them, so it reads even when bpmActive is false.
	 */
	private boolean	bpmActive				= false;
	private boolean	cadenceActive			= false;
	private boolean	speedActive				= false;
	private boolean powerActive				= false;
	private boolean pedometerActive			= false;
	private boolean distanceActive			= false;
	private boolean locationActive			= false;
    
    /**
     * Delegates to the current BluetoothConnection; with none created yet it returns 0, the same
     * value connect tests before starting a connection.
     */
    public int getConnectionState(){
    	if( bluetoothConnection != null ){
    		return bluetoothConnection.getConnectionState();
    	}
    	return 0;
    }

    //constructor
    BTDevice(Context c){
		// Holding the application context rather than the caller's context keeps this object from
		// referencing an activity; getAdapter returns null on hardware without Bluetooth, which
		// isDeviceEnabled reports.
		context = c.getApplicationContext();
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
	}
    
    @Override
	public boolean isDeviceEnabled() {
		// All checks run in order and each failure overwrites errorInfo, so the last failing check
		// sets the message; the result is true only when none fail.
		boolean enabled = true;
        //Is Bluetooth supported on this device?
        if (mBluetoothAdapter == null) {
        	DebugLog.i(TAG, "BLUETOOTH NOT SUPPORTED ON THIS DEVICE!");
			errorInfo = context.getString(R.string.bluetooth_not_supported_on_this_device);
        	enabled = false;
        }
        
        // The null test guards the isEnabled call, since a missing adapter was already reported
        // above.
        if( mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled() ){
			DebugLog.i(TAG, "Bluetooth not enabled");
			errorInfo = context.getString(R.string.bluetooth_not_enabled);
			enabled = false;
		}

		//Android 12: requires additional permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions from API 31; missing
			// either one fails the check.
			if (ActivityCompat.checkSelfPermission(ElvalioApplication.get(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(ElvalioApplication.get(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				DebugLog.i(TAG, "Android 12: Bluetooth permission for not enabled");
				errorInfo = ElvalioApplication.get().getString(R.string.bluetooth_not_enabled);
				enabled = false;
			}
		}

		return enabled;
	}
	
	@Override
	public String getErrorInfo() {
    	return errorInfo;
	}

	@Override
	public void startForWorkout(ArrayList<ActiveSensor> activeSensors, int activityType) {
		DebugLog.i(TAG, "startForWorkout");
		
		// A null list leaves the device idle.
		if( activeSensors == null )
			return;
		
		// mBluetoothAdapter must be non-null here, which isDeviceEnabled confirms; because connect
		// cancels the previous connection before replacing it, only the connection for the last
		// BPM sensor in the list is kept in bluetoothConnection.
		for( int i=0; i<activeSensors.size(); ++i ){
			ActiveSensor sensor = activeSensors.get(i);
			if( sensor.getType() == SensorTypes.SENSOR_TYPE_BPM ){
				mDevice = mBluetoothAdapter.getRemoteDevice(sensor.getSensorId());
				connect();
			}
		}
		
	}

	@Override
	public void connect() { 
	    // Requires mDevice set by startForWorkout; an existing connection is cancelled first
	    // because after the assignment it can no longer be reached.
	    if( bluetoothConnection != null ){
	    	bluetoothConnection.cancel();
	    }
	    // Initialize the BluetoothConnection to perform bluetooth connections
		bluetoothConnection = new BluetoothConnection(context, mDevice, mHandler);
        if( getConnectionState() == 0 ){
     	    // Start connection services
         	bluetoothConnection.start();
        }
	}
	
	@Override
	public void disconnect() {
		DebugLog.i(TAG, "disconnect() called:");
		// The connection object is kept after cancel, so getConnectionState still queries it and a
		// later connect cancels it again before replacing it.
		if( bluetoothConnection != null ){
    		bluetoothConnection.cancel();
    	}
		connected = false;
		return;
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
	public void reconnectLostSensor(ActiveSensor activeSensor) {
		// Only logs; no reconnection is attempted here.
		DebugLog.i(TAG, "reconnectLostSensor");	
	}

	@Override
	public void retryConnection() {
		DebugLog.i(TAG, "retryConnection()");
	}
	
	/**
	 * The Handler that gets information back from the BluetoothConnection
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        
	        // Only codes 4 and 5 are handled and others are ignored; code 4 just logs, and code 5
	        // makes isConnected false until getBPM sees another positive reading.
	        switch (msg.what) {
                case 4:
                    DebugLog.i(TAG, "Connect received");
                    break;
               case 5:
                   DebugLog.i(TAG, "Disconnect received");
                   if( connected ){
                       connected = false;
                   }
                   break;
	        }
	    }
	};
	
	
	@Override
	public int getConnectionType() {
		return 2;
	}

	@Override
	public String getDeviceName() {
		// The log tag doubles as the device name, so both read "BTDevice".
		return TAG;
	}

	@Override
	public boolean doesSupportSensorType(int activityType) {
		// Only activity type 1 is reported as supported; any other value returns false.
		if( activityType == 1 )
			return true;
		return false;
	}

	@Override
	public boolean doesSupportGPS() {
		return false;
	}

	@Override
	public boolean doesSupportBPM() {
		return true;
	}

	@Override
	public boolean doesSupportCadence() {
		return false;
	}

	@Override
	public boolean doesSupportSpeed() {
		return false;
	}

	@Override
	public boolean doesSupportPower() {
		return false;
	}

	@Override
	public boolean doesSupportPedometerStepsCount() {
		return false;
	}

	@Override
	public boolean doesSupportDistance() {
		return false;
	}

	@Override
	public boolean doesSupportLocation() {
		return false;
	}

	@Override
	public BPMItem getBPM() {
		BPMItem bpm = new BPMItem();
		// With no connection or a non-positive reading the flags stay as they were and the item
		// holds that value; a reading of 72 sets both flags and returns an item holding 72.
		int dataValue = 0;
		
		if( bluetoothConnection != null ){
			dataValue = bluetoothConnection.getLastBPMReading();
		}

		// Polling marks the device connected: only disconnect or handler code 5 clear connected,
		// and hasReceivedSensorData is not reset anywhere.
		if( dataValue > 0 ){
			connected = true;
            hasReceivedSensorData = true;
		}
		
		DebugLog.i(TAG, "BPM: "+dataValue);
		
		bpm.setDataValue( dataValue );
		return bpm;
	}

	@Override
	public CadenceItem getCadence() {
		// Unsupported measurements return null, matching the false doesSupport answers, so callers
		// must check support before dereferencing.
		return null;
	}

	@Override
	public SpeedItem getSpeed() {
		return null;
	}

	@Override
	public PowerItem getPower() {
		return null;
	}

	@Override
	public StepsCountItem getPedometerStepsCount() {
		return null;
	}

	@Override
	public DistanceItem getDistance() {
		return null;
	}

	@Override
	public LocationItem getLocation() {
		return null;
	}

	/**
	 * Wheel, GPS and speed settings are accepted with no effect, since this device supplies none
	 * of those readings.
	 */
	@Override
	public void setBikeWheelCircumferenceInFeet(float circumfrence) {
	}

	@Override
	public void setGPSAccuracyFilter(int meters) {
	}

	@Override
	public void setGPSSmoothingWindow(int seconds) {
	}

	@Override
	public void setReasonableSpeedFilter(float speed) {
	}

	public void raiseGPSAccuracyFilter() {
	}

	@Override
	public void setBPMActive(boolean active) {
		this.bpmActive = active;
	}

	@Override
	public void setCadenceActive(boolean active) {
		this.cadenceActive = active;
	}

	@Override
	public void setSpeedActive(boolean active) {
		this.speedActive = active;
	}

	@Override
	public void setPowerActive(boolean active) {
		this.powerActive = active;
	}

	@Override
	public void setPedometerActive(boolean active) {
		this.pedometerActive = active;
	}

	@Override
	public void setDistanceActive(boolean active) {
		this.distanceActive = active;
	}

	@Override
	public void setLocationActive(boolean active) {
		this.locationActive = active;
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

}
