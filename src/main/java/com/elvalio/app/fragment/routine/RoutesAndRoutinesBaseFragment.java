/*
 * Shared base for route and routine list screens. It filters fetched routines for the current
 * screen kind, opens the search and filter screen, and estimates routine lengths in minutes.
 * handleWorkoutResponse narrows a copy of the routines by viewType and workoutViewType, then hands
 * the result to one of two abstract callbacks, so subclasses only render. viewType,
 * workoutViewType, workoutTypeDef and the two public launchers are never assigned here and must be
 * filled before the methods that read them run. The static arrays are fixed label and range
 * tables.
 */
package com.elvalio.app.fragment.routine;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import com.elvalio.app.activity.routine.SearchFilterRoutinesActivity;
import com.elvalio.app.model.workout.routine.IntervalDef;
import com.elvalio.app.model.workout.routine.Routine;
import com.elvalio.app.model.workout.routine.SegmentDef;
import com.elvalio.app.view.RoutesAndRoutinesFragment;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.targetzones.TargetPaceZoneSet;
import com.elvalio.kit.targetzones.TargetPaceZoneSetList;
import com.elvalio.kit.targetzones.TargetSpeedZoneSet;
import com.elvalio.kit.targetzones.TargetSpeedZoneSetList;
import com.elvalio.kit.targetzones.TargetZoneSet;
import com.elvalio.kit.workout.WorkoutType;
import com.elvalio.kit.workout.WorkoutTypeDef;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Base fragment for routes and routines
 */
public abstract class RoutesAndRoutinesBaseFragment extends Fragment implements RoutesAndRoutinesFragment {


    private static final String TAG = "RoutinesFragment";

    static final String[] SPINNING_CATEGORY_ITEMS = {"HIIT","Inspirational","Master Instructor", "New","Recovery","Speed","Stamina","Strength", "Tutorial","Other"};
    static final String[] GENERAL_CATEGORY_ITEMS = {"Assessment", "Fartlek","Fun","HIIT","Inspirational","Long Slow Distance (LSD)","Low Intensity Steady State (LISS)","Master Instructor", "New","Recovery","Run - Walk","Scenic","Speed","Stamina","Steady State","Strength","Tabata","Tempo","Tutorial","Other"};
    /**
     * Chosen once when the class loads, from AppBuild.isISpinBuild(); the spinning list has no
     * "Assessment" entry.
     */
    static final String[] CATEGORY_ITEMS = (AppBuild.isISpinBuild()) ? SPINNING_CATEGORY_ITEMS : GENERAL_CATEGORY_ITEMS;
    /**
     * Parallel to LENGTH_VALUES: label i names the minute range at index i, so "6m to 20m" pairs
     * with {6, 20}, and the open-ended last label is stored with an upper bound of 500.
     */
    static final String[] LENGTH_ITEMS = {"0m to 5m", "6m to 20m", "21m to 30m", "31m to 45m", "46m to 60m", "Above 60m"};
    static final int[][] LENGTH_VALUES = {{0, 5}, {6, 20}, {21, 30}, {31, 45}, {46, 60}, {61, 500}};
    static final String[] CLASS_TYPE_VALUES = {"All","Advanced","Beginner","All Levels","Tutorial"};

    static final int PULL_TO_REFRESH_GUARD_SECONDS = 30;

    /**
     * Compared with viewType in handleWorkoutResponse. Only ROUTES and ROUTINES trigger filtering
     * there; any other value passes every routine through unchanged.
     */
    public static final int VIEWTYPE_ROUTINES = 1;
    public static final int VIEWTYPE_ROUTES = 2;
    public static final int VIEWTYPE_ASSESSMENTS = 3;
    public static final int VIEWTYPE_YOUTUBE_WORKOUT = 4;
    public static final int VIEWTYPE_YOUTUBE_WORKOUT_SEARCH = 5;


    /**
     * Holder pairing a section title with its routines; the list starts empty and is filled by
     * callers.
     */
    public static class SectionType {
        public String title; // Names of the sections

        public ArrayList<Routine> routineArrayList = new ArrayList<>();
    }



    /**
     * Neither launcher is assigned in this class. openRoutesRoutineLibraryView launches
     * routesAndRoutinesDetailResultLauncher directly, so it must be set first.
     */
    public ActivityResultLauncher<Intent> webViewLaunchResultLauncher;

    public ActivityResultLauncher<Intent> routesAndRoutinesDetailResultLauncher;

    /**
     * Read only by handleWorkoutResponse; openRoutesRoutineLibraryView sends workoutTypeDef's type
     * instead.
     */
    Integer workoutViewType;

    int viewType;
    /**
     * Read without a null check by openRoutesRoutineLibraryView and calculateTimeFromDistance, so
     * it must be set before either runs.
     */
    WorkoutTypeDef workoutTypeDef;



