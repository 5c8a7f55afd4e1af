package com.elvalio.kit.workout;

import android.content.Context;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.sensors.SensorService;
import com.elvalio.kit.targetzones.TargetHeartZone;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.util.CalculatorUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.UnitsUtil;
import io.reactivex.ObservableOnSubscribe;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 
 * Workout -
 * 
 * Presentation of fitness data is abstracted here.
 * Many of the fields calculate data based on thresholds and in terms of laps or splits(not total workout)
 * based on detailed arrays of data - lists of splits and an ArrayList
 * of snapshots, that are a record of the workout.
 * 
 *
 */
public class Workout implements JsonStreamer.JsonStreamable, WorkoutPresenter, ObservableOnSubscribe<Workout> {

    private Context mContext;

    // timing properties
    int elapsedSeconds;
    int elapsedSecondsForReadingInterval;
    boolean isRecording;

    // arrays of data
    ArrayList<WSplit> splitsArray;
    ArrayList<WSnapshot> snapshotArray;

    //reference to the Profile object
    protected Profile profile;

    // BPM stats
    float currBPM;
    float totalBeats;
    float bpmReadCount;

    // RPM stats
    float totalRPM;
    float numRpmReadings;

    // Cycling Pwr stats
    float totalWatts;
    float wattsReadCount;

    // Target Zone data
    TargetHeartZoneSet heartZoneSet;

    // effort data
    float 	calories;
    float 	fatCalories;
    float  	runningCalorieCalc;
    float  	lastBMRCalorieCalc;
    float  	age;

    public String getDistanceValueForPrevLap() {

        return String.format("%s", getDistanceStringForLap(this.splitsArray.size()-1));
    } // end getDistanceValueForPrevLap

    public String getElapsedTimeValueForPrevLap() {

        return String.format("%s", getDurationStringForLap(this.splitsArray.size()-1));
    } // end getElapsedTimeValueForPrevLap

    public int getMaxWattsForLap(int lapIndex) {

        // Only the upper bound is checked. lapIndex must be >= 0.
        if(this.splitsArray.size() <= lapIndex) { return 0;
        } else {
            WSplit currSplit = this.splitsArray.get(lapIndex);
            return currSplit.maxWatts;
        }
    } // end getMaxWattsForLap


    /**
     * Split totals are cumulative, so a lap's average is the difference from the previous split.
     * Returns -1 when the lap has no RPM readings, and 0 when lapIndex is past the end.
     */
    public float getAvgRPMForLap(int lapIndex) {

        if(this.splitsArray.size() <= lapIndex)  { return 0;
        } else {
            WSplit currSplit = this.splitsArray.get(lapIndex);
            WSplit prevSplit = (lapIndex > 0) ? this.splitsArray.get(lapIndex-1) : null;
            float totalRPMVal = currSplit.totalRPM;
            float rpmReadingsVal = currSplit.totalRPMReadings;
            if (prevSplit != null) {
                totalRPMVal -= prevSplit.totalRPM;
                rpmReadingsVal -= prevSplit.totalRPMReadings;
            }

            if (rpmReadingsVal == 0) return -1;

            return (totalRPMVal / rpmReadingsVal);
        } // end else
    }// end getAvgRPMForLap

    public int getMaxRPMForLap(int lapIndex) {

        if(this.splitsArray.size() <= lapIndex) { return 0;
        } else {
            WSplit currSplit = this.splitsArray.get(lapIndex);
            return currSplit.maxRPM;
        }
    } // end getMaxRPMForLap

    public String getDurationStringForLap(int lapIndex) {

        return StringUtil.formatSeconds(getDurationValueForLap(lapIndex), false, false);
    }

