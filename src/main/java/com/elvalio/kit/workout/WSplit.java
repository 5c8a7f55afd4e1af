/*
 * Stores the totals and maxima for one split of a workout and writes them as a JSON object through
 * Gson's JsonWriter. clear(), which the constructor calls, sets every field to -1, including type
 * and the coordinates. toJsonStream writes a field only when it is not exactly -1. Setters store
 * values as given, so setting a field back to -1 drops it from the output again. Every value is
 * emitted as a JSON string.
 */
package com.elvalio.kit.workout;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Represents a split data element in the workout.
 */
public class WSplit {

    public static final String TAG = "WSplit";

    /**
     * These are codes for the int type field. The routine constants below are floats and are not
     * compared with type anywhere in this class.
     */
    public static final int SPLIT_TYPE_AUTODISTANCE = 1;
    public static final int SPLIT_TYPE_AUTOTIME = 2;
    public static final int SPLIT_TYPE_CUSTOM = 3;
    public static final int SPLIT_TYPE_END = 4;
    public static final float SPLIT_TYPE_ROUTINE_TIME = 1;
    public static final float SPLIT_TYPE_ROUTINE_DISTANCE = 2;

    /**
     * Totals are kept per distance source (foot pod, GPS, bike sensor). Each is cleared and
     * serialized on its own, so a split can carry any combination of them.
     */
    float totalFootpodDistance;
    float totalGPSDistance;
    float totalBikeSensorDistance;
    /**
     * Running sums are paired with reading counts: totalRPM with totalRPMReadings, totalWatts with
     * totalWattsReadings, and totalBeats with bpmReadCount. This class only stores and writes them
     * and computes no averages.
     */
    float totalRPM;
    float totalRPMReadings;
    float totalWatts;
    float totalWattsReadings;
    float totalSteps;
    int totalSeconds;
    int type;
    int totalBeats;
    int bpmReadCount;

    /**
     * Maxima are ints except maxSpeed, which is a float. Callers set them directly, since nothing
     * here compares a new reading with the current maximum.
     */
    int maxBPM;
    int maxWatts;
    int maxRPM;
    float maxSpeed;
    int maxSPM;
    /**
     * Coordinates are cleared to -1 rather than to WSnapshot's -91 and -181. A coordinate of
     * exactly -1.0 therefore matches the cleared state and is not written.
     */
    double latitude;
    double longitude;

    /**
     * Constructor always creates an empty split.  No need to do WSplit.clear() before use after creating.
     */
    public WSplit(){
        // Calling clear here puts every field at -1. Without it, Java's default of 0 would pass
        // the -1 checks and be serialized.
        clear();
    }

    /**
     * Clear this Split object.
     * No need to do this if you just created one.
     */
    public void clear(){
        totalFootpodDistance = -1;
        totalGPSDistance = -1;
        totalBikeSensorDistance = -1;
        totalRPM = -1;
        totalRPMReadings = -1;
        totalWatts = -1;
        totalWattsReadings = -1;
        totalSteps = -1;
        totalSeconds = -1;
        type = -1;
        totalBeats = -1;
        bpmReadCount = -1;
        maxBPM = -1;
        maxWatts = -1;
        maxRPM = -1;
        maxSpeed = -1;
        maxSPM = -1;
        latitude = -1;
        longitude = -1;
    }

    public float getTotalFootpodDistance() {
        return totalFootpodDistance;
    }

    public void setTotalFootpodDistance(float totalFootpodDistance) {
        this.totalFootpodDistance = totalFootpodDistance;
    }

    public float getTotalGPSDistance() {
        return totalGPSDistance;
    }

    public void setTotalGPSDistance(float totalGPSDistance) {
        this.totalGPSDistance = totalGPSDistance;
    }

    public float getTotalBikeSensorDistance() {
        return totalBikeSensorDistance;
    }

    public void setTotalBikeSensorDistance(float totalBikeSensorDistance) {
        this.totalBikeSensorDistance = totalBikeSensorDistance;
    }

    public int getTotalSeconds() {
        return totalSeconds;
    }

