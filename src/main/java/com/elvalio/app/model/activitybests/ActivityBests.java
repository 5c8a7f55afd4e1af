/*
 * Holds one deserialized activity-bests response as four lists of CategoryBest, one per
 * CategoryType, each with a comparison key, a description and CategoryBestItems that carry a best
 * measure, an activity code and a workout ID. Achievements come out two ways:
 * getAchievementsForWorkout looks for the given workout ID among the listed items, while
 * evaluateAchievementsForWorkout loads a local WorkoutSummary and runEvaluation checks it against
 * every item whose eco_module matches the workout type, handing each pair to runComparison.
 * runComparison picks a metric by the comparison string and returns an Achievement only when the
 * workout beats the stored measure.
 */
package com.elvalio.app.model.activitybests;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutSummary;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 *
 * Models a response of an Activity Bests API call.
 *
 * An ActivityBests model represents a complete API response.  It contains a list of category
 * type enum fields.  Fields are: calories, cardio, distance and time.  Each field contains a
 * list of CategoryBest objects, representing an activity bests category like "Most Calories
 * Burned in a Single Workout".
 *
 * Each CategoryBest object lists one or more CategoryBestItems.  A CategoryBestItems represents
 * an actual value within a category.  For example under the "most calories burned" category,
 * there might be several different cardio workouts listed, each with their own calories
 * burned value.
 *
 */
public class ActivityBests {
    private static final String TAG = "ActivityBests";

    /**
     * Workouts must run strictly longer than this (600 seconds) before runEvaluation compares
     * them; this also keeps the minutes divisor in the calories-per-minute comparison above 10.
     */
    private static final int MINIMUM_ACTIVITY_DURATION_SECONDS = 10 * 60;

    // These match exactly with the descriptors sent in with API payloads.  If these
    // don't match, the data cannot be compared
    public static final String WORKOUT_COMPARE_BEATS_PER_MILE_MIN = "WORKOUT_COMPARE_BEATS_PER_MILE_MIN";
    public static final String WORKOUT_COMPARE_BPM_HIGH_AVG       = "WORKOUT_COMPARE_BPM_HIGH_AVG";
    /**
     * Private, unlike most of its neighbours, yet runComparison still dispatches on it for the
     * low-average heart rate comparison.
     */
    private static final String WORKOUT_COMPARE_BPM_LOW_AVG       = "WORKOUT_COMPARE_BPM_LOW_AVG";
    public static final String WORKOUT_COMPARE_BPM_MAX            = "WORKOUT_COMPARE_BPM_MAX";
    private static final String WORKOUT_COMPARE_CALORIES          = "WORKOUT_COMPARE_CALORIES";
    public static final String WORKOUT_COMPARE_CALORIES_MAX           = "WORKOUT_COMPARE_CALORIES_MAX";
    public static final String WORKOUT_COMPARE_CALORIES_PER_MINUTE    = "WORKOUT_COMPARE_CALORIES_PER_MINUTE";
    public static final String WORKOUT_COMPARE_DISTANCE               = "WORKOUT_COMPARE_DISTANCE";
    public static final String WORKOUT_COMPARE_HEARTBEATS_TOTAL   = "WORKOUT_COMPARE_HEARTBEATS_TOTAL";
    public static final String WORKOUT_COMPARE_HR_RECOVERY        = "WORKOUT_COMPARE_HR_RECOVERY";
    public static final String WORKOUT_COMPARE_TIME               = "WORKOUT_COMPARE_TIME";



    /**
     * Tags which of the four lists a CategoryBest came from; it is set on lookup by
     * getCategoryBestByComparisonType, not read from the response.
     */
    public enum CategoryType {CALORIES, CARDIO, DISTANCE, TIME};

    /**
     * Models the list of CategoryBests objects in ActivityBests response.
     *
     * ActivityBests returns 4 types of categories each containing a list of CategoryBests
     *
     * *_CATEGORY field names are not standard JSON style; they are read by name during
     * deserialization, so they must not be renamed.
     */
    private List<CategoryBest> CALORIES_CATEGORY;
    private List<CategoryBest> CARDIO_CATEGORY;
    private List<CategoryBest> DISTANCE_CATEGORY;
    private List<CategoryBest> TIME_CATEGORY;



