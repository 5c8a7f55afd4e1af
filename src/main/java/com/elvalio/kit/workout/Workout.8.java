package com.elvalio.kit.workout;

import android.util.Log;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.workout.routine.Ghost;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.json.JsonStreamerListener;
import com.elvalio.kit.routines.RoutineDef;
import com.elvalio.kit.sensors.SensorService;
import com.elvalio.kit.targetzones.TargetPowerZone;
import com.elvalio.kit.targetzones.TargetPowerZoneSet;
import com.elvalio.kit.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONObject;

/**
 * A workout can be written to JSON or rebuilt from a JSON stream. In the stream, the large
 * snapshot, split and ghost arrays are parsed item by item, and the other fields are collected for
 * fromJson.
 */
public class Workout implements WorkoutPresenter, JsonStreamer.JsonStreamable, ObservableOnSubscribe<Workout>
{
    /*************************************************************************************************
     * The following area includes workout properties that are saved on the workout
     * object.
     *************************************************************************************************/

    /** Workout type code */
    int workoutType;

    /** Date/Time workout started */
    Date startTime;

    /** total elapsed seconds for the workout */
    int elapsedSeconds;
    /** Total seconds between footpod readings */
    int elapsedSecondsForReadingInterval;
    /** total duration of the workout */
    int totalDurationSeconds;
    /** total resistance observed from the trainer */
    float totalResistance;
    /** number of resistance readings made */
    float resistanceReadCount;
    /** calories used */
    float calories;
    /** maxspeed rate observed during the workout */
    float maxspeed;
    /** maxBPM heart rate observed during the workout */
    float maxBPM;
    /** minBPM heart rate observed during the workout */
    float minBPM;
    /** maxRPM rate observed during the workout */
    float maxRPM;
    /** minRPM rate observed during the workout */
    float minRPM;
    /** maxWatts seen during the workout */
    float maxWatts;
    /** MinWatts rate observed during the workout */
    float minWatts;
    /** WattsPerKg rate observed during the workout */
    float wattsPerKg;
    /** maxWattsPerKg rate observed during the workout */
    float maxWattsPerKg;
    /** WattsReadCount rate observed during the workout */
    float wattsReadCount;
    /** TotalWatts rate observed during the workout */
    float totalWatts;
    /** totalBeats rate observed during the workout */
    float totalBeats;
    /** TotalRPM count observed during the workout */
    float totalRPM;
    /** NumRpmReadings observed during the workout */
    float numRpmReadings;
    /** Count observed during the workout */
    float bpmReadCount;
    /** Primary source of speed/distance */
    String primarySourceSpeedDistance = "gps";
    /** total distance traveled during the workout from the primary source */
    float distance;

    /** States if this is a streaming upload, JSON allows two types. Fixed size Posts and Streaming Upload Posts */
    boolean isStreamingUploadMode;

    /** Routine being performed */
    RoutineDef routineDef;

    /** TargetPowerZoneSet, the custom power zones for this workout */
    TargetPowerZoneSet powerZoneSet;

    /** Altitude and GPS data */
    float altitudeStart;
    float altitudeEnd;
    float altitudeMin;
    float altitudeMax;
    float altitudeCurrent;
    float altitudeAvg;

    /** Array of snapshots written to the Post Environment JSON Parameters */
    ArrayList<WSnapshot> snapshotArray;

    /** Array of readings that are to be used for Recovery Snapshots */
    ArrayList<WSnapshot> aryRecoverySnapshots;

    /** Array of splits written to the Post Environment JSON Parameters */
    ArrayList<WSplit> splitsArray;

    /** Object holding the results of a workout assessment */
    AssessmentResults assessmentResults;

    /**
     * Read by writeSummary and getWorkoutDetailPayload to decide the ecomodule value and the
     * otherWorkoutTypeName key.
     */
    private WorkoutTypeDef workoutTypeDef;