    public int getDurationValueForLap(int lapIndex) {

        // Out-of-range indices, including -1 from an empty list, give 0. Split seconds are
        // cumulative, so lap duration is the difference from the previous split.
        if(this.splitsArray.size() <= lapIndex || lapIndex < 0) {
            return 0;
        }
        else
        {
            WSplit currSplit = this.splitsArray.get(lapIndex);
            WSplit prevSplit = (lapIndex > 0) ? this.splitsArray.get(lapIndex-1) : null;
            int totalSecondsVal = currSplit.getTotalSeconds();
            return (prevSplit != null) ? totalSecondsVal - prevSplit.getTotalSeconds() : totalSecondsVal;
        }
    } // end getDurationValueForLap

    public String getAvgSpeedStringForLap(int lapIndex) {

        // Uses the default locale, so the decimal separator follows the device setting.
        return String.format("%1.2f", getAvgSpeedValueForLap(lapIndex));
    } // end getAvgSpeedStringForLap

    public float getAvgSpeedValueForLap(int lapIndex) {

        // Distance is in miles unless the profile is metric. Speed is per hour, and anything
        // between 0 and 1 is shown as 0. Example: 0.5 mi in 1800 s is 0.5 h, so 1.0 mph.
        float distance = this.getDistanceValueForLap(lapIndex);
        if (!profile.isUnitOfMeasureStandard())
            distance = (float)UnitsUtil.milesToKilometers(distance);

        int elapsedTime = this.getDurationValueForLap(lapIndex);
        float elapsedHours = elapsedTime/60.0f/60.0f;

        float speed = 0.0f;
        if (elapsedHours > 0.0f) {
            speed = distance / elapsedHours;

            if (speed < 1.0 && speed > 0) {
                speed = 0.0f;
            } // end if
        } // end if

        return speed;
    } // end getAvgSpeedValueForLap

    public float getMaxSpeedForLap(int lapIndex) {

        if(this.splitsArray.size() <= lapIndex) { return 0;
        } else {
            WSplit currSplit = this.splitsArray.get(lapIndex);
            return currSplit.maxSpeed;
        }
    } // end getMaxSpeedForLap(()

    public String getAvgPaceStringForLap(int lapIndex) {

        float pace = this.getAvgPaceValueForLap(lapIndex);
        // Whole minutes, then the fraction as seconds. Example: 8.5 gives "8:30".
        return String.format(Locale.US, "%01d:%02d", (int)pace, Math.round((pace - (int)pace) * 60));
    }

    /**
     * Pace is minutes per mile or km. A zero distance divides to Infinity, and the > 60 check
     * turns that into 0. Example: 1 mi in 480 s gives 8.0.
     */
    public float getAvgPaceValueForLap(int lapIndex) {

        float distance = this.getDistanceValueForLap(lapIndex);
        if (!profile.isUnitOfMeasureStandard())
            distance = (float)UnitsUtil.milesToKilometers(distance);

        float elapsedMinutes = this.getDurationValueForLap(lapIndex)/60.0f;

        float pace = 0.0f;
        float paceHours = elapsedMinutes/60.0f;
        if (paceHours > 0.0f) {
            pace = elapsedMinutes / distance;

            if (pace > 60.0f) {
                pace = 0.0f;
            } // end if
        } // end if

        return pace;
    } // end getAvgPaceValueForLap

    public String getMaxPaceStringForLap(int lapIndex) {

        if(this.splitsArray.size() <= lapIndex) { return "--"; }
        else {
            WSplit currSplit = this.splitsArray.get(lapIndex);
            float pace = currSplit.maxSpeed;
            return String.format(Locale.US, "%01d:%02d", (int)pace, Math.round((pace - (int)pace) * 60));
        }
    } // end getMaxPaceStringForLap(()

    public String getPreviousLapDistanceString() {

        // Fallback strings are used when no split exists yet.
        return (!this.splitsArray.isEmpty() ? this.getDistanceStringForLap(this.splitsArray.size()-1) : "0.00"); }
    public String getPreviousLapDurationString() {

        return (!this.splitsArray.isEmpty() ? this.getDurationStringForLap(this.splitsArray.size()-1) : "0:00:00");
    }
    public String getPreviousLapSpeedString() {

        return (!this.splitsArray.isEmpty() ? this.getAvgSpeedStringForLap(this.splitsArray.size()-1) : "0.00");
    }
    public String getPreviousLapPaceString() {

        return (!this.splitsArray.isEmpty() ? this.getAvgPaceStringForLap(this.splitsArray.size()-1) : "0:00");
    }

