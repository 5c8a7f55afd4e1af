/*
 * Holds one sample taken during a workout, read by Gson. Most readings are kept as strings, while
 * position, distance and sequence are numbers. The String getters hand back "" for a missing
 * value, and getPointArray turns the stored latitude and longitude into a map point.
 */
package com.elvalio.app.model.workout.routine;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RoutineSnapshots implements Serializable{

    /**
     * Returned by getTAG; nothing else in this class reads it.
     */
    private static final String TAG = "RoutineSnapshots";

    /**
     * The readings from here through gps_miles are kept as strings, not parsed numbers. Callers
     * convert them and must handle the "" that the getters return when a key was absent.
     */
    @SerializedName("altitude")
    @Expose
    public String altitude;
    @SerializedName("ble_currMPH")
    @Expose
    public String ble_currMPH;
    @SerializedName("ble_miles")
    @Expose
    public String ble_miles;
    @SerializedName("calories")
    @Expose
    public String calories;
    @SerializedName("currBPM")
    @Expose
    public String currBPM;
    @SerializedName("currMPH")
    @Expose
    public String currMPH;
    @SerializedName("currRPM")
    @Expose
    public String currRPM;
    @SerializedName("elapsedSeconds")
    @Expose
    public String elapsedSeconds;
    @SerializedName("gps_currMPH")
    @Expose
    public String gps_currMPH;
    @SerializedName("gps_miles")
    @Expose
    public String gps_miles;
    /**
     * Primitive doubles default to 0.0 when the JSON lacks the key, so an unset position reads as
     * latitude 0, longitude 0 rather than as missing.
     */
    @SerializedName("latitude")
    @Expose
    public double latitude;
    @SerializedName("longitude")
    @Expose
    public double longitude;
    /**
     * Unlike ble_miles and gps_miles, this distance is a number, so "miles": 3.1 parses to 3.1.
     */
    @SerializedName("miles")
    @Expose
    public double miles;
    /**
     * Defaults to 0 when the key is absent.
     */
    @SerializedName("seq")
    @Expose
    public int seq;

    public static String getTAG() {
        return TAG;
    }

    /**
     * Returns "" rather than null, matching the other String getters below.
     */
    public String getAltitude() {
        return altitude != null ? altitude : "";
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public String getBle_currMPH() {
        return ble_currMPH != null ? ble_currMPH : "";
    }

    public void setBle_currMPH(String ble_currMPH) {
        this.ble_currMPH = ble_currMPH;
    }

    public String getBle_miles() {
        return ble_miles != null ? ble_miles : "";
    }

    public void setBle_miles(String ble_miles) {
        this.ble_miles = ble_miles;
    }

    public String getCalories() {
        return calories != null ? calories : "";
    }

    public void setCalories(String calories) {
        this.calories = calories;
    }

    public String getCurrBPM() {
        return currBPM != null ? currBPM : "";
    }

    public void setCurrBPM(String currBPM) {
        this.currBPM = currBPM;
    }

    public String getCurrMPH() {
        return currMPH != null ? currMPH : "";
    }

    public void setCurrMPH(String currMPH) {
        this.currMPH = currMPH;
    }

    public String getCurrRPM() {
        return currRPM != null ? currRPM : "";
    }

    public void setCurrRPM(String currRPM) {
        this.currRPM = currRPM;
    }

    public String getElapsedSeconds() {
        return elapsedSeconds != null ? elapsedSeconds : "";
    }

    public void setElapsedSeconds(String elapsedSeconds) {
        this.elapsedSeconds = elapsedSeconds;
    }

    public String getGps_currMPH() {
        return gps_currMPH != null ? gps_currMPH : "";
    }

    public void setGps_currMPH(String gps_currMPH) {
        this.gps_currMPH = gps_currMPH;
    }

    public String getGps_miles() {
        return gps_miles != null ? gps_miles : "";
    }

    public void setGps_miles(String gps_miles) {
        this.gps_miles = gps_miles;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getMiles() {
        return miles;
    }

    public void setMiles(double miles) {
        this.miles = miles;
    }

    public int getSeq() { return seq; }

    public void setSeq(int seq) { this.seq = seq; }

    /**
     * Builds a new LatLng from the stored doubles on each call. Later setLatitude or setLongitude
     * calls show up in the next point but not in points already returned, since LatLng cannot be
     * changed. Without set values the point is (0, 0).
     */
    public LatLng getPointArray() {
        return new LatLng(this.latitude, this.longitude);
    }
}