    /*************************************************************************************************
     * The following area are a series of helper methods used to manage the workout
     * They include dealing with the snapshot array and the like.
     *************************************************************************************************/

    void writePowerZoneSet(JsonWriter writer) throws IOException
    {
        // Requires powerZoneSet to be non-null. The description key is left out when the
        // description is null, but name is always written.
        writer.name("customPowerZoneSet");
        writer.beginObject();
        if (powerZoneSet.getDescription() != null)
            writer.name("description").value(powerZoneSet.getDescription());
        
        // A streaming upload sends the set's id as tempId. Other uploads send it as id.
        if (isStreamingUploadMode())
            writer.name("tempId").value(powerZoneSet.getId());
        else
            writer.name("id").value(powerZoneSet.getId());

        writer.name("name").value(powerZoneSet.getName());
        for (int hrI = 0; hrI < powerZoneSet.getZones().size(); hrI++)
        {
            // Keys run zone1 to zoneN over getZones(), and getTargetPowerZone is indexed from 0 to
            // match.
            writer.name("zone" + (hrI + 1)); //zone numbers begin with 1, not 0
            writer.beginObject();
            TargetPowerZone targetPowerZone = powerZoneSet.getTargetPowerZone(hrI);

            writer.name("zoneNumber").value(targetPowerZone.getZoneNumber());
            // The watts are truncated, not rounded, and sent as text: 150.9 is written as "150".
            writer.name("wattsMin").value(String.format("%d", (int) targetPowerZone.getMinWatts()));
            writer.name("wattsMax").value(String.format("%d", (int) targetPowerZone.getMaxWatts()));
            if (targetPowerZone.getDesc() != null)
                writer.name("name").value(targetPowerZone.getDesc());

            writer.endObject();
        }
        writer.endObject();
    }

    void writeRoutine(JsonWriter writer) throws IOException
    {
        // Writes two levels of nesting: "routine" holds a "routineDef" object. routineDef must be
        // non-null.
        writer.name("routine");
        writer.beginObject();

        writer.name("routineDef");
        writer.beginObject();
        if (routineDef.getId() != null)
            writer.name("id").value(routineDef.getId());
        
        // The flags are sent as the strings "true"/"false", not as JSON booleans. v02maxcalcmethod
        // and workoutType are also sent as text.
        writer.name("assessment").value(Boolean.toString(routineDef.isAssessment()));
        writer.name("createheartzonesfromlactatethreshold").value(Boolean.toString(routineDef.getShouldCreateHeartZonesFromLactateThreshold()));
        writer.name("createheartzonesfrommaxhr").value(Boolean.toString(routineDef.getShouldCreateHeartZonesFromMaxHr()));
        writer.name("name").value(routineDef.getName());
        writer.name("requireshrdata").value(Boolean.toString(routineDef.getRequiresHrData()));
        writer.name("requirespowerdata").value(Boolean.toString(routineDef.getRequiresPowerData()));
        writer.name("requiresspeeddata").value(Boolean.toString(routineDef.getRequiresSpeedData()));
        writer.name("shouldcalcrestinghr").value(Boolean.toString(routineDef.getShouldCalcRestingHr()));
        writer.name("shouldcalcvo2max").value(Boolean.toString(routineDef.getShouldCalcVO2Max()));
        writer.name("suppressstandardvoicealerts").value(Boolean.toString(routineDef.getShouldSuppressStandardVoiceAlerts()));
        writer.name("v02maxcalcmethod").value(String.valueOf(routineDef.getVO2MaxCalcMethod()));
        writer.name("workoutType").value(String.valueOf(routineDef.getWorkoutType()));
        writer.endObject();

        writer.endObject();
    }