    public String getCurrentLapDistanceString() {

        float distVal = this.getCurrentLapDistanceValue();
        if (!profile.isUnitOfMeasureStandard())
            distVal = (float)UnitsUtil.milesToKilometers(distVal);

        return String.format("%1.2f", distVal);
    }

    /**
     * Result is in standard units (miles). Callers convert for metric display. With no splits, the
     * whole workout distance is the current lap.
     */
    public float getCurrentLapDistanceValue() {

        // last split
        WSplit lastSplit = null; if(!this.splitsArray.isEmpty()) lastSplit = this.splitsArray.get(this.splitsArray.size()-1);

        // get the total workout distance
        float currLapDistance = getTotalDistanceValueInStandard();
        float lastSplitDistance = 0.0f;

        // Run/walk/hike laps are measured from the foot pod distance of the last split, other
        // types from its GPS distance. The total must come from the same source.
        if (getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()) {

            if(lastSplit == null) return currLapDistance;
            lastSplitDistance = lastSplit.getTotalFootpodDistance();

        } else {

            if(lastSplit == null) return currLapDistance;
            lastSplitDistance = lastSplit.getTotalGPSDistance();
        }

        return (currLapDistance-lastSplitDistance);
    }

    public String getCurrentLapBPMString() {

        float bpmVal = getCurrentLapBPMValue();
        return String.format("%.0f", bpmVal);
    }

    public String getCurrentLapRPMString() {

        // Shows the average of the last recorded split, not the running totals. No split readings
        // give -1, which prints as "-1".
        if (!this.splitsArray.isEmpty()) {
            String rpmStrVal = String.format(Locale.US,
                    "%.0f", Math.ceil(this.getAvgRPMForLap(this.splitsArray.size() - 1)));
            return rpmStrVal;
        } else {
            return "--";
        }
    }

    public String getCurrentLapWattsPerKgString() {

        float wpkgVal = getCurrentLapWattsPerKgValue();
        return String.format("%.0f", wpkgVal);
    }

    public String getCurrentLapWattsString() {

        float wattsVal = getCurrentLapWattsValue();
        return String.format("%.0f", wattsVal);
    }

    /**
     * Current lap is the running totals minus the totals stored at the last split. No readings
     * since that split gives 0.
     */
    private float getCurrentLapWattsPerKgValue() {

        // last split
        WSplit lastSplit = null; if(!this.splitsArray.isEmpty()) lastSplit = this.splitsArray.get(this.splitsArray.size()-1);

        // get the current lap watts readings
        float lastSplitWattsReadingsVal = this.wattsReadCount;
        if(lastSplit != null) lastSplitWattsReadingsVal -= lastSplit.getTotalWattsReadings();

        // calc the current lap watts
        float currLapWattsVal = this.totalWatts;
        if(lastSplit != null) currLapWattsVal -= lastSplit.getTotalWatts();

        float currLapWattsAvgVal = 0.0f;
        if(lastSplitWattsReadingsVal != 0) currLapWattsAvgVal = currLapWattsVal/lastSplitWattsReadingsVal;

        // multiply by the lbs per kg conversion and divide by the weight in lbs
        float weightInLbsVal = this.profile.getWeightInLbs();
        float currLapWattsPerKgAvgVal = 0.0f;
        if (weightInLbsVal > 0) {

            // 2.2 lb per kg. Example: 200 W average at 176 lb is 200 * 2.2 / 176 = 2.5 W/kg. A
            // weight of 0 or less gives 0.
            currLapWattsPerKgAvgVal = currLapWattsAvgVal * 2.2f;
            currLapWattsPerKgAvgVal = currLapWattsPerKgAvgVal / weightInLbsVal;
        } // end if

        return currLapWattsPerKgAvgVal;
    }