    /**
     * Works on a copy, so removing entries never changes the caller's list. Null input, and a copy
     * filtered down to nothing, both end in handleEmptyView; otherwise only
     * handleRoutesRoutineWorkoutData runs.
     */
    public void handleWorkoutResponse(List<Routine> routines) {
        DebugLog.e(TAG, "handleWorkoutResponse: successful");

        if (routines != null) {
            List<Routine> buffer = new ArrayList<>(routines);

            // Routes keep a routine only when its type matches the screen's type or is -1, and it
            // carries a non-empty ghost workout.
            if(viewType == VIEWTYPE_ROUTES) {
                Iterator<Routine> iterator = buffer.iterator();
                while (iterator.hasNext()) {
                    Routine routine = iterator.next();

                    // "Other" workout types are stored as 1024
                    int viewtype_workout = WorkoutType.isOther(workoutViewType) ? 1024 : workoutViewType;

                    // -1 matches every workout type
                    if (!(routine.getRoutineDef().workoutType == viewtype_workout || routine.getRoutineDef().workoutType == -1)
                        || routine.getGhost_workout() == null
                        || routine.getGhost_workout().isEmpty()) {
                            iterator.remove();
                    }
                }


            } else if (viewType == VIEWTYPE_ROUTINES) {
                // Routines apply the opposite ghost test. A matching routine is kept only when its
                // ghost workout is null or empty and it has no video, so no routine can qualify
                // for both screens.
                Iterator<Routine> iterator = buffer.iterator();
                while (iterator.hasNext()) {
                    Routine routine = iterator.next();

                    int viewtype_workout = WorkoutType.isOther(workoutViewType) ? 1024 : workoutViewType;

                    if (!(routine.getRoutineDef().workoutType == viewtype_workout || routine.getRoutineDef().workoutType == -1)
                            || (routine.getGhost_workout() != null && !routine.getGhost_workout().isEmpty())
                            || routine.isHasVideo()) {
                        iterator.remove();
                    }
                }
            }

            if (buffer.size() > 0) {
                handleRoutesRoutineWorkoutData(buffer);
            } else {
                // Empty View
                handleEmptyView();
            }


        } else {
            // Empty View
            handleEmptyView();
        }
    }

    public abstract void startWorkOutActivity(Boolean replayOn, Routine routinesDef);

    public void openRoutesRoutineLibraryView() {
        String carouselPhotoName = workoutTypeDef.getCarouselPhotoName();
        // For a carousel photo named "bike.jpg", the extra becomes "Carousel/bike.jpg".
        String backgroundImagePath = String.format("Carousel/%s", carouselPhotoName);


        Intent intent = new Intent(this.getContext(), SearchFilterRoutinesActivity.class);
        // The workout type comes from workoutTypeDef, not from the workoutViewType field, and the
        // result returns through routesAndRoutinesDetailResultLauncher.
        intent.putExtra("workoutViewType", workoutTypeDef.getWorkoutType());
        intent.putExtra("viewType", viewType);
        intent.putExtra("background_image_path", backgroundImagePath);
        routesAndRoutinesDetailResultLauncher.launch(intent);

    }

    public abstract void handleEmptyView();

    public abstract void handleRoutesRoutineWorkoutData(List<Routine> routines);