    void writeAssessmentResults(JsonWriter writer) throws IOException
    {
        // assessmentResults must be non-null here, because toJson is called on it before anything
        // is written.
        DebugLog.i("WorkoutObject", "Assessment Results: " + assessmentResults.toJson());
        writer.name("assessmentResults");
        writer.beginObject();
        // These values go out as native JSON values. Only successful is converted to a string, and
        // each id key is left out when its value is null.
        writer.name("fitnessLevel").value(assessmentResults.fitnessLevel);
        writer.name("fitRank").value(assessmentResults.fitRank);
        writer.name("lthr").value(assessmentResults.lthr);
        writer.name("v02Max").value(assessmentResults.vO2Max);
        writer.name("maxHR").value(assessmentResults.maxHR);
        writer.name("restingHR").value(assessmentResults.restingHR);
        writer.name("successful").value(Boolean.toString(assessmentResults.successful));
        if (assessmentResults.strFailureReason != null)
            writer.name("failureReason").value(assessmentResults.strFailureReason);
        if (assessmentResults.hrzId != null)
            writer.name("hrzID").value(assessmentResults.hrzId);
        if (assessmentResults.pzId != null)
            writer.name("pzID").value(assessmentResults.pzId);
        if (assessmentResults.hrzPermId != null)
            writer.name("hrzPermID").value(assessmentResults.hrzPermId);
        if (assessmentResults.pzPermId != null)
            writer.name("pzPermID").value(assessmentResults.pzPermId);
        
        writer.endObject();
    }