    public void setTotalSeconds(int totalSeconds) {
        this.totalSeconds = totalSeconds;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTotalBeats() {
        return totalBeats;
    }

    public void setTotalBeats(int totalBeats) {
        this.totalBeats = totalBeats;
    }

    public int getBpmReadCount() {
        return bpmReadCount;
    }

    public void setBpmReadCount(int bpmReadCount) {
        this.bpmReadCount = bpmReadCount;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public float getTotalRPM() {
        return totalRPM;
    }

    public void setTotalRPM(float totalRPM) {
        this.totalRPM = totalRPM;
    }

    public float getTotalRPMReadings() {
        return totalRPMReadings;
    }

    public void setTotalRPMReadings(float totalRPMReadings) {
        this.totalRPMReadings = totalRPMReadings;
    }

    public float getTotalWatts() {
        return totalWatts;
    }

    public void setTotalWatts(float totalWatts) {
        this.totalWatts = totalWatts;
    }

    public float getTotalWattsReadings() {
        return totalWattsReadings;
    }

    public void setTotalWattsReadings(float totalWattsReadings) {
        this.totalWattsReadings = totalWattsReadings;
    }

    public float getTotalSteps() {
        return totalSteps;
    }

    public void setTotalSteps(float totalSteps) {
        this.totalSteps = totalSteps;
    }

    public int getMaxBPM() {
        return maxBPM;
    }

    public void setMaxBPM(int maxBPM) {
        this.maxBPM = maxBPM;
    }

    public int getMaxWatts() {
        return maxWatts;
    }

    public void setMaxWatts(int maxWatts) {
        this.maxWatts = maxWatts;
    }

    public int getMaxRPM() {
        return maxRPM;
    }

    public void setMaxRPM(int maxRPM) {
        this.maxRPM = maxRPM;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public int getMaxSPM() {
        return maxSPM;
    }

    public void setMaxSPM(int maxSPM) {
        this.maxSPM = maxSPM;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void toJsonStream(JsonWriter out) throws IOException {

        out.beginObject();

        // The test is equality with -1, not >= 0 as in WSnapshot. So 0 and other negatives such as
        // -2 are written; a totalFootpodDistance of 0 gives "totalFootpodDistance":"0.0".
        if (totalFootpodDistance!=-1){
            out.name("totalFootpodDistance").value(String.valueOf(totalFootpodDistance));
        }

        if (totalGPSDistance!=-1){
            out.name("totalGPSDistance").value(String.valueOf(totalGPSDistance));
        }



        if (totalBikeSensorDistance!=-1){
            out.name("totalBikeSensorDistance").value(String.valueOf(totalBikeSensorDistance));
        }

        if (totalRPM!=-1){
            out.name("totalRPM").value(String.valueOf(totalRPM));
        }

        if (totalRPMReadings!=-1){
            out.name("totalRPMReadings").value(String.valueOf(totalRPMReadings));
        }

        if (totalWatts!=-1){
            out.name("totalWatts").value(String.valueOf(totalWatts));
        }

        if (totalWattsReadings!=-1){
            out.name("totalWattsReadings").value(String.valueOf(totalWattsReadings));
        }

        if (totalSteps!=-1){
            out.name("totalSteps").value(String.valueOf(totalSteps));
        }

        if (totalSeconds!=-1){
            out.name("totalSeconds").value(String.valueOf(totalSeconds));
        }

        // type is also written as a string, so SPLIT_TYPE_END gives "4".
        if (type!=-1){
            out.name("type").value(String.valueOf(type));
        }

        if (totalBeats!=-1){
            out.name("totalBeats").value(String.valueOf(totalBeats));
        }

        if (bpmReadCount!=-1){
            out.name("bpmReadCount").value(String.valueOf(bpmReadCount));
        }

        if (maxBPM!=-1){
            out.name("maxBPM").value(String.valueOf(maxBPM));
        }

        if (maxWatts!=-1){
            out.name("maxWatts").value(String.valueOf(maxWatts));
        }

        if (maxRPM!=-1){
            out.name("maxRPM").value(String.valueOf(maxRPM));
        }

        if (maxSpeed!=-1){
            out.name("maxSpeed").value(String.valueOf(maxSpeed));
        }

        if (maxSPM!=-1){
            out.name("maxSPM").value(String.valueOf(maxSPM));
        }

        if (latitude!=-1){
            out.name("latitude").value(String.valueOf(latitude));
        }

        if (longitude!=-1){
            out.name("longitude").value(String.valueOf(longitude));
        }

        // No sequence field is added, so a fully cleared split produces an empty object {}.
        out.endObject();
    }


}
