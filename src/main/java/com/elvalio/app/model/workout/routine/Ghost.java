/*
 * Carries a ghost workout: a free-form detail map and a list of snapshots, both filled by Gson
 * from JSON. toJsonStream writes only the snapshots back out, as an object holding an array of
 * per-snapshot objects whose values are all JSON strings.
 */
package com.elvalio.app.model.workout.routine;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class Ghost implements Serializable {
    /**
     * Values take Gson's default types for Object, such as Double for numbers; toJsonStream never
     * writes this map.
     */
    @SerializedName("detail")
    @Expose
    public Map<String, Object> detail;

    public Map<String, Object> getDetail() {
        return detail;
    }

    @SerializedName("snapshots")
    @Expose
    public ArrayList<RoutineSnapshots> snapshots;

    public ArrayList<RoutineSnapshots> getSnapshots() {
        return snapshots;
    }

    /**
     * Writes {} when snapshots is null and skips null entries, so the written array can be shorter
     * than the list; the caller owns the writer and must have it positioned where a value is
     * expected.
     */
    public void toJsonStream(JsonWriter writer) throws IOException {
        writer.beginObject();
        if (getSnapshots() != null) {
            writer.name("snapshots");
            writer.beginArray();
            for (RoutineSnapshots routineSnapshots : getSnapshots()) {
                if (routineSnapshots != null) {
                    writer.beginObject();
                    // Double.toString gives "40.5" for 40.5 but switches to exponent form below
                    // 0.001, so 0.0001 becomes "1.0E-4" and readers must accept that notation.
                    writer.name("latitude").value(Double.toString(routineSnapshots.latitude));
                    writer.name("longitude").value(Double.toString(routineSnapshots.longitude));
                    writer.name("calories").value(String.valueOf(routineSnapshots.calories));
                    writer.name("seq").value(Integer.toString(routineSnapshots.seq));
                    writer.name("altitude").value(String.valueOf(routineSnapshots.altitude));
                    writer.name("ble_currMPH").value(String.valueOf(routineSnapshots.ble_currMPH));
                    writer.name("ble_miles").value(String.valueOf(routineSnapshots.ble_miles));
                    writer.name("currBPM").value(String.valueOf(routineSnapshots.currBPM));
                    writer.name("currMPH").value(String.valueOf(routineSnapshots.currMPH));
                    writer.name("gps_currMPH").value(String.valueOf(routineSnapshots.gps_currMPH));
                    writer.name("gps_miles").value(String.valueOf(routineSnapshots.gps_miles));
                    writer.name("miles").value(Double.toString(routineSnapshots.miles));
                    writer.endObject();
                }
            }
            writer.endArray();
        }
        writer.endObject();
    }
}