    /**
     * True when every one of the four lists is null or has no entries; any single non-empty list
     * makes the response non-empty.
     */
    public boolean isEmpty() {
        if (CALORIES_CATEGORY != null && !CALORIES_CATEGORY.isEmpty()) {
            return false;
        }

        if (CARDIO_CATEGORY != null && !CARDIO_CATEGORY.isEmpty()) {
            return false;
        }

        if (DISTANCE_CATEGORY != null && !DISTANCE_CATEGORY.isEmpty()) {
            return false;
        }

        if (TIME_CATEGORY != null && !TIME_CATEGORY.isEmpty()) {
            return false;
        }

        return true;
    }



    /**
     * Get a CategoryBest object from this model for a serverside comparison type
     */
    public CategoryBest getCategoryBestByComparisonType(String comparisontype) {
        // Searches the calories, cardio, distance, then time lists and returns the first
        // CategoryBest whose comparison equals the key, so a key repeated across lists resolves to
        // the earliest list. As a side effect the match's categoryType is set to the list it was
        // found in; a null key or no match yields null.
        if (comparisontype == null){
            return null;
        }
        if (CALORIES_CATEGORY != null) {
            for (CategoryBest bestCategory : CALORIES_CATEGORY) {
                if (bestCategory.comparison != null && bestCategory.comparison.equals(comparisontype)) {
                    bestCategory.categoryType = CategoryType.CALORIES;
                    return bestCategory;
                }
            }
        }

        if (CARDIO_CATEGORY != null) {
            for (CategoryBest bestCategory : CARDIO_CATEGORY) {
                if (bestCategory.comparison != null && bestCategory.comparison.equals(comparisontype)) {
                    bestCategory.categoryType = CategoryType.CARDIO;
                    return bestCategory;
                }
            }
        }

        if (DISTANCE_CATEGORY != null) {
            for (CategoryBest bestCategory : DISTANCE_CATEGORY) {
                if (bestCategory.comparison != null && bestCategory.comparison.equals(comparisontype)) {
                    bestCategory.categoryType = CategoryType.DISTANCE;
                    return bestCategory;
                }
            }
        }

        if (TIME_CATEGORY != null) {
            for (CategoryBest bestCategory : TIME_CATEGORY) {
                if (bestCategory.comparison != null && bestCategory.comparison.equals(comparisontype)) {
                    bestCategory.categoryType = CategoryType.TIME;
                    return bestCategory;
                }
            }
        }
        return null;
    }



    public List<Achievement> getAchievementsForWorkout(String workoutID) {
        // Matches by workout ID only: each item in any category whose workoutID equals the
        // argument adds an Achievement built from its category description and stored best
        // measure, so a workout holding records in three categories yields three entries, in
        // calories, cardio, distance, time order. The elapsed time is measured only for the log
        // line.
        long stamp = System.currentTimeMillis();

        List<Achievement> achievements = new ArrayList<>();
        // A null ID gives an empty list rather than null, so callers can always read size().
        if(workoutID == null){
            return achievements;
        }

        // NOTE: String.equals() returns false when bestCategoryItem.workoutID is null

        if (CALORIES_CATEGORY != null) {
            for (CategoryBest bestCategory : CALORIES_CATEGORY) {
                for (CategoryBestItem bestCategoryItem : bestCategory.items) {
                    if (workoutID.equals(bestCategoryItem.workoutID)) {
                        achievements.add(new Achievement(bestCategory.description, bestCategoryItem.bestMeasure));
                    }
                }
            }
        }

        if (CARDIO_CATEGORY != null) {
            for (CategoryBest bestCategory : CARDIO_CATEGORY) {
                for (CategoryBestItem bestCategoryItem : bestCategory.items) {
                    if (workoutID.equals(bestCategoryItem.workoutID)) {
                        achievements.add(new Achievement(bestCategory.description, bestCategoryItem.bestMeasure));
                    }
                }
            }
        }

        if (DISTANCE_CATEGORY != null) {
            for (CategoryBest bestCategory : DISTANCE_CATEGORY) {
                for (CategoryBestItem bestCategoryItem : bestCategory.items) {
                    if (workoutID.equals(bestCategoryItem.workoutID)) {
                        achievements.add(new Achievement(bestCategory.description, bestCategoryItem.bestMeasure));
                    }
                }
            }
        }

        if (TIME_CATEGORY != null) {
            for (CategoryBest bestCategory : TIME_CATEGORY) {
                for (CategoryBestItem bestCategoryItem : bestCategory.items) {
                    if (workoutID.equals(bestCategoryItem.workoutID)) {
                        achievements.add(new Achievement(bestCategory.description, bestCategoryItem.bestMeasure));
                    }
                }
            }
        }

        long delta = System.currentTimeMillis()-stamp;
        DebugLog.i(TAG, "getAchievementsForWorkout(): processed in " + delta + " millis");

        return achievements;
    }