    private float getCurrentLapWattsValue() {

        // last split
        WSplit lastSplit = null; if(!this.splitsArray.isEmpty()) lastSplit = this.splitsArray.get(this.splitsArray.size()-1);

        // get the current lap watts readings
        float lastSplitWattsReadingsVal = this.wattsReadCount;
        if(lastSplit != null) lastSplitWattsReadingsVal -= lastSplit.getTotalWattsReadings();

        // calc the current lap watts
        float currLapWattsVal = this.totalWatts;
        if(lastSplit != null) currLapWattsVal -= lastSplit.getTotalWatts();

        float currLapWattsAvgVal = 0.0f;
        if(lastSplitWattsReadingsVal != 0) currLapWattsAvgVal = currLapWattsVal/lastSplitWattsReadingsVal;

        return currLapWattsAvgVal;
    }

    private float getCurrentLapRPMValue() {

        // last split
        WSplit lastSplit = null;
        if(!this.splitsArray.isEmpty()) {
            lastSplit = this.splitsArray.get(this.splitsArray.size()-1);
        }

        // get the current lap RPM readings
        float lastSplitRPMReadingsVal = this.numRpmReadings;
        if(lastSplit != null) lastSplitRPMReadingsVal -= lastSplit.getTotalRPMReadings();

        // calc the current lap RPM
        float currLapRPMVal = this.totalRPM;
        if(lastSplit != null) currLapRPMVal -= lastSplit.totalRPM;

        float currLapRPMAvgVal = 0.0f;
        if(lastSplitRPMReadingsVal != 0) currLapRPMAvgVal = currLapRPMVal/lastSplitRPMReadingsVal;

        return currLapRPMAvgVal;
    }
    /**
     * Same split-difference scheme as the watts averages, using beats and BPM reading counts.
     */
    public float getCurrentLapBPMValue() {

        // last split
        WSplit lastSplit = null; if(!this.splitsArray.isEmpty()) lastSplit = this.splitsArray.get(this.splitsArray.size()-1);

        // get the current lap beats readings
        float lastSplitBPMReadingsVal = this.bpmReadCount;
        if(lastSplit != null) lastSplitBPMReadingsVal -= lastSplit.getBpmReadCount();

        // calc the current lap beats
        float currLapBeatsVal = this.totalBeats;
        if(lastSplit != null) currLapBeatsVal -= lastSplit.getTotalBeats();

        float currLapBPMAvgVal = 0.0f;
        if(lastSplitBPMReadingsVal != 0) currLapBPMAvgVal = currLapBeatsVal/lastSplitBPMReadingsVal;

        return currLapBPMAvgVal;
    }

    public String getCurrentLapDurationString() {
        return StringUtil.formatSeconds(getCurrentLapDurationValue(), false, false);
    }

    public int getCurrentLapDurationValue() {

        // last split
        WSplit lastSplit = null;
        if(!this.splitsArray.isEmpty())
        {
            lastSplit = this.splitsArray.get(this.splitsArray.size()-1);
        }

        // get the total workout elapsed time
        int elapsedTotalVal = this.elapsedSeconds;

        // subtract last splits elapsed time - if no split just return elapsed
        return ((lastSplit != null) ? elapsedTotalVal - lastSplit.getTotalSeconds() : elapsedTotalVal);
    } // end getCurrentLapDurationValue

