package com.elvalio.kit.workout;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.UnitsUtil;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Notes and edited summary values of a completed workout.
 */
public class WorkoutNotes {
    private final static String TAG = "WorkoutNotes";
    /** Workout Title associated with the completed workout. */
    public String title;
    /** Additional Comments associated with the completed workout. */
    public String comments;
    /** Rating associated with the completed workout. */
    public int rating;
    /** Intensity associated with the completed workout. */
    public int intensity;
    /** Mood associated with the completed workout. */
    public int mood;
    /** Weather associated with the completed workout. */
    public int weather;
    /** Calories associated with the completed workout.  String is easier to detect if edited. */
    public String calories;
    /** Distance associated with the completed workout.  String is easier to detect if edited. */
    public String distance;
    /** Elapsed time in seconds associated with the completed workout.  String is easier to detect if edited. */
    public String elapsedSeconds;

    /**
     * Creates an empty workout notes element. */
    public WorkoutNotes() {
        title = "";
        comments = "";
        rating = 0;
        intensity = 0;
        mood = 0;
        weather = 0;
        // Null means "not edited"; the isXxxEdited methods test only for null.
        calories = null;
        distance = null;
        elapsedSeconds = null;
    }

    /**
     * Creates a workout notes within the initial values included by the JSON.
     * @param json      The JSON to decode.
     */
    public WorkoutNotes(JSONObject json) {
        // A null json leaves every field at its Java default, so title and comments are null
        // rather than empty.
        fromJson(json);
    }

    /**
     * Sets the values included by the JSON.
     * @param json      The JSON to decode.
     */
    public void fromJson(JSONObject json) {
        if(null == json){
            DebugLog.e(TAG, "Notes json is null..");
            return;
        }
        // Decoding mirrors the encodeStringForJSON calls in toJson and toJsonStream.
        title = StringUtil.decodeStringForJSON(JSONUtils.getString(json, "title"));
        comments = StringUtil.decodeStringForJSON(JSONUtils.getString(json, "comments"));
        rating = JSONUtils.getInt(json, "rating");
        intensity = JSONUtils.getInt(json, "intensity");
        mood = JSONUtils.getInt(json,"mood");
        weather = JSONUtils.getInt(json, "weather");
        // Kept as raw strings and parsed only when read, so a present value marks the field as
        // edited.
        calories = JSONUtils.getString(json, "calories");
        elapsedSeconds = JSONUtils.getString(json, "elapsedSeconds");
        // distance may be stored under one of several keys
        if(json.has("distance")){
            distance = JSONUtils.getString(json, "distance");
        }else if(json.has("footpodDistance")){
            distance = JSONUtils.getString(json, "footpodDistance");
        }else if(json.has("miles")){
            distance = JSONUtils.getString(json, "miles");
        }
    }

    /**
     * Provides the JSON representing the current values.
     * @return The notes in JSON.
     */
    public JSONObject toJson() {
        JSONObject noteJson = new JSONObject();
        JSONUtils.put(noteJson, "title", StringUtil.encodeStringForJSON(title));
        JSONUtils.put(noteJson, "comments", StringUtil.encodeStringForJSON(comments));
        JSONUtils.put(noteJson, "rating", rating);
        JSONUtils.put(noteJson, "intensity", intensity);
        JSONUtils.put(noteJson, "mood", mood);
        JSONUtils.put(noteJson, "weather", weather);

        // Unedited values are left out, so their absence marks them as not edited.
        if(null != calories){
            JSONUtils.put(noteJson, "calories", calories);
        }
        if(null != distance){
            JSONUtils.put(noteJson, "distance", distance);
        }

        if(null != elapsedSeconds){
            JSONUtils.put(noteJson, "elapsedSeconds", elapsedSeconds);
        }

        DebugLog.d(TAG, JSONUtils.toString(noteJson, 3));

        return noteJson;
    }

    /**
     * Must write the same keys and encoding as toJson so both outputs read back identically.
     */
    public void toJsonStream(JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginObject();
        jsonWriter.name("title").value(StringUtil.encodeStringForJSON(title));
        jsonWriter.name("comments").value(StringUtil.encodeStringForJSON(comments));
        jsonWriter.name("rating").value(rating);
        jsonWriter.name("intensity").value(intensity);
        jsonWriter.name("mood").value(mood);
        jsonWriter.name("weather").value(weather);
        if(null != calories){
            jsonWriter.name("calories").value(calories);
        }
        if(null != distance){
            jsonWriter.name("distance").value(distance);
        }

        if(null != elapsedSeconds){
            jsonWriter.name("elapsedSeconds").value(elapsedSeconds);
        }
        jsonWriter.endObject();
    }

    /**
     * determines if we have any notes
     * @return      boolean true if notes are empty.
     */
    public boolean isEmpty() {
        // Edited calories, distance and elapsed seconds do not count; only title, comments and the
        // four ratings do.
        boolean isEmpty = true;
        if (title != null && !title.equals("")) {
            isEmpty = false;
        }
        if (comments != null && !comments.equals("")) {
            isEmpty = false;
        }
        if (rating != 0) {
            isEmpty = false;
        }
        if (intensity != 0) {
            isEmpty = false;
        }
        if (mood != 0) {
            isEmpty = false;
        }
        if (weather != 0) {
            isEmpty = false;
        }

        return isEmpty;
    }


    /**
     * determines if calories have been edited
     * @return      boolean true if calories have been edited
     */
    public boolean isCaloriesEdited() {
        return null != calories;
    }
    /**
     * gets the calories edited
     * @return      float of calories
     */
    public  float getCaloriesEdited() {
        // An unparseable value returns 0, the same as absent; use isCaloriesEdited to tell them
        // apart.
        if(null != calories){
            try{
                return Float.parseFloat(calories);
            }catch (NumberFormatException nfe) {
                DebugLog.e(TAG, "NumberFormatException: " + nfe);
            }
        }
        return 0.0f;
    }

    /**
     * determines if distance has been edited.
     * @return      boolean true if distance has been edited.
     */
    public boolean isDistanceEdited() {
        return null != distance;
    }
    /**
     * gets the distance edited, note that this may have a "distance" or "miles" type label internally.
     * @param   isKm When false, the stored value is converted with milesToKilometers.
     * @return      float of the edited distance, 0 if not present.
     */
    public float getDistanceEdited(boolean isKm){
        // For example, stored "5" with isKm false returns milesToKilometers(5f); with isKm true it
        // returns 5.
        if(null != distance){
            try{
                float value = Float.parseFloat(distance);
                return  isKm ? value : UnitsUtil.milesToKilometers(value);
            }catch (NumberFormatException nfe) {
                DebugLog.e(TAG, "NumberFormatException: " + nfe);
            }
        }
        return 0.0f;
    }
    /**
     * determines if elapsedSeconds have been edited.
     * @return      boolean true if they've been edited
     */
    public boolean isElapsedSecondsEdited() {
        return null != elapsedSeconds;
    }
    /**
     * gets the elapsedSeconds edited
     * @return      int of the edited elapsedSeconds.
     */
    public int getElapsedSecondsEdited() {
        if(null != elapsedSeconds){
            try{
                // parseInt rejects decimals such as "90.5", which then give 0.
                return Integer.parseInt(elapsedSeconds);
            }catch (NumberFormatException nfe) {
                DebugLog.e(TAG, "NumberFormatException: " + nfe);
            }
        }
        return 0;
    }
}
