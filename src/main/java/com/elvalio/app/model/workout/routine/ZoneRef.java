/*
 * Holds a zone reference as four Gson-mapped fields and writes them out as a JSON object. The
 * String getters return "" instead of null. toJsonStream writes every value as a JSON string, so
 * an int zonePos of 3 is written as "3".
 */
package com.elvalio.app.model.workout.routine;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;

public class ZoneRef implements Serializable {
        @SerializedName("refMethod")
        @Expose
        public String refMethod;

        public String getRefMethod() {
            return (this.refMethod == null) ? "" : this.refMethod;
        }
        @SerializedName("type")
        @Expose
        public int type;

        public int getType() {
            return this.type;
        }
        @SerializedName("zonePos")
        @Expose
        public int zonePos;

        public int getZonePos() {
            return this.zonePos;
        }
        @SerializedName("zoneId")
        @Expose
        public String zoneId;

        public String getZoneId() {
            return (this.zoneId == null) ? "" : this.zoneId;
        }

        /**
         * Writes one object with all four keys, each value passed through String.valueOf. A null
         * refMethod or zoneId becomes "" through the getters.
         */
        public void toJsonStream(JsonWriter jsonWriter) throws IOException {
            jsonWriter.beginObject();
            jsonWriter.name("refMethod").value(String.valueOf(getRefMethod()));
            jsonWriter.name("type").value(String.valueOf(getType()));
            jsonWriter.name("zonePos").value(String.valueOf(getZonePos()));
            jsonWriter.name("zoneId").value(String.valueOf(getZoneId()));
            jsonWriter.endObject();
        }

    }