    /**
     * Estimates a routine's duration, converting distance intervals to time via the target zones
     * @param routine routine to measure
     * @return estimated duration in minutes
     */
    public int calculateTimeFromDistance(Routine routine) {
        // Stays 0 when no zone set is found; in that case even plain time intervals are not
        // counted.
        int workoutTimeValue = 0;
        TargetZoneSet targetZoneSet = null;

        // The workout type's default picks pace or speed zones. In the search, the first set that
        // lists the exact type wins at once; otherwise the last set listing -1 is kept. Only when
        // neither exists is the set looked up by its default id.
        if (workoutTypeDef.isDefaultUsePace()) {
            TargetPaceZoneSetList targetPaceZoneSetList =
                    TargetPaceZoneSetList.getInstance(this.getContext());

            for (TargetPaceZoneSet zoneSet : targetPaceZoneSetList.getZoneSets()) {
                if (zoneSet.getActivities().contains(workoutTypeDef.getWorkoutType())) {
                    targetZoneSet = zoneSet;
                    break;
                }

                // A -1 set is only a fallback: a later -1 set overwrites it, and an exact-type
                // match ends the loop first.
                if (zoneSet.getActivities().contains(-1)) {
                    targetZoneSet = zoneSet;
                }
            }
            if (targetZoneSet == null) {
                targetZoneSet = targetPaceZoneSetList.getZoneSetById("default_pace_zone");
            }
        } else {
            TargetSpeedZoneSetList targetSpeedZoneSetList =
                    TargetSpeedZoneSetList.getInstance(this.getContext());

            // Same selection rules as the pace loop, applied to the speed zone sets.
            for (TargetSpeedZoneSet zoneSet : targetSpeedZoneSetList.getZoneSets()) {
                if (zoneSet.getActivities().contains(workoutTypeDef.getWorkoutType())) {
                    targetZoneSet = zoneSet;
                    break;
                }

                if (zoneSet.getActivities().contains(-1)) {
                    targetZoneSet = zoneSet;
                }
            }
            if (targetZoneSet == null) {
                targetZoneSet = targetSpeedZoneSetList.getZoneSetById("default_speed_zone");
            }
        }

        if (targetZoneSet != null) {
            if (targetZoneSet instanceof TargetSpeedZoneSet) {

                TargetSpeedZoneSet targetSpeedZoneSet = (TargetSpeedZoneSet)targetZoneSet;
                String targetSpeedZoneSetData = targetSpeedZoneSet.toJson().toString();

            } else {

                TargetPaceZoneSet targetPaceZoneSet = (TargetPaceZoneSet)targetZoneSet;
                String targetPaceZoneSetData = targetPaceZoneSet.toJson().toString();

            }

            // Each segment's intervals are counted once per repeat; a segment with 3 repeats and
            // two 60-second time intervals adds 360 seconds.
            List<SegmentDef> m_segments = routine.getRoutineDef().getSegmentDef();
            float total_seconds = 0;

            for(int i = 0; i < m_segments.size(); i++) {
                SegmentDef segment = m_segments.get(i);
                for (int j = 0; j < segment.repeats; j++) {
                    for (int k = 0; k < segment.intervalDef.size(); k++) {
                        IntervalDef intervalDef = segment.intervalDef.get(k);

                        // Units 1 are seconds and are added as they are; units 2 are a distance
                        // converted through a zone; any other unit adds nothing.
                        if (intervalDef.durationUnits == 1.f) {
                        total_seconds = intervalDef.duration + total_seconds;
                        } else if (intervalDef.durationUnits == 2.f) {

                            float distance = 0;
                            // Only the first zone reference is read. Position -1 uses zone 0 (the
                            // -1 plus 1), positions 0 to 4 use that zone, and any other position
                            // adds nothing.
                            if (intervalDef.getZoneRef().get(0).getZonePos() == -1) {
                                float lowerBoundsTimePace = (targetZoneSet.getZones().get(intervalDef.getZoneRef().get(0).getZonePos() + 1).getLowerValue() + targetZoneSet.getZones().get(intervalDef.getZoneRef().get(0).getZonePos() + 1).getUpperValue()) /2;
                                lowerBoundsTimePace = (lowerBoundsTimePace) / 60.f;
                                // Zone midpoint is (lower + upper) / 2. For speed zones the line
                                // reduces to the interval value divided by that midpoint, then
                                // multiplied by 3600: zone bounds 8 and 12 give a midpoint of 10,
                                // and a value of 2 gives 0.2, then 720 seconds. Pace zones
                                // multiply the midpoint over 60 by the value instead.
                                distance = (targetZoneSet instanceof TargetSpeedZoneSet) ? intervalDef.duration / (lowerBoundsTimePace * 60.f) : lowerBoundsTimePace * intervalDef.duration;

                                float time = distance * 60.f * 60.f;

                                total_seconds = time + total_seconds;

                            } else if (intervalDef.getZoneRef().get(0).getZonePos() >= 0 && intervalDef.getZoneRef().get(0).getZonePos() <= 4) {

                                // Same conversion as the -1 case, but using the referenced zone
                                // itself rather than zone 0.
                                float lowerBoundsTimePace = (targetZoneSet.getZones().get(intervalDef.getZoneRef().get(0).getZonePos()).getLowerValue() + targetZoneSet.getZones().get(intervalDef.getZoneRef().get(0).getZonePos()).getUpperValue()) /2;
                                lowerBoundsTimePace = (lowerBoundsTimePace) / 60.f;
                                distance = (targetZoneSet instanceof TargetSpeedZoneSet) ? intervalDef.duration / (lowerBoundsTimePace * 60.f) : lowerBoundsTimePace * intervalDef.duration;

                                float time = distance * 60.f * 60.f;

                                total_seconds = time + total_seconds;
                            }

                        }
                    }
                }
            }

            // MUST BE IN SECONDS
            int m_CalculatedRoutineDuration = (int)Math.ceil(total_seconds);

            // Seconds are rounded up first, then truncated to whole minutes: 719.2 seconds becomes
            // 720 and so 12 minutes, and 779 seconds also gives 12.
            workoutTimeValue = (int)(TimeUnit.SECONDS.toMinutes(m_CalculatedRoutineDuration));
        }

        return workoutTimeValue;
    }
}