    void writeSummary(JsonWriter writer) throws IOException
    {
        DebugLog.i("WorkoutObject", "Begin writing summary");

        writer.name("summary");
        writer.beginObject();
        writer.name("accountID").value(String.valueOf(ElvalioAccount.getInstance(ElvalioApplication.get()).getAccountId()));
        // Every numeric summary value is sent as text from String.valueOf. A float gives forms
        // such as "12.5" or "0.0".
        writer.name("altitudeavg").value(String.valueOf(altitudeAvg));
        writer.name("altitudecurrent").value(String.valueOf(altitudeCurrent));
        writer.name("altitudeend").value(String.valueOf(altitudeEnd));
        writer.name("altitudemax").value(String.valueOf(altitudeMax));
        writer.name("altitudemin").value(String.valueOf(altitudeMin));
        writer.name("altitudestart").value(String.valueOf(altitudeStart));
        writer.name("altitudeAscent").value(String.valueOf(getAltitudeAscent()));
        writer.name("altitudeDescent").value(String.valueOf(getAltitudeDescent()));
        writer.name("calories").value(String.valueOf(calories));
        writer.name("elapsedSeconds").value(String.valueOf(elapsedSeconds));
        writer.name("primarySourceSpeedDistance").value(primarySourceSpeedDistance);
        // Distance keys take their prefix from the source: the default "gps" gives gps_distance
        // and gps_maxspeed.
        writer.name(String.format("%s_distance", primarySourceSpeedDistance)).value(String.valueOf(distance));
        writer.name(String.format("%s_maxspeed", primarySourceSpeedDistance)).value(String.valueOf(maxspeed));
        writer.name("maxBPM").value(String.valueOf(maxBPM));
        writer.name("minBPM").value(String.valueOf(minBPM));
        writer.name("readCountBPM").value(String.valueOf(bpmReadCount));
        writer.name("totalBeats").value(String.valueOf(totalBeats));
        writer.name("maxRPM").value(String.valueOf(maxRPM));
        writer.name("minRPM").value(String.valueOf(minRPM));
        writer.name("readCountRPM").value(String.valueOf(numRpmReadings));
        writer.name("totalRPM").value(String.valueOf(totalRPM));
        writer.name("maxWatt").value(String.valueOf(maxWatts));
        writer.name("minWatt").value(String.valueOf(minWatts));
        writer.name("readCountWatt").value(String.valueOf(wattsReadCount));
        writer.name("totalWatt").value(String.valueOf(totalWatts));
        writer.name("wattsAvg").value(String.valueOf(getAvgWattsValue()));
        writer.name("wattsAvgPerKg").value(String.valueOf(wattsPerKg));
        writer.name("maxWattsAvgPerKg").value(String.valueOf(maxWattsPerKg));
        writer.name("startTime").value(DateUtil.formatDate(startTime));
        writer.name("totalDurationSeconds").value(String.valueOf(totalDurationSeconds));
        writer.name("footpodStrideCount").value(String.valueOf(getStrides()));
        writer.name("footpodElapsedSecondsInterval").value(String.valueOf(elapsedSecondsForReadingInterval));
        writer.name("avgResistance").value(String.valueOf(getAvgResistanceValue()));
        writer.name("maxResistance").value(String.valueOf(getMaxResistanceValue()));
        writer.name("totalResistance").value(String.valueOf(totalResistance));
        writer.name("resistanceReadCount").value(String.valueOf(resistanceReadCount));

        String originalWorkoutTypeOtherDef = null;
        int ecomoduleId = workoutType;
        // A type that is not an original type is sent as ecomodule 1024, with its own title in
        // otherWorkoutTypeName. workoutTypeDef is dereferenced in that branch.
        if (!WorkoutTypeDefManager.isWorkoutTypeDefinitionAnOriginalWorkoutType(workoutTypeDef))
        {
            ecomoduleId = 1024;
            originalWorkoutTypeOtherDef = workoutTypeDef.getTitle();
        }

        writer.name("ecomodule").value(String.valueOf(ecomoduleId));
        if (originalWorkoutTypeOtherDef != null)
            writer.name("otherWorkoutTypeName").value(originalWorkoutTypeOtherDef);
        String isLocationIndoors = (isLocationIndoors() ? "YES" : "NO");
        writer.name("isLocationIndoors").value(isLocationIndoors);
        writer.name("createAndroidVersion").value(DeviceConfig.getAndroidVersion());
        // Name and version are joined with no separator between them.
        writer.name("createAppVersion").value(AppBuild.getAppName() + AppBuild.getAppVersion());
        writer.name("createDevice").value(DeviceConfig.getDeviceInfo());

        // The sensor and assessment flags are written only for streaming uploads.
        // getWorkoutDetailPayload writes them every time.
        if (isStreamingUploadMode())
        {
            String hasGPSDataStr = (hasGPSData() ? "YES" : "NO");
            String hasHeartDataStr = (hasHeartData() ? "YES" : "NO");
            String hasCadenceDataStr = (hasCadenceData() ? "YES" : "NO");
            String hasPowerDataStr = (hasPowerData() ? "YES" : "NO");
            writer.name("gpsSensor").value(hasGPSDataStr);
            writer.name("heartSensor").value(hasHeartDataStr);
            writer.name("cadenceSensor").value(hasCadenceDataStr);
            writer.name("powerSensor").value(hasPowerDataStr);
            // These three sensors are always reported as "NO".
            writer.name("footPodSensor").value("NO");
            writer.name("speedAndCadenceSensor").value("NO");
            writer.name("speedSensor").value("NO");
            if (isAssessmentCompleted())
                writer.name("isCompletedAssessment").value("YES");
            else
                writer.name("isCompletedAssessment").value("NO");
        }

        writer.endObject();
    }

