package com.elvalio.kit.workout;

import android.content.Context;
import com.elvalio.app.view.TimeInZonesTable;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.targetzones.TargetHeartZone;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.kit.targetzones.TargetPowerZone;
import com.elvalio.kit.targetzones.TargetPowerZoneSet;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.UnitsUtil;
import io.reactivex.ObservableOnSubscribe;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Presents one recorded workout for display. Split totals are cumulative from the workout start,
 * so each per-lap value is the current split minus the previous one.
 */
public class Workout implements WorkoutPresenter, JsonStreamer.JsonStreamable, ObservableOnSubscribe<Workout> {
    TargetHeartZoneSet heartZoneSet;
    public ArrayList<WorkoutImage> workoutImages;
    public boolean hasImages;
    public boolean isImageAdded;
    private Context mContext;
    protected Profile profile;
    float maxBPM;
    /**
     * The recovery lookups compare these snapshots' elapsedSeconds directly with offsets such as 0
     * and 120, and scan them in list order.
     */
    ArrayList<WSnapshot> aryRecoverySnapshots;
    ArrayList<WSnapshot> snapshotArray;
    ArrayList<WSplit> splitsArray;
    TargetPowerZoneSet powerZoneSet;

    @Override
    public WSnapshot getSnapshotForSplit(WSplit oneSplit) {
        // Returns null for an empty snapshot list or a null split.
        if (this.snapshotArray.isEmpty()) {
            return null;
        }

        WSnapshot retSnapshot = null;
        if (oneSplit != null) {
            WSnapshot newSnapshot = null;
            retSnapshot = this.snapshotArray.get(0);
            // Initial guess for the index, then a scan toward the target. The scans assume
            // elapsedSeconds rises with the index. Example: a split at 60 s gives 60/3 + 10 = 30,
            // clipped to the last index.
            int ndx = (oneSplit.getTotalSeconds() / 3);
            ndx += 10;  // start with fudge factor
            ndx = Math.max(0, ndx);
            ndx = Math.min(this.snapshotArray.size() - 1, ndx); //clip at snaps.size()

            newSnapshot = this.snapshotArray.get(ndx);
            // An exact match is returned as is. A forward scan returns the last snapshot before
            // the split time, or the final snapshot if none reaches it. A backward scan returns
            // the earliest snapshot after the split time among those it passes.
            if (newSnapshot.elapsedSeconds == oneSplit.getTotalSeconds()) {
                retSnapshot = newSnapshot;
            }
            else if (newSnapshot.elapsedSeconds < oneSplit.getTotalSeconds()) {
                //
                // fw from where we are:
                for (int i = ndx; i < this.snapshotArray.size(); ++i) {
                    newSnapshot = this.snapshotArray.get(i);
                    if (newSnapshot.elapsedSeconds >= oneSplit.getTotalSeconds()) break;
                    retSnapshot = newSnapshot;
                }
            }
            else {
                //
                // bw from where we are:
                for (int i = ndx; i >= 0; --i) {
                    newSnapshot = this.snapshotArray.get(i);
                    if (newSnapshot.elapsedSeconds <= oneSplit.getTotalSeconds()) break;
                    retSnapshot = newSnapshot;
                }
            }
        }
        return retSnapshot;
    }

    @Override
    public int getRecovery2MinDrop( ) {

        // The 0 s value is the peak of the first recovery readings. The drop is -1 when no reading
        // covers 120 s. Example: 172 then 140 gives 32.
        float f1 = this.getBPMForRecoveryWithSeconds(0);
        float f2 = this.getBPMForRecoveryWithSeconds(120);
        int drop = (f2 != -1.0f) ? (int)(f1-f2) : -1;
        return drop;
    }

