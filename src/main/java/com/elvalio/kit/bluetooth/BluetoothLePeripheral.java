/*
 * Connects to one Bluetooth LE sensor over GATT, turns on notifications for the single measurement
 * characteristic that matches its sensor type, parses each notified or read value, and republishes
 * the results as app broadcasts. The GATT callback drives the flow. A successful connection starts
 * service discovery, and discovery calls enableNotifications. Each characteristic value then goes
 * through broadcastCharacteristic to one of the per-profile parsers. Connection events go out
 * through broadcastUpdate with the sensor type attached, while measurements go out through
 * broadcastData as a single float. The wheel, crank, distance and zero-count fields carry state
 * from one packet to the next, so one instance tracks one sensor for one session: construct it,
 * call connect, and later disconnect and close.
 */
package com.elvalio.kit.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.sensors.CycleTire;
import com.elvalio.kit.util.UnitsUtil;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BluetoothLePeripheral {
    private static final String TAG = BluetoothLePeripheral.class.getSimpleName();

    /**
     * Action names for connection events, which carry SENSOR_TYPE_FIELD. Receivers match on these
     * exact strings, so renaming one silently breaks any filter that listens for it.
     */
    public final static String ACTION_GATT_CONNECTED           = "com.elvalio.kit.BluetoothLeService.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED        = "com.elvalio.kit.BluetoothLeService.ACTION_GATT_DISCONNECTED";
    /**
     * Measurement actions, each sent with one float under EXTRA_DATA. The speed and distance
     * actions are shared by the running, wheel, crank-derived and equipment paths.
     */
    public final static String ACTION_SPEED_DATA_AVAILABLE     = "com.elvalio.kit.BluetoothLeService.ACTION_SPEED_DATA_AVAILABLE";
    public final static String ACTION_DISTANCE_DATA_AVAILABLE  = "com.elvalio.kit.BluetoothLeService.ACTION_DISTANCE_DATA_AVAILABLE";
    public final static String ACTION_HEART_RATE_DATA_AVAILABLE = "com.elvalio.kit.BluetoothLeService.ACTION_HEART_RATE_DATA_AVAILABLE";
    public final static String ACTION_CYCLING_CADENCE_DATA_AVAILABLE = "com.elvalio.kit.BluetoothLeService.ACTION_CYCLING_CADENCE_DATA_AVAILABLE";
    public final static String ACTION_RUNNING_CADENCE_DATA_AVAILABLE = "com.elvalio.kit.BluetoothLeService.ACTION_RUNNING_CADENCE_DATA_AVAILABLE";
    public final static String ACTION_CYCLING_POWER_DATA_AVAILABLE = "com.elvalio.kit.BluetoothLeService.ACTION_CYCLING_POWER_DATA_AVAILABLE";
    /**
     * Key for the float value in measurement intents. Integer readings such as heart rate and
     * power are widened to float by broadcastData, so receivers must read a float extra.
     */
    public final static String EXTRA_DATA                      = "com.elvalio.kit.BluetoothLeService.EXTRA_DATA";
    /**
     * Key for the int sensor type; it is attached only to connection intents, not to measurement
     * intents.
     */
    public final static String SENSOR_TYPE_FIELD               = "PERIPHERAL_SENSOR_TYPE";

    /**
     * Number of consecutive zero cadence results that calcCadenceFromCrankRevs swallows before it
     * reports a zero.
     */
    private static final int kWahooCadenceZeroCountIgnore      = 5;

    private BluetoothManager mBluetoothManager;
    /**
     * Only consulted as a null guard before GATT calls; no scanning or connecting goes through it
     * here.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice bluetoothDevice;
    private Context context;

    /**
     * Set by connect and cleared by close. The enable methods and most callback branches use this
     * field rather than the callback's gatt argument, so it must be the connection that raised the
     * event.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Numeric sensor kind chosen by the caller. enableNotifications maps it to a profile,
     * CycleTire receives it for the wheel size, and connection broadcasts carry it.
     */
    private int sensorType;
    private String sensorId;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * Holds one of the three STATE_ values: connect sets connecting, and the callback sets
     * connected or disconnected.
     */
    private int mConnectionState = STATE_DISCONNECTED;

    private BLEConnectionCompat connectionCompat;

    /**
     * Read once from the profile in the constructor, so a later change to the setting only applies
     * to a new instance; it gates crank cadence parsing in processCyclingPower.
     */
    private boolean shouldUsePowerForCadence;

    // Implements callback methods for GATT events that the app cares about. For example (connection change and services discovered).
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // A successful connect marks the state, tells receivers, and then starts discovery, whose
        // result arrives in onServicesDiscovered.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A non-success status closes the GATT and broadcasts a disconnect.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    mConnectionState = STATE_CONNECTED;
                    broadcastUpdate(ACTION_GATT_CONNECTED);
                    DebugLog.i(TAG, "Connected to GATT server.");
                    // discoverServices is called while building the log message, so deleting this
                    // log statement would also stop service discovery, and no notifications would
                    // ever be enabled.
                    DebugLog.i(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    mConnectionState = STATE_DISCONNECTED;
                    DebugLog.i(TAG, "Disconnected from GATT server.");
                    broadcastUpdate(ACTION_GATT_DISCONNECTED);
                    // Closing releases the client, so reaching the sensor again needs a new
                    // connect().
                    mBluetoothGatt.close();
                }
            } else {
                // Any non-success status is treated as a lost link, whatever newState says.
                DebugLog.e(TAG, "unexpected error: " + status);
                mConnectionState = STATE_DISCONNECTED;
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
                mBluetoothGatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Status 129 ends the session through disconnect(); the platform then reports the drop
            // to onConnectionStateChange, which broadcasts it and closes the GATT.
            if (status == 129 /*GATT_INTERNAL_ERROR*/) {
                DebugLog.e(TAG, "Service discovery failed");

                disconnect();
                return;
            }
            // Check if the service discovery action was successful
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Set when the equipment service is among those discovered. Only sensor type 4
                // uses it, to pick that service's characteristic instead of the standard power
                // one.
                boolean foundWahooFitnessEquipment = false;
                // Get a list of all available services on the connected BluetoothGatt device
                List<BluetoothGattService> supportedGattServices = gatt.getServices();
                for (BluetoothGattService gattService : supportedGattServices) {
                    DebugLog.i(TAG, String.format("found service: %s", gattService.getUuid().toString()));

                    if (gattService.getUuid().equals(BleConstants.WAHOO_FITNESS_EQUIPMENT_SERVICE)) {
                        foundWahooFitnessEquipment = true;
                    }
                }
                // Runs once per successful discovery; data then arrives through
                // onCharacteristicChanged.
                enableNotifications(foundWahooFitnessEquipment);
            } else {
                DebugLog.d(TAG, "onServicesDiscovered received: " + status);
                // Any other failing status retries discovery straight away, again from inside the
                // log call, so a sensor that keeps failing keeps retrying with no limit.
                DebugLog.i(TAG, "Attempting to discoverServices: " + mBluetoothGatt.discoverServices());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Failed reads are dropped without a log; successful ones are parsed exactly like
            // notifications.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristic(characteristic);
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Every notification, from any characteristic, goes to the shared UUID dispatcher.
            broadcastCharacteristic(characteristic);
        }
    };

    /**
     * Package-private, so instances come from code in this package. It keeps the application
     * context, which lives as long as the process, for later broadcasts. A missing manager or
     * adapter is only logged.
     */
    BluetoothLePeripheral(Context context, BluetoothDevice bluetoothDevice, int sensorType, String sensorId) {
        this.context = context.getApplicationContext();
        this.bluetoothDevice = bluetoothDevice;
        this.sensorType = sensorType;
        this.sensorId = sensorId;

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                DebugLog.e(TAG, "Unable to initialize BluetoothManager.");
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            DebugLog.e(TAG, "Unable to obtain a BluetoothAdapter.");
        }

        shouldUsePowerForCadence = Profile.getInstance(context).getShouldUsePowerForCadence();
    }

    /**
     * Hardware address of the device given at construction, available before any connection.
     */
    public String getAddress() {
        return bluetoothDevice.getAddress();
    }

    public int getSensorType() {
        return sensorType;
    }

    public String getSensorId() {
        return sensorId;
    }

    /**
     * Each call builds a new BLEConnectionCompat and replaces mBluetoothGatt with what connectGatt
     * returns, passing true as its second argument. It reports true regardless of outcome; the
     * real result arrives later in mGattCallback.
     */
    public boolean connect() {
        DebugLog.d(TAG, "Trying to create a new connection.");
        connectionCompat = new BLEConnectionCompat(context);
        mBluetoothGatt = connectionCompat.connectGatt(bluetoothDevice, true, mGattCallback);

        // Set after the request is issued; the callback later moves it to connected or
        // disconnected.
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Asks the sensor to drop the link; the callback then broadcasts the drop and closes the GATT.
     * It does nothing once close() has cleared the field.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            DebugLog.d(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }


    /**
     * Releases the GATT and clears the field, which turns later disconnect and readCharacteristic
     * calls into no-ops; a second call returns early.
     */
    public void close() {
        DebugLog.i(TAG, "close()");
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Queues an asynchronous read. On success the value comes back through onCharacteristicRead
     * and is broadcast like a notification.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            DebugLog.d(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Picks one measurement stream per sensorType. Type 1 is heart rate. Types 2, 3 and 5 are
     * cycling speed/cadence. Type 4 is power, using the equipment service when discovery found it
     * and the standard power service otherwise. Type 6 is running speed/cadence. Any other value
     * enables nothing, so no data arrives.
     */
    private void enableNotifications(boolean wahooFitnessEquipmentFound) {

        switch (sensorType) {
            case 1:
                enableHeartRateNotifications(true);
                break;
            case 2:
            case 3:
            case 5:
                enableCyclingSpeedCadenceNotifications(true);
                break;
            case 4:
                if (wahooFitnessEquipmentFound) {
                    enableCyclingPowerForWahooFitnessNotifications(true);
                } else {
                    enableCyclingPowerNotifications(true);
                }
                break;
            case 6:
                enableRunningSpeedCadenceNotifications(true);
                break;
            default:
                break;
        }
    }

    /**
     * Turns on local delivery for the characteristic and then writes the notification value to its
     * configuration descriptor. Both steps are needed, because the sensor only starts sending
     * after the descriptor write.
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            DebugLog.d(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        // This is specific to notifications
        UUID uuidDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(uuidDescriptor);


        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        // The write completes asynchronously, and notifications begin once the sensor accepts it.
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Each enable method looks up its service, then its characteristic, on the connected GATT. It
     * stops with an error log at the first one that is missing, so such a sensor stays connected
     * but sends nothing.
     */
    private void enableHeartRateNotifications(boolean enable) {
        DebugLog.i(TAG, "enableHRNotification ");

        BluetoothGattService heartRateService =
                mBluetoothGatt.getService(BleConstants.HEART_SERVICE);
        if (heartRateService == null) {
            DebugLog.e(TAG, "heart rate service not found!");
            return;
        }

        BluetoothGattCharacteristic hrMeasureChar
                = heartRateService.getCharacteristic(BleConstants.HEART_RATE_MEASUREMENT_CHAR);
        if (hrMeasureChar == null) {
            DebugLog.e(TAG, "heart rate measurement characteristic not found!");
            return;
        }

        setCharacteristicNotification(hrMeasureChar, enable);
    }

    /**
     * Same lookup pattern as the heart-rate method, for the running speed/cadence characteristic.
     */
    private void enableRunningSpeedCadenceNotifications(boolean enable) {
        DebugLog.i(TAG, "enableRunningSpeedCadenceNotifications ");

        BluetoothGattService runningSpeedCadenceService =
                mBluetoothGatt.getService(BleConstants.RUNNING_SPEEDCADENCE_SERVICE);
        if (runningSpeedCadenceService == null) {
            DebugLog.e(TAG, "running speed/cadence service not found!");
            return;
        }

        BluetoothGattCharacteristic runningSpeedCadenceMeasureChar =
                runningSpeedCadenceService.getCharacteristic(BleConstants.RUNNING_SPEEDCADENCE_CHAR);
        if (runningSpeedCadenceMeasureChar == null) {
            DebugLog.e(TAG, "running speed/cadence measurement characteristic not found!");
            return;
        }

        setCharacteristicNotification(runningSpeedCadenceMeasureChar, enable);
    }

    /**
     * Same lookup pattern, for the cycling speed/cadence characteristic used by sensor types 2, 3
     * and 5.
     */
    private void enableCyclingSpeedCadenceNotifications(boolean enable) {
        DebugLog.i(TAG, "enableCyclingSpeedCadenceNotifications ");

        BluetoothGattService cyclingSpeedCadenceService =
                mBluetoothGatt.getService(BleConstants.CYCLING_SPEEDCADENCE_SERVICE);
        if (cyclingSpeedCadenceService == null) {
            DebugLog.e(TAG, "cycling speed/cadence service not found!");
            return;
        }

        BluetoothGattCharacteristic cyclingSpeedCadenceMeasureChar =
                cyclingSpeedCadenceService.getCharacteristic(BleConstants.CYCLING_SPEEDCADENCE_CHAR);
        if (cyclingSpeedCadenceMeasureChar == null) {
            DebugLog.e(TAG, "cycling speed/cadence measurement characteristic not found!");
            return;
        }

        setCharacteristicNotification(cyclingSpeedCadenceMeasureChar, enable);
    }

    /**
     * Same lookup pattern, for the standard cycling power characteristic.
     */
    private void enableCyclingPowerNotifications(boolean enable) {
        DebugLog.i(TAG, "enablePowerNotifications ");

        BluetoothGattService cyclingPowerService =
                mBluetoothGatt.getService(BleConstants.CYCLING_POWER_SERVICE);
        if (cyclingPowerService == null) {
            DebugLog.e(TAG, "power service not found!");
            return;
        }

        BluetoothGattCharacteristic cyclingPowerMeasureChar =
                cyclingPowerService.getCharacteristic(BleConstants.CYCLING_POWER_CHAR);
        if (cyclingPowerMeasureChar == null) {
            DebugLog.e(TAG, "power measurement characteristic not found!");
            return;
        }

        setCharacteristicNotification(cyclingPowerMeasureChar, enable);
    }

    /**
     * Same lookup pattern, for the equipment service's characteristic; it is used only when
     * discovery saw that service.
     */
    private void enableCyclingPowerForWahooFitnessNotifications(boolean enable) {
        DebugLog.i(TAG, "enableCyclingPowerForWahooFitnessNotifications");

        BluetoothGattService cyclingPowerService =
                mBluetoothGatt.getService(BleConstants.WAHOO_FITNESS_EQUIPMENT_SERVICE);
        if (cyclingPowerService == null) {
            DebugLog.e(TAG, "wahoo fitness power service not found!");
            return;
        }

        BluetoothGattCharacteristic cyclingPowerMeasureChar =
                cyclingPowerService.getCharacteristic(BleConstants.WAHOO_FITNESS_EQUIPMENT_CHAR);
        if (cyclingPowerMeasureChar == null) {
            DebugLog.e(TAG, "wahoo fitness power measurement characteristic not found!");
            return;
        }

        setCharacteristicNotification(cyclingPowerMeasureChar, enable);
    }

    /**
     * Connection events carry the sensor type, so receivers can tell which kind of peripheral
     * changed state.
     */
    private void broadcastUpdate(final String action) {
        DebugLog.i(TAG, "broadcastUpdate(): " + action);
        final Intent intent = new Intent(action);
        intent.putExtra(SENSOR_TYPE_FIELD, sensorType);

        context.sendBroadcast(intent);
    }

    /**
     * Measurements carry only the float value; nothing in the intent identifies the sending
     * sensor.
     */
    private void broadcastData(final String action, final float value) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, value);
        context.sendBroadcast(intent);
    }

    // Shared handler for onCharacteristicRead and onCharacteristicChanged.
    private void broadcastCharacteristic(BluetoothGattCharacteristic characteristic) {
        // This is specific to Heart Rate Measurement.
        if (BleConstants.HEART_RATE_MEASUREMENT_CHAR.equals(characteristic.getUuid()))
        {
            // Byte 0 holds the flags. An empty value yields flag 0, and the length check below
            // then drops the packet.
            int flag = hasLength(characteristic, 1) ? characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) : 0;
            int formatHr;

            // Flag bit 0 selects a 16-bit rate at bytes 1-2 instead of an 8-bit one at byte 1. For
            // example, flags 0x01 with bytes 0x48 0x00 read as 72.
            if ((flag & 0x01) != 0)
            {
                formatHr = BluetoothGattCharacteristic.FORMAT_UINT16;
                DebugLog.d(TAG, "heart rate format uint16.");
            }
            else
            {
                formatHr = BluetoothGattCharacteristic.FORMAT_UINT8;
                DebugLog.d(TAG, "heart rate format uint8.");
            }
            // The 16-bit form needs 3 bytes and the 8-bit form needs 2. Shorter packets are
            // dropped without a broadcast.
            if (!hasLength(characteristic, formatHr == BluetoothGattCharacteristic.FORMAT_UINT16 ? 3 : 2))
            {
                return;
            }
            int intValueHr = characteristic.getIntValue(formatHr, 1);

            /* send it off */
            int bpm = intValueHr;
            DebugLog.d(TAG, String.format(Locale.US, "received heart rate: %d", bpm));

            /* when we're done parsing the response, send out an updated rate */
            broadcastData(ACTION_HEART_RATE_DATA_AVAILABLE, bpm);
        }
        else if (BleConstants.RUNNING_SPEEDCADENCE_CHAR.equals(characteristic.getUuid()))
        {
            // Each parser reads only the bytes its length checks allow and sends its own
            // broadcasts; a UUID that matches no branch is ignored.
            processRunningSpeedCadence(characteristic);
        }
        else if (BleConstants.CYCLING_SPEEDCADENCE_CHAR.equals(characteristic.getUuid()))
        {
            processCyclingSpeedCadence(characteristic);
        }
        else if (BleConstants.CYCLING_POWER_CHAR.equals(characteristic.getUuid()))
        {
            processCyclingPower(characteristic);
        }
        else if (BleConstants.WAHOO_FITNESS_EQUIPMENT_CHAR.equals(characteristic.getUuid()))
        {
            // Wahoo Fitness equipment sends its power data over the Wahoo Fitness service
            processCyclingPowerForWahooFitness(characteristic);
        }
    }

    /**
     * Wheel state for calcBikeSpeedAndDistance. The Last pair is the previous event and the
     * Current pair the newest; a zero in either Last field means no baseline yet.
     */
    private int m_uiBikeSpeedEventTimeLast = 0;
    private int m_uiBikeSpeedEventTimeCurrent;
    private int m_uiCumulativeSpeedRevolutionCountLast = 0;
    private int m_uiCumulativeSpeedRevolutionCountCurrent;
    /**
     * Crank state for calcCadenceFromCrankRevs, seeded by its first call through
     * m_bCadenceBaselineSet. The speed/cadence and power parsers both feed it, so they share one
     * baseline.
     */
    private int m_uiBikeCadenceEventTimeLast = 0;
    private int m_uiCumulativeCadenceRevolutionCountLast = 0;
    private boolean m_bCadenceBaselineSet = false;

    /**
     * Running total shared by the running and wheel paths. It starts at 0 and only grows for the
     * life of this instance.
     */
    private float distanceInMiles;
    private float runningCadence;
    /**
     * Wall-clock time of the previous running packet; it is null before the first one.
     */
    private Date lastMeasurement;
    /**
     * Last wheel speed computed from a positive time difference.
     */
    private float speedPrevious;
    /**
     * Distance total from crank-derived speed, kept separately from distanceInMiles.
     */
    private float cumulativeDistanceInMilesFromCadence = 0.0f;
    /**
     * Consecutive zero cadence results seen so far. Any nonzero result resets it, and so does the
     * zero that finally gets reported.
     */
    private int zeroCount = 0;

    /**
     * Parses a running speed/cadence packet: flags at byte 0, speed at 1-2, cadence at 3, then
     * optional stride length and total distance. Speed and cadence are required, so packets under
     * 4 bytes are dropped.
     */
    private void processRunningSpeedCadence(BluetoothGattCharacteristic characteristic)
    {
        float rpmCadence;
        float speedMph = 0.f;

        int uiOffset = 0;
        int uiCharOffset;
        final int kiFlagOffset = 0;
        final int kiInstantaneousSpeedOffset = kiFlagOffset + 1;
        final int kiInstantaneousCadenceOffset = kiInstantaneousSpeedOffset + 2;
        final int kiInstantaneousStrideLengthOffset = kiInstantaneousCadenceOffset + 1;
        final int kiTotalDistanceOffset = kiInstantaneousStrideLengthOffset + 2;

        boolean stridePresent, distPresent;

        if (!hasLength(characteristic, kiInstantaneousCadenceOffset + 1))
        {
            return;
        }

        //flags
        uiOffset = kiFlagOffset;
        // Bit 0 marks stride length present and bit 1 marks total distance present.
        uiCharOffset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, uiOffset);
        stridePresent = (uiCharOffset & 0x01) != 0;
        distPresent = (uiCharOffset & 0x02) != 0;

        //speed
        uiOffset = kiInstantaneousSpeedOffset;
        float speedMetersPerSecond;
        // Speed is in 1/256 m/s. For example, raw 768 gives 3 m/s, which is 3 × 3600 / 1609.344 ≈
        // 6.71 mph.
        uiCharOffset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, uiOffset);
        // A raw speed of 0 leaves speedMph at 0, and that 0 is still broadcast.
        if (uiCharOffset > 0)
        {
            speedMetersPerSecond = (float) uiCharOffset / 256f;
            speedMph = (speedMetersPerSecond * 60f * 60f) / 1609.344f;

            float paceMinutesPerMile = UnitsUtil.mphToMinutesPerMile(speedMph);
            DebugLog.d(TAG, String.format(Locale.US, "processSensorData: %d m/s: %f mph: %f pace: %f", uiCharOffset, speedMetersPerSecond, speedMph, paceMinutesPerMile));
        }
        broadcastData(ACTION_SPEED_DATA_AVAILABLE, speedMph);

        //distance
        if (distanceInMiles == -1) distanceInMiles = 0;
        // Distance is integrated from speed times elapsed wall time, not taken from the sensor's
        // own total. Times are cut to whole seconds before subtracting, so packets at 1999 ms and
        // 2001 ms count as 1 s, and the first packet adds nothing.
        Date currentTime = new Date();
        float timeBetweenSpeedMeasurement = 0.f;
        if (lastMeasurement != null)
        {
            timeBetweenSpeedMeasurement = (currentTime.getTime() / 1000) - (lastMeasurement.getTime() / 1000);
        }
        // For example, 6.71 mph over 2 s adds 6.71 / 3600 × 2 ≈ 0.00373 mi.
        float distanceChange = (speedMph / 3600) * timeBetweenSpeedMeasurement;
        distanceInMiles += distanceChange;

        broadcastData(ACTION_DISTANCE_DATA_AVAILABLE, distanceInMiles);

        uiOffset = kiInstantaneousCadenceOffset;
        // Byte 3 is the cadence per minute, read unsigned.
        uiCharOffset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, uiOffset);
        uiCharOffset = (uiCharOffset & 0xFF); /* Because Java has no unsigned data types! */
        rpmCadence = (float) uiCharOffset;
        runningCadence = rpmCadence;
        // The value broadcast is the cadence scaled by elapsed minutes: 180 per minute over 2 s
        // gives 6, and the first packet gives 0.
        float cadenceContributionToDistance = (timeBetweenSpeedMeasurement / 60f) * runningCadence;
        broadcastData(ACTION_RUNNING_CADENCE_DATA_AVAILABLE, cadenceContributionToDistance);
        // Updated only after both the distance and cadence steps have used the old stamp.
        lastMeasurement = currentTime;

        // total distance directly follows the cadence when no stride length is present
        int distanceOffset = kiInstantaneousStrideLengthOffset;

        //stride length
        if (stridePresent && hasLength(characteristic, kiInstantaneousStrideLengthOffset + 2))
        {
            // Stride length is in centimetres. Apart from the log, its only effect is moving the
            // total-distance offset from 4 to 6.
            uiOffset = kiInstantaneousStrideLengthOffset;
            uiCharOffset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, uiOffset);
            uiCharOffset = (uiCharOffset & 0xFFFF); /* Because Java has no unsigned data types! */
            //cm to m
            float strideLengthMeters = ((float) uiCharOffset / (float) 100);
            DebugLog.d(TAG, String.format(Locale.US, "received stride length (meters): %1.2f", strideLengthMeters));
            distanceOffset = kiTotalDistanceOffset;
        }

        //total distance
        if (distPresent && hasLength(characteristic, distanceOffset + 4))
        {
            uiOffset = distanceOffset;
            // Total distance is in tenths of a metre, so 12345 means 1234.5 m. It is only logged
            // and does not change distanceInMiles.
            uiCharOffset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, uiOffset);
            uiCharOffset = (uiCharOffset & 0xFFFFFFFF); /* Because Java has no unsigned data types! */
            float distMeters = ((float) uiCharOffset / (float) 10);

            float distMiles = UnitsUtil.metersToMiles(distMeters);
            DebugLog.d(TAG, String.format(Locale.US, "received running distance (miles): %1.2f", distMiles));
        }
    }

    /**
     * Parses a cycling speed/cadence packet. Byte 0 holds flags. With bit 0 set, wheel data
     * follows at 1-6: a 4-byte revolution count, then a 2-byte event time. Crank data (2-byte
     * revolutions, 2-byte time) comes next, at 7-10, or at 1-4 when there is no wheel data.
     */
    private void processCyclingSpeedCadence(BluetoothGattCharacteristic characteristic)
    {
        int flagBuffer;
        int uiOffset = 0;
        int uiCharOffset;
        float speedMph;

        final int kiFlagOffset = 0;
        final int kiCumulativeWheelRevOffset = kiFlagOffset + 1;
        final int kiLastWheelEventTimeOffset = kiCumulativeWheelRevOffset + 4;
        final int kiCumulativeCrankRevOffset = kiLastWheelEventTimeOffset + 2;

        // An empty packet carries no flags and is dropped.
        if (!hasLength(characteristic, kiFlagOffset + 1))
        {
            return;
        }

        uiOffset = kiFlagOffset;
        flagBuffer = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, uiOffset);
        int hasWheel = flagBuffer & 0x01;
        int hasCrank = flagBuffer & 0x02;

        // crank data directly follows the flags when no wheel data is present
        int crankOffset = kiFlagOffset + 1;

        if (hasWheel != 0)
        {
            // A packet flagged with wheel data but shorter than 7 bytes is dropped entirely, crank
            // data included.
            if (!hasLength(characteristic, kiLastWheelEventTimeOffset + 2))
            {
                return;
            }
            // last event time
            uiOffset = kiLastWheelEventTimeOffset;
            // Event times count in 1/1024 s and wrap at 16 bits.
            uiCharOffset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, uiOffset);

            // revolution count
            uiOffset = kiCumulativeWheelRevOffset;
            int wheelRevCount = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, uiOffset);
            // Besides returning the speed, this call advances distanceInMiles and broadcasts the
            // new total.
            speedMph = calcBikeSpeedAndDistance(wheelRevCount, uiCharOffset);

            DebugLog.d(TAG, String.format(Locale.US, "received cycling speed: %1.2f", speedMph));
            broadcastData(ACTION_SPEED_DATA_AVAILABLE, speedMph);
            crankOffset = kiCumulativeCrankRevOffset;
        }
        // Crank data needs 4 bytes from its offset; if they are missing, it is skipped, and any
        // wheel results already broadcast stand.
        if (hasCrank != 0 && hasLength(characteristic, crankOffset + 4))
        {
            uiOffset = crankOffset + 2;
            uiCharOffset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, uiOffset);

            uiOffset = crankOffset;
            int crankRevCount = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, uiOffset);
            // A crank-only sensor (no wheel flag) has the cadence routine also derive speed and
            // distance from cadence.
            int rpmCadence = calcCadenceFromCrankRevs(crankRevCount, uiCharOffset, (hasWheel == 0));

            DebugLog.d(TAG, String.format(Locale.US, "received cycling cadence: %d", rpmCadence));
            // Swallowed zero readings also come back as 0, so a 0 is broadcast either way.
            broadcastData(ACTION_CYCLING_CADENCE_DATA_AVAILABLE, rpmCadence);
        }
    }

    /**
     * Used as the modulus for 16-bit counters: a wrap from 65000 to 500 gives (65536 − 65000) +
     * 500 = 1036 ticks.
     */
    private static final int UINT16_MAX = 65536;
    /**
     * Speed is the change in cumulative wheel revolutions over the change in event time, and speed
     * × elapsed time is added to distanceInMiles. The first call only seeds both pairs and returns
     * 0. For example, times 1024 → 3072 give 2048 ticks (2 s); revolutions 100 → 102 then give 1
     * rev/s, and with the fallback circumference that is 1 × 6.8766403 × 3600 / 5280 ≈ 4.69 mph.
     */
    private float calcBikeSpeedAndDistance(int wheelRevCount, int lastEventTime)
    {
        DebugLog.i(TAG, String.format(Locale.US, "wheel rev count: %d  |   last time: %d", wheelRevCount, lastEventTime));
        float mph = 0.f;
        int eventTimeDiff = 0;

        // A zero stored time or count counts as no baseline. A sensor reporting either as 0 is
        // reseeded here each time and never yields a speed.
        if ( (m_uiBikeSpeedEventTimeLast != 0) && (m_uiCumulativeSpeedRevolutionCountLast != 0) )
        {
            boolean timeChanged = false;
            // A repeated event time means no new wheel event: the pairs stay put, mph stays 0 and
            // no distance is added, though the total is still broadcast.
            if (lastEventTime != m_uiBikeSpeedEventTimeCurrent)
            {
                timeChanged = true;
                m_uiBikeSpeedEventTimeLast = m_uiBikeSpeedEventTimeCurrent;
                m_uiCumulativeSpeedRevolutionCountLast = m_uiCumulativeSpeedRevolutionCountCurrent;
                m_uiBikeSpeedEventTimeCurrent = lastEventTime;
                m_uiCumulativeSpeedRevolutionCountCurrent = wheelRevCount;
            }
            if (timeChanged)
            {
                if (m_uiBikeSpeedEventTimeCurrent > m_uiBikeSpeedEventTimeLast)
                {
                    eventTimeDiff = m_uiBikeSpeedEventTimeCurrent - m_uiBikeSpeedEventTimeLast;
                } else if (m_uiBikeSpeedEventTimeCurrent < m_uiBikeSpeedEventTimeLast)
                {
                    eventTimeDiff = (UINT16_MAX - m_uiBikeSpeedEventTimeLast) + m_uiBikeSpeedEventTimeCurrent;
                }
                int revCountDiff = 0;
                // A count that did not rise gives 0 revolutions and therefore 0 mph.
                if (m_uiCumulativeSpeedRevolutionCountCurrent > m_uiCumulativeSpeedRevolutionCountLast)
                {
                    revCountDiff = m_uiCumulativeSpeedRevolutionCountCurrent - m_uiCumulativeSpeedRevolutionCountLast;
                }
                mph = speedPrevious;
                if (eventTimeDiff > 0)
                {
                    // The circumference is looked up on every packet for this sensor; a result of
                    // zero or less uses the fixed fallback.
                    float wheelCircumferenceInFeet = CycleTire.getBikeWheelCircumferenceInFeet(context, sensorId, sensorType);
                    if (wheelCircumferenceInFeet <= 0)
                    {
                        wheelCircumferenceInFeet = (float) 6.8766403;
                    }
                    float rps = revCountDiff * 1024f / eventTimeDiff;
                    mph = rps * wheelCircumferenceInFeet * 60 * 60 / 5280;
                    if (mph != -1)
                    {
                        speedPrevious = mph;
                    }
                }
            }

            if (distanceInMiles == -1) distanceInMiles = 0;
            // Ticks are 1/1024 s, so 4.69 mph over 2048 ticks adds 4.69 / 3600 × 2 ≈ 0.0026 mi.
            float distanceThisPeriod = (mph / 3600f) * (eventTimeDiff / 1024f);
            DebugLog.i(TAG, String.format(Locale.US, "Speed+Cadence: distance accrued this period: %f  and totalDistance: %f", distanceThisPeriod, distanceInMiles));
            distanceInMiles += distanceThisPeriod;
            broadcastData(ACTION_DISTANCE_DATA_AVAILABLE, distanceInMiles);
        }
        else
        {
            m_uiBikeSpeedEventTimeLast = lastEventTime;
            m_uiCumulativeSpeedRevolutionCountLast = wheelRevCount;
            m_uiBikeSpeedEventTimeCurrent = lastEventTime;
            m_uiCumulativeSpeedRevolutionCountCurrent = wheelRevCount;
            DebugLog.i(TAG, "calcBikeSpeedAndDistance: first reading");
        }

        return (mph);
    }

    /**
     * Crank rpm is the change in the 16-bit revolution count over the change in event time since
     * the stored baseline, with wrap handling for both. The first call only stores the baseline
     * and returns 0. For example, revolutions 10 → 12 over times 1000 → 2024 give 2 × 60 × 1024 /
     * 1024 = 120 rpm.
     */
    private int calcCadenceFromCrankRevs(int crankRevCount, int lastCrankTime, boolean shouldUseCadenceForSpeed)
    {
        DebugLog.i(TAG, String.format(Locale.US, "revolution count: %d  |   last time: %d", crankRevCount, lastCrankTime));
        if (!m_bCadenceBaselineSet)
        {
            m_uiBikeCadenceEventTimeLast = lastCrankTime;
            m_uiCumulativeCadenceRevolutionCountLast = crankRevCount;
            m_bCadenceBaselineSet = true;
            return 0;
        }
        int timeDiff;
        // An unchanged time is treated as 1 tick so the division stays defined; with unchanged
        // revolutions the result is then 0.
        if (lastCrankTime > m_uiBikeCadenceEventTimeLast)
            timeDiff = lastCrankTime - m_uiBikeCadenceEventTimeLast;
        else if (lastCrankTime < m_uiBikeCadenceEventTimeLast)
            timeDiff = (UINT16_MAX - m_uiBikeCadenceEventTimeLast) + lastCrankTime;
        else
            timeDiff = 1;

        int crankRevCountDiff;
        // Revolutions wrap at 16 bits like the time does, so a count going 65530 → 4 gives 10.
        if (crankRevCount > m_uiCumulativeCadenceRevolutionCountLast)
            crankRevCountDiff = crankRevCount - m_uiCumulativeCadenceRevolutionCountLast;
        else if (crankRevCount < m_uiCumulativeCadenceRevolutionCountLast)
            crankRevCountDiff = (UINT16_MAX - m_uiCumulativeCadenceRevolutionCountLast) + crankRevCount;
        else
            crankRevCountDiff = 0;

        // Cadence calculation
        float rpmCadence = 0;
        if (timeDiff > 0)
        {
            DebugLog.i(TAG, String.format(Locale.US, "rev count difference: %d       eventtimedifference: %d", crankRevCountDiff, timeDiff));

            rpmCadence = ((float)crankRevCountDiff * 60f) * 1024f / (float)timeDiff;
        }
        // The first five consecutive zeros return 0 before the baseline is updated, so the next
        // nonzero reading is measured against the older stamp and averaged over the whole gap. The
        // sixth zero is reported and resets the count.
        if (rpmCadence == 0)
        {
            if (zeroCount < kWahooCadenceZeroCountIgnore)
            {
                DebugLog.i(TAG, "ignored 0 reading");
                zeroCount++;
                return 0;
            }
            else
            {
                zeroCount = 0;
                DebugLog.i(TAG, "using 0 reading");
            }
        }
        else
        {
            zeroCount = 0;
        }
        DebugLog.i(TAG, String.format(Locale.US, "cadence reported as: %1.1f", rpmCadence));

        // Crank-derived speed uses fixed factors: 90 rpm gives 90 × 3.25 × 6.05643 × 60 / 5280 ≈
        // 20.13 mph.
        if (shouldUseCadenceForSpeed)
        {
            float mph = (rpmCadence * 3.25f * 6.05643f * 60f) / 5280f;
            DebugLog.i(TAG, String.format(Locale.US, "speed in mph from cadence: %1.1f", mph));
            broadcastData(ACTION_SPEED_DATA_AVAILABLE, mph);
            // A stored time of 0 adds no distance. This total is kept apart from
            // distanceInMiles.
            if (m_uiBikeCadenceEventTimeLast > 0)
            {
                float distanceThisPeriod = (mph / 3600f) * (timeDiff / 1024f);
                cumulativeDistanceInMilesFromCadence += distanceThisPeriod;
                DebugLog.i(TAG, String.format(Locale.US, "Cadence: distance accrued this period: %f  and totalDistance: %f", distanceThisPeriod, cumulativeDistanceInMilesFromCadence));
                broadcastData(ACTION_DISTANCE_DATA_AVAILABLE, cumulativeDistanceInMilesFromCadence);
            }
        }

        // The baseline advances only for results that were reported, including the sixth zero.
        m_uiBikeCadenceEventTimeLast = lastCrankTime;
        m_uiCumulativeCadenceRevolutionCountLast = crankRevCount;

        // Fractional rpm is truncated toward zero.
        return (int)rpmCadence;
    }

    /**
     * Parses a cycling power packet: 16-bit flags, then 16-bit power at bytes 2-3, then optional
     * crank data. Where the crank data sits depends on which optional fields come before it.
     */
    private void processCyclingPower(BluetoothGattCharacteristic characteristic)
    {
        int uiOffset = 0;
        int uiCharOffset;
        final int kiFlagOffset = 0;
        // Flags take 2 bytes and power sits at 2-3. Crank revs and crank time follow the optional
        // fields that the flags mark present.
        final int kiCyclingPowerOffset = kiFlagOffset + 2;

        if (!hasLength(characteristic, kiCyclingPowerOffset + 2))
        {
            return;
        }

        int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, kiFlagOffset);
        int kiCumulativeCrankRevOffset = kiCyclingPowerOffset + 2;
        // Flag bits 0x01, 0x04 and 0x10 each mark a field before the crank data, adding 1, 2 and 6
        // bytes. For example, flags 0x35 put crank revolutions at 13 and time at 15, so 17 bytes
        // are needed.
        if ((flags & 0x01) != 0) kiCumulativeCrankRevOffset += 1;
        if ((flags & 0x04) != 0) kiCumulativeCrankRevOffset += 2;
        if ((flags & 0x10) != 0) kiCumulativeCrankRevOffset += 6;
        final int kiLastCrankEventTimeOffset = kiCumulativeCrankRevOffset + 2;

        //cycling power
        uiOffset = kiCyclingPowerOffset;
        uiCharOffset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, uiOffset);
        DebugLog.d(TAG, String.format(Locale.US, "received cycling power: %1.1f", (float)uiCharOffset));
        // Power is read as unsigned and broadcast as a float.
        broadcastData(ACTION_CYCLING_POWER_DATA_AVAILABLE, uiCharOffset);

        // Cadence is read only when the profile setting was on at construction and the packet
        // holds the crank data.
        if (shouldUsePowerForCadence && (flags & 0x20) != 0 && hasLength(characteristic, kiLastCrankEventTimeOffset + 2)) {
            uiOffset = kiCumulativeCrankRevOffset;
            int crankRevCount = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, uiOffset);

            uiOffset = kiLastCrankEventTimeOffset;
            int lastCrankTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, uiOffset);

            // Passes true, so power-derived cadence also produces crank-based speed and adds to
            // the cadence distance total.
            float fCadence = calcCadenceFromCrankRevs(crankRevCount, lastCrankTime, true);
            DebugLog.d(TAG, String.format(Locale.US, "received cycling cadence from power crank: %1.1f", fCadence));
            broadcastData(ACTION_CYCLING_CADENCE_DATA_AVAILABLE, fCadence);
        }
    }

    /**
     * Parses the equipment service's fixed-layout packet: speed at bytes 6-7 in hundredths of
     * km/h, cadence at 8-9 in tenths, a 3-byte distance in metres at 10-12, and power at 17-18.
     * Each value is broadcast in turn.
     */
    private void processCyclingPowerForWahooFitness(BluetoothGattCharacteristic characteristic)
    {
        DebugLog.i(TAG,"process wahooFitnessEquipmentData: " + characteristic.getValue());

        if (!hasLength(characteristic, 2)) {
            return;
        }

        int workaround = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        // Packets whose first 16-bit value is 36 are skipped before any other parsing.
        if (workaround == 36) {
            return;
        }

        int uiOffset = 0;
        int uiCharOffset;
        final int kiSpeedOffset = 6;
        final int kiCadenceOffset = 8;
        final int kiCyclingPowerOffset = 17;

        // Needs 19 bytes, so the power field and every field before it can be read.
        if (!hasLength(characteristic, kiCyclingPowerOffset + 2)) {
            return;
        }

        //cycling power
        uiOffset = kiCyclingPowerOffset;
        uiCharOffset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, uiOffset);
        DebugLog.d(TAG, String.format(Locale.US, "received cycling power: %1.1f", (float)uiCharOffset));
        broadcastData(ACTION_CYCLING_POWER_DATA_AVAILABLE, uiCharOffset);

        // Cadence is reported in tenths
        uiOffset = kiCadenceOffset;
        uiCharOffset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, uiOffset);
        // For example, raw 905 gives 90.5 rpm.
        float fCadence = (float)uiCharOffset / 10;
        DebugLog.d(TAG, String.format(Locale.US, "received cycling cadence from power crank: %1.1f", fCadence));
        broadcastData(ACTION_CYCLING_CADENCE_DATA_AVAILABLE, fCadence);

        uiOffset = kiSpeedOffset;
        uiCharOffset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, uiOffset);

        // For example, raw 2500 gives 25.00 km/h before the conversion to miles.
        float kph = (float)uiCharOffset / 100;
        float mph = UnitsUtil.kilometersToMiles(kph);
        DebugLog.d(TAG, String.format(Locale.US, "speed (mph) reported as: %1.1f", mph));
        broadcastData(ACTION_SPEED_DATA_AVAILABLE, mph);

        byte[] bytes = characteristic.getValue();
        // A little-endian 24-bit value; these bytes fall within the 19 bytes already checked.
        float meters = unsignedBytesToInt(bytes[10], bytes[11], bytes[12]);
        DebugLog.d(TAG, String.format(Locale.US, "distance (meters) reported as: %1.1f", meters));
        float miles = UnitsUtil.metersToMiles(meters);
        broadcastData(ACTION_DISTANCE_DATA_AVAILABLE, miles);
    }

    /**
     * Joins three bytes, low byte first, each masked to 0..255: 0x10, 0x27, 0x00 give 16 + 39 ×
     * 256 = 10000.
     */
    private int unsignedBytesToInt(byte b0, byte b1, byte b2) {
        return (unsignedByteToInt(b0) + (unsignedByteToInt(b1) << 8) + (unsignedByteToInt(b2) << 16));
    }

    /**
     * The mask undoes sign extension, so byte −1 becomes 255.
     */
    private int unsignedByteToInt(byte b) {
        return (int) b & 0xFF;
    }

    /**
     * Guards each read: returns true only when the value exists and holds at least length bytes,
     * so a null value counts as too short.
     */
    private static boolean hasLength(BluetoothGattCharacteristic characteristic, int length) {
        byte[] value = characteristic.getValue();
        return value != null && value.length >= length;
    }
}
