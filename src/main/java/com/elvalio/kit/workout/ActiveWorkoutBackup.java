/*
 * Keeps a running CSV backup of the workout being recorded in a private app file, and can rebuild
 * a stored workout from it. openWorkoutBackupFile must come first: it truncates the file, writes a
 * header line with start time, id and type, and leaves the stream in a static field that
 * appendWorkoutData and closeWorkoutBackupFile then reuse. appendWorkoutData writes each snapshot
 * not yet written as two lines, field names and then values, keeping only fields that are not at
 * their unset marker. closeWorkoutBackupFile closes and deletes the file after a normal end, while
 * restoreWorkoutFromCSVBackup reads the lines back, recomputes totals and maxima from the
 * snapshots, saves the workout to history and to JSON, and deletes the backup.
 */
package com.elvalio.kit.workout;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.kit.util.DateUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class ActiveWorkoutBackup {
    public final static String TAG = "ActiveWorkoutBackup";
    
    /**
     * Name of the backup inside the app's private files directory; every method here opens, tests
     * or deletes this one name.
     */
    private static final String CSV_FILE_PATH = "digifit_csv_backup";

    /**
     * Set only by openWorkoutBackupFile; appendWorkoutData and closeWorkoutBackupFile write to and
     * close it without opening it themselves, so they rely on an earlier open.
     */
    private static FileOutputStream csvStream;

    /**
     * Index of the first snapshot not yet written. For example, with 5 already written and 8 in
     * the list, the next append writes indices 5 to 7 and stores 8.
     */
    private static int lastWrittenSnapshot;
    
    public static boolean doesBackupExist(Context ctx)
    {
        // A null context gives false instead of throwing, and otherwise true only when the exact
        // file name is among the app's files.
        if (ctx == null) return false;
        boolean found = false;
        String[] fileArr = ctx.fileList();
        for(int i = 0; i<fileArr.length; i++)
        {
            if (fileArr[i].equals(CSV_FILE_PATH))
            {
                found = true;
                break;
            }
        }
        return found;
    }
    
    
    public static void openWorkoutBackupFile(Context ctx, Workout workout){
        DebugLog.i(TAG, "opening backup file");
        // Reset so that the first append after a new open starts again at snapshot 0.
        lastWrittenSnapshot = 0;
        try {
            // Opening without MODE_APPEND replaces any earlier backup with an empty file; a
            // failure here is only logged.
            csvStream = ctx.openFileOutput(CSV_FILE_PATH, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            DebugLog.e(TAG, "FileNotFoundException: "+e);
        }

        StringBuilder out = new StringBuilder();
        // The header is date, id, type and, for OTHER only, a title; restoreWorkoutFromCSVBackup
        // reads field 0 with the pattern yyyy-MM-dd'T'HH:mm:ss, so the two formats must agree.
        out.append(DateUtil.formatDate(workout.startTime)+",");
        out.append(workout.workoutId+",");

        // custom workout types are stored as 1024 followed by their title
        int workoutType = workout.workoutType;
        if (!WorkoutTypeDefManager.isWorkoutTypeDefinitionAnOriginalWorkoutType(workout.getWorkoutTypeDef())) workoutType = WorkoutType.OTHER;

        out.append(workoutType+"");

        if (workoutType == WorkoutType.OTHER){
            // The title is written as is, and restore reads only split index 3, so a title with a
            // comma comes back cut at its first comma.
            out.append(","+workout.getWorkoutTypeDef().title);
        }
        out.append("\n");

        DebugLog.i(TAG, "appending workout info to backup: "+out.toString());

        try {
            csvStream.write(out.toString().getBytes());
        } catch (IOException e) {
            DebugLog.e(TAG, "IOException: "+ e);
        }
    }

    /**
     * Flushes and closes before deleting, so after a normal end doesBackupExist returns false.
     */
    public static void closeWorkoutBackupFile(Context ctx, ActiveWorkout workout){
        try {
            csvStream.flush();
            csvStream.close();
        } catch (IOException e) {
            DebugLog.e(TAG, "IOException: "+ e);
        }
        ctx.deleteFile(CSV_FILE_PATH);
        DebugLog.i(TAG, "closeWorkoutBackupFile(): Backup Deleted");
    }


    static void appendWorkoutData(Workout workout){

        StringBuilder out = new StringBuilder();

        int i;
        // The index is declared outside the loop so its final value, the list size, can be stored
        // as the new starting point.
        for(i=lastWrittenSnapshot;i<workout.getSnapshotArray().size();i++)
        {
            out.append(getSnapshotDataModel(workout.getSnapshotArray().get(i)));
            out.append(snapshotToCSV(workout.getSnapshotArray().get(i)));
        }
        lastWrittenSnapshot = i;

        // When no snapshot was added since the last call nothing is written, keeping the file free
        // of empty lines.
        if (out.toString().equals("")) {
            DebugLog.i(TAG, "no data");
            return;
        }
        DebugLog.i(TAG, "appending: "+out.toString());

        try {
            csvStream.write(out.toString().getBytes());
        } catch (IOException e) {
            DebugLog.e(TAG, "IOException: "+ e);
        }
    }

    public static void restoreWorkoutFromCSVBackup(Context ctx){
        DebugLog.i(TAG, "restoreWorkoutFromCSVBackup");
        Scanner scan;
        try {
            scan = new Scanner(ctx.openFileInput(CSV_FILE_PATH));
        } catch (FileNotFoundException e) {
            DebugLog.e(TAG, "FileNotFoundException: "+e);
            return;
        }
        DebugLog.i(TAG, "file open");
        
        //start a workout from the returned backup
        Workout  workout = new Workout(ctx);
        String backupDate;
        DebugLog.i(TAG, "getting info");
        // The first line is the header written by openWorkoutBackupFile; its fields are read by
        // position, 0 to 3.
        String workoutInfo = scan.nextLine();
        String[] workoutInfoArr = workoutInfo.split(",");
        backupDate = workoutInfoArr[0];
        workout.startTime = DateUtil.dateFromString(backupDate, "yyyy-MM-dd'T'HH:mm:ss");
        workout.dateUTC = DateUtil.formatDateUTC(workout.startTime);
        workout.workoutId = workoutInfoArr[1];
        workout.workoutType = Integer.parseInt(workoutInfoArr[2]);
        // Types stored as OTHER are resolved back to a type definition by the title in field 3.
        if (workout.workoutType == WorkoutType.OTHER) workout.setWorkoutType(WorkoutTypeDefManager.getWorkoutTypeDefinitionForWorkoutTypeTitle(workoutInfoArr[3]));
        // As at a recorded start, the altitudes begin at -999999, "not yet set".
        workout.initWorkoutStart();
        
        
        DebugLog.i(TAG, "getting snapshots");
        String snapNames;
        String snapValues;
        String[] snapArr;
        String[] snapArr1;
        WSnapshot snap = null;

        try {
            // Lines are read in pairs, so a file ending after a names line makes the second
            // nextLine throw; the catch below ends the loop and keeps the snapshots read before
            // it.
            while (scan.hasNextLine())
            {
                //read the names line and the values line
                snapNames = scan.nextLine();
                snapValues=scan.nextLine();
                snapArr = snapNames.split(",");
                snapArr1 = snapValues.split(",");
                snap = snapshotFromCSV(snapArr,snapArr1);
                workout.getSnapshotArray().add(snap);
            }
            DebugLog.i(TAG, "snapshotsfinished");
        } catch (NoSuchElementException e) {
            DebugLog.e(TAG, "NoSuchElementException: "+e);
        }
        scan.close();
        
        // Runs even when the snapshot loop stopped early, so a partly written backup still yields
        // a workout.
        restoreLocalWorkout(ctx, workout);
    }

    /**
     * Builds the names line; its field order must match snapshotToCSV exactly, since
     * snapshotFromCSV pairs names and values by index. A snapshot holding only currBPM and
     * elapsedSeconds gives the line currBPM,elapsedSeconds and a values line with those two values
     * in that order.
     */
    private static String getSnapshotDataModel(WSnapshot snapshot){
        StringBuilder out = new StringBuilder();

        // Altitude uses -999999 as its unset marker and every other field uses -1, so a real
        // reading equal to its marker is left out.
        if (snapshot.altitude != -999999)
            out.append("altitude,");
        if (snapshot.calories != -1)
            out.append("calories,");
        if (snapshot.currBPM != -1)
            out.append("currBPM,");
        if (snapshot.currMPH != -1)
            out.append("currMPH,");
        if (snapshot.elapsedSeconds != -1)
            out.append("elapsedSeconds,");
        if (snapshot.miles != -1)
            out.append("miles,");
        if (snapshot.latitude != -1)
            out.append("latitude,");
        if (snapshot.longitude != -1)
            out.append("longitude,");
        if (snapshot.watts != -1)
            out.append("watts,");
        if (snapshot.currRPM != -1)
            out.append("currRPM,");
        if (snapshot.currResistance != -1)
            out.append("currResistance,");

        // Drops the trailing comma left by the last appended field.
        out.deleteCharAt(out.length() - 1);
        out.append("\n");
        return out.toString();
    }
    
    private static String snapshotToCSV(WSnapshot snapshot){
        StringBuilder out = new StringBuilder();

        if (snapshot.altitude != -999999)
            out.append(snapshot.altitude+",");
        if (snapshot.calories != -1)
            out.append(snapshot.calories+",");
        if (snapshot.currBPM != -1)
            out.append(snapshot.currBPM+",");
        if (snapshot.currMPH != -1)
            out.append(snapshot.currMPH+",");
        if (snapshot.elapsedSeconds != -1)
            out.append(snapshot.elapsedSeconds+",");
        if (snapshot.miles != -1)
            out.append(snapshot.miles+",");
        if (snapshot.latitude != -1)
            out.append(snapshot.latitude+",");
        if (snapshot.longitude != -1)
            out.append(snapshot.longitude+",");
        if (snapshot.watts != -1)
            out.append(snapshot.watts+",");
        if (snapshot.currRPM != -1)
            out.append(snapshot.currRPM+",");
        if (snapshot.currResistance != -1)
            out.append(snapshot.currResistance+",");

        out.deleteCharAt(out.length() - 1);
        out.append("\n");
        return out.toString();
    }

    /**
     * Pairs names and values by position and ignores names it does not know; a value that fails to
     * parse is logged and that field keeps what new WSnapshot() gave it.
     */
    private static WSnapshot snapshotFromCSV(String[] snapNames, String[] snapValues){
        WSnapshot snapshot = new WSnapshot();

        for (int i = 0; i < snapValues.length; i++)
        {
            try {
            if (snapNames[i].equals("altitude"))
                snapshot.altitude = Float.parseFloat(snapValues[i]);
            else if (snapNames[i].equals("calories"))
                snapshot.calories = Float.parseFloat(snapValues[i]);
            else if (snapNames[i].equals("currBPM"))
                snapshot.currBPM = Float.parseFloat(snapValues[i]);
            else if (snapNames[i].equals("currMPH"))
                snapshot.currMPH = Float.parseFloat(snapValues[i]);
            else if (snapNames[i].equals("elapsedSeconds"))
            {
                DebugLog.i(TAG,snapNames[i]+" "+snapValues[i]);
                snapshot.elapsedSeconds = Integer.parseInt(snapValues[i]);
            }
            else if (snapNames[i].equals("miles"))
                snapshot.miles = Float.parseFloat(snapValues[i]);
            else if (snapNames[i].equals("latitude"))
                snapshot.latitude = Double.parseDouble(snapValues[i]);
            else if (snapNames[i].equals("longitude"))
                snapshot.longitude = Double.parseDouble(snapValues[i]);
            else if (snapNames[i].equals("watts"))
                snapshot.watts = Float.parseFloat(snapValues[i]);
            else if (snapNames[i].equals("currRPM"))
                snapshot.currRPM = Float.parseFloat(snapValues[i]);
            else if (snapNames[i].equals("currResistance"))
                snapshot.currResistance = Float.parseFloat(snapValues[i]);
            } catch (NumberFormatException e) { DebugLog.e(TAG, "Error parsing snapshot: culprit -> "+snapNames[i]+ " with value "+snapValues[i]); }
        }

        return snapshot;
    }
    
    /**
     * Replays the snapshots in order to rebuild the workout's totals, counts, maxima and final
     * values.
     */
    private static void restoreLocalWorkout(Context ctx, Workout workout){
        DebugLog.i(TAG, "restoreLocalWorkout()");
        
        int snapCnt;

        ArrayList<WSnapshot> snaps = workout.getSnapshotArray();


        for (snapCnt=0; snapCnt<snaps.size(); snapCnt++){
            WSnapshot snap = snaps.get(snapCnt);

            // The start altitude comes only from the first snapshot, and only when that snapshot
            // has an altitude.
            if (snapCnt==0 && snap.altitude!=-999999) workout.altitudeStart=snap.altitude;
            if (workout.altitudeMax==-999999 || snap.altitude>workout.altitudeMax) workout.altitudeMax=snap.altitude;
            // The minimum skips unset altitudes and begins from the first real one.
            if (snap.altitude!=-999999 && (workout.altitudeMin==-999999 || snap.altitude<workout.altitudeMin)) workout.altitudeMin=snap.altitude;

            // Keeps both a count and a sum of heart rate readings, alongside the maximum.
            if (snap.currBPM!=-1){
                workout.bpmReadCount++;
                workout.totalBeats+=snap.currBPM;
                if (workout.maxBPM<snap.currBPM) workout.maxBPM=snap.currBPM;
            }

            // After the loop this holds the last recorded altitude.
            if (snap.altitude!=-999999) workout.altitudeEnd=snap.altitude;

            // Elapsed time, calories and distance are running values, so the last snapshot that
            // has each one wins rather than being summed.
            if (snap.elapsedSeconds!=-1) workout.elapsedSeconds=snap.elapsedSeconds;
            if (snap.calories!=-1) workout.calories=snap.calories;
            if (snap.miles!=-1) workout.distance=snap.miles;
            if (snap.watts!=-1){
                workout.wattsReadCount++;
                workout.totalWatts+=snap.watts;
                if (workout.maxWatts<snap.watts) workout.maxWatts=snap.watts;
            }
            if (snap.currRPM!=-1){
                workout.numRpmReadings++;
                workout.totalRPM+=snap.currRPM;
                if (workout.maxRPM<snap.currRPM) workout.maxRPM=snap.currRPM;
            }
            if (snap.watts!=-1 && snap.currRPM!=-1){
                // Estimates resistance from watts and RPM. For 90 watts at 60 RPM: 0.0154*3600 +
                // 1.4026*60 - 28.3 = 111.296, then 90/0.0009 = 100000, divided gives about 898.5,
                // and its square root is about 30.
                float resistance = 0;
                if (snap.watts > 0 && snap.currRPM > 0) {
                    resistance = (float) Math.sqrt(snap.watts / 0.0009
                            / ((0.0154 * Math.pow(snap.currRPM, 2)) + (1.4026 * snap.currRPM - 28.3)));
                }
                // At low RPM the divisor turns negative, for example at 10 RPM 1.54 + 14.026 -
                // 28.3 = -12.734, the square root gives NaN, and the resistance is stored as 0.
                if (Float.isNaN(resistance)) resistance = 0;
                workout.currResistance = resistance;
                workout.totalResistance += workout.currResistance;
                workout.resistanceReadCount++;
                if (workout.currResistance > workout.maxResistance) workout.maxResistance = workout.currResistance;
            }

        }  // end workout snapshots

        // the last zone set that matches the workout type or applies to all activities (-1) wins
        TargetHeartZoneSetList zoneSetList = TargetHeartZoneSetList.getInstance(ctx);
        TargetHeartZoneSet bestMatchingZoneSet = null;
        // A set listing the workout type is applied at once and also becomes the best match; a set
        // listing only -1 becomes the best match alone.
        for (TargetHeartZoneSet set : zoneSetList.getZoneSets()) {
            if (set.getActivities().contains(workout.getWorkoutType())) {
                workout.setTargetHeartZoneSet(set);
            } else if (!set.getActivities().contains(-1)) {
                continue;
            }
            bestMatchingZoneSet = set;
        }
        // When no set matched, the set with id digifit_default_zones is used.
        workout.setTargetHeartZoneSet(bestMatchingZoneSet == null ? zoneSetList.getZoneSetById("digifit_default_zones") : bestMatchingZoneSet);
        
        // The workout is added to history and written to JSON before the backup is deleted, so an
        // exception in either step leaves the file in place.
        WorkoutHistory.getInstance(ctx).addWorkout(workout);
        
        JsonStreamer streamer = new JsonStreamer(ctx, null);
        streamer.writeJsonObjectToFile(workout);
        
        ctx.deleteFile(CSV_FILE_PATH);
    }

}