    @Override
    public float getPercentForRecoveryWithSeconds(int seconds) {
        // Percent drop measured against the BPM of the last workout snapshot. Example: 170 falling
        // to 136 gives 20%.
        float startingBPM = this.getSnapshotBPMAtIndex(this.snapshotArray.size()-1);
        for (WSnapshot snap : this.aryRecoverySnapshots) {
            if (snap.elapsedSeconds >= seconds) {
                return  100.f*(startingBPM - snap.getCurrBPM())/startingBPM;
            }
        }

        // Without a covering reading, the request steps down one second per call. Requests of 110
        // s or more try every second down to 109 before giving -1, so recursion depth grows with
        // the requested value.
        if (seconds < 110) {
            return  -1.0f;
        }

        // retry one second earlier
        return getPercentForRecoveryWithSeconds(seconds - 1);
    }

    @Override
    public float getBPMForRecoveryWithSeconds(int seconds) {

        // Offset 0 with more than four workout snapshots takes the highest of up to five recovery
        // readings, truncated to int. That gives 0 when there are no recovery readings. With fewer
        // snapshots it takes the last workout BPM. With no snapshots it falls through to the scan.
        if (seconds == 0) {
            if (this.snapshotArray.size() > 4) {
                // use the highest value of the first 5 recovery BPM's
                // as the "Recovery BPM".

                int maxBPM = 0;
                for (int i = 0; i < this.aryRecoverySnapshots.size() && i < 5; ++i) {
                    WSnapshot snapshot = this.aryRecoverySnapshots.get(i);
                    if (maxBPM < snapshot.getCurrBPM()) {
                        maxBPM = (int) snapshot.getCurrBPM();
                    }
                }
                return maxBPM;
            } else {
                if (this.snapshotArray.size() > 0) {
                    return this.getSnapshotBPMAtIndex(this.snapshotArray.size() - 1);
                }

            }
        }

        for (WSnapshot snap : this.aryRecoverySnapshots) {
            if (snap.elapsedSeconds >= seconds) {
                return snap.getCurrBPM();
            }
        }

        if (seconds < 110) {
            return  -1.0f;
        }

        // retry one second earlier
        return getBPMForRecoveryWithSeconds(seconds - 1);
    }

///////////////////////////////////////////////////////
// Splits Lap Display support.
//////////////////////////////

    @Override
    public String getDistanceStringForLap(int nLap){
        float distanceDelta = getDistanceValueForLap(nLap);

        // Distances are stored in miles and are converted only for metric profiles. The format
        // uses the default locale.
        return String.format("%1.2f", (profile.isUnitOfMeasureStandard())? distanceDelta : UnitsUtil.milesToKilometers(distanceDelta));
    }

    @Override
    public float getDistanceValueForLap(int nLap){
        // Out-of-range laps, including negative ones, count as zero distance.
        if (this.splitsArray.size() <= nLap || nLap < 0) {
            return 0;
        }

        WSplit currSplit = this.splitsArray.get(nLap);
        WSplit prevSplit = null;
        if (nLap > 0) {
            prevSplit = this.splitsArray.get(nLap - 1);
        }

        float distance;

        // Run, walk and hike workouts use footpod distance; every other type uses GPS distance.
        // Example: cumulative 1.5 then 2.3 gives a second lap of 0.8.
        if (this.getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()) {
            distance = currSplit.getTotalFootpodDistance();
            if (prevSplit != null) {
                distance = distance - prevSplit.getTotalFootpodDistance();
            }
        } else {
            distance = currSplit.getTotalGPSDistance();
            if (prevSplit != null) {
                distance = distance - prevSplit.getTotalGPSDistance();
            }
        }
        return distance;

    }

    @Override
    public String getAvgBPMStringForLap(int nLap) {
        int avgBPM = (int)getAvgBPMValueForLap(nLap);
        return (avgBPM <= 0) ? "--" : String.format("%d", avgBPM);
    }

