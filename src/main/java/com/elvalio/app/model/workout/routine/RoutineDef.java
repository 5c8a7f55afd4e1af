/*
 * Holds one workout routine definition, read by Gson from the JSON keys named in @SerializedName.
 * Its getters turn null strings into empty strings, and toJsonStream writes the routine back out
 * by hand. Writing goes through the routine's own scalar fields, then its triggers through a Gson
 * instance, then each segment through SegmentDef.toJsonStream, then a nested video object, all
 * inside one JSON object. The two lists and the video may be null after parsing. Their getters
 * return that null as is, while the writer turns a null list into an empty array and a null video
 * into an empty object.
 */
package com.elvalio.app.model.workout.routine;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class RoutineDef implements Serializable {

    @SerializedName("assessment")
    @Expose
    public boolean assessment;

    @SerializedName("base")
    @Expose
    public float base;

    @SerializedName("createheartzonesfromlactatethreshold")
    @Expose
    public boolean createheartzonesfromlactatethreshold;

    @SerializedName("createheartzonesfrommaxhr")
    @Expose
    public boolean createheartzonesfrommaxhr;

    @SerializedName("createpacezonesfromavgpace")
    @Expose
    public boolean createpacezonesfromavgpace;

    @SerializedName("createpacezonesfromminmaxpace")
    @Expose
    public boolean createpacezonesfromminmaxpace;

    @SerializedName("custom")
    @Expose
    public boolean custom;

    @SerializedName("ds")
    @Expose
    public float ds;

    @SerializedName("durationUnits")
    @Expose
    public float durationUnits;

    @SerializedName("durationformaxpacemeasurement")
    @Expose
    public float durationformaxpacemeasurement;

    @SerializedName("durationforminpacemeasurement")
    @Expose
    public float durationforminpacemeasurement;

    @SerializedName("effortadjustmentfactor")
    @Expose
    public float effortadjustmentfactor;

    @SerializedName("elapsedsecondsformaxpacemeasurementstart")
    @Expose
    public float elapsedsecondsformaxpacemeasurementstart;

    @SerializedName("elapsedsecondsforminpacemeasurementstart")
    @Expose
    public float elapsedsecondsforminpacemeasurementstart;

    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("inforesourcename")
    @Expose
    public String inforesourcename;

    @SerializedName("infourl")
    @Expose
    public String infourl;

    @SerializedName("minimumrequireddistance")
    @Expose
    public float minimumrequireddistance;

    @SerializedName("requireshrdata")
    @Expose
    public boolean requireshrdata;

    @SerializedName("requiresspeeddata")
    @Expose
    public boolean requiresspeeddata;

    @SerializedName("shouldcalcrestinghr")
    @Expose
    public boolean shouldcalcrestinghr;

    @SerializedName("shouldcalcvo2max")
    @Expose
    public boolean shouldcalcvo2max;

    @SerializedName("suppressautopauseonspeedzero")
    @Expose
    public boolean suppressautopauseonspeedzero;

    @SerializedName("suppressstandardvoicealerts")
    @Expose
    public boolean suppressstandardvoicealerts;

    @SerializedName("showpostworkoutassessmentresults")
    @Expose
    public boolean showpostworkoutassessmentresults;

    @SerializedName("type")
    @Expose
    public String type;

    @SerializedName("url")
    @Expose
    public String url;

    @SerializedName("v02maxcalcmethod")
    @Expose
    public float v02maxcalcmethod;

    @SerializedName("video")
    @Expose
    public Video video;

    @SerializedName("videoType")
    @Expose
    public String videoType;

    @SerializedName("workoutType")
    @Expose
    public int workoutType;

    /**
     * Stays null when the JSON has no segmentDef key, and getSegmentDef hands that null back, so
     * callers must check it; toJsonStream writes [] in that case.
     */
    @SerializedName("segmentDef")
    @Expose
    public List<SegmentDef> segmentDef = null;

    /**
     * Same null rule as segmentDef: null when absent, returned as is by getTriggers, written as
     * [].
     */
    @SerializedName("triggers")
    @Expose
    public List<Trigger> triggers = null;

    @SerializedName("name")
    @Expose
    public String name;

    /**
     * The JSON key is the upper-case DESCRIPTION, so the field name follows it and getdESCRIPTION
     * is its accessor.
     */
    @SerializedName("DESCRIPTION")
    @Expose
    public String dESCRIPTION;

    @SerializedName("key")
    @Expose
    public String key;

    /**
     * Null becomes "", so toJsonStream always writes a string for DESCRIPTION, never JSON null.
     */
    public String getdESCRIPTION() {
        return dESCRIPTION != null ? dESCRIPTION : "";
    }

    public boolean getAssessment() {
        return this.assessment;
    }

    public float getBase() {
        return this.base;
    }

    public boolean getCreateheartzonesfromlactatethreshold() {
        return this.createheartzonesfromlactatethreshold;
    }

    public boolean getCreateheartzonesfrommaxhr() {
        return this.createheartzonesfrommaxhr;
    }

    public boolean getCreatepacezonesfromavgpace() {
        return this.createpacezonesfromavgpace;
    }

    public boolean getCreatepacezonesfromminmaxpace() {
        return this.createpacezonesfromminmaxpace;
    }

    public boolean getCustom() {
        return this.custom;
    }

    public float getDs() {
        return this.ds;
    }

    public float getDurationUnits() {
        return this.durationUnits;
    }

    public float getDurationformaxpacemeasurement() {
        return this.durationformaxpacemeasurement;
    }

    public float getDurationforminpacemeasurement() {
        return this.durationforminpacemeasurement;
    }

    public float getEffortadjustmentfactor() {
        return this.effortadjustmentfactor;
    }

    public float getElapsedsecondsformaxpacemeasurementstart() {
        return this.elapsedsecondsformaxpacemeasurementstart;
    }

    public float getElapsedsecondsforminpacemeasurementstart() {
        return this.elapsedsecondsforminpacemeasurementstart;
    }

    /**
     * Like the other String getters here, this returns "" for a missing value instead of null.
     */
    public String getId() {
        return id != null ? id : "";
    }

    public String getInforesourcename() {
        return inforesourcename != null ? inforesourcename : "";
    }

    public String getInfourl() {
        return infourl != null ? infourl : "";
    }

    public float getMinimumrequireddistance() {
        return this.minimumrequireddistance;
    }

    public String getName() {
        return name != null ? name : "";
    }

    public boolean getRequireshrdata() {
        return this.requireshrdata;
    }

    public boolean getRequiresspeeddata() {
        return this.requiresspeeddata;
    }

    /**
     * Returns the held list itself or null, so changes made through the returned list change this
     * routine.
     */
    public List<SegmentDef> getSegmentDef() {
        return segmentDef;
    }

    public boolean getShouldcalcrestinghr() {
        return this.shouldcalcrestinghr;
    }

    public boolean getShouldcalcvo2max() {
        return this.shouldcalcvo2max;
    }

    public boolean getShowpostworkoutassessmentresults() {
        return this.showpostworkoutassessmentresults;
    }

    public boolean getSuppressautopauseonspeedzero() {
        return this.suppressautopauseonspeedzero;
    }

    public boolean getSuppressstandardvoicealerts() {
        return this.suppressstandardvoicealerts;
    }

    public List<Trigger> getTriggers() {
        return triggers;
    }

    public String getType() {
        return type != null ? type : "";
    }

    public String getUrl() {
        return url != null ? url : "";
    }

    public float getV02maxcalcmethod() {
        return this.v02maxcalcmethod;
    }

    public Video getVideo() {
        return video;
    }

    public String getVideoType() {
        return videoType != null ? videoType : "";
    }

    public int getWorkoutType() {
        return this.workoutType;
    }

    public String getKey() {
        return key != null ? key : "";
    }

    /**
     * True only when ds equals 4.0f exactly. A parsed 4 or 4.0 matches, while 4.0001 does not.
     */
    public boolean isQuickStart() {
        return ds == 4.0f;
    }



    /**
     * Writes this routine as one JSON object into writer, which must be at a point where a value
     * may go: top level, inside an array, or after a name. The caller owns the writer and must
     * flush or close it. Scalar fields come out as JSON strings, not as numbers or booleans: base
     * 1.5f is written as "1.5", assessment true as "true", workoutType 3 as "3". Anything reading
     * this output must parse those strings back.
     */
    public void toJsonStream(JsonWriter writer) throws IOException {



        writer.beginObject();

        // Because getId maps null to "", the id key is written in every case, as "" when the field
        // is unset.
        if (this.getId() != null) {
            writer.name("id").value(this.getId());
        }

        writer.name("DESCRIPTION").value(this.getdESCRIPTION());

        writer.name("base").value(Float.toString(this.getBase()));

        writer.name("assessment").value(Boolean.toString(this.getAssessment()));

        writer.name("createheartzonesfromlactatethreshold").value(Boolean.toString(this.getCreateheartzonesfromlactatethreshold()));

        writer.name("createheartzonesfrommaxhr").value(Boolean.toString(this.getCreateheartzonesfrommaxhr()));

        writer.name("createpacezonesfromavgpace").value(Boolean.toString(this.getCreatepacezonesfromavgpace()));

        writer.name("createpacezonesfromminmaxpace").value(Boolean.toString(this.getCreatepacezonesfromminmaxpace()));

        writer.name("custom").value(Boolean.toString(this.getCustom()));

        writer.name("ds").value(Float.toString(this.getDs()));

        writer.name("durationUnits").value(Float.toString(this.getDurationUnits()));

        writer.name("durationformaxpacemeasurement").value(Float.toString(this.getDurationformaxpacemeasurement()));

        writer.name("durationforminpacemeasurement").value(Float.toString(this.getDurationforminpacemeasurement()));

        writer.name("effortadjustmentfactor").value(Float.toString(this.getEffortadjustmentfactor()));

        writer.name("elapsedsecondsformaxpacemeasurementstart").value(Float.toString(this.getElapsedsecondsformaxpacemeasurementstart()));

        writer.name("elapsedsecondsforminpacemeasurementstart").value(Float.toString(this.getElapsedsecondsforminpacemeasurementstart()));

        // These String getters already map null to "", so each key below gets the field's text or
        // an empty string.
        writer.name("inforesourcename").value(String.valueOf(this.getInforesourcename()));

        writer.name("infourl").value(String.valueOf(this.getInfourl()));

        writer.name("key").value(String.valueOf(this.getKey()));

        // String.valueOf on a float gives the same text as Float.toString, so 250.0f becomes
        // "250.0".
        writer.name("minimumrequireddistance").value(String.valueOf(this.getMinimumrequireddistance()));

        writer.name("name").value(String.valueOf(this.getName()));

        writer.name("requireshrdata").value(Boolean.toString(this.getRequireshrdata()));

        writer.name("suppressautopauseonspeedzero").value(Boolean.toString(this.getSuppressautopauseonspeedzero()));

        writer.name("requiresspeeddata").value(Boolean.toString(this.getRequiresspeeddata()));

        writer.name("shouldcalcrestinghr").value(Boolean.toString(this.getShouldcalcrestinghr()));

        writer.name("shouldcalcvo2max").value(Boolean.toString(this.getShouldcalcvo2max()));

        writer.name("suppressstandardvoicealerts").value(Boolean.toString(this.getSuppressstandardvoicealerts()));

        writer.name("showpostworkoutassessmentresults").value(Boolean.toString(this.getShowpostworkoutassessmentresults()));

        writer.name("v02maxcalcmethod").value(String.valueOf(this.getV02maxcalcmethod()));

        writer.name("workoutType").value(String.valueOf(this.getWorkoutType()));

        writer.name("type").value(String.valueOf(this.getType()));

        writer.name("url").value(String.valueOf(this.getUrl()));

        writer.name("videoType").value(String.valueOf(this.getVideoType()));

        // The triggers array is opened even when the list is null, so the key is present with []
        // rather than left out.
        writer.name("triggers");

        writer.beginArray();

        // A default Gson writes each Trigger by reflection straight into the same writer, so
        // trigger fields keep their JSON types, unlike the strings above: thresholdValue 5f comes
        // out as 5.0. A default Gson also leaves out null fields, such as a missing actionContent.
        Gson gson = new Gson();

        if (this.triggers != null) {
            for (Trigger trigger : this.triggers) {
                gson.toJson(trigger, Trigger.class, writer);
            }
        }

        writer.endArray();



        writer.name("segmentDef");

        writer.beginArray();

        // Segments are written in list order and null entries are skipped, so a list of [a, null,
        // b] yields two objects.
        if(this.segmentDef!=null) {

            Iterator<SegmentDef> segmentDefiterator = this.segmentDef.iterator();

            while (segmentDefiterator.hasNext()) {

                SegmentDef segmentDef = segmentDefiterator.next();

                if (segmentDef != null){
                    // Hands the writer to SegmentDef.toJsonStream, which writes repeats, notes and
                    // the interval list as one nested object.
                    segmentDef.toJsonStream(writer);
                }
            }
        }

        writer.endArray();




        // The video key is written in every case. A null video gives an empty object {} instead of
        // JSON null or no key.
        writer.name("video");

        writer.beginObject();
        // Six of Video's fields are written, each through a getter that maps null to "", so a
        // video with no thumbnail yields "thumbnailURL": "". Video's videoType is not among them.
        if(this.video != null) {
            writer.name("author").value(String.valueOf(this.video.getAuthor()));
            writer.name("authorId").value(String.valueOf(this.video.getAuthorId()));
            writer.name("description").value(String.valueOf(this.video.getDescription()));
            writer.name("id").value(String.valueOf(this.video.getId()));
            writer.name("name").value(String.valueOf(this.video.getName()));
            writer.name("thumbnailURL").value(String.valueOf(this.video.getThumbnailURL()));
        }
        writer.endObject();

        // Closes the outer object begun at the top. JsonWriter throws IllegalStateException if the
        // nesting above is left unbalanced.
        writer.endObject();
    }


}
