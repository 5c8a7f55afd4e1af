/*
 * Holds workout data for a web request as a Gson-mapped object: each field is tied to a JSON key
 * by @SerializedName and marked @Expose, and the nested Summary and Description types become JSON
 * sub-objects. Callers fill it with the plain setters. To send an update, the filled
 * WorkoutRequest goes into WorkoutUpdateRequest, whose constructor stores it in the inherited
 * params under the "workout" key.
 */
package com.elvalio.kit.workout;

import com.elvalio.app.api.WeblockerRequest;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Request related to actions taking place around a workout.
 */
public class WorkoutRequest extends WeblockerRequest {

    /**
     * Dates are held as Strings, so Gson writes them exactly as set, with no date formatting of
     * its own.
     */
    @SerializedName("date")
    @Expose
    private String date;

    @SerializedName("dateUTC")
    @Expose
    private String dateUTC;

    /**
     * Serialized as a nested object with the keys ecomodule and className.
     */
    @SerializedName("summary")
    @Expose
    private Summary summary;

    @SerializedName("lastChangeDate")
    @Expose
    private String lastChangeDate;

    /**
     * With Gson's default settings a null list is left out of the JSON, while an empty list is
     * written as [].
     */
    @SerializedName("tags")
    @Expose
    private ArrayList<String> tags;

    @SerializedName("action")
    @Expose
    private String action;

    @SerializedName("images")
    @Expose
    private ArrayList<WorkoutImage> images;

    /**
     * The count is a String, so it is sent as a JSON string, not a number.
     */
    @SerializedName("packageCount")
    @Expose
    private String packageCount;

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("moduleId")
    @Expose
    private String moduleId;

    /**
     * Serialized as a nested object holding the descriptive text fields.
     */
    @SerializedName("description")
    @Expose
    private Description description;

    public String getDateUTC() {
        return dateUTC;
    }

    public void setDateUTC(String dateUTC) {
        this.dateUTC = dateUTC;
    }

    public Summary getSummary() {
        return summary;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }

    public String getLastChangeDate() {
        return lastChangeDate;
    }

    public void setLastChangeDate(String lastChangeDate) {
        this.lastChangeDate = lastChangeDate;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public ArrayList<WorkoutImage> getImages() {
        return images;
    }

    public void setImages(ArrayList<WorkoutImage> images) {
        this.images = images;
    }

    public String getPackageCount() {
        return packageCount;
    }

    public void setPackageCount(String packageCount) {
        this.packageCount = packageCount;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    /**
     * Declares no accessors, so its fields are filled and read only through Gson, which sets
     * fields directly by reflection.
     */
    public static class Summary {

        @SerializedName("ecomodule")
        @Expose
        private String ecomodule;
        @SerializedName("className")
        @Expose
        private String className;

    }

    /**
     * Every field is a String under its own JSON key, and none has an accessor, so values move
     * only through Gson.
     */
    public static class Description {

        @SerializedName("footPodCalibration")
        @Expose
        private String footPodCalibration;
        @SerializedName("weather")
        @Expose
        private String weather;
        @SerializedName("title")
        @Expose
        private String title;
        @SerializedName("mood")
        @Expose
        private String mood;
        @SerializedName("intensity")
        @Expose
        private String intensity;
        @SerializedName("rating")
        @Expose
        private String rating;
        @SerializedName("cadenceCalibration")
        @Expose
        private String cadenceCalibration;
        @SerializedName("speedCadenceCalibration")
        @Expose
        private String speedCadenceCalibration;

        @SerializedName("comments")
        @Expose
        private String comments;

    }

    /**
     * Request data class to update a workout.
     */
    public static class WorkoutUpdateRequest extends WeblockerRequest {

        /**
         * Constructs request for workout update.
         * __Note:__ `params` defined in parent class,
         * params are the workout data to update.
         *
         * @param workoutRequest the workout data to send
         * */
        public WorkoutUpdateRequest(WorkoutRequest workoutRequest) {
            // The whole WorkoutRequest, including Summary and Description, becomes the single
            // value under the "workout" key.
            params.put("workout", workoutRequest);
        }

    }

}