    // The avg BPM may be fractional
    @Override
    public float getAvgBPMValueForLap(int nLap) {
        // Only the upper bound is checked here, so nLap must be non-negative.
        if (this.splitsArray.size() <= nLap) {
            return 0;
        }

        WSplit currSplit = this.splitsArray.get(nLap);
        WSplit prevSplit = null;
        if (nLap > 0) {
            prevSplit = this.splitsArray.get(nLap - 1);
        }

        float bpmTot = currSplit.getBpmReadCount();
        if (prevSplit != null) {
            bpmTot = bpmTot - prevSplit.getBpmReadCount();
        }

        float beats = currSplit.getTotalBeats();
        if (prevSplit != null) {
            beats = beats - prevSplit.getTotalBeats();
        }

        // Beats divided by the count of readings within the lap. The result is -1 when the lap has
        // no readings, and the string form then shows "--".
        float avgBPM =   (bpmTot != 0) ? beats/bpmTot : -1;
        return avgBPM;
    }

    @Override
    public int getMaxBPMForLap(int nLap) {
        if (this.splitsArray.size() <= nLap) {
            return 0;
        }

        WSplit currSplit = this.splitsArray.get(nLap);
        return currSplit.getMaxBPM();
    }

    /**
     * Returns -1 with no zone set, or for a BPM that lies in no zone. If zones overlap, the first
     * match wins. Any BPM above the max of zone index 4 gives 5. This requires at least five
     * zones.
     */
    @Override
    public int getZoneNumberForBPM(int currentBPM){
        int retZone = -1;

        TargetHeartZoneSet heartZoneSet = this.heartZoneSet;
        if (heartZoneSet != null) {
            int nZones = heartZoneSet.getNum();

            // If current BPM is in range, return zone number
            for (int i = 0; i < nZones; ++i) {
                if (isBPMInZone(heartZoneSet.getTargetHeartZone(i), currentBPM)) {
                    retZone = i;
                    break;
                }
            }

            // If current BPM is over max, return last zone number (top + 1)
            if (currentBPM > ((TargetHeartZone)heartZoneSet.getTargetZone(4)).getMaxBPM()) {
                retZone = 5;
            }
        }

        return retZone;
    }

    /**
     * Same result as getZoneNumberForBPM, but heartZoneSet must be non-null.
     */
    public int getPreZoneNumberForBPM(int currentBPM){
        TargetHeartZoneSet heartZoneSet = this.heartZoneSet;
        int retZone = -1;

        int nZones = heartZoneSet.getNum();

        // If current BPM is in range, return zone number
        for (int i = 0; i < nZones; ++i) {
            if (isBPMInZone(heartZoneSet.getTargetHeartZone(i), currentBPM)) {
                retZone = i;
                break;
            }
        }

        // If current BPM is over max, return last zone number (top + 1)
        if (currentBPM > ((TargetHeartZone) heartZoneSet.getTargetZone(4)).getMaxBPM()) {
            retZone = 5;
        }

        return retZone;

    }

    @Override
    public TargetHeartZone getTargetZoneForBPM(int currentBPM){
        TargetHeartZoneSet heartZoneSet = this.heartZoneSet;
        TargetHeartZone heartZone = null;
        int nZones = heartZoneSet.getNum();

        // If current BPM is in range, return zone
        for (int i = 0; i < nZones; ++i) {
            if (isBPMInZone(heartZoneSet.getTargetHeartZone(i), currentBPM)) {
                heartZone = heartZoneSet.getTargetHeartZone(i);
                break;
            }
        }

        return heartZone;
    }