    /**
     * Compare a new Workout to previous achievements.  Returns a List of Achievements broken if any.
     *
     */
    public List<Achievement> evaluateAchievementsForWorkout(Context context, String workoutKey) {
        // Same empty-list result for a null key as getAchievementsForWorkout; an ID with no local
        // workout reaches runEvaluation as null and also produces an empty list.
        if (workoutKey == null) {
            return new ArrayList<>();
        }

        // get a local WorkoutSummary object from the WorkoutHistory class
        // can only evaluate local workouts!
        WorkoutHistory history = WorkoutHistory.getInstance(context);
        WorkoutSummary workout = history.getLocalWorkoutById(workoutKey);

        return runEvaluation(workout);
    }


    private List<Achievement> runEvaluation(WorkoutSummary workout) {

        long stamp = System.currentTimeMillis();

        List<Achievement> achievements = new ArrayList<>();

        if(workout == null){
            DebugLog.e(TAG, "workout summary was null!");
            return achievements;
        }

        // only compare sessions that are longer than 10 min in duration + the workout status needs
        // to not be PD
        if (workout.elapsedSeconds > MINIMUM_ACTIVITY_DURATION_SECONDS && !"PD".equals(workout.status)) {

            // Flattens the four lists into one so each category is checked once, without the
            // categoryType tagging done by getCategoryBestByComparisonType.
            List<CategoryBest> categories = new ArrayList<>();

            if (CALORIES_CATEGORY != null) {
                categories.addAll(CALORIES_CATEGORY);
            }

            if (CARDIO_CATEGORY != null) {
                categories.addAll(CARDIO_CATEGORY);
            }

            if (DISTANCE_CATEGORY != null) {
                categories.addAll(DISTANCE_CATEGORY);
            }

            if (TIME_CATEGORY != null) {
                categories.addAll(TIME_CATEGORY);
            }

            for (CategoryBest bestCategory: categories) {

                String comparison = bestCategory.comparison;
                String category_description = bestCategory.description;

                // Categories missing either string are skipped, since runComparison dispatches on
                // the comparison and every Achievement carries the description.
                if (comparison == null || category_description == null) {
                    continue;
                }

                for (CategoryBestItem bestCategoryItem : bestCategory.items) {

                    String activityEcoString = bestCategoryItem.eco_module;
                    int activityId;
                    try {
                        // eco_module holds the item's activity code as text; an unparsable value
                        // falls back to 0, so such an item is only compared with workouts whose
                        // getWorkoutType() returns 0.
                        activityId = Integer.parseInt(activityEcoString);
                    } catch (NumberFormatException nfe) {
                        DebugLog.e(TAG, "error parsing ecomodule: " + activityEcoString);
                        activityId = 0;
                    }

                    // Compare the type of activity in the workout with the type
                    // in the best category
                    if (workout.getWorkoutType() == activityId) {

                        try {
                            // A NumberFormatException from parsing bestMeasure drops just this
                            // item and the loop continues; several matching items in one category
                            // can each yield their own Achievement.
                            Achievement achievement = runComparison(comparison, category_description,
                                    workout, bestCategoryItem.bestMeasure);

                            if (achievement != null) {
                                achievements.add(achievement);
                            }
                        } catch (NumberFormatException nfe) {

                            DebugLog.e(TAG, "error parsing best measure: " + bestCategoryItem.bestMeasure
                                    + " for comparison type: " + comparison);
                        }
                    }
                }
            }

            long delta = System.currentTimeMillis()-stamp;
            DebugLog.i(TAG, "evaluateAchievementsForWorkout(): processed in " + delta + " millis");
        } else {
            // Reached for workouts of 600 seconds or less, or with status "PD"; the returned list
            // stays empty.
            DebugLog.i(TAG, "not an eligible workout for achievements");
        }

        return achievements;
    }