    public float getCurrentLapSpeedValue() {

        float distance = this.getCurrentLapDistanceValue();
        if (!profile.isUnitOfMeasureStandard())
            distance = (float)UnitsUtil.milesToKilometers(distance);

        // Subtracts the seconds elapsed since the last reading boundary. Example: elapsedSeconds
        // 100, elapsedSecondsForReadingInterval 95 and a 40 s lap gives 35 s. If that is zero or
        // less, speed stays 0.
        int elapsedTime = this.getCurrentLapDurationValue() - (this.elapsedSeconds-this.elapsedSecondsForReadingInterval); // account for the addition of the current reading on this interval
        float elapsedHours = elapsedTime / 60.0f / 60.0f;

        float speed = 0.0f;
        if (elapsedHours > 0.0f) {
            speed = distance / elapsedHours;

            if(speed < 1.0 && speed > 0) speed = 0.0f;
        }

        return speed;
    } // end getCurrentLapSpeedValue

    public String getCurrentLapSpeedString() {

        float speed = getCurrentLapSpeedValue();
        return String.format("%1.1f", speed);
    }

    public float getCurrentLapPaceValue() {

        float distance = this.getCurrentLapDistanceValue();
        if (!profile.isUnitOfMeasureStandard())
            distance = (float)UnitsUtil.milesToKilometers(distance);

        // Same reading-interval adjustment as in getCurrentLapSpeedValue, in seconds before the
        // conversion to minutes.
        float elapsedMinutes = this.getCurrentLapDurationValue() - (this.elapsedSeconds-this.elapsedSecondsForReadingInterval); // account for the addition of the current reading on this interval
        elapsedMinutes = elapsedMinutes/60.0f;

        float pace = 0.0f;
        float paceHours = elapsedMinutes/60.0f;
        if (paceHours > 0.0f) {
            pace = elapsedMinutes / distance;

            if (pace > 60.0f) {
                pace = 0.0f;
            } // end if
        } // end if

        return pace;
    } // end getCurrentLapPaceValue

    public String getCurrentLapPaceString() {

        float pace = this.getCurrentLapPaceValue();
        return String.format("%01d:%02d", (int)pace, Math.round((pace-(int)pace)*60));
    }

    public String getFootPodElapsedTimeForLastMileSplit() {
        return this.getCurrentLapDurationString();
    }

    public String getBikerAvgSpeedForLastMileSplit() {
        return this.getCurrentLapSpeedString();
    }

    public String getBikerDistanceForLastMileSplit() {
        return this.getCurrentLapDistanceString();
    }

    public String getBikerElapsedTimeForLastMileSplit() {
        return this.getCurrentLapDurationString();
    }

    // post-workout detail vals
    public void calcCalories() {

        // Nothing is updated unless age is positive and VO2Max and weight are set. A VO2Max string
        // that is not numeric makes parseFloat throw NumberFormatException.
        boolean prerequisitesGood = (age > 0 && this.profile.getVO2Max() != null && this.profile.getWeight() != null);

        if(prerequisitesGood)
        {

            // get the bmr per minute
            float bmr = this.profile.getBMR(); // calories burned throughout the whole day
            // 1440 minutes per day turns daily BMR into a per-minute rate.
            float bmrPerMinute = bmr/1440.0f;

            float vO2Max = Float.parseFloat(this.profile.getVO2Max());

            float weightInKgs = this.profile.getWeightInKgs();
            boolean sex = this.profile.isFemale();

            DebugLog.i("WorkoutObject", String.format("calcCalories: age = %1.0f, gender = %s, weight = %1.0f, vO2Max = %1.1f, currBPM = %1.0f", age, sex ? "Female": "Male", weightInKgs, vO2Max, currBPM));

            // calc the calories based on the intensity of the activity while this reading was taken
            float calReading = CalculatorUtil.getCalories(this.currBPM, sex, this.age, weightInKgs, vO2Max);

            // in most cases we don't have a reading for every minute, so prorate the calorie reading out to match the reading cadence
            calReading = calReading / (60.0f/(float)SensorService.getReadingIntervalInSeconds());
            DebugLog.i("WorkoutObject", "CalorieCalc: "+ calReading);

            // keep running total
            this.runningCalorieCalc += calReading;

            // if we are negative just figure calories off one method and proceed
            if(this.runningCalorieCalc <= 0)
            {
                this.calories = bmrPerMinute * (float)(this.elapsedSeconds/60.0f);
                DebugLog.i("WorkoutObject", "CalorieCalc: Running total less than zero: adjusting with bmrPerMinute: calories final: "+ calories);
                this.lastBMRCalorieCalc = this.calories; // remember this as the last one
            }
            else
            {
                this.calories = this.runningCalorieCalc + this.lastBMRCalorieCalc;

                DebugLog.i("WorkoutObject", "CalorieCalc: calories final: "+ calories);
            }
        }
    }

