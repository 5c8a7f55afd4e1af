/*
 * Connects a Zephyr heart-rate strap over classic Bluetooth and reports its heart rate through the
 * app's device interface; the other metrics report as unsupported. startForWorkout takes the
 * address of the BPM sensor, and connect() starts a thread that keeps building BTClient objects
 * until one connects or disconnect() is called; both sides synchronize on the device object. Once
 * connected, ConnectedListener attaches a packet listener that stamps the shared last-packet time
 * and posts heart rate and speed as handler messages. The handler copies those values into fields
 * that getBPM reads, and getBPM zeroes the rate when no packet has come for 12 seconds.
 */
package com.elvalio.kit.sensors.device;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.ActivityCompat;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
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

import zephyr.android.HxMBT.BTClient;
import zephyr.android.HxMBT.ConnectListenerImpl;
import zephyr.android.HxMBT.ConnectedEvent;
import zephyr.android.HxMBT.ZephyrPacketArgs;
import zephyr.android.HxMBT.ZephyrPacketEvent;
import zephyr.android.HxMBT.ZephyrPacketListener;
import zephyr.android.HxMBT.ZephyrProtocol;

public class ZephyrDevice implements ElvalioDeviceInterface {

	private static final String TAG = "ZephyrDevice";

	/**
	 * The keys and message codes pair the bundles built in ConnectedListener with the cases in
	 * handleMessage, so each key must match on both sides and the two codes must differ.
	 */
	private static final String HEART_RATE_KEY = "hr_key";
	private static final String INSTANT_SPEED_KEY = "instant_speed_key";
	private static final int HEART_RATE = 0x100;
	private static final int INSTANT_SPEED = 0x101;

	private String errorInfo;

	private BluetoothDevice mDevice;
	private BluetoothAdapter mBluetoothAdapter;

	private BTClient zephyrClient;
	private ConnectedListener connListener;

	/**
	 * Static, so every instance shares one timestamp. It stays 0 until the first packet arrives,
	 * so checkZephyrConnectionStatus treats the strap as silent until then.
	 */
	private static long lastPacketReceivedTime;
	/**
	 * In milliseconds: 12000 ms is the 12 seconds named in the log message.
	 */
	private static final long MAXIMUM_TIME_BETWEEN_PACKETS = 12000;

	private boolean connected = false;
	private boolean hasReceivedSensorData = false;

	private boolean bpmActive;
	private boolean cadenceActive;
	private boolean speedActive;
	private boolean distanceActive;
	private boolean locationActive;
	private boolean pedometerActive;
	private boolean powerActive;

	private int zephyrHeartRate = 0;
	private double zephyrInstantSpeed = 0;

	/**
	 * Volatile, so the connect thread sees disconnect()'s write at its next loop check even though
	 * disconnect() writes it before taking the lock.
	 */
	private volatile boolean disconnected = false;