    /**
     * Run the comparison of a particular comparison category against the current workout
     *
     * possible comparison categories are in WORKOUT_COMPARE_* constants
     */

    private Achievement runComparison(String comparison, String category_description,
                                      WorkoutSummary workout, String bestMeasureString)
                                throws NumberFormatException{

        // Returns null when the comparison key is not one handled below, when the workout does not
        // beat the parsed best, or when a heart-rate comparison is asked for a workout with 50 or
        // fewer total beats. Parse errors propagate to runEvaluation. The new measure is the
        // workout's value as text, truncated to an int for averages and rates.
        float first_distance = workout.distance;
        Achievement localAchievement = null;

        if (comparison.equals(ActivityBests.WORKOUT_COMPARE_TIME)) {

            int time = Integer.parseInt(bestMeasureString);
            // Strictly greater: with best "1800" a 1900-second workout yields "1900", while
            // exactly 1800 seconds yields nothing.
            if (workout.elapsedSeconds > time) {
                localAchievement = new Achievement(category_description, "" + workout.elapsedSeconds);
            }

        } else if (comparison.equals(ActivityBests.WORKOUT_COMPARE_DISTANCE)) {

            // Distance stays a float, so the measure text keeps its decimals, e.g. 5.2 becomes
            // "5.2".
            float local_best = Float.parseFloat(bestMeasureString);
            if (first_distance > local_best) {
                localAchievement = new Achievement(category_description, "" + first_distance);
            }

        } else if (comparison.equals(ActivityBests.WORKOUT_COMPARE_CALORIES_MAX)) {

            int local_best = Integer.parseInt(bestMeasureString);
            if (workout.calories > local_best) {
                localAchievement = new Achievement(category_description, "" + workout.calories);
            }

        } else if (comparison.equals(ActivityBests.WORKOUT_COMPARE_CALORIES_PER_MINUTE)) {

            float local_best = Float.parseFloat(bestMeasureString);
            // Dividing by 60.0 keeps fractional minutes; e.g. 300 calories over 1200 seconds is 20
            // minutes and 15 per minute, recorded as "15" after the int cast. Because
            // runEvaluation only admits workouts over 600 seconds, minutes exceeds 10 here.
            float minutes = (float) (workout.elapsedSeconds / 60.0);
            float calories_per_minute = workout.calories / minutes;

            if (calories_per_minute > local_best) {
                localAchievement = new Achievement(category_description, "" + (int) calories_per_minute);
            }

        } else if (workout.totalBeats > 50) {

            // Every heart-rate comparison below needs more than 50 total beats; the reading count
            // is floored at 1 so the average never divides by zero, e.g. 12000 beats over 100
            // readings gives 120.
            double readingCount_BPM = Math.max(1.0, workout.readCountBPM);
            double averageBPM = workout.totalBeats / readingCount_BPM;

            if (comparison.equals(ActivityBests.WORKOUT_COMPARE_BPM_HIGH_AVG)) {

                float local_best = Float.parseFloat(bestMeasureString);
                if (averageBPM > local_best) {
                    localAchievement = new Achievement(category_description, "" + (int) averageBPM);
                }

            } else if (comparison.equals(ActivityBests.WORKOUT_COMPARE_BPM_LOW_AVG)) {

                // Here lower is better: the workout wins only with an average strictly below the
                // stored one.
                float local_best = Float.parseFloat(bestMeasureString);
                if (averageBPM < local_best) {
                    localAchievement = new Achievement(category_description, "" + (int) averageBPM);
                }

            } else if (comparison.equals(ActivityBests.WORKOUT_COMPARE_HEARTBEATS_TOTAL)) {

                // Commas are stripped before parsing, so a stored "1,234" reads as 1234; the count
                // compared is totalBeats divided by 20 and truncated, e.g. 60000 gives 3000.
                String non_formatted_best_string = bestMeasureString.replace(",", "");
                long local_best = Long.parseLong(non_formatted_best_string);
                long heartbeats = (long) (workout.totalBeats / 20.0);

                if (heartbeats > local_best) {
                    localAchievement = new Achievement(category_description, "" + heartbeats);
                }

            } else if (comparison.equals(ActivityBests.WORKOUT_COMPARE_HR_RECOVERY)) {

                long local_best = Long.parseLong(bestMeasureString);
                // Taken as-is from the workout summary, with a larger value counting as the new
                // best.
                long recovery2MinDrop = workout.recovery2MinDrop;

                if (recovery2MinDrop > local_best) {
                    localAchievement = new Achievement(category_description, "" + recovery2MinDrop);
                }

            } else if (comparison.equals(ActivityBests.WORKOUT_COMPARE_BPM_MAX)) {

                // The comparison uses the unrounded maximum; only the measure text is cast to int.
                Float local_best = Float.parseFloat(bestMeasureString);

                if (workout.maxBPM > local_best) {
                    localAchievement = new Achievement(category_description, "" + (int) workout.maxBPM);
                }

            } else if (comparison.equals(ActivityBests.WORKOUT_COMPARE_BEATS_PER_MILE_MIN)) {

                // Runs only when distance exceeds 1.0, keeping the divisor away from zero; lower
                // beats per unit distance is better, e.g. 9000 beats over 5.0 gives 1800.
                if (first_distance > 1.0) {

                    float local_best = Float.parseFloat(bestMeasureString);
                    float  beats_per_mile = workout.totalBeats / first_distance;

                    if (beats_per_mile < local_best) {
                        localAchievement = new Achievement(category_description, "" + (int) beats_per_mile);
                    }
                }
            }
        }

        if (localAchievement != null) {
            DebugLog.i(TAG, "found an achievement for: " + category_description + " with new best: "
                    + localAchievement.getBestMeasure());
        }

        return localAchievement;
    }




