package com.elvalio.kit.bluetooth;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;

import com.elvalio.kit.development.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
public class BluetoothLeService extends Service {
	
    private final static String TAG = "BluetoothLeService";

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * One entry per (address, sensor type) pair. Created in initialize(), so connect() needs
     * initialize() to have succeeded first.
     */
    private List<BluetoothLePeripheral> mBluetoothPeripherals;
    
	/**
	 * Static so a scanner can check for BLE support before the service is bound.
	 */
	public static boolean checkStandardLeSupport(Context context) {
		boolean value = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		DebugLog.i(TAG, "checkStandardLeSupport(): " + value);
		return value;
	}

    private final IBinder mBinder = new LocalBinder();

    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly. Here close() is
        // invoked when the UI is disconnected from the Service.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                DebugLog.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        
        // On Android 12 and later, both the scan and connect runtime permissions are required.
        // Without them, a first initialize() returns false and leaves mBluetoothAdapter null,
        // which makes connect(), disconnect() and close() return early.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.i(TAG, "Android 12: Bluetooth permission for not enabled");
                return false;
            }
        }

        // Runs before the adapter check and only needs mBluetoothManager, which is non-null by
        // this point.
        loggingDump();
        
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            DebugLog.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        
        // Each successful initialize() starts a new list, so peripherals from an earlier list are
        // no longer reached by disconnect() or close().
        mBluetoothPeripherals = new ArrayList<>();

        return true;
    }

	private void loggingDump() {
		List<BluetoothDevice> gattDevices =  mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        DebugLog.i(TAG, "Checking devices connected for profile GATT");
        for (BluetoothDevice d : gattDevices) {
        	DebugLog.i(TAG, "getConnectedDevices: device connected: " + d.getName() + " " + d.getAddress());
        }
        List<BluetoothDevice> gattServerDevices =  mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
        DebugLog.i(TAG, "Checking devices connected for profile GATT SERVER");
        for (BluetoothDevice d : gattServerDevices) {
        	DebugLog.i(TAG, "getConnectedDevices: device connected: " + d.getName() + " " + d.getAddress());
        }
		
	}
	
	
    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param device The destination device.
     * @param sensorType The sensor type of the peripheral.
     * @param sensorName The sensor name of the peripheral.
     *
     * @return Return true if the connection is initiated successfully.
     */
    public boolean connect(BluetoothDevice device, int sensorType, String sensorName) {
        if (mBluetoothAdapter == null || device == null) {
            DebugLog.d(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        
        // Reuse is matched on both address and sensor type, so the same device under another
        // sensor type gets its own peripheral.
        for (BluetoothLePeripheral peripheral : mBluetoothPeripherals) {
        	if ( device.getAddress().equals(peripheral.getAddress()) && sensorType == peripheral.getSensorType() ) {
				DebugLog.d(TAG, "trying to use an existing mBluetoothGatt for connection.");
				return peripheral.connect();
			}
        }

		BluetoothLePeripheral peripheral = new BluetoothLePeripheral(this, device, sensorType, sensorName);
		// Only peripherals whose connect() returned true are kept in the list.
		if ( peripheral.connect() ) {
			DebugLog.i(TAG, "device connected, adding peripheral to service list");
			mBluetoothPeripherals.add(peripheral);
			return true;
		} else {
			DebugLog.e(TAG, "connection failed");
		}

        return false;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection on every
     * known peripheral.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null) {
            DebugLog.d(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Peripherals stay in the list after disconnect, so a later connect() reuses them.
        for (BluetoothLePeripheral peripheral : mBluetoothPeripherals) {
        	peripheral.disconnect();
        }
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
    	DebugLog.i(TAG, "close()");

        if (mBluetoothAdapter == null) {
        	DebugLog.d(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The list is not cleared here; closed peripherals stay in it and can be matched by a
        // later connect().
        for (BluetoothLePeripheral peripheral : mBluetoothPeripherals) {
        	peripheral.close();
        }
        
    }
	
}