	/**
	 * A Handler built with no Looper binds to the thread that creates this device, so
	 * handleMessage runs there and updates the fields that getBPM reads.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HEART_RATE:
				zephyrHeartRate = msg.getData().getInt(HEART_RATE_KEY);
				DebugLog.i(TAG, "Zephyr Heart Rate Info is " + zephyrHeartRate);
				break;
			case INSTANT_SPEED:
				zephyrInstantSpeed = msg.getData().getDouble(INSTANT_SPEED_KEY);
				DebugLog.i(TAG, "Zephyr Speed Info is: " + zephyrInstantSpeed);
				break;
			}
		}
	};

	ZephyrDevice(Context context) {
		 BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	     mBluetoothAdapter = bluetoothManager.getAdapter();
	}

	/**
	 * It checks that the adapter is on and, on Android 12 and later, that both scan and connect
	 * permissions are granted. It sets connected only when both checks pass, without opening any
	 * link; on failure errorInfo holds the reason.
	 */
	public boolean connectAccessory() {
		DebugLog.i(TAG, "connectAccessory() called:");

		if (!mBluetoothAdapter.isEnabled()) {
			connected = false;
			errorInfo = ElvalioApplication.get().getString(R.string.bluetooth_not_enabled_please_enable);
			return false;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
				(ActivityCompat.checkSelfPermission(ElvalioApplication.get(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
				||
				ActivityCompat.checkSelfPermission(ElvalioApplication.get(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
		){
			DebugLog.i(TAG, "Android 12: Bluetooth permission for not enabled");
			errorInfo = ElvalioApplication.get().getString(R.string.bluetooth_not_enabled);
			return false;
		}

		connected = true;
		return true;
	}

	@Override
	public boolean isDeviceEnabled() {
		// Each failing check clears result. The permission check runs even after an adapter
		// failure, so errorInfo keeps the message of the last check that failed.
		boolean result = true;
		if (mBluetoothAdapter == null) {
			DebugLog.i(TAG, "BLUETOOTH NOT SUPPORTED ON THIS DEVICE!");
			errorInfo = ElvalioApplication.get().getString(R.string.bluetooth_not_supported_on_this_device);
			result = false;
		}

		else if (!mBluetoothAdapter.isEnabled()) {
			DebugLog.i(TAG, "Bluetooth not enabled");
			errorInfo = ElvalioApplication.get().getString(R.string.bluetooth_not_enabled);
			result = false;
		}

		//in API 31, it seems I need to had these other checks
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
				(ActivityCompat.checkSelfPermission(ElvalioApplication.get(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
				||
				ActivityCompat.checkSelfPermission(ElvalioApplication.get(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
		){
			DebugLog.i(TAG, "Android 12: Bluetooth permission for not enabled");
			errorInfo = ElvalioApplication.get().getString(R.string.bluetooth_not_enabled);
			result = false;
		}

		return result;
	}

	@Override
	public String getErrorInfo() {
		return errorInfo;
	}

	@Override
	public void startForWorkout(ArrayList<ActiveSensor> sensors, int workoutType) {
		DebugLog.i(TAG, "startForWorkout");

		if(sensors == null)
			return;

		// Each entry of BPM type sets mDevice from its id and calls connect(); entries of other
		// types are skipped.
		for(int i = 0; i < sensors.size(); i++) {
			ActiveSensor activeSensor = sensors.get(i);
			if(activeSensor.getType() == SensorTypes.SENSOR_TYPE_BPM) {
				mDevice = mBluetoothAdapter.getRemoteDevice(activeSensor.getSensorId());
				connect();
			}
		}
	}

	@Override
	public void connect() {
		DebugLog.i(TAG, "connect() : running connection in a thread");
		// Cleared before the thread starts, so the retry loop runs again after an earlier
		// disconnect().
		disconnected = false;

		Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // This lock is taken on the device, the same monitor that disconnect() takes.
                synchronized(ZephyrDevice.this) {
                    // The loop ends when a client reports connected, because zephyrClient then
                    // stays non-null, or when disconnected is set. Each failed pass drops its
                    // client and waits up to 2 seconds before building a new one.
                    while(!disconnected && zephyrClient == null) {
                        zephyrClient = new BTClient(mBluetoothAdapter, mDevice.getAddress());
                        connListener = new ConnectedListener(mHandler);
                        zephyrClient.addConnectedEventListener(connListener);
                        if (zephyrClient.IsConnected()) {
                            DebugLog.i(TAG, "Starting Connection");
                            zephyrClient.start();
                        } else {
                            DebugLog.e(TAG, "Unable To Connect");
                            zephyrClient = null;
                            try {
                                // Waiting lets go of the lock, so disconnect() need not wait.
                                ZephyrDevice.this.wait(2000);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                }
            }
		});
		t.start();
	}

	@Override
	public void disconnect() {
		DebugLog.i(TAG, "disconnect() called:");

		// Set before taking the lock, so a waiting connect loop stops at its next check instead of
		// retrying.
		disconnected = true;

		synchronized(this) {
			// zephyrClient is null if no attempt has connected or if the client was already
			// closed; then only the flags change.
			if (zephyrClient != null) {
                zephyrClient.removeConnectedEventListener(connListener);
                // The listener is removed and the client is closed.
                zephyrClient.Close();
				zephyrClient = null;
				connListener = null;
			}
		}

		connected = false;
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
	public void retryConnection() {
        DebugLog.i(TAG, "retryConnection()");
	}

	@Override
	public void reconnectLostSensor(ActiveSensor sensor) {
		DebugLog.i(TAG, "reconnectLostSensor()");
		disconnect();
		// Cleared between disconnect and connect, so hasReceivedSensorData turns true again only
		// after getBPM reads a positive rate from the new link.
		hasReceivedSensorData = false;
		connect();
	}

	// Supports Data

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
	public boolean doesSupportPower() {
		return false;
	}

	@Override
	public boolean doesSupportGPS() {
		return false;
	}

	@Override
	public boolean doesSupportSensorType(int sensorType) {
        // Only sensor type 1 is accepted; every other value returns false.
        return sensorType == 1;
	}

	// Active Metrics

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
	public void setDistanceActive(boolean isActive) {
		distanceActive = isActive;
	}

	@Override
	public void setLocationActive(boolean isActive) {
		locationActive = isActive;
	}

	@Override
	public void setPedometerActive(boolean isActive) {
		pedometerActive = isActive;
	}

	@Override
	public void setPowerActive(boolean isActive) {
		powerActive = isActive;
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
	public boolean isPowerActive() {
		return powerActive;
	}

	@Override
	public void setReasonableSpeedFilter(float val) {
		//Do nothing
	}

	@Override
	public void setBikeWheelCircumferenceInFeet(float bikeWheelCircumferenceInFeet) {
		//Do nothing
	}
	
	@Override
	public void setGPSSmoothingWindow(int gpsSmoothingWindow) {
		//Do nothing
	}
	
	public void raiseGPSAccuracyFilter() {
		//Do nothing
	}
	
	@Override
	public void setGPSAccuracyFilter(int accuracyFilterInMeters) {
		//Do nothing
	}

	// Live Data
	
	@Override
	public BPMItem getBPM() {
		BPMItem bpmItem = new BPMItem();
		// The staleness check runs first, so a rate older than 12 seconds is zeroed before it is
		// read, and the item then reports 0.
		checkZephyrConnectionStatus();

		int heartRate = zephyrHeartRate;

		// Only a positive rate marks the device connected and as having sent data; a zero reading
		// leaves both flags as they were.
		if(heartRate > 0){
			connected = true;
			hasReceivedSensorData = true;
		}

		DebugLog.i(TAG, "BPM: " + heartRate);

		bpmItem.setDataValue(heartRate);
		return bpmItem;
	}

	@Override
	public CadenceItem getCadence() {
		return null;
	}

	@Override
	public SpeedItem getSpeed() {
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

	@Override
	public PowerItem getPower() {
		return null;
	}

	@Override
	public int getConnectionType() {
		return 5;
	}
	
	public int getConnectionState() {
		return 0;
	}

	@Override
	public String getDeviceName() {
		return "ZephyrDevice";
	}

	private void checkZephyrConnectionStatus() {
		// Example: with the last packet at 1000 ms, a call at 13001 ms gives 12001 > 12000 and the
		// rate is reset to 0; a call at 13000 ms keeps it.
		if(System.currentTimeMillis() - lastPacketReceivedTime > MAXIMUM_TIME_BETWEEN_PACKETS) {
			DebugLog.i(TAG, "Zephyr packet has not been received within last " + MAXIMUM_TIME_BETWEEN_PACKETS / 1000 + " seconds. Connection Lost!");
			zephyrHeartRate = 0;
		}
	}

	/**
	 * Static, so it holds only the handler passed in and reaches the device's fields solely
	 * through handler messages.
	 */
	private static class ConnectedListener extends ConnectListenerImpl {
		private static final int HR_SPD_DIST_PACKET = 0x26;
		private HRSpeedDistPacketInfo HRSpeedDistPacket = new HRSpeedDistPacketInfo();
		private Handler _OldHandler;
		
		ConnectedListener(Handler handler) {
			super(handler, null);
			_OldHandler = handler;
		}

	 @Override
	 public void Connected(ConnectedEvent<BTClient> eventArgs) {
		DebugLog.i(TAG, "Connected to "+eventArgs.getSource().getDevice().getName());

		//Creates a new ZephyrProtocol object and passes it the BTComms object
		ZephyrProtocol _protocol = new ZephyrProtocol(eventArgs.getSource().getComms());
		//ADD the event listener to receive the ZephyrPacketEvents
		_protocol.addZephyrPacketEventListener(new ZephyrPacketListener() {
			public void ReceivedPacket(ZephyrPacketEvent eventArgs) {
				// Every packet refreshes the timestamp, whatever its message ID, so any traffic
				// keeps getBPM from zeroing the rate.
				lastPacketReceivedTime = System.currentTimeMillis();
				ZephyrPacketArgs msg = eventArgs.getPacket();

				// Packets with any other message ID are ignored beyond the timestamp update.
				if (HR_SPD_DIST_PACKET == msg.getMsgID()) {

					byte [] DataArray = msg.getBytes();

					// The mask keeps the low eight bits, so a value that arrives as a signed byte
					// such as -106 becomes 150.
					int HRate = HRSpeedDistPacket.GetHeartRate(DataArray) & 0xFF;
					// obtainMessage tags the message with the HEART_RATE code, and sendMessage
					// queues it to the handler's thread, where handleMessage stores it in
					// zephyrHeartRate.
					Message bpmMessage=_OldHandler.obtainMessage(HEART_RATE);
					Bundle  bpmBundle = new Bundle();
					bpmBundle.putInt(HEART_RATE_KEY, HRate);
					bpmMessage.setData(bpmBundle);
					_OldHandler.sendMessage(bpmMessage);

					// The speed follows the same handler path into zephyrInstantSpeed, under the
					// INSTANT_SPEED code.
					double InstantSpeed = HRSpeedDistPacket.GetInstantSpeed(DataArray);
					Message speedMessage = _OldHandler.obtainMessage(INSTANT_SPEED);
					// The speed message carries its own bundle; the handler reads only
					// INSTANT_SPEED_KEY for INSTANT_SPEED.
					Bundle speedBundle = new Bundle();
					speedBundle.putDouble(INSTANT_SPEED_KEY, InstantSpeed);
					speedMessage.setData(speedBundle);
					_OldHandler.sendMessage(speedMessage);
				}
			}
		});
	}
 }
}