    /**
     * <b>getTimeInZonesDictionary</b>
     * Returns the time spent in each heart rate zone. The keys
     * correspond to TimeInZonesTable.TEXT. The returned map is
     * <pre>NOT</pre> thread safe.
     * @return Dictionary
     */
    @Override
    public HashMap<String, TimeInZoneData> getTimeInZonesDictionary(){
        HashMap<String, TimeInZoneData> result = new HashMap<String, TimeInZoneData>();
        float zone1 = 0f;
        float zone2 = 0f;
        float zone3 = 0f;
        float zone4 = 0f;
        float zone5 = 0f;
        float zone6 = 0f;
        float zone7 = 0f;

        ArrayList<WSnapshot> snapArray = this.getSnapshotArray();
        WSnapshot prevSnapshot = null;
        int size = snapArray.size();

        //get cutoff ranges of each zone in bpm
        TargetHeartZoneSet heartZoneSet = this.getTargetHeartZoneSet();
        // A workout without its own zone set falls back to the profile's default set. Both paths
        // need at least five zones.
        if(heartZoneSet==null){
            DebugLog.e("WorkoutObject", "Zoneset from workout is null");
            String zoneSetId = Profile.getInstance(mContext).getDefaultHeartRateZoneSetId();
            heartZoneSet = TargetHeartZoneSetList.getInstance(mContext).getZoneSetById(zoneSetId);
            DebugLog.i("WorkoutObject", String.format("Grabbed default zoneset with name:%s and id:%s ",heartZoneSet.getName(),heartZoneSet.getId()));
        }
        int zone1Min = (int)heartZoneSet.getTargetHeartZone(0).getMinBPM();
        int zone2Min = (int)heartZoneSet.getTargetHeartZone(1).getMinBPM();
        int zone3Min = (int)heartZoneSet.getTargetHeartZone(2).getMinBPM();
        int zone4Min = (int)heartZoneSet.getTargetHeartZone(3).getMinBPM();
        int zone5Min = (int)heartZoneSet.getTargetHeartZone(4).getMinBPM();
        int zone5Max = (int)heartZoneSet.getTargetHeartZone(4).getMaxBPM();
        String zone1Desc = heartZoneSet.getTargetHeartZone(0).getDesc();
        String zone2Desc = heartZoneSet.getTargetHeartZone(1).getDesc();
        String zone3Desc = heartZoneSet.getTargetHeartZone(2).getDesc();
        String zone4Desc = heartZoneSet.getTargetHeartZone(3).getDesc();
        String zone5Desc = heartZoneSet.getTargetHeartZone(4).getDesc();

        // Each interval is credited to the bucket of the later snapshot's BPM. The first snapshot
        // only marks the start time. Example: snapshots at 0, 5 and 9 s put 5 s in the bucket of
        // the second BPM and 4 s in the bucket of the third.
        if (size > 0) {
            int i = 1;
            prevSnapshot = snapArray.get(0);
            while (i < size) {
                WSnapshot snapshot = snapArray.get(i);
                int secondsPostSnapshot = snapshot.getElapsedSeconds();
                int delta = secondsPostSnapshot - prevSnapshot.getElapsedSeconds();
                int bpm = Math.round(snapshot.getCurrBPM());

                // Seven buckets: below zone 0's min, one bucket per zone up to zone index 4's min,
                // zone index 4's range, and above its max. BPM is rounded first, so 129.6 counts
                // as 130.
                if (bpm < zone1Min) {
                    zone1 += delta;
                } else if (bpm < zone2Min) {
                    zone2 += delta;
                } else if (bpm < zone3Min) {
                    zone3 += delta;
                } else if (bpm < zone4Min) {
                    zone4 += delta;
                } else if (bpm < zone5Min) {
                    zone5 += delta;
                } else if (bpm <= zone5Max){
                    zone6 += delta;
                } else {
                    zone7 += delta;
                }
                prevSnapshot = snapshot;
                i++;
            }
        }

        float total = zone1+zone2+zone3+zone4+zone5+zone6+zone7;
        //add by into hashmap by zone text
        result.put(TimeInZonesTable.TEXT[0], getTimeInZoneData(zone7, zone5Max, -1, total, "", 0));
        result.put(TimeInZonesTable.TEXT[1], getTimeInZoneData(zone6, zone5Min, zone5Max, total, zone5Desc, 5));
        result.put(TimeInZonesTable.TEXT[2], getTimeInZoneData(zone5, zone4Min, zone5Min, total, zone4Desc, 4));
        result.put(TimeInZonesTable.TEXT[3], getTimeInZoneData(zone4, zone3Min, zone4Min, total, zone3Desc, 3));
        result.put(TimeInZonesTable.TEXT[4], getTimeInZoneData(zone3, zone2Min, zone3Min, total, zone2Desc, 2));
        result.put(TimeInZonesTable.TEXT[5], getTimeInZoneData(zone2, zone1Min, zone2Min, total, zone1Desc, 1));
        result.put(TimeInZonesTable.TEXT[6], getTimeInZoneData(zone1, -1, zone1Min, total, "", 0));

        return result;
    }

