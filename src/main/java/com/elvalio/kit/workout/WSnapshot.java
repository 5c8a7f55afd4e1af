/*
 * Holds one moment's workout metrics and writes them as a JSON object through Gson's streaming
 * JsonWriter. Every field starts at a sentinel set by clearData: -1, or -91 and -181 for latitude
 * and longitude, and -999999 for altitude. toJsonStream emits a field only when it differs from
 * that sentinel, so callers leave unknown metrics untouched rather than zeroing them. The pace,
 * bike speed and altitude getters convert the stored values through UnitsUtil when metric units
 * are requested.
 */
package com.elvalio.kit.workout;

import com.elvalio.kit.util.UnitsUtil;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 *
 Use this object to store a current "snapshot" of current metric values.
 Values left at their cleared defaults (negative, or -91 / -181 for lat / long, -999999 for altitude) will not be serialized.
 To initialize for use:
 <pre>
WSnapshot snapshot = new WSnapshot();
</pre>
 *
 */
public class WSnapshot {

    private static final String TAG = "WSnapshot";

    /**
     * Each metric starts at its cleared sentinel. These initializers match clearData, which the
     * constructors still call.
     */
    float currBPM = -1;
    float miles = -1;
    float currMPH = -1;
    float calories = -1;
    int elapsedSeconds = -1;
    float currRPM = -1;
    float watts = -1;
    double latitude = -91;
    double longitude = -181;
    float altitude = -999999;
    float currResistance = -1;
    float footPodSpeed = -1;

    public WSnapshot(){
        clearData();
    }

    public WSnapshot(float currentBeatsPerMinute,
                     float currentDistanceTraveled,
                     float currentSpeed,
                     float currentRPM,
                     float currentWatts,
                     float currentCalories,
                     double currentLatitude,
                     double currentLongitude,
                     int currentElapsedSeconds,
                     float currentAltitudeFt,
                     float currentResistance ){

        // Resets everything first so footPodSpeed, which has no parameter here, is left at its -1
        // sentinel.
        clearData();
        this.currBPM = currentBeatsPerMinute;
        this.miles = currentDistanceTraveled;
        this.currMPH = currentSpeed;
        this.currRPM = currentRPM;
        this.watts = currentWatts;
        this.calories = currentCalories;
        this.elapsedSeconds = currentElapsedSeconds;
        this.latitude = currentLatitude;
        this.longitude = currentLongitude;
        this.altitude = currentAltitudeFt;
        // A NaN resistance is stored as 0. That passes the >= 0 check in toJsonStream, so it is
        // written as "0.0" rather than skipped.
        this.currResistance = Float.isNaN(currentResistance) ? 0 : currentResistance;
    }

    void clearData(){
        currBPM = -1;
        miles = -1;
        currMPH = -1;
        calories = -1;
        elapsedSeconds = -1;
        currRPM = -1;
        watts = -1;
        latitude = -91;
        longitude = -181;
        altitude = -999999;
        currResistance = -1;
        footPodSpeed = -1;

    }
    public float getCurrResistance() {
        return currResistance;
    }
    public void setCurrResistance(float currResistance) {
        this.currResistance = currResistance;
    }
    public float getCurrBPM() {
        return currBPM;
    }
    public void setCurrBPM(float avgBPM) {
        this.currBPM = avgBPM;
    }
    public float getMiles() {
        return miles;
    }
    public void setMiles(float miles) {
        this.miles = miles;
    }
    public float getCurrMPH() {
        return currMPH;
    }
    public void setCurrMPH(float avgMPH) {
        this.currMPH = avgMPH;
    }
    public float getCurrRPM() {
        return currRPM;
    }
    public void setCurrRPM(float avgRPM) {
        this.currRPM = avgRPM;
    }
    public float getCurrWatts() {
        return watts;
    }
    public void setCurrWatts(float watts) {
        this.watts = watts;
    }
    public float getCalories() {
        return calories;
    }
    public void setCalories(float calories) {
        this.calories = calories;
    }
    /**
     * Returns currMPH unchanged for imperial units. For metric, it is passed through
     * UnitsUtil.minPerMileToMinPerKilometer.
     */
    public float getPace(boolean useImperialUnits){
        float pace = currMPH;
        if (!useImperialUnits){
            pace = UnitsUtil.minPerMileToMinPerKilometer(currMPH);
        }
        return pace;
    }
    public float getPaceLegacy(boolean useImperialUnits){

        // A positive foot-pod value wins over the speed-derived pace and is returned without unit
        // conversion.
        if (footPodSpeed>0){
            return footPodSpeed;
        }

        float pace = 0;
        // Zero speed yields a pace of 0 instead of being converted. A cleared -1 speed is
        // non-zero, so it does go through the conversion.
        if (currMPH!=0){
            if (useImperialUnits){
                pace = UnitsUtil.mphToMinutesPerMile(currMPH);
            }else{
                pace = UnitsUtil.mphToMinutesPerKilometer(currMPH);
            }
        }

        return pace;
    }
    public float getBikeSpeed(boolean useImperialUnits){

        float sp = currMPH;

        // Speeds strictly between 0 and 1 are floored to 0, so 0.6 reads as 0 while 1.0 is kept.
        // The -1 sentinel is outside that range, so it passes through and is converted to
        // kilometres in metric mode.
        if (currMPH<1 && currMPH>0){
            sp=0;
        }

        float speed = sp;
        if (!useImperialUnits){
            speed = UnitsUtil.milesToKilometers(sp);
        }
        return speed;
    }
    public void setSpeed(float MPH) {
        this.currMPH = MPH;
    }
    public int getElapsedSeconds() {
        return elapsedSeconds;
    }
    public void setElapsedSeconds(int elapsedSeconds) {
        this.elapsedSeconds = elapsedSeconds;
    }

