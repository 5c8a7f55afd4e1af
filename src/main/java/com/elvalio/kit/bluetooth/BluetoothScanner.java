/*
 * Abstract base for device scanners. The constructor stores the application context and the system
 * Bluetooth adapter, and subclasses implement the scan and bond operations. Subclasses report
 * events through the package-private on* helpers, which tag each event with getScannerId and
 * forward it to the current listener. After destroy, or setListener(null), events are silently
 * dropped. getLeScanner is the factory and returns null on devices without BLE support.
 */
package com.elvalio.kit.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.elvalio.kit.development.DebugLog;

public abstract class BluetoothScanner {
	
	private static final String TAG = "BluetoothScanner";
	
	public interface BluetoothScannerListener {
		public void onDeviceFound( ScannerId scannerName, BluetoothDevice device );
		public void onDiscoveryFinished( ScannerId scannerName );
		public void onDeviceBonded( ScannerId scannerName, BluetoothDevice device );
		public void onBondingFailed( ScannerId scannerName, String devAddress );
	};
	
	public enum ScannerId {
		BLUETOOTH_SCANNER_LE, BLUETOOTH_SCANNER_CLASSIC
	}
    
    /**
     * Package-private so subclasses can use it. It is null on hardware without Bluetooth, so
     * subclasses must check it before use.
     */
    BluetoothAdapter bluetoothAdapter;
    Context context;
    
    private BluetoothScannerListener listener;
    
    BluetoothScanner(Context ctx, BluetoothScannerListener listener) {
    	// Keeping the application context rather than the caller's avoids holding an Activity
    	// alive for as long as the scanner exists.
    	this.context = ctx.getApplicationContext();
    	this.listener = listener;
		BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bm.getAdapter();
    }
    
    public void setListener( BluetoothScannerListener listener ) {
    	this.listener = listener;
    }
    
    public void destroy() {
    	listener = null;
    }
    
    abstract public ScannerId getScannerId();
    
    abstract public void retrievePairedDevices();
    
    abstract public void startScanningAllDevices();
    
    abstract public void startScanningForSensorType(int sensorId);
    
    abstract public void cancelScan();
    
    abstract public void cancelBonding();
    
    abstract public boolean createBond( BluetoothDevice device );
    
    abstract public boolean removeBond( BluetoothDevice device );
    
    /**
     * Returns null when the BLE system feature is missing, so callers must check the result before
     * use.
     */
    public static BluetoothScanner getLeScanner(Context context, BluetoothScannerListener listener) {
    	if (BluetoothLeService.checkStandardLeSupport(context)) {
    		return new BluetoothLeScanner(context, listener);    		
    	} else {
    		DebugLog.e(TAG, "This device does not support any BLE functionality!");
    		return null;
    	}
    	
	}
    
    /**
     * The null check turns events that arrive after destroy into no-ops instead of exceptions.
     */
    void onDeviceFound(BluetoothDevice device) {
    	if (listener != null) listener.onDeviceFound(this.getScannerId(), device);
    }
    
    void onDiscoveryFinished() {
    	if (listener != null) listener.onDiscoveryFinished(this.getScannerId());
    }
    
    void onDeviceBonded(BluetoothDevice device) {
    	if (listener != null) listener.onDeviceBonded(this.getScannerId(), device);
    }
    
    void onBondingFailed(String deviceAddress) {
    	if (listener != null) listener.onBondingFailed(this.getScannerId(), deviceAddress);
    }
	
}
