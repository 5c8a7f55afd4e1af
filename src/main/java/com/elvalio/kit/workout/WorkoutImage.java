/*
 * Gson data holder for an image attached to a workout. All eight fields, including the coordinates
 * and elapsed time, are plain strings, and only url can be set after parsing.
 */
package com.elvalio.kit.workout;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WorkoutImage {
    @SerializedName("blobKey")
    @Expose
    private String blobKey;

    @Expose
    @SerializedName("comments")
    private String comments;

    @Expose
    @SerializedName("elapsedtime")
    private String elapsedtime;

    @Expose
    @SerializedName("gcsKey")
    private String gcsKey;

    @Expose
    @SerializedName("gpsLatitude")
    private String gpsLatitude;

    @Expose
    @SerializedName("gpsLongitude")
    private String gpsLongitude;

    @Expose
    @SerializedName("title")
    private String title;

    /**
     * The JSON key is upper-case "URL" while the field is url, so renaming the field keeps the
     * key.
     */
    @Expose
    @SerializedName("URL")
    private String url;

    public String getUrl() {
        return url;
    }

    public String getBlobKey() {
        return blobKey;
    }

    public String getComments() {
        return comments;
    }

    public String getElapsedtime() {
        return elapsedtime;
    }

    public String getGcsKey() {
        return gcsKey;
    }

    public String getGpsLatitude() {
        return gpsLatitude;
    }

    public String getGpsLongitude() {
        return gpsLongitude;
    }

    public String getTitle() {
        return title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