    @Override
    public boolean hasImages() {
        return this.hasImages;
    }

    @Override
    public ArrayList<WorkoutImage> getWorkoutImages() {
        return this.workoutImages;
    }

    @Override
    public void setIsImageAdded(boolean isImageAdded) {
        this.isImageAdded = isImageAdded;
    }

    @Override
    public boolean getIsImageAdded() {
        return this.isImageAdded;
    }

    private TimeInZoneData getTimeInZoneData(float value, float minVal, float maxVal, float total, String zoneName, int zoneCount) {
        TimeInZoneData retAdjustedTime = new TimeInZoneData();

        // The duration is truncated to whole seconds. The percent stays 0 when the total is 0.
        // Example: 30 of 120 s gives 25%.
        retAdjustedTime.duration = (long)value;

        retAdjustedTime.durationFormatted = StringUtil.formatSeconds((int)retAdjustedTime.duration, false, false);
        retAdjustedTime.minBPM = minVal;
        retAdjustedTime.maxBPM = maxVal;
        retAdjustedTime.zoneName = zoneName;
        retAdjustedTime.zoneCount = zoneCount;

        // Open-ended ranges read "< max" or "> min"; the others read "min - max".
        if(retAdjustedTime.minBPM == -1.0f) {
            retAdjustedTime.rangeDesc = String.format("< %1.0f",retAdjustedTime.maxBPM);
        } else if (maxVal == -1.0) {
            retAdjustedTime.rangeDesc = String.format("> %1.0f",retAdjustedTime.minBPM);
        } else {
            retAdjustedTime.rangeDesc = String.format("%1.0f - %1.0f",retAdjustedTime.minBPM,retAdjustedTime.maxBPM);
        }
        retAdjustedTime.durationPercent = 0f;
        if(total > 0) {
            retAdjustedTime.durationPercent = value * 100f / total;
        }
        return retAdjustedTime;
    }

    @Override
    public int getWattsZoneColorFor(int watts) {
        TargetPowerZone zone = null;
        if(this.powerZoneSet != null) {
            zone = this.powerZoneSet.getTargetPowerZoneForWatts(watts);
        }
        // Gives 0 when there is no power zone set or the watts fall in no zone.
        return (zone != null) ? zone.getZoneColor() : 0x00;
    }

    @Override
    public float getAvgWattValueForLap(int nLap) {
        if (this.splitsArray.size() <= nLap) {
            return 0f;
        }

        WSplit currSplit = this.splitsArray.get(nLap);
        WSplit prevSplit = null;
        if (nLap > 0) {
            prevSplit = this.splitsArray.get(nLap - 1);
        }

        float wattsTot = currSplit.totalWatts;
        float readings = currSplit.totalWattsReadings;
        if (prevSplit != null) {
            wattsTot = wattsTot - prevSplit.totalWatts;
            readings = readings - prevSplit.totalWattsReadings;
        }

        // A lap with no power readings gives -1, which callers treat as no value.
        if (readings==0) return -1;

        return wattsTot/readings;
    }

