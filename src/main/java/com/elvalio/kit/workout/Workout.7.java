package com.elvalio.kit.workout;

import android.content.Context;
import android.text.format.DateUtils;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.workout.routine.Ghost;
import com.elvalio.app.model.workout.routine.RoutineSnapshots;
import com.elvalio.app.model.workout.routine.SegmentDef;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.json.JsonStreamerListener;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.routines.ActiveRoutine;
import com.elvalio.kit.routines.ActiveRoutineInterval;
import com.elvalio.kit.targetzones.TargetHeartZone;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetPowerZoneSet;
import com.elvalio.kit.util.CalculatorUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class Workout implements WorkoutPresenter, JsonStreamer.JsonStreamable, ObservableOnSubscribe<Workout>
{
    /** The date and time this workout was started */
    Date startTime;

    /** The number of complete seconds reported for this workout as elapsed */
    int elapsedSeconds;

    /** Unique ID for this workout, or a temporary one starting with "TID" */
    String workoutId;

    /** The workout type definition id */
    int workoutType;

    /** The heart zone set used during this workout */
    TargetHeartZoneSet heartZoneSet;
    TargetPowerZoneSet powerZoneSet;

    public String shareId;

    /** Activity notes */
    WorkoutNotes notes;

    /** The calories burned during this workout */
    float calories;

    /**
     * Written as numbers under weatherDetail, alongside temperature.
     */
    int weatherStatus;

    int weatherTemperature;

    /**
     * Splits, snapshots, recovery snapshots and tags must all be non-null before toJsonStream
     * runs.
     */
    ArrayList<WSplit> splitsArray;
    ArrayList<WSnapshot> snapshotArray;
    ArrayList<WSnapshot> aryRecoverySnapshots;

    ArrayList<String> aryTags;

    /** Is this workout in recording state? */
    boolean isRecording;

    /** Is this workout a manual summary of an activity? */
    boolean isManualEntry;

    /** Source of speed and distance, written with each streamed snapshot */
    String primarySourceSpeedDistance = "gps";

    /** Current routine data if any */
    private ActiveRoutine activeRoutine;

    /** Whether this workout is written out for a streaming upload */
    boolean isStreamingUploadMode;

    /**
     * In this class the context is used only to look up the device id for streaming uploads.
     */
    private Context mContext;

    @Override
    public boolean isBikeSpin() {
        return WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutType).isWorkoutTypeDefinitionBikeSpin();
    }

    @Override
    public void setIsRecording(boolean isRecording) {
        this.isRecording = isRecording;
    }

    @Override
    public boolean isRecording() {
        return this.isRecording;
    }


    @Override
    public String getCaloriesForZonePreference() {
        float calories = getCaloriesForZonePreferenceValue();
        // Zero shows as "-"; otherwise the value is truncated, so 152.8 shows "152".
        if (calories == 0)
            return "-";
        return "" + (int) calories;
    }

    @Override
    public String getAverageCaloriesPerMinuteForZonePreference() {
        float calories = getAverageCaloriesPerMinuteForZonePreferenceValue();
        if (calories == 0)
            return "-";
        // Values above 1 show as whole numbers, smaller ones with one decimal: 0.46 shows "0.5".
        // String.format uses the default locale, so the separator may be a comma.
        if (calories > 1)
            return "" + Math.round(calories);
        return String.format("%1.1f", calories);
    }

    @Override
    public String getRollingCaloriesPerMinuteForZonePreference() {
        float calories = getRollingCaloriesPerMinuteForZonePreferenceValue();
        if (calories == 0)
            return "-";
        return String.format("%1.1f", calories);
    }

    @Override
    public float getCaloriesForZonePreferenceValue() {
        // Stored calories are used whenever heart or power data exists, even when they are zero.
        // Without either, stored calories win if positive, else the MET estimate is used.
        if (!hasHeartData() && !hasPowerData()) {
            if (this.calories > 0 ) {
                DebugLog.d("WorkoutObject", "FDCalories: workout does not have heart data but there are calories: %f" + this.calories);
                return this.calories;
            }
            DebugLog.d("WorkoutObject", "FDCalories: getCaloriesForZonePreferenceValue using met table for calories");
            return getMETCaloriesValue();
        }

        return this.calories;
    }

    @Override
    public float getAverageCaloriesPerMinuteForZonePreferenceValue() {
        float calories = getCaloriesForZonePreferenceValue();
        if (calories==0)
            return 0;

        // Starts as the whole calorie count so a workout with no elapsed time returns its total.
        // Example: 30 calories over 90 seconds is 1.5 minutes, giving 20 per minute.
        float cpm = ((int)calories);
        float minutes = elapsedSeconds/60f;
        if (minutes > 0)
            cpm = calories/minutes;

        return cpm;
    }

    public float getMETCaloriesValue () {
        // Fractional minutes: 90 seconds gives 1.5.
        float minutes = elapsedSeconds/60f;
        Profile prof = Profile.getInstance();
        float weight = prof.getWeightInKgs();
        int fl = prof.getFitnessLevelInt();
        float avgMPH = getAvgMPHInStandardUnitsValue();

        // Pass a valid numerical type to the calories calculation, if we don't
        // have a value, then for this calculation just set it at a medium value.
        int difficultyIntensity = notes.intensity;

        // Zero or negative intensity counts as unset.
        if (difficultyIntensity < 1) {
            difficultyIntensity = 3;
        }

        return CalculatorUtil.getCalories(workoutType, minutes, weight, fl, avgMPH, difficultyIntensity);
    }

    @Override
    public float getRollingCaloriesPerMinuteForZonePreferenceValue() {
       return getRollingCaloriesPerMinuteValue();
    }

    @Override
    public boolean isRunWalkHike() {
        return WorkoutTypeDefManager.isWorkoutTypeDefinitionRunWalkHike(WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutType));
    }

    @Override
    public void generateTempId() {
        // The id is "TID" plus the current time in milliseconds, so two calls in the same
        // millisecond give the same id.
        this.workoutId = "TID" + System.currentTimeMillis();
        DebugLog.i("Workout", "TEMP ID: " + this.workoutId);
    }

    @Override
    public boolean isWorkoutIdTemporary() {
        // Matches "TID" anywhere in the id, not only as a prefix. workoutId must be non-null.
        if (workoutId.contains("TID"))
            return true;

        return false;
    }

    @Override
    public String getShareId()
    {
        return this.shareId;
    }

    /**
     * Marks the current active interval as completed, moving the active index on
     * if it was not completed yet.
     */
    public void checkAndSetCurrentActiveIntervalCompleted() {
        // The interval is read before the index moves, so the completed flag lands on the interval
        // that was current. Each call therefore completes one interval and advances to the next.
        if (activeRoutine.getCurrentActiveIntervalIndex() < activeRoutine.getActiveRoutineIntervalCount()) {
            ActiveRoutineInterval interval =
                    (ActiveRoutineInterval) activeRoutine.
                            getActiveRoutineIntervalList().get(activeRoutine.
                            getCurrentActiveIntervalIndex());

            // An interval already completed leaves the index where it is, so repeating the call
            // then changes nothing.
            if (!interval.isCompleted()) {
                activeRoutine.mCurrentActiveIntervalIndex++;
            }
            interval.setCompleted(true);
        }
    }

    public boolean isNextIntervalInCurrentSegment() {
        int currentActiveIntervalIndex;
        int cumulativeActiveIntervalIndex = 0;
        int iterationIndex = -1;

        // A next index of -1 is treated as interval 0.
        if ((activeRoutine.getNextIntervalIndex() != -1)) {
            currentActiveIntervalIndex = activeRoutine.getNextIntervalIndex();
        } else {
            currentActiveIntervalIndex = 0;
        }

        // An active index beyond the interval count returns false before any segment is read.
        if (activeRoutine.getCurrentActiveIntervalIndex() > activeRoutine.getActiveRoutineIntervalCount()) {
            return false;
        }

        while (cumulativeActiveIntervalIndex <= currentActiveIntervalIndex) {
            iterationIndex++;
            cumulativeActiveIntervalIndex +=
                    ((SegmentDef) activeRoutine.getRoutineDef().getSegmentDef().get(iterationIndex)).getIntervalDef().size();
            if (currentActiveIntervalIndex >= cumulativeActiveIntervalIndex)
            {
                return false;
            }
        }

        return true;
    }

    public String getNextSeriesNotes() {
        // Shows "-" when not recording, when no interval is active, when there is no next segment,
        // or when its notes are null or empty.
        if (isRecording && isStructuredWorkout()) {

            String notes = "-";

            if (activeRoutine.getCurrentActiveIntervalIndex() != -1) {
                SegmentDef segment = activeRoutine.getNextSegment();

                if (segment != null) {
                    notes = segment.getNotes();
                }

                if (notes == null || notes.isEmpty()) {
                    notes = "-";
                }
            }

            return notes;

        } else {
            return "-";
        }
    }

    public int getNextSeriesNos() {
        if (isRecording && isStructuredWorkout()) {
            // -1 means there is no number to show, both when not recording and when no interval is
            // active.
            if (activeRoutine.getCurrentActiveIntervalIndex() != -1) {
                // Number of the segment after the active one, counted from one
                return activeRoutine.getActiveSegmentNumber() + 1 + 1;
            }

            return -1;
        } else {
            return -1;
        }
    }

    public String getNextIntervalNotes() {

        if (isRecording && activeRoutine != null) {

            ActiveRoutineInterval activeInterval = activeRoutine.getNextInterval();
            if (activeInterval == null) {
                return "-";
            }
            String notes = activeInterval.getIntervalNotes();

            if (notes == null || notes.isEmpty()) {
                notes = "-";
            }

            return notes;
        } else {
            return "-";
        }
    }

    public String getNextIntervalNumber() {

        if (isRecording && activeRoutine != null && activeRoutine.getNextInterval() != null) {
            // The zero-based next index is shown from one: index 4 shows "# 5". An index at or
            // past the interval count shows "-".
            int activeIndex = activeRoutine.getNextIntervalIndex();

            if (activeIndex >= activeRoutine.getActiveRoutineIntervalCount()) {
                return "-";
            } else {
                activeIndex += 1;
            }

            return "# " + (activeIndex);
        } else {
            return "-";
        }
    }

    public String getNextIntervalZone() {
        if (isRecording && activeRoutine != null) {

            ActiveRoutineInterval interval = activeRoutine.getNextInterval();

            if (interval != null) {
                Context ctx = ElvalioApplication.get();
                // The zone label comes from resources, followed by a space and the number, e.g.
                // label plus " 3".
                String zone = ctx.getString(R.string.zone_)+" ";
                int zoneNo = interval.getIntervalZoneNumber();
                return zone + zoneNo;
            } else {
                return "--";
            }

        } else {
            return "--";
        }
    }

    public String getNextIntervalElapsedDistance() {
        if (isRecording && activeRoutine != null) {
            ActiveRoutineInterval interval = activeRoutine.getNextInterval();

            if (interval != null) {
                String distanceString = interval.getIntervalDistanceText();
                return distanceString;
            } else {
                return "--";
            }

        } else {
            return "--";
        }
    }

    public String getNextIntervalElapsedTime() {
        if (isRecording && activeRoutine != null) {
            ActiveRoutineInterval interval = activeRoutine.getNextInterval();

            if (interval != null) {
                return interval.getIntervalDurationText();
            }
            return "--:--";
        } else {
            return "--:--";
        }
    }

    public String getCurrentIntervalTargetZoneName() {
        if (isRecording && activeRoutine != null) {
            ActiveRoutineInterval interval = activeRoutine.getCurrentActiveInterval();

            if (interval != null) {
                return interval.getIntervalZoneName(getTargetHeartZoneSet());
            } else {
                return "--";
            }

        } else {
            return "--";
        }
    }

    public String getCurrentIntervalTargetBPMRange() {
        if (isRecording && activeRoutine != null) {
            ActiveRoutineInterval interval = activeRoutine.getCurrentActiveInterval();

            if (interval != null) {
                return interval.getIntervalTargetBPMRange(getTargetHeartZoneSet());
            } else {
                return "-- - --";
            }

        } else {
            return "-- - --";
        }
    }

    public String getCurrentIntervalRemainingTime() {
        if (isRecording && activeRoutine != null) {
            ActiveRoutineInterval interval = activeRoutine.getCurrentActiveInterval();

            if (interval != null) {
                // Seconds are cast to long and formatted as elapsed time: 125 gives "02:05", 3725
                // gives "1:02:05".
                return DateUtils.formatElapsedTime((long)interval.getSecondsRemaining());
            } else {
                return "--";
            }

        } else {
            return "--";
        }
    }

    public String getCurrentIntervalRemainingDistance() {
        if (isRecording && activeRoutine != null) {
            ActiveRoutineInterval interval = activeRoutine.getCurrentActiveInterval();

            if (interval != null) {
                String remainingDistText = interval.getIntervalRemainingDistance();
                return remainingDistText;
            } else {
                return "--";
            }

        } else {
            return "--";
        }
    }

    public String getCurrentIntervalTotalDistance() {
        if (isRecording && activeRoutine != null) {
            ActiveRoutineInterval interval = activeRoutine.getCurrentActiveInterval();

            if (interval != null) {
                String distanceString = interval.getIntervalDistanceText();
                return distanceString;
            } else {
                return "--";
            }

        } else {
            return "--";
        }
    }

    public String getCurrentIntervalTotalTime() {
        if (isRecording && activeRoutine != null) {
            ActiveRoutineInterval interval = activeRoutine.getCurrentActiveInterval();

            if (interval != null) {
                return interval.getIntervalDurationText();
            } else {
                return "--";
            }

        } else {
            return "--";
        }
    }

    public String getCurrentIntervalNotes() {
        if (isRecording && activeRoutine != null) {
            ActiveRoutineInterval interval = activeRoutine.getCurrentActiveInterval();

            if (interval != null) {
                return interval.getIntervalNotes();
            } else {
                return "--";
            }

        } else {
            return "--";
        }
    }

    public String getCurrentSeriesNotes() {
        if (isRecording && isStructuredWorkout()) {

            String notes = "--";
            if (activeRoutine.getCurrentActiveIntervalIndex() != -1) {

                int activeIndex = activeRoutine.getActiveSegmentNumber();

                // The segment is read only when the active segment number is a valid index;
                // otherwise the notes stay "--".
                if (activeIndex < activeRoutine.getRoutineDef().getSegmentDef().size()) {
                    SegmentDef segment = (SegmentDef) activeRoutine.getRoutineDef().getSegmentDef().get(activeIndex);
                    notes = segment.getNotes();
                }

                if (notes == null || notes.isEmpty()) {
                    notes = "--";
                }

            } else {
                notes = "--";
            }

            return notes;

        } else {
            return "--";
        }
    }

    public String getCurrentSeriesNumber() {
        if (isRecording && isStructuredWorkout()) {
            if (activeRoutine.getCurrentActiveIntervalIndex() != -1) {
                int activeIndex = activeRoutine.getActiveSegmentNumber();

                if (activeIndex < 0 || activeIndex > activeRoutine.getRoutineDef().getSegmentDef().size()) {
                    return "--";
                } else {
                    // Shown counted from one: segment 0 shows "# 1".
                    activeIndex = activeIndex + 1;
                }

                return "# " + (activeIndex);
            } else {
                return "--";
            }
        } else {
            return "--";
        }
    }

    @Override
    public String getFileName() {
        // Streaming mode adds a suffix, so a streamed copy and the regular file for the same
        // workoutId never share a name.
        return isStreamingUploadMode ?
                workoutId + "streaming_mode_temp_file" :
                workoutId;
    }

    public boolean isStreamingUploadMode() {
        return isStreamingUploadMode;
    }

    public void setStreamingUploadMode(boolean streamingUploadMode) {
        isStreamingUploadMode = streamingUploadMode;
    }

    /**
     * Write the current instance of a Workout as a JSON object to the given writer,
     * closing the writer afterwards.
     *
     * @param out JSON writer to write the workout to
     * @throws IOException If writing fails
     */
    @Override
    public void toJsonStream(JsonWriter out, JsonStreamerListener listener) throws IOException {

        // Lenient mode lets the writer accept NaN and infinite numbers, which strict mode rejects.
        out.setLenient(true);
        Gson gson = new Gson();

        // The writer is closed in the finally block, whether writing succeeds or fails, so callers
        // must not use it after this returns.
        try {

            // Entire post file JSON object //
            out.beginObject();
            // Device id, only in streaming upload mode //
            if (isStreamingUploadMode) {
                out.name("deviceId").value(
                        ElvalioAccount.getInstance(mContext).getDeviceId()
                );
            }

            // Workout object group //
            out.name("workout");
            out.beginObject();

            // Workout fields //
            out.name("date").value(DateUtil.formatDate(startTime));
            out.name("dateUTC").value(getDateUTC());
            out.name("manual").value(Boolean.toString(isManualEntry));

            // Streaming uploads send tempId, type, action and packageCount in place of id.
            // packageCount is "0" for a manual entry and "1" otherwise.
            if (isStreamingUploadMode()) {
                out.name("tempId").value(workoutId);
                out.name("type").value(String.valueOf(workoutType));
                out.name("action").value("A");
                out.name("packageCount").value(isManualEntry ? "0" : "1");
            } else {
                out.name("id").value(workoutId);
            }

            // Tags, each encoded by StringUtil before writing //
            out.name("tags");
            out.beginArray();
            // aryTags must be non-null. An empty list writes "tags": [].
            for (String tag: aryTags)
                out.value(StringUtil.encodeStringForJSON(tag));
            out.endArray();

            if (heartZoneSet != null) {
                writeZoneSet(out);
            }

            if (powerZoneSet != null) {
                writePowerZoneSet(out);
            }

            // Workout child //
            out.name("description");
            // notes must be non-null here and in getMETCaloriesValue.
            notes.toJsonStream(out);

            out.name("weatherDetail");
            out.beginObject();
            out.name("temperature").value(weatherTemperature);
            out.name("status").value(weatherStatus);
            out.endObject();

            // Split objects //
            out.name("splits");
            out.beginArray();


            // In streaming mode each split and snapshot writes itself. Otherwise Gson serializes
            // it by reflection, so the two modes can produce different keys.
            for (WSplit split : splitsArray) {
                if (isStreamingUploadMode()) { split.toJsonStream(out); }
                else {
                    gson.toJson(split, WSplit.class, out);
                }
            }
            out.endArray();

            // Snapshot objects //
            DebugLog.i("WorkoutObject", "About to write snapshots: " + snapshotArray.size());

            out.name("snapshots");
            out.beginArray();
            int i = 0;

            for (WSnapshot snapshot : snapshotArray) {
                if (isStreamingUploadMode()) {
                    snapshot.toJsonStream(out, i, primarySourceSpeedDistance);
                } else {
                    gson.toJson(snapshot, WSnapshot.class, out);
                }

                i++;
            }
            out.endArray();

            out.name("recoverySnaps");
            out.beginArray();
            // Recovery snapshots are numbered from 0 again, apart from the main snapshot sequence.
            i = 0;
            for (WSnapshot snapshot : aryRecoverySnapshots) {
                if (isStreamingUploadMode()) {
                    snapshot.toJsonStream(out, i, primarySourceSpeedDistance);
                } else {
                    gson.toJson(snapshot, WSnapshot.class, out);
                }
                i++;
            }
            out.endArray();

            writeSummary(out);

            // Assessment wins over structured: an assessment writes its routine and results, and
            // the ghost routine is written only for a structured workout that is not an
            // assessment.
            if (this.isAssessment())
            {
                writeRoutine(out);
                writeAssessmentResults(out);
            } else if (this.isStructuredWorkout()) {
                writeGhostRoutine(out);
            }


            // End object //
            out.endObject();
            // The first endObject closes "workout", this one closes the outer post object.
            out.endObject();
        } finally {
            out.close();
        }
    }



    /**
     * Writes the routine of a structured workout. String.valueOf turns a null routine field into
     * the text "null" rather than omitting the key.
     */
    void writeGhostRoutine(JsonWriter out)
            throws IOException {
        out.name("routine");


        out.beginObject();



        out.name("ghost_workout").value(String.valueOf(this.activeRoutine.getWorkoutRoutine().getGhost_workout()));
        out.name("video_id").value(String.valueOf(this.activeRoutine.getWorkoutRoutine().getVideoId()));
        out.name("video_author").value(String.valueOf(this.activeRoutine.getWorkoutRoutine().getVideoAuthor()));
        out.name("id").value(String.valueOf(this.activeRoutine.getWorkoutRoutine().getId()));
        out.name("key").value(String.valueOf(this.activeRoutine.getWorkoutRoutine().getKey()));
        Ghost ghost = getGhostSnapShots();
        // The ghost block is written only when both the ghost and its snapshot list exist. Null
        // entries in the list are skipped.
        if ((ghost != null) && (ghost.getSnapshots() != null))

        {
            out.name("ghost");
            out.beginObject();
            out.name("snapshots");
            out.beginArray();
            for (RoutineSnapshots snap : ghost.getSnapshots())
            {
                if (snap != null) {
                    out.beginObject();
                    out.name("latitude").value(Double.toString(snap.latitude));
                    out.name("longitude").value(Double.toString(snap.longitude));
                    out.name("calories").value((String.valueOf(snap.getCalories())));
                    out.name("seq").value(Integer.toString(snap.seq));
                    out.name("altitude").value((String.valueOf(snap.getAltitude())));
                    out.name("ble_currMPH").value(String.valueOf(snap.getBle_currMPH()));
                    out.name("ble_miles").value(String.valueOf(snap.getBle_miles()));
                    out.name("currBPM").value(String.valueOf(snap.getCurrBPM()));
                    out.name("currMPH").value(String.valueOf(snap.getCurrMPH()));
                    out.name("gps_currMPH").value(String.valueOf(snap.getGps_currMPH()));
                    out.name("gps_miles").value(String.valueOf(snap.getGps_miles()));
                    out.name("miles").value(Double.toString(snap.getMiles()));

                    out.endObject();
                }
            }

            out.endArray();
            out.endObject();
        }


        com.elvalio.app.model.workout.routine.RoutineDef ghostRoutineDef =
                this.activeRoutine.getWorkoutRoutine().getRoutineDef();
        // routineDef is omitted entirely when the routine has none.
        if (ghostRoutineDef != null) {
            out.name("routineDef");
            ghostRoutineDef.toJsonStream(out);
        }

        // end routine
        out.endObject();
    }

    /**
     * Writes the heart zone set as one object with keys zone1..zoneN, numbered from one. Streaming
     * mode uses tempId instead of id.
     */
    void writeZoneSet(JsonWriter out)
            throws IOException {
        out.name("customZoneSet");

        out.beginObject();
        if (heartZoneSet.getDescription() != null)
            out.name("description").value(heartZoneSet.getDescription());
        if (isStreamingUploadMode()) { out.name("tempId").value(heartZoneSet.getId()); }
        else { out.name("id").value(heartZoneSet.getId()); }
        out.name("name").value(heartZoneSet.getName());

        int n;
        for (n=0; n<heartZoneSet.getZones().size(); n++) {
            out.name("zone" + (n+1));
            out.beginObject();
            TargetHeartZone z = heartZoneSet.getTargetHeartZone(n);
            out.name("zoneNumber").value(z.getZoneNumber());
            // BPM limits are truncated, not rounded, and sent as strings: 142.7 becomes "142".
            out.name("bpmMin").value(String.format("%d", (int)z.getMinBPM()));
            out.name("bpmMax").value(String.format("%d", (int)z.getMaxBPM()));
            if (z.getDesc() != null)
                out.name("name").value(z.getDesc());
            out.endObject();
        }

        // Close heart rate zone JSON object
        out.endObject();
    }

}
