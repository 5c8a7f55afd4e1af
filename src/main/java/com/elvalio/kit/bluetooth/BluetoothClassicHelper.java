/*
 * Classifies classic Bluetooth devices by case-sensitive substring matches on the device name, and
 * derives pairing hints, descriptions and integer type codes from the same two name checks. Each
 * classifier reruns those checks, so each call logs again. A name that matches both substrings is
 * always treated as the first match. verifyBLE looks at the device class instead of the name.
 */
package com.elvalio.kit.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.elvalio.kit.development.DebugLog;

public class BluetoothClassicHelper {
    private final static String TAG = BluetoothClassicHelper.class.getSimpleName();

    // Methods
    public static String getPairingMessageForDevice(BluetoothDevice device) {
        String msg;
        if (verifyPolar(device)) {
            msg = "Pairing Polar: Use Pairing Code '0000'";
        } else if (verifyZephyr(device)) {
            msg = "Pairing Zephyr: Use Pairing Code '1234'";
        } else {
            msg = "Unknown Device: try '0000' or '1234'";
        }
        return msg;
    }
    
    public static String getInfo(BluetoothDevice device) {
        // A null name or address is formatted as the text "null" rather than throwing, but a null
        // device throws.
        return String.format("%s %s", device.getName(), device.getAddress());
    }

    public static String getSensorDescription(BluetoothDevice device) {
        if (verifyPolar(device)) {
            return "Polar Wearlink+";
        } else if (verifyZephyr(device)) {
            return "Zephyr HxM";
        }
        return "Unknown";
    }

    /**
     * Returns 1 for either recognised name and -1 otherwise, including for a null device or a null
     * name.
     */
    public static int getSensorType(BluetoothDevice device) {
        if (verifyPolar(device) || verifyZephyr(device)) {
            return 1;
        }
        return -1;
    }
    /**
     * Unlike getSensorType, this tells the two names apart: 2 for the first check, 5 for the
     * second, and -1 when neither matches.
     */
    public static int getSensorConnectionType(BluetoothDevice device) {
        if (verifyPolar(device)) {
            return 2;
        }
        else if (verifyZephyr(device)) {
            return 5;
        }
        return -1;
    }
    // Verify Devices
    public static boolean verifyBluetoothClassicDevice(BluetoothDevice device) {
        // Unlike the name checks, this dereferences the device directly, so a null device throws
        // here, while a null name is logged and rejected before the checks run.
        if (device.getName() == null) {
            DebugLog.e(TAG, "Device.getName() returning null!");
            return false;
        }
        if (verifyPolar(device)) {
            return true;
        }
        if (verifyZephyr(device)) {
            return true;
        }
        return false;
    }
    public static boolean verifyPolar(BluetoothDevice d) {
        boolean is_polar = false;
        if (d != null && d.getName() != null) {
            // The match succeeds wherever this text appears in the name.
            if (d.getName().contains("Polar iWL")) {
                DebugLog.i(TAG, "This device is a polar device");
                is_polar = true;
            } else {
                DebugLog.i(TAG, "This device is not a polar device");
            }
        }
        return is_polar;
    }
    public static boolean verifyZephyr(BluetoothDevice d) {
        boolean is_zephyr = false;
        if (d != null && d.getName() != null) {
            if (d.getName().contains("HXM")) {
                DebugLog.i(TAG, "This device is a zephyr device");
                is_zephyr = true;
            } else {
                DebugLog.i(TAG, "This device is not a zephyr device");
            }
        }
        return is_zephyr;
    }
    public static boolean verifyBLE(BluetoothDevice d) {
        boolean is_ble = false;
        if (d != null && d.getName() != null) {
            // Only a major device class of zero is accepted, and a null device or null name yields
            // false without the class being read.
            if (d.getBluetoothClass().getMajorDeviceClass() == 0x0000) {
                DebugLog.i(TAG, "This device is BLE compatible");
                is_ble = true;
            } else {
                DebugLog.i(TAG, "This device is not BLE");
            }
        }
        return is_ble;
    }
}
