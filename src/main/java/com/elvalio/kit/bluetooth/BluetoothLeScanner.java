/*
 * Runs filtered Bluetooth LE scans with the platform's android.bluetooth.le scanner and passes
 * each found device to the base class, which forwards it to the listener. Both start methods first
 * post a delayed "discovery finished" report, then rebuild the shared filter list, stop any scan
 * still running under the previous callback, and start a low-latency scan with a new callback.
 * Bonding is reduced to bookkeeping: createBond reports the device as bonded at once, while
 * removeBond and cancelBonding do nothing.
 */
package com.elvalio.kit.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;

import com.elvalio.kit.development.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothLeScanner extends BluetoothScanner implements BluetoothAdapter.LeScanCallback {
	
	private static final String TAG = "BluetoothLeScanner"; 
	
	/**
	 * 10000 ms, so listeners get onDiscoveryFinished 10 s after each start call, whether or not
	 * any device was found.
	 */
	private static final long SCAN_PERIOD = 10000; // timeout after 10 seconds of scanning
	
	/**
	 * A Handler built without a Looper argument binds to the constructing thread's Looper, so this
	 * scanner must be created on a thread that has one; the delayed finish report then runs on
	 * that thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Kept so cancelScan can pass stopScan the same callback instance that started the scan;
	 * stopScan identifies the scan by that instance.
	 */
	private ScanCallback leScanCallback;
	private android.bluetooth.le.BluetoothLeScanner newApiScanner;
	private ScanSettings settings;
	private ArrayList<ScanFilter> filters;
	
	BluetoothLeScanner(Context context, BluetoothScannerListener listener) {
		super(context, listener);
		
		// With no Bluetooth hardware the adapter is null, and the scanner and settings stay null.
		// getBluetoothLeScanner also returns null while Bluetooth is off, which is why
		// ensureScanner tries again later.
		if (bluetoothAdapter != null) {
			newApiScanner = bluetoothAdapter.getBluetoothLeScanner();
			settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
		}
		filters = new ArrayList<ScanFilter>();
	}

	/**
	 * Fetches the scanner lazily if it was unavailable at construction. A false result makes the
	 * start methods skip startScan, although the finish timer has already been posted.
	 */
	private boolean ensureScanner() {
		if (newApiScanner == null && bluetoothAdapter != null) {
			newApiScanner = bluetoothAdapter.getBluetoothLeScanner();
		}
		return newApiScanner != null;
	}

	@Override
	public void retrievePairedDevices() {
		// do nothing
	}
	
	// all nearby devices
	public void startScanningAllDevices() {
		// Reports the discovery as finished after a pre-defined scan period.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onDiscoveryFinished();
			}
		}, SCAN_PERIOD);
		

		// start from an empty filter list so earlier scans don't leak into this one
		filters.clear();
		ScanFilter filter = null;
		// The platform reports a result that matches any one of the filters in the list, so these
		// five filters widen the scan rather than narrow it.
		filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(BleConstants.HEART_SERVICE.toString())).build();
		filters.add(filter);
		filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(BleConstants.CYCLING_SPEEDCADENCE_SERVICE.toString())).build();
		filters.add(filter);
		filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(BleConstants.RUNNING_SPEEDCADENCE_SERVICE.toString())).build();
		filters.add(filter);
		filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(BleConstants.CYCLING_POWER_SERVICE.toString())).build();
		filters.add(filter);
		filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(BleConstants.WAHOO_FITNESS_EQUIPMENT_SERVICE.toString())).build();
		filters.add(filter);
		// This must run before leScanCallback is reassigned below. Afterwards stopScan would
		// receive the new callback and could no longer stop the old scan.
		cancelScan();
		leScanCallback = new ScanCallback() {
		    @Override
		    public void onScanResult(int callbackType, ScanResult result) {
		            BluetoothDevice dev = result.getDevice();
		    		onDeviceFound(dev);
		    }
		    @Override
		    public void onBatchScanResults(List<ScanResult> results) {
		    	// Batched results are only logged, never forwarded to the listener.
		    	for (ScanResult sr : results) {
		    		DebugLog.d(TAG, "onScanResults: " + sr );
		    	}
		    }
		    @Override
		    public void onScanFailed(int errorCode) {
		    	// A failed scan is only logged; the listener still gets the timed finish report.
		    	DebugLog.e(TAG, "onScanFailed: " + errorCode );
		    }

		};
		// Each start stops the previous scan before replacing leScanCallback.
		if (ensureScanner()) {
			newApiScanner.startScan(filters, settings, leScanCallback);
		}
	}
	
	public void startScanningForSensorType(int sensorId) {
		// Reports the discovery as finished after a pre-defined scan period.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onDiscoveryFinished();
			}
		}, SCAN_PERIOD);



		
		// start from an empty filter list so earlier scans don't leak into this one
		filters.clear();
		ScanFilter filter = null;
		// Here the old scan is stopped before the filters are built. The order does not matter,
		// because the filters are only read by startScan.
		cancelScan();
		//scan for just the specified type
		UUID[] suuids = BleConstants.serviceUUIDsForSensorType(sensorId);
		// If serviceUUIDsForSensorType returns an empty array, the list stays empty, and the
		// platform then scans without filtering.
		for (UUID suuid : suuids) {
			filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(suuid.toString())).build();
			filters.add(filter);
		}
		
		leScanCallback = new ScanCallback() {
		    @Override
		    public void onScanResult(int callbackType, ScanResult result) {
		            BluetoothDevice dev = result.getDevice();
		            // process the result...
		    		onDeviceFound(dev);
		    }
		    @Override
		    public void onBatchScanResults(List<ScanResult> results) {
		    	for (ScanResult sr : results) {
		    		DebugLog.d(TAG, "onScanResults: " + sr );
		    	}
		    }
		    @Override
		    public void onScanFailed(int errorCode) {
		    	DebugLog.e(TAG, "onScanFailed: " + errorCode );
		    }

		};
		if (ensureScanner()) {
			newApiScanner.startScan(filters, settings, leScanCallback);
		}
		
		
	}

	/**
	 * Does nothing if no scan has started or no scanner is available. The callback is kept after
	 * stopping, so repeated calls are harmless.
	 */
	public void cancelScan() {
		if (leScanCallback != null && newApiScanner != null) {
			newApiScanner.stopScan(leScanCallback);
		}
	}

	public void cancelBonding() {
		// do nothing
	}

	/**
	 * Calls the listener's onDeviceBonded synchronously, before returning true, without starting
	 * any pairing.
	 */
	public boolean createBond(BluetoothDevice device) {
		onDeviceBonded(device);
		return true;
	}

	public boolean removeBond(BluetoothDevice device) {
		// do nothing
		return true;
	}

	public ScannerId getScannerId() {
		return ScannerId.BLUETOOTH_SCANNER_LE;
	}

	/**
	 * Legacy LeScanCallback entry point; it ignores rssi and scanRecord and forwards the device
	 * like onScanResult does.
	 */
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		DebugLog.i(TAG, "device: " + device);
		onDeviceFound(device);
	}

}
