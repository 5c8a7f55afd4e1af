/*
 * Holds a list of interval definitions together with a repeats count and notes. Gson reads it in,
 * and toJsonStream writes it back as one JSON object; RoutineDef calls that method for each of its
 * segments.
 */
package com.elvalio.app.model.workout.routine;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class SegmentDef implements Serializable {

    @SerializedName("intervalDef")
    @Expose
    public List<IntervalDef> intervalDef = null;
    @SerializedName("repeats")
    @Expose
    public int repeats;
    @SerializedName("notes")
    @Expose
    public String notes;

    public List<IntervalDef> getIntervalDef() {
        return intervalDef;
    }

    public void setIntervalDef(List<IntervalDef> intervalDef) {
        this.intervalDef = intervalDef;
    }

    public int getRepeats() {
        return repeats;
    }

    public String getNotes() { return notes != null ? notes : ""; }

    /**
     * Unlike RoutineDef's fields, repeats goes out as a JSON number, so 3 is written as 3 and not
     * "3". Notes is written as "" when null, and intervalDef as [] when null.
     */
    public void toJsonStream(JsonWriter writer) throws IOException {


        writer.beginObject();

        writer.name("repeats").value(this.getRepeats());

        writer.name("notes").value(this.getNotes());

        writer.name("intervalDef");

        writer.beginArray();

        if(this.intervalDef!=null){

            int size = this.intervalDef.size();


            // The size is read once before the loop, so the list must not change while it is being
            // written. Null entries are skipped.
            for(int i = 0; i < size; i++){

                IntervalDef intervalDef = this.intervalDef.get(i);

                if(intervalDef!=null){
                    intervalDef.toJsonStream(writer);
                }
            }
        }

        writer.endArray();

        writer.endObject();

    }

}
