/*
 * Describes one interval of a routine: a duration, its units, a description and a list of zone
 * references. The two lookups scan that list for the first zone of a given type, and toJsonStream
 * writes the interval back as a JSON object, handing each zone to its own writer.
 */
package com.elvalio.app.model.workout.routine;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

@SuppressWarnings("unused")
public class IntervalDef implements Serializable {
    @SerializedName("duration")
    @Expose
    public float duration;

    public float getDuration() {
        return duration;
    }

    @SerializedName("durationUnits")
    @Expose
    public float durationUnits;

    public float getDurationUnits() {
        return durationUnits;
    }

    @SerializedName("desc")
    @Expose
    public String desc;

    /**
     * Never returns null, so toJsonStream writes "" rather than "null" for a missing description.
     */
    public String getDesc() {
        return desc == null ? "" : desc;
    }

    @SerializedName("zoneRef")
    @Expose
    public List<ZoneRef> zoneRef;

    public List<ZoneRef> getZoneRef() {
        return zoneRef;
    }

    /**
     * Returns the first reference whose type is 1, or null when none matches; needs zoneRef to be
     * set before it is called.
     */
    public ZoneRef getTargetHeartRateZone() {
        int count = zoneRef.size();
        for (int i = 0; i < count; i++) {
            ZoneRef ref = zoneRef.get(i);
            if (ref.getType() == 1) return ref;
        }
        return null;
    }

    public ZoneRef getTargetPaceZone() {
        int count = zoneRef.size();
        for (int i = 0; i < count; i++) {
            ZoneRef ref = zoneRef.get(i);
            if (ref.getType() == 2) return ref;
        }
        return null;
    }

    /**
     * Scalars go out as strings, e.g. a duration of 30 as "30.0"; a null zoneRef still yields an
     * empty array, and null entries are skipped.
     */
    public void toJsonStream(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("duration").value(String.valueOf(getDuration()));
        writer.name("durationUnits").value(String.valueOf(getDurationUnits()));
        writer.name("desc").value(String.valueOf(getDesc()));
        writer.name("zoneRef");
        writer.beginArray();
        if (zoneRef != null) {
            for (int i = 0, count = zoneRef.size(); i < count; i++) {
                ZoneRef ref = zoneRef.get(i);
                if (ref != null) {
                    ref.toJsonStream(writer);
                }
            }
        }
        writer.endArray();
        writer.endObject();
    }
}
