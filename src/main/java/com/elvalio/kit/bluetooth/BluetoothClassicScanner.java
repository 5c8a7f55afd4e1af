package com.elvalio.kit.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elvalio.kit.development.DebugLog;

import java.lang.reflect.Method;
import java.util.Set;

public class BluetoothClassicScanner extends BluetoothScanner {
    private final static String TAG = BluetoothClassicScanner.class.getSimpleName();

    // Broadcast Receiver
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getAddress() == null) {
                    DebugLog.e(TAG, "Device Action Found: address is null!");
                    return;
                }
                DebugLog.i(TAG, "Action Found: Device info: " + BluetoothClassicHelper.getInfo(device));
                if (BluetoothClassicHelper.verifyBluetoothClassicDevice(device)) {
                    onDeviceFound(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                onDiscoveryFinished();
            }
        }
    };

    // Constructor
    public BluetoothClassicScanner(Context ctx, BluetoothScannerListener listener) {
        super(ctx, listener);
    }

    // Helpers
    private void register() {
        // Register the BroadcastReceiver

        // Information about device discovery
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Each call registers again, and only unregister removes the receiver, so every start
        // needs a matching cancelScan.
        context.registerReceiver(mReceiver, filter);

        // Finished device discovery
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(mReceiver, filter);
    }
    private void unregister() {
        try {
            // Throws IllegalArgumentException when the receiver is not registered, such as
            // cancelScan without a prior start. That case is only logged.
            context.unregisterReceiver(mReceiver);
        }
        catch (IllegalArgumentException e) {
            DebugLog.e(TAG, "IllegalArgumentException: " + e);
        }
    }

    // Scanner Methods
    @Override
    public void destroy() {
        // The receiver is not unregistered here; that happens only in cancelScan.
        super.destroy();
    }

    @Override
    public void startScanningAllDevices() {
        // The receiver is registered before discovery starts so early results are caught. With a
        // null adapter it is still registered.
        DebugLog.i(TAG, "startScanningAllDevices()");
        // Register for broadcasts when a device is discovered
        register();

        // Start Scan
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            // A discovery already in progress is cancelled so startDiscovery begins a new one.
            bluetoothAdapter.cancelDiscovery();
        }
        if (bluetoothAdapter != null) {
            bluetoothAdapter.startDiscovery();
        }
    }

    @Override
    public void cancelScan() {
        DebugLog.i(TAG, "cancelScan()");
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        unregister();
    }

    @Override
    public void retrievePairedDevices() {
        // Get paired devices
        if (bluetoothAdapter != null) {
            // Paired devices pass the same name filter as discovered ones and are reported through
            // onDeviceFound.
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            // If there are paired devices
            if (pairedDevices.size() > 0) {
                // Loop through paired devices
                for (BluetoothDevice d : pairedDevices) {
                    if (BluetoothClassicHelper.verifyBluetoothClassicDevice(d)) {
                        onDeviceFound(d);
                    }
                }
            }
        }
    }

    @Override
    public boolean createBond(BluetoothDevice device) {
        boolean bonded = false;
        try {
            // createBond is invoked reflectively
            Method createBond = device.getClass().getMethod("createBond");
            // Any exception, including a null result on unboxing, leaves bonded false and calls
            // onBondingFailed. Success calls onDeviceBonded right away, not on a bond-state
            // change.
            bonded = (Boolean) createBond.invoke(device);
            DebugLog.i(TAG, "bonded: " + bonded);
        } catch (Exception e) {
            DebugLog.e(TAG, "isDeviceSupported(): Exception: " + e);
        }
        if (bonded) {
            onDeviceBonded(device);
        } else {
            onBondingFailed("Device failed to pair.");
        }
        return bonded;
    }

    @Override
    public boolean removeBond(BluetoothDevice device) {
        boolean bonded = false;
        try {
            // removeBond is not public API, so it is invoked reflectively
            Method removeBond = device.getClass().getMethod("removeBond");
            // bonded holds the removeBond result here. No listener callback is made either way.
            bonded = (Boolean) removeBond.invoke(device);
            DebugLog.i(TAG, "bonded: " + bonded);
        } catch (Exception e) {
            DebugLog.e(TAG, "isDeviceSupported(): Exception: " + e);
        }
        return bonded;
    }

    @Override
    public void startScanningForSensorType(int sensorType) { }

    @Override
    public void cancelBonding() { }

    @Override
    public ScannerId getScannerId() {
        return ScannerId.BLUETOOTH_SCANNER_CLASSIC;
    }
}