    public void evaluateCalories() {

        // Needs heart data and a zone set. The zone set's max BPM scales every snapshot.
        if ( hasHeartData() && (this.getTargetHeartZoneSet() != null) ) {

            // find the range of possible fat percentage based on gender and heart rate zone
            int bpmMax = (int) getTargetHeartZoneSet().getMaxBPM();
            float previousCalories = 0;

            float fatCal = 0;
            for (int index = 0; index < snapshotArray.size(); index++) {
                WSnapshot snapshot = snapshotArray.get(index);
                float currentCalories = snapshot.getCalories();
                // Snapshot calories are cumulative, so the calories burned in this snapshot are
                // the difference from the previous one. Snapshots must be in time order.
                float currentSnapshotTick = currentCalories - previousCalories;
                previousCalories = currentCalories;

                float fat_percentage;
                // This local shadows the currBPM field, so each snapshot is judged by its own
                // reading, not the latest one.
                float currBPM = snapshot.getCurrBPM();

                if (currBPM > 0) {
                    // Converts percent of max heart rate to a VO2 ratio. Example: 150 BPM with a
                    // 200 BPM max is 75%, and 75 * 1.5472 - 57.53 gives about 58.5. For a male
                    // profile that falls in the >= 48 branch: -1.2746 * 58.5 + 108.24 gives about
                    // 33.7% fat.
                    float vo2MaxRatio = currBPM * 100 / bpmMax * 1.5472f - 57.53f;
                    if (Profile.getInstance(mContext).isFemale()) {
                        if ((vo2MaxRatio < 53) && (vo2MaxRatio >= 41)) {
                            fat_percentage = vo2MaxRatio * vo2MaxRatio * -0.0497f + vo2MaxRatio * 3.8528f - 13.55f;
                        } else if (vo2MaxRatio >= 53) {
                            fat_percentage = -1.59f * vo2MaxRatio + 135.11f;
                        } else {
                            fat_percentage = 66.66F;
                        }
                    }
                    else {
                        if ((vo2MaxRatio < 48) && (vo2MaxRatio >= 41)) {
                            fat_percentage = vo2MaxRatio * vo2MaxRatio * -0.0497f + vo2MaxRatio * 3.8528f - 23.55f;
                        } else if (vo2MaxRatio >= 48) {
                            fat_percentage = -1.2746f * vo2MaxRatio + 108.24f;
                        } else {
                            fat_percentage = 66.66F;
                        }
                    }
                } else {
                    fat_percentage = 66.66F; //assume default
                }
                // Clamp the fat share to between 2 and 66.66 percent whatever the formula gives,
                // including when there is no BPM.
                fat_percentage = (fat_percentage < 2) ? 2 : fat_percentage;
                fat_percentage = fat_percentage > 66.66 ? 66.66F : fat_percentage;
                fatCal += currentSnapshotTick * fat_percentage / 100;
            }
            // Replaces any earlier value. The whole snapshot list is re-scanned on each call.
            this.fatCalories = fatCal;
        }
    } // end evaluateCalories

