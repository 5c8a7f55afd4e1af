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

    // Device being bonded while the bond-state receiver is registered, else null
    private BluetoothDevice mBondingDevice;

    // Bond-state receiver, registered only while a bond is pending
    private final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                return;
            }
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null || mBondingDevice == null
                    || !mBondingDevice.getAddress().equals(device.getAddress())) {
                return;
            }
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            if (state == BluetoothDevice.BOND_BONDED) {
                unregisterBond();
                onDeviceBonded(device);
            } else if (state == BluetoothDevice.BOND_NONE) {
                unregisterBond();
                onBondingFailed("Device failed to pair.");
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
    private void unregisterBond() {
        if (mBondingDevice != null) {
            mBondingDevice = null;
            context.unregisterReceiver(mBondReceiver);
        }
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
        // The discovery receiver is not unregistered here; that happens only in cancelScan.
        unregisterBond();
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
            // onBondingFailed. On success, onDeviceBonded or onBondingFailed follows the
            // bond-state change, or onDeviceBonded at once when the device is bonded already.
            unregisterBond();
            context.registerReceiver(mBondReceiver,
                    new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            mBondingDevice = device;
            bonded = (Boolean) createBond.invoke(device);
            DebugLog.i(TAG, "bonded: " + bonded);
        } catch (Exception e) {
            DebugLog.e(TAG, "isDeviceSupported(): Exception: " + e);
        }
        if (!bonded) {
            unregisterBond();
            onBondingFailed("Device failed to pair.");
        } else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            // Bonding already finished, so no later state change reports it.
            unregisterBond();
            onDeviceBonded(device);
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
    public void cancelBonding() {
        // A bond that completes after the user cancelled is not reported.
        unregisterBond();
    }

    @Override
    public ScannerId getScannerId() {
        return ScannerId.BLUETOOTH_SCANNER_CLASSIC;
    }
}
