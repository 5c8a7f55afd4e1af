/*
 * Represents one health record on the client as it moves through sync: its date, measures map,
 * source, type and comments, a server id once known, and a temporary id assigned at construction.
 * The temporary id lets upload results be matched back before the server id exists. The action
 * field marks a pending sync as an add ("A") or an update ("U"), and code and message hold the
 * per-entry upload result. The static helper turns a DailyActivityEntry into the string-valued
 * measures map that both new and updated step entries carry.
 */
package com.elvalio.app.model.health;

import com.elvalio.app.model.googlefit.DailyActivityEntry;
import com.elvalio.app.util.SyncUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HealthEntry  {

    /**
     * Keys used in the measures map, whose values are strings.
     */
    public static final String kWLHealthEntryMeasureSteps = "steps";

    public static final String kWLHealthEntryMeasureCalories = "calories";

    public static final String kWLHealthEntryMeasureCaloriesSleeping = "caloriesSleeping";

    public static final String kWLHealthEntryMeasureCaloriesSedentary = "caloriesSedentary";

    public static final String kWLHealthEntryMeasureCaloriesLightlyActive = "caloriesLightlyActive";

    public static final String kWLHealthEntryMeasureCaloriesFairlyActive = "caloriesFairlyActive";

    public static final String kWLHealthEntryMeasureCaloriesVeryActive = "caloriesVeryActive";

    public static final String kWLHealthEntryMeasureDistance = "distance";

    public static final String kWLHealthEntryMeasureFloors = "floors";

    public static final String kWLHealthEntryMeasureElevation = "elevation";

    public static final String kWLHealthEntryMeasureSecondsSleeping = "secondsSleeping";

    public static final String kWLHealthEntryMeasureSecondsSedentary = "secondsSedentary";

    public static final String kWLHealthEntryMeasureSecondsLightlyActive = "secondsLightlyActive";

    public static final String kWLHealthEntryMeasureSecondsFairlyActive = "secondsFairlyActive";

    public static final String kWLHealthEntryMeasureSecondsVeryActive = "secondsVeryActive";

    public static final String kWLHealthEntryMeasureWoCalories = "wo_calories";

    public static final String kWLHealthEntryMeasureWoCount = "wo_count";

    private String id;

    // temporary Id use for tracking entries in the upload array
    private String tempId = SyncUtil.constructUniqueTempId();

    private String comments;

    private Date date;

    private Map<String, String> measures;

    private String source;

    private String type;

    /**
     * Pending sync kind: "A" for add, "U" for update, or null when nothing is pending. It is set
     * through setSyncType and cleared by clearSyncType.
     */
    private String action;

    /**
     * These result fields have no setter here; HealthEntryList.processUpload reads code, treats
     * "0" as success, and logs message otherwise.
     */
    private String code;

    private String message;

    /**
     * Keeps the given measures map itself, not a copy, so later updateMeasures calls also change
     * the caller's map. The id stays null until setId is called.
     */
    public HealthEntry(Date date, String comments, String source, String type, Map<String, String> measures, String action) {
        this.date = date;
        this.comments = comments;
        this.source = source;
        this.type = type;
        this.measures = measures;
        this.action = action;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTempId() {
        return tempId;
    }

    public void setTempId(String tempId) {
        this.tempId = tempId;
    }

    public Date getDate() {
        return date;
    }

    public String getComments() {
        return comments;
    }

    public String getSource() {
        return source;
    }

    public String getType() {
        return type;
    }

    public Map<String, String> getMeasures() {
        return measures;
    }

    public String getAction() {
        return action;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSyncType(String type) {
        this.action = type;
    }

    /**
     * Compares with equals, so a null action gives false here and in isSyncTypeUpdate.
     */
    public boolean isSyncTypeAdd() {
        if (action != null && action.equals("A")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSyncTypeUpdate() {
        if (action != null && action.equals("U")) {
            return true;
        } else {
            return false;
        }
    }

    public void clearSyncType() {
        action = null;
    }

    /**
     * Merges into the existing map: matching keys are overwritten, other keys are kept, and any
     * pair with a null key or null value is skipped. The measures field must be non-null.
     */
    public void updateMeasures(Map<String, String> measuresToAdd) {
        for (Map.Entry<String, String> entry : measuresToAdd.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                measures.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Active energy is stored under caloriesFairlyActive and resting energy under
     * caloriesSedentary. The getActiveMinutes value is stored in seconds under secondsFairlyActive.
     */
    public static Map<String, String> syncMeasuresForDailyActivityEntry(DailyActivityEntry dayActivityEntry) {
        int stepsTotal = dayActivityEntry.getSteps();
        // create calories dict for reconciliation
        float caloriesVeryActive = dayActivityEntry.getActiveEnergy();
        float caloriesSedentary = dayActivityEntry.getRestingEnergy();
        // Only positive energy values go into the total. Each compound addition narrows the float
        // sum back to int, so 120.7 active plus 1500.6 resting gives 120 and then 1620.
        int caloriesTotal = 0;
        if (caloriesVeryActive > 0) {
            caloriesTotal += caloriesVeryActive;
        }
        if (caloriesSedentary > 0) {
            caloriesTotal += caloriesSedentary;
        }

        // Active minutes become seconds; for example, 45 minutes gives 2700.
        int secondsVeryActive = dayActivityEntry.getActiveMinutes() * 60;
        Map<String, String> measures = new HashMap<>();
        // Values are stored as text through string concatenation, so the float energies keep a
        // decimal point (1500.0f becomes "1500.0"), while steps and the total are plain integers.
        measures.put(kWLHealthEntryMeasureSteps, stepsTotal + "");
        measures.put(kWLHealthEntryMeasureCalories, caloriesTotal + "");
        // The per-category energies are stored even when zero or negative, although only positive
        // ones were added to the total.
        measures.put(kWLHealthEntryMeasureCaloriesFairlyActive, caloriesVeryActive + "");
        measures.put(kWLHealthEntryMeasureCaloriesSedentary, caloriesSedentary + "");
        measures.put(kWLHealthEntryMeasureSecondsFairlyActive, secondsVeryActive + "");

        return measures;
    }

}