    /**
     * "PrevLap" helpers read the last split, and "PrevRamp" helpers read the one before it.
     * Math.ceil rounds up, so 180.2 shows "181".
     */
    public String getAvgWattValueForPrevLap(){
        int nLap = splitsArray.size()-1;
        if (getAvgWattValueForLap(nLap)>0){
            String val = String.format(Locale.US, "%.0f", Math.ceil(getAvgWattValueForLap(nLap)));
            return val;
        }
        else return "--";
    }

    public String getAvgWattValueForPrevRamp(){
        int nLap = splitsArray.size()-2;
        if (getAvgWattValueForLap(nLap)>0){
            String val = String.format(Locale.US, "%.0f", Math.ceil(getAvgWattValueForLap(nLap)));
            return val;
        }
        else return "--";
    }

    public String getAvgBPMValueForPrevRamp(){
        int nLap = splitsArray.size();
            String val = String.format(Locale.US, "%s", getAvgBPMStringForLap(nLap-2));
            return val;
    }

    public int getAvgWattForPrevLap(){
        // Gives 0 when there are no splits or no positive average.
        int nLap = splitsArray.size();
        if (nLap > 0){
            if (getAvgWattValueForLap(nLap-1)>0) return (int)getAvgWattValueForLap(nLap-1);
            else return 0;
        }
        else return 0;
    }

    public int getMaxWattForPrevLap(){
        int nLap = splitsArray.size();
        if (nLap > 0){
            if (getMaxWattsForLap(nLap-1)>0) return getMaxWattsForLap(nLap-1);
            else return 0;
        }
        else return 0;
    }

    public String getMaxWattValueForPrevLap(){
        int nLap = splitsArray.size()-1;
        if (getMaxWattsForLap(nLap)>0) {
            String val = String.format(Locale.US, "%d", getMaxWattsForLap(nLap));
            return val;
        }
        else return "--";
    }

    public String getMaxBPMValueForPrevLap(){
        int nLap = splitsArray.size()-1;
        if (getMaxBPMForLap(nLap)>0){
            String val = String.format(Locale.US, "%d", getMaxBPMForLap(nLap));
            return val;
        }
        else return "--";
    }

    public int getMaxBPMForPrevLap(){
        int nLap = splitsArray.size();
        if (nLap > 0){
            if (getMaxBPMForLap(nLap-1)>0) return getMaxBPMForLap(nLap-1);
            else return 0;
        }
        else return 0;
    }

    public String getAvgBPMValueForPrevLap(){
        int nLap = splitsArray.size();
            String val = String.format(Locale.US, "%s", getAvgBPMStringForLap(nLap-1));
            return val;
    }

    public int getAvgBPMForPrevLap(){
        int nLap = splitsArray.size();
        if (nLap > 0){
            return (int)getAvgBPMValueForLap(nLap-1);
        }
        else return 0;
    }

    public String getZoneNumberPrevLap(){
        int nLap = splitsArray.size()-1;
        int avgBPM = (int)getAvgBPMValueForLap(nLap);
        // Shifted to 1-based for display, so -1 shows "0" and the over-max value 5 shows "6".
        String val = String.format(Locale.US, "%d", getZoneNumberForBPM(avgBPM)+1);
        return val;
    }

    public String  getZoneNamePrevLap(){
        int nLap = splitsArray.size()-1;
        int avgBPM = (int)getAvgBPMValueForLap(nLap);
        TargetHeartZone tzone = getTargetZoneForBPM(avgBPM);
        String zname = tzone.getDesc();
        String val = String.format(Locale.US, "%s", zname);
        return val;
    }

    public String getMHRForPrevLap() {
        int nLap = splitsArray.size()-1;
        int avgBPM = (int)getAvgBPMValueForLap(nLap);
        String val = getMHRValue(avgBPM);
        return String.format(Locale.US, "%s", val);
    }