    public void setLatitude(double latitude){
        this.latitude = latitude;
    }
    public double getLatitude(){
        return this.latitude;
    }
    public void setLongitude(double longitude){
        this.longitude = longitude;
    }
    public double getLongitude(){
        return this.longitude;
    }
    public float getAltitudeInUnits(boolean useImperialUnits){

        float val = altitude;
        // The -999999 sentinel is returned as is and never converted, so callers can still
        // recognise a missing altitude in metric mode.
        if (altitude!=-999999 && !useImperialUnits) {
            val = UnitsUtil.feetToMeters(altitude);
        }
        return val;

    }
    public float getAltitudeInFeet(){
        return this.altitude;
    }



    /**
     * Only time, distance, speed, position and resistance are included; the other metrics do not
     * appear.
     */
    public String toString(){
        String str = "Elapsed Time: "+elapsedSeconds;
        str += "\nDistance: "+miles;
        str += "\nSpeed: "+currMPH;
        str += "\nLat: "+latitude;
        str += "\nLong: "+longitude;
        str += "\ncurrResistance: "+currResistance;
        return str;
    }

    /**
     * Values are written as JSON strings via String.valueOf, so miles 3.5 becomes "3.5". A metric
     * at 0 is written, since the checks are >= 0.
     */
    public void toJsonStream(JsonWriter out, int incSeq, String workoutSnapshotKeyPrefix) throws IOException {

        out.beginObject();

        if (currBPM >=0){
            out.name("currBPM").value(String.valueOf(currBPM));
        }

        if (miles >=0){
            // With a non-null prefix such as "run", distance is written twice, as "run_miles" and
            // as "miles". The same holds for currMPH below.
            if (workoutSnapshotKeyPrefix != null) {
                out.name(String.format("%s_miles", workoutSnapshotKeyPrefix)).value(String.valueOf(miles));
            }
            out.name("miles").value(String.valueOf(miles));

        }

        if (currMPH >=0){
            if (workoutSnapshotKeyPrefix != null) {
                out.name(String.format("%s_currMPH", workoutSnapshotKeyPrefix)).value(String.valueOf(currMPH));
            }
            out.name("currMPH").value(String.valueOf(currMPH));

        }

        if (calories >=0){
            out.name("calories").value(String.valueOf(calories));
        }

        if (currRPM >=0){
            out.name("currRPM").value(String.valueOf(currRPM));
        }

        if (watts >=0){
            out.name("watts").value(String.valueOf(watts));
        }

        // Coordinates are skipped only on an exact match with their sentinels, so any other value
        // is written.
        if (latitude != -91){
            out.name("latitude").value(String.valueOf(latitude));
        }

        if (longitude != -181){
            out.name("longitude").value(String.valueOf(longitude));
        }

        if (altitude!=-999999){
            out.name("altitude").value(String.valueOf(altitude));
        }

        if (elapsedSeconds >=0){
            out.name("elapsedSeconds").value(String.valueOf(elapsedSeconds));
        }

        if (currResistance >=0){
            out.name("currResistance").value(String.valueOf(currResistance));
        }

        // seq is written unconditionally, so even a fully cleared snapshot produces an object
        // holding just the caller's sequence number.
        out.name("seq").value(String.valueOf(incSeq));

        out.endObject();
    }

}