    /**
     * Given a stream this method builds a JSON string from the name/value pairs in it.
     * When the stream is closed, the string is parsed into a JSONObject and handed off to the
     * all purpose parser. Snapshots, recovery snapshots, splits and the ghost are
     * streamed separately into their own collections.
     *
     * @param reader
     * @param listener
     * @throws IOException
     * @throws JsonSyntaxException
     */
    @Override
    public void fromJsonStream(JsonReader reader, JsonStreamerListener listener) throws IOException,
            JsonSyntaxException
    {
        //Because the object structure uses a singular object we need to write the name tags for things that are outside the arrays that are used
        //as the complex objects that need to be deserialized
        boolean loop = true;
        // Rebuilt copy of every field the stream methods do not take over. Every scalar is written
        // as a quoted string, so fromJson receives numbers and booleans as text; for example, 42
        // becomes "42" and true becomes "true".
        String jsonString = "";

        // Lenient mode lets the reader accept input that strict JSON parsing would reject.
        reader.setLenient(true);
        try
        {
            while (loop)
            {
                JsonToken token = reader.peek();

                switch (token)
                {
                    case BEGIN_ARRAY:
                        reader.beginArray();
                        jsonString = jsonString + "[";
                        break;
                    case END_ARRAY:
                        reader.endArray();
                        jsonString = jsonString + "]";
                        // The separator is written only when the enclosing object does not close
                        // right after the array.
                        if (reader.peek() != JsonToken.END_OBJECT)
                        {
                            jsonString = jsonString + ",";
                        }

                        break;
                    case BEGIN_OBJECT:
                        reader.beginObject();
                        jsonString = jsonString + "{";
                        break;
                    case END_OBJECT:
                        reader.endObject();
                        jsonString = jsonString + "}";
                        // No comma before a closing brace or at the end of the input. Any other
                        // following token needs a separator in the rebuilt text.
                        JsonToken peek = reader.peek();
                        if (peek != JsonToken.END_OBJECT && peek != JsonToken.END_DOCUMENT)
                        {
                            jsonString = jsonString + ",";
                        }

                        break;
                    case NAME:
                        // The four names below are not copied into jsonString. Their values are
                        // consumed by a dedicated parser and never reach fromJson. Any other name
                        // is written with its colon, and the value token that follows completes
                        // the pair.
                        String nextName = reader.nextName();
                        if (nextName.equals("snapshots"))
                        {
                            streamSnapshots(reader, listener);
                        } else if (nextName.equals("recoverySnaps"))
                        {
                            streamRecoverySnapshots(reader);
                        } else if (nextName.equals("splits"))
                        {
                            streamSplits(reader);
                        }else if (nextName.equals("ghost")){
                            Log.e("Ghost","is coming");
                            streamGhost(reader,listener,jsonString);
                        } else
                        {
                            jsonString = jsonString + "\"" + nextName + "\"";
                            jsonString = jsonString + ":";
                        }

                        break;
                    case STRING:
                        String value = reader.nextString();
                        jsonString = jsonString + "\"" + value + "\"";
                        peek = reader.peek();
                        // The same separator rule applies to STRING, NUMBER and BOOLEAN. No comma
                        // is added when the container closes next.
                        if (peek != JsonToken.END_OBJECT && peek != JsonToken.END_ARRAY)
                        {
                            jsonString = jsonString + ",";
                        }

                        break;
                    case NUMBER:
                        // nextString also accepts number tokens, which keeps the original digits
                        // instead of converting them through a double.
                        String numberVal = reader.nextString();
                        jsonString = jsonString + "\"" + numberVal + "\"";
                        peek = reader.peek();
                        if (peek != JsonToken.END_OBJECT && peek != JsonToken.END_ARRAY)
                        {
                            jsonString = jsonString + ",";
                        }

                        break;
                    case BOOLEAN:
                        boolean boolVal = reader.nextBoolean();
                        jsonString = jsonString + "\"" + Boolean.toString(boolVal) + "\"";
                        peek = reader.peek();
                        if (peek != JsonToken.END_OBJECT && peek != JsonToken.END_ARRAY)
                        {
                            jsonString = jsonString + ",";
                        }

                        break;
                    // The null is consumed without writing anything into jsonString.
                    case NULL:
                        reader.nextNull();
                        break;
                    case END_DOCUMENT:
                        loop = false;
                        break;
                    default:
                        //DO NOTHING

                }
            }
        } finally
        {
            reader.close();
            // This always runs, even when the loop above ends with an exception, so fromJson then
            // sees only what was gathered up to that point. The reader is closed first because
            // nothing more is read from it. The snapshot, recovery and split lists are already
            // filled by the time the remaining fields are applied.
            JSONObject jsonObject = JSONUtils.getJSONObjectFromString(jsonString);
            fromJson(jsonObject);
        }
    }

