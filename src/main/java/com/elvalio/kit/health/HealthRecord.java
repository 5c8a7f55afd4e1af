/*
 * Abstract base for health measurements. generateTempId sets the id to "TID" followed by the
 * current milliseconds printed with %f (for example 1234 ms gives "TID1234.000000"), and
 * isNewMeasurementSinceLastSync treats any id that contains "TID" as not yet synced.
 */
package com.elvalio.kit.health;

import java.util.Date;

public abstract class HealthRecord {
    public final static String HEALTH_RECORD_TEMP_ID_PREFIX = "TID";

    Date dateUTC;
    Date dttmRecordingDate;
    String comments;
    String id;
    String method;
    Date transactionDate;

    void generateTempId() {
        id = String.format("%s%f", HEALTH_RECORD_TEMP_ID_PREFIX, (double) System.currentTimeMillis());
    }

    boolean isNewMeasurementSinceLastSync() {
        return id.contains(HEALTH_RECORD_TEMP_ID_PREFIX);
    }
}
