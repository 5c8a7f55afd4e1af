/*
 * Holds GATT service and characteristic UUIDs as package-private constants and maps an integer
 * sensor type to the service UUIDs a scan should look for, building a fresh array on every call.
 */
package com.elvalio.kit.bluetooth;

import java.util.UUID;

@SuppressWarnings("UnusedDeclaration")
class BleConstants {

    /**
     * The first five service and characteristic pairs use the Bluetooth base UUID, with the 16-bit
     * assigned number in the first group; the last pair uses a full 128-bit UUID of its own.
     */
    static final UUID HEART_SERVICE                                 = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
    static final UUID HEART_RATE_MEASUREMENT_CHAR                   = UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb");

    static final UUID BATTERY_SERVICE                               = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_CHAR                                  = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    static final UUID CYCLING_SPEEDCADENCE_SERVICE                  = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    static final UUID CYCLING_SPEEDCADENCE_CHAR                     = UUID.fromString("00002A5B-0000-1000-8000-00805f9b34fb");

    static final UUID RUNNING_SPEEDCADENCE_SERVICE                  = UUID.fromString("00001814-0000-1000-8000-00805f9b34fb");
    static final UUID RUNNING_SPEEDCADENCE_CHAR                     = UUID.fromString("00002A53-0000-1000-8000-00805f9b34fb");

    static final UUID CYCLING_POWER_SERVICE                         = UUID.fromString("00001818-0000-1000-8000-00805f9b34fb");
    static final UUID CYCLING_POWER_CHAR                            = UUID.fromString("00002A63-0000-1000-8000-00805f9b34fb");

    static final UUID WAHOO_FITNESS_EQUIPMENT_SERVICE               = UUID.fromString("A026EE07-0A7D-4AB3-97FA-F1500F9FEB8B");
    static final UUID WAHOO_FITNESS_EQUIPMENT_CHAR                  = UUID.fromString("A026E01D-0A7D-4AB3-97FA-F1500F9FEB8B");

    /**
     * Types 2, 3 and 5 share the cycling speed-and-cadence service, type 4 yields a two-element
     * array with the cycling power service first, and type 6 yields the running service. Any other
     * value, negatives included, falls through the switch to the heart service, so the result is
     * never empty.
     */
    static UUID[] serviceUUIDsForSensorType(int sensorType) {

        switch (sensorType) {
            case 2:
            case 3:
            case 5:
                return new UUID[] { CYCLING_SPEEDCADENCE_SERVICE };
            case 4:
                return new UUID[] { CYCLING_POWER_SERVICE, WAHOO_FITNESS_EQUIPMENT_SERVICE };
            case 6:
                return new UUID[] { RUNNING_SPEEDCADENCE_SERVICE };
        }
        // Any other sensor type is treated as heart rate
        return new UUID[] { HEART_SERVICE };
    }
}