    private void streamGhost(JsonReader reader,JsonStreamerListener listener, String string) throws IOException {

        DebugLog.i("WorkoutObject", "Streaming Splits");

        Gson gson = new Gson();
        // Gson consumes the whole ghost value from the reader, leaving the stream positioned at
        // the next token for the main loop.
        Ghost ghosts  = gson.fromJson(reader, Ghost.class);
        setGhostSnapShots(ghosts);
    }

    /**
     * Parse the the snapshots.  This is an array of objects that are
     * added to the snapshot list
     *
     * @param reader JsonReader object
     * @throws IOException
     * @throws JsonSyntaxException
     */
    void streamSnapshots(JsonReader reader, JsonStreamerListener listener) throws IOException, JsonSyntaxException
    {
        DebugLog.i("WorkoutObject", "Streaming Snapshots");

        //if the first token is not an array then we don't care
        if (reader.peek() != JsonToken.BEGIN_ARRAY)
        {
            DebugLog.e("WorkoutObject", "Other item for snapshots found: " + reader.toString());
            return;
        }

        //
        // first we need to construct the GSON builder so we can parse out each snapshot
        //
        Gson gson = new Gson();

        //start the array
        reader.beginArray();

        // This runs before fromJson applies the rebuilt fields, so elapsedSeconds still holds
        // whatever value it had before this stream began. Integer division: 3600 s at a 5 s
        // interval gives 720 expected snapshots. A total below one interval gives 0, which turns
        // progress reporting off below.
        int expectedSnapshotCount = elapsedSeconds / SensorService.getReadingIntervalInSeconds();
        int timesAround = 0;
        while (reader.hasNext())
        {
            try
            {
                WSnapshot snap = gson.fromJson(reader, WSnapshot.class);

                // snapshotArray must already be non-null. aryRecoverySnapshots and splitsArray are
                // used the same way below.
                snapshotArray.add(snap);
            } catch (NumberFormatException ex)
            {
                DebugLog.e("WorkoutObject", "streamSnapshots: NumberFormatException: on snapshot " + timesAround + " : " + ex);

            } catch (Exception ex)
            {
                DebugLog.e("WorkoutObject", "Fatal Exception: parsing snapshots: " + ex);
                throw new IOException();
            }

            if (listener != null && expectedSnapshotCount != 0)
            {
                // This is computed before timesAround is incremented, so the first snapshot
                // reports 0%. With 720 expected, the 361st snapshot (timesAround 360) reports 50%.
                // If the array holds more than expected, values can go past 100.
                listener.onProgress((int) ((float) timesAround / expectedSnapshotCount * 100.0F));
            }

            timesAround++;
        }
        reader.endArray();
    }

    /**
     * Parse the the recovery snapshots.  This is an array of objects that are
     * added to the recovery snapshot list
     *
     * @param reader JsonReader object
     * @throws IOException
     * @throws JsonSyntaxException
     */
    void streamRecoverySnapshots(JsonReader reader) throws IOException, JsonSyntaxException
    {
        DebugLog.i("WorkoutObject", "Streaming Recovery Snapshots");

        //if the first token is not an array then we don't care
        if (reader.peek() != JsonToken.BEGIN_ARRAY)
        {
            DebugLog.e("WorkoutObject", "Other item for recovery snapshots found: " + reader.toString());
            return;
        }

        //
        // first we need to construct the GSON builder so we can parse out each snapshot
        //
        Gson gson = new Gson();

        //start the array
        reader.beginArray();
        while (reader.hasNext())
        {
            WSnapshot snap = gson.fromJson(reader, WSnapshot.class);
            aryRecoverySnapshots.add(snap);
        }
        reader.endArray();
    }