    // methods for looking up the zone a given BPM reading falls in and describing it
    public boolean isBPMStraddlingZone(TargetHeartZone targetHeartZone) {

        int currBPM = (int)this.currBPM;
        int zoneLowerRangeBPMI = this.getZoneBPMRangeLow(targetHeartZone);
        int zoneUpperRangeBPMI = this.getZoneBPMRangeHigh(targetHeartZone);
        // True when BPM is within 3 (inclusive) of either zone bound. Example: a lower bound of
        // 120 matches 117 to 123. The BPM is truncated to int first.
        if(currBPM >= zoneLowerRangeBPMI-3 && currBPM <= zoneLowerRangeBPMI+3) return true;
        if(currBPM >= zoneUpperRangeBPMI-3 && currBPM <= zoneUpperRangeBPMI+3) return true;

        return false;
    } // end isBPMStraddlingZone(...)
    public boolean isBPMInZone(TargetHeartZone targetHeartZone) {

        int zoneLowerRangeBPMI = this.getZoneBPMRangeLow(targetHeartZone);
        int zoneUpperRangeBPMI = this.getZoneBPMRangeHigh(targetHeartZone);
        int bpm = this.getCurrBPMValueAsInt();
        // Both bounds are inclusive.
        return (bpm >= zoneLowerRangeBPMI && bpm <= zoneUpperRangeBPMI);
    } // end isBPMInZone(...)
    private boolean isBPMInZone(TargetHeartZone targetHeartZone, int bpm) {

        int zoneLowerRangeBPMI = this.getZoneBPMRangeLow(targetHeartZone);
        int zoneUpperRangeBPMI = this.getZoneBPMRangeHigh(targetHeartZone);
        return (bpm >= zoneLowerRangeBPMI && bpm <= zoneUpperRangeBPMI);
    } // end isBPMInZone(...)
    public int getZoneBPMRangeLow(TargetHeartZone targetHeartZone) {

        return (int)targetHeartZone.getMinBPM();
    }
    public int getZoneBPMRangeHigh(TargetHeartZone targetHeartZone) {

        return (int)targetHeartZone.getMaxBPM();
    } // end getZoneBPMRangeHigh

    public int getZoneIndexForCurrentBPM() {

        int zoneIndex = -1;

        // loop through the target heart zones and find the zone that contains the current BPM
        TargetHeartZoneSet zoneSet = this.heartZoneSet;
        // heartZoneSet must be non-null. The first matching zone wins, so at a shared boundary the
        // lower index is returned. Returns -1 if no zone matches.
        for(int index = 0, numZones = zoneSet.getNum(); index < numZones; index++) {

            if( this.isBPMInZone( zoneSet.getTargetHeartZone(index) ) ) {
                zoneIndex = index;
                break;
            }
        }

        return zoneIndex;
    } // end getZoneIndexForCurrentBPM(...)
    public TargetHeartZone getZoneSettingForCurrentBPM() {

        TargetHeartZone foundZoneSetting = null;

        // loop through the target heart zones and find the zone that contains the current BPM
        TargetHeartZoneSet zoneSet = this.heartZoneSet;
        // Same first-match rule as getZoneIndexForCurrentBPM. Returns null when BPM is in no zone.
        for(int zoneIndex = 0, numZones = zoneSet.getNum(); zoneIndex < numZones; zoneIndex++) {

            TargetHeartZone zoneSetting = zoneSet.getTargetHeartZone(zoneIndex);
            if( this.isBPMInZone(zoneSetting) ) {

                foundZoneSetting = zoneSetting;
                break;
            }
        }

        return foundZoneSetting;
    } // end getZoneSettingForCurrentBPM(...)