    private String getMHRValue(int currentBPM) {
        TargetHeartZoneSet heartZoneSet = this.heartZoneSet;
        float maxVal = 0f;

        if (heartZoneSet != null) {
            maxVal = heartZoneSet.getMaxBPM();
            DebugLog.i("WorkoutObject", "current heart zone set max bpm is: " + maxVal);
            // Percent of the zone set's max BPM. Example: 150 of 190 shows "79%". With no zone set
            // it shows "0%".
            maxVal = currentBPM/maxVal*100;
        }
        if (maxVal < 0) return "-";
        else return String.format("%1.0f%%", maxVal);
    }

    public float getMHRValueFloat(int currentBPM) {
        TargetHeartZoneSet heartZoneSet = this.heartZoneSet;
        float maxVal = 0f;
        if (heartZoneSet != null) {
            maxVal = heartZoneSet.getMaxBPM();
            DebugLog.i("WorkoutObject", "current heart zone set max bpm is: " + maxVal);
            // Gives 0 when there is no zone set, the max is not positive, or the result is
            // negative.
            if(maxVal>0) maxVal = currentBPM/maxVal*100;
            else maxVal = 0;
        }
        if (maxVal < 0) return 0;
        else return maxVal;
    }

    public String getMaxRPMValueForPrevLap(){
        int nLap = splitsArray.size()-1;
        if (getMaxRPMForLap(nLap)>0){
            String val = String.format(Locale.US, "%d", getMaxRPMForLap(nLap));
            return val;
        }
        else return "--";
    }

    public String getAvgRPMValueForPrevLap(){
        int nLap = splitsArray.size()-1;
        if (getAvgRPMForLap(nLap)>0){
            String val = String.format(Locale.US, "%.0f", Math.ceil(getAvgRPMForLap(nLap)));
            return val;
        }
        else return "--";
    }

    public String getMaxWattsPerKgValueForPrevLap(){
        int nLap = splitsArray.size()-1;

        // watts per kg, with the weight converted from lbs
        if (getMaxWattsForLap(nLap)>0){
            float lv = getMaxWattsForLap(nLap);
            float weightInLbs = profile.getWeightInLbs()+0.0f;
            // Dividing by pounds over 2.2 converts the weight to kilograms. Example: 300 W at 165
            // lbs is 4.0 W/kg, shown "4". An unknown weight shows "0".
            if (weightInLbs > 0) lv = (2.2f*lv)/weightInLbs;
            else lv = 0.0f;
            return String.format(Locale.US, "%.0f", lv);
        }
        else return "--";
    }

    public String getAvgWattsPerKgValueForPrevLap(){
        int nLap = splitsArray.size()-1;
        if (getAvgWattValueForLap(nLap)>0){

            float lv = getAvgWattValueForLap(nLap);
            float weightInLbs = profile.getWeightInLbs()+0.0f;
            // Same conversion as the max value. Whole-number formatting rounds, so 3.6 shows "4".
            if (weightInLbs > 0) lv = (2.2f*lv)/weightInLbs;
            else lv = 0.0f;
            return String.format(Locale.US, "%.0f", lv);
        }
        else return "--";
    }

    public String getMaxSpeedValueForPrevLap(){
        int nLap = splitsArray.size()-1;
        if (getMaxSpeedForLap(nLap)>0){
            String val = String.format(Locale.US, "%1.1f", getMaxSpeedForLap(nLap));
            return val;
        }
        else return "--";
    }

    public String getAvgSpeedValueForPrevLap(){
        int nLap = splitsArray.size()-1;
        String val = String.format("%s", getAvgSpeedStringForLap(nLap));
        return val;
    }

    public String getMaxPaceValueForPrevLap(){
        int nLap = splitsArray.size();
        String val = String.format(Locale.US, "%s", getMaxPaceStringForLap(nLap - 1));
        return val;
    }

    public String getAvgPaceValueForPrevLap(){
        int nLap = splitsArray.size()-1;
        String val = String.format("%s", getAvgPaceStringForLap(nLap));
        return val;
    }

}