    /**
     * Parse the Splits and add them to the list of splits
     *
     * @param reader
     * @throws IOException
     */
    void streamSplits(JsonReader reader) throws IOException
    {
        DebugLog.i("WorkoutObject", "Streaming Splits");

        if (reader.peek() != JsonToken.BEGIN_ARRAY)
        {
            DebugLog.e("WorkoutObject", "Other item for splits found: " + reader.toString());
            return;
        }

        Gson gson = new Gson();
        reader.beginArray();
        //Java type must be known
        while (reader.hasNext())
        {
            WSplit splits = gson.fromJson(reader, WSplit.class);
            splitsArray.add(splits);
        }
        reader.endArray();
    }

    /**
     * Populate the Json detail view with the up-to-date workout
     * summary information.
     */
    JSONObject getWorkoutDetailPayload()
    {
        JSONObject workoutDetailPayload = new JSONObject();
        // The keys mirror writeSummary, so a key changed in one place needs the same change in the
        // other. Unlike writeSummary, accountID is put here without String.valueOf.
        JSONUtils.put(workoutDetailPayload, "accountID", ElvalioAccount.getInstance(ElvalioApplication.get()).getAccountId());
        JSONUtils.put(workoutDetailPayload, "altitudeavg", String.valueOf(altitudeAvg));
        JSONUtils.put(workoutDetailPayload, "altitudecurrent", String.valueOf(altitudeCurrent));
        JSONUtils.put(workoutDetailPayload, "altitudeend", String.valueOf(altitudeEnd));
        JSONUtils.put(workoutDetailPayload, "altitudemax", String.valueOf(altitudeMax));
        JSONUtils.put(workoutDetailPayload, "altitudemin", String.valueOf(altitudeMin));
        JSONUtils.put(workoutDetailPayload, "altitudestart", String.valueOf(altitudeStart));
        JSONUtils.put(workoutDetailPayload, "altitudeAscent", String.valueOf(getAltitudeAscent()));
        JSONUtils.put(workoutDetailPayload, "altitudeDescent", String.valueOf(getAltitudeDescent()));
        JSONUtils.put(workoutDetailPayload, "calories", String.valueOf(calories));
        JSONUtils.put(workoutDetailPayload, "elapsedSeconds", String.valueOf(elapsedSeconds));
        JSONUtils.put(workoutDetailPayload, "primarySourceSpeedDistance", primarySourceSpeedDistance);
        JSONUtils.put(workoutDetailPayload, String.format("%s_distance", primarySourceSpeedDistance), String.valueOf(distance));
        JSONUtils.put(workoutDetailPayload, String.format("%s_maxspeed", primarySourceSpeedDistance), String.valueOf(maxspeed));
        JSONUtils.put(workoutDetailPayload, "maxBPM", String.valueOf(maxBPM));
        JSONUtils.put(workoutDetailPayload, "minBPM", String.valueOf(minBPM));
        JSONUtils.put(workoutDetailPayload, "readCountBPM", String.valueOf(bpmReadCount));
        JSONUtils.put(workoutDetailPayload, "totalBeats", String.valueOf(totalBeats));
        JSONUtils.put(workoutDetailPayload, "maxRPM", String.valueOf(maxRPM));
        JSONUtils.put(workoutDetailPayload, "minRPM", String.valueOf(minRPM));
        JSONUtils.put(workoutDetailPayload, "readCountRPM", String.valueOf(numRpmReadings));
        JSONUtils.put(workoutDetailPayload, "totalRPM", String.valueOf(totalRPM));
        JSONUtils.put(workoutDetailPayload, "maxWatt", String.valueOf(maxWatts));
        JSONUtils.put(workoutDetailPayload, "minWatt", String.valueOf(minWatts));
        JSONUtils.put(workoutDetailPayload, "readCountWatt", String.valueOf(wattsReadCount));
        JSONUtils.put(workoutDetailPayload, "totalWatt", String.valueOf(totalWatts));
        JSONUtils.put(workoutDetailPayload, "wattsAvg", String.valueOf(getAvgWattsValue()));
        JSONUtils.put(workoutDetailPayload, "wattsAvgPerKg", String.valueOf(wattsPerKg));
        JSONUtils.put(workoutDetailPayload, "maxWattsAvgPerKg", String.valueOf(maxWattsPerKg));
        JSONUtils.put(workoutDetailPayload, "startTime", DateUtil.formatDate(startTime));
        JSONUtils.put(workoutDetailPayload, "totalDurationSeconds", String.valueOf(totalDurationSeconds));
        JSONUtils.put(workoutDetailPayload, "footpodStrideCount", String.valueOf(getStrides()));
        JSONUtils.put(workoutDetailPayload, "footpodElapsedSecondsInterval", String.valueOf(elapsedSecondsForReadingInterval));
        JSONUtils.put(workoutDetailPayload, "avgResistance", String.valueOf(getAvgResistanceValue()));
        JSONUtils.put(workoutDetailPayload, "maxResistance", String.valueOf(getMaxResistanceValue()));
        JSONUtils.put(workoutDetailPayload, "totalResistance", String.valueOf(totalResistance));
        JSONUtils.put(workoutDetailPayload, "resistanceReadCount", String.valueOf(resistanceReadCount));

        String originalWorkoutTypeOtherDef = null;
        int ecomoduleId = workoutType;
        if (!WorkoutTypeDefManager.isWorkoutTypeDefinitionAnOriginalWorkoutType(workoutTypeDef))
        {
            // This is the same rule as in writeSummary: a type that is not original becomes 1024,
            // with its title sent alongside.
            ecomoduleId = 1024;
            originalWorkoutTypeOtherDef = workoutTypeDef.getTitle();
        }

        JSONUtils.put(workoutDetailPayload, "ecomodule", String.valueOf(ecomoduleId));
        if (originalWorkoutTypeOtherDef != null)
            JSONUtils.put(workoutDetailPayload, "otherWorkoutTypeName", originalWorkoutTypeOtherDef);
        String isLocationIndoors = (isLocationIndoors() ? "YES" : "NO");
        JSONUtils.put(workoutDetailPayload, "isLocationIndoors", isLocationIndoors);
        JSONUtils.put(workoutDetailPayload, "createAndroidVersion", DeviceConfig.getAndroidVersion());
        JSONUtils.put(workoutDetailPayload, "createAppVersion", AppBuild.getAppName() + AppBuild.getAppVersion());
        JSONUtils.put(workoutDetailPayload, "createDevice", DeviceConfig.getDeviceInfo());

        // Unlike writeSummary, the sensor flags here do not depend on isStreamingUploadMode.
        String hasGPSDataStr = (hasGPSData() ? "YES" : "NO");
        String hasHeartDataStr = (hasHeartData() ? "YES" : "NO");
        String hasCadenceDataStr = (hasCadenceData() ? "YES" : "NO");
        String hasPowerDataStr = (hasPowerData() ? "YES" : "NO");

        JSONUtils.put(workoutDetailPayload, "gpsSensor", hasGPSDataStr);
        JSONUtils.put(workoutDetailPayload, "heartSensor", hasHeartDataStr);
        JSONUtils.put(workoutDetailPayload, "cadenceSensor", hasCadenceDataStr);
        JSONUtils.put(workoutDetailPayload, "powerSensor", hasPowerDataStr);
        JSONUtils.put(workoutDetailPayload, "footPodSensor", "NO");
        JSONUtils.put(workoutDetailPayload, "speedAndCadenceSensor", "NO");
        JSONUtils.put(workoutDetailPayload, "speedSensor", "NO");

        if (isAssessmentCompleted())
            JSONUtils.put(workoutDetailPayload, "isCompletedAssessment", "YES");
        else
            JSONUtils.put(workoutDetailPayload, "isCompletedAssessment", "NO");

        return workoutDetailPayload;
    }

}