    /**
     * Model representing an individual Activity Bests category
     *
     * i.e. most_calories_workout
     */
    public class CategoryBest {
        /**
         * Key matched against the WORKOUT_COMPARE_* constants by runComparison and
         * getCategoryBestByComparisonType.
         */
        public String comparison;
        /**
         * Copied into every Achievement this category produces.
         */
        public String description;
        /**
         * Both achievement methods iterate this list directly, so any category that reaches them
         * must carry a list here.
         */
        public List<CategoryBestItem> items;

        /**
         * Set only by getCategoryBestByComparisonType; the Expose settings ask Gson, when Expose
         * filtering is enabled, to leave it out in both directions.
         */
        @Expose(deserialize = false, serialize = false)
        public CategoryType categoryType;
    }



    /**
     * Model representing an item within an ActivityBests category
     *
     * i.e. hypothetically inside the best cardio workout category, there may be:
     *
     *     2772260354354: Afternoon Treadmill
     *     4312432653525: Evening Run
     *
     */
    public class CategoryBestItem {
        public String activityType;
        /**
         * Kept as text; runComparison parses it as int, long or float depending on the comparison,
         * and getAchievementsForWorkout passes it through unchanged.
         */
        public String bestMeasure;
        public String comments;
        public Date date;
        /**
         * Parsed as an integer and compared with the workout's type in runEvaluation.
         */
        public String eco_module;
        public String title;
        /**
         * Compared with the ID given to getAchievementsForWorkout; a null value never matches.
         */
        public String workoutID;
    }



    /**
     * Pairs a category description with the measure text, either copied from the response or the
     * new value computed by runComparison.
     */
    public class Achievement {
        private String description;
        private String bestMeasure;

        public Achievement(String description, String bestMeasure) {
            super();
            this.description = description;
            this.bestMeasure = bestMeasure;
        }

        public String getDescription() {
            return description;
        }

        public String getBestMeasure() {
            return bestMeasure;
        }
    }

}