    // if below the min range, return the zone setting for the closest zone ABOVE the current BPM
    public TargetHeartZone getLowestBPMRangeSettingIfBPMIsBelow() {

        TargetHeartZone foundZoneSetting = null;

        TargetHeartZoneSet zoneSet = this.heartZoneSet;
        int currBPM = this.getCurrBPMValueAsInt();

        // the lowest lower range limit found so far, so that we can tell if a zone is closer to the current BPM
        int lowestMatchZoneBPMRangeHighI = Integer.MAX_VALUE;

        // look to see if we are below the min for any of the zones - find the min range that is still above the current BPM
        for(int zoneIndex = 0, numZones = zoneSet.getNum(); zoneIndex < numZones; zoneIndex++) {

            // get the zone limits and test each one
            TargetHeartZone zoneSetting = zoneSet.getTargetHeartZone(zoneIndex);
            int zoneLowerRangeBPMI = this.getZoneBPMRangeLow(zoneSetting);
            // Keeps the zone with the smallest lower bound still above BPM. The strict < keeps the
            // earlier zone on ties. Returns null if BPM is below no zone.
            if(currBPM < zoneLowerRangeBPMI)
                if(zoneLowerRangeBPMI < lowestMatchZoneBPMRangeHighI) {

                    lowestMatchZoneBPMRangeHighI = zoneLowerRangeBPMI;
                    foundZoneSetting = zoneSetting;
                }
        }

        return foundZoneSetting;
    } // end getLowestBPMRangeSettingIfBPMIsBelow(...)
    // if above the max range, return the zone setting for the closest zone BELOW the current BPM
    public TargetHeartZone getHighestBPMRangeSettingIfBPMIsAbove() {

        TargetHeartZone foundZoneSetting = null;

        TargetHeartZoneSet zoneSet = this.heartZoneSet;
        int currBPM = this.getCurrBPMValueAsInt();

        // the highest upper range limit found so far, so that we can tell if a zone is closer to the current BPM
        int highestMatchZoneBPMRangeHighI = 0;

        // look to see if we are above the max for any of the zones - find the max range that is still below the current BPM
        for(int zoneIndex = 0, numZones = zoneSet.getNum(); zoneIndex < numZones; zoneIndex++) {

            // get the zone limits and test each one
            TargetHeartZone zoneSetting = zoneSet.getTargetHeartZone(zoneIndex);
            int zoneUpperRangeBPMI = this.getZoneBPMRangeHigh(zoneSetting);
            if(currBPM > zoneUpperRangeBPMI)
                if(zoneUpperRangeBPMI > highestMatchZoneBPMRangeHighI) {

                    highestMatchZoneBPMRangeHighI = zoneUpperRangeBPMI;
                    foundZoneSetting = zoneSetting;
                }
        }

        return foundZoneSetting;
    } // end getHighestBPMRangeSettingIfBPMIsAbove

    /**
     *
     * Gets a short description of a heart rate zone if the current BPM is within it,
     * Otherwise - returns the closest zone either above the upper range or below the lower range.
     *
     * @return - String shortDesc of zone or zone above or below current BPM..
     */
    public String getDescriptionForBPMRelationToCurrentZone() {

        // update the heart rate zone desc, if recording and there is a HRM reading
        String bpmShortDesc = "--";
        // Shows "--" unless recording with a positive BPM. The order is in-zone, then the nearest
        // zone above ("<" means below its min), then the nearest zone below (">" means above its
        // max).
        if(this.isRecording() && this.getCurrBPMValueAsInt() > 0)
        {
            String bpmCloseCharStr = ""; // if the curr BPM is not in zone, show small '<' or '>' to indicate if its below the min or above the max
            TargetHeartZone zoneSettingForCurrentBPM = this.getZoneSettingForCurrentBPM();
            if(zoneSettingForCurrentBPM == null) {
                zoneSettingForCurrentBPM = this.getLowestBPMRangeSettingIfBPMIsBelow();
                if(zoneSettingForCurrentBPM != null) {
                    bpmCloseCharStr = "<";
                } else {
                    zoneSettingForCurrentBPM = this.getHighestBPMRangeSettingIfBPMIsAbove();
                    if(zoneSettingForCurrentBPM != null) {
                        bpmCloseCharStr = ">";
                    }
                }
            }

            // now set the string
            if(zoneSettingForCurrentBPM != null) {
                bpmShortDesc = String.format("%s%s", bpmCloseCharStr, zoneSettingForCurrentBPM.getDesc());
            }
        }

        return bpmShortDesc;
    } // end getDescriptionForBPMRelationToCurrentZone

} // end Workout
