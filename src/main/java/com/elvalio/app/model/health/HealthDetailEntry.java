/*
 * Holds one parsed health-detail response. Gson fills a free-form details map plus up to six
 * HealthEntry records, each keyed in the JSON by a short code such as "WT" or "STEPS", and the
 * getters return them unchanged. Each inner HealthEntry keeps its two timestamps as raw strings,
 * parses them to Date only when asked, and can report whether every one of its fields arrived.
 */
package com.elvalio.app.model.health;

import com.elvalio.kit.util.DateUtil;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Map;

public class HealthDetailEntry {

    @SerializedName ("details")
    private Map<String, String> details;

    @SerializedName ("WT")
    private HealthEntry weightData;

    @SerializedName ("SLP")
    private HealthEntry sleepData;

    @SerializedName ("RHR")
    private HealthEntry restingHeartRateData;

    @SerializedName ("CAL_INTAKE")
    private HealthEntry calorieIntakeData;

    @SerializedName ("BP")
    private HealthEntry bloodPressureData;

    @SerializedName ("STEPS")
    private HealthEntry stepsData;


    public HealthEntry getRestingHeartRateData() {
        return restingHeartRateData;
    }

    public HealthEntry getBloodPressureData() {
        return bloodPressureData;
    }

    public HealthEntry getWeightData() {
        return weightData;
    }

    public HealthEntry getSleepData() {
        return sleepData;
    }

    public HealthEntry getCalorieIntakeData() {
        return calorieIntakeData;
    }

    public HealthEntry getStepsData() {
        return stepsData;
    }

    public Map<String, String> getDetails() {
        return details;
    }

    /**
     * Inside this class the name HealthEntry means this inner type, which shadows the package's
     * top-level HealthEntry. Because it is non-static, each instance belongs to an enclosing
     * HealthDetailEntry.
     */
    public class HealthEntry {
        private String id;
        private Map<String, String> measures;
        private String date;
        private String dateUTC;
        private String comments;
        private String source;
        private String type;

        /**
         * Parses the stored string again on every call rather than caching the result; getDate
         * below does the same with the same pattern.
         */
        public Date getDateUTC() {
            return DateUtil.dateFromString(this.dateUTC, "yyyy-MM-dd'T'HH:mm:ss");
        }

        public String getId() {
            return id;
        }

        public Date getDate() {
            return DateUtil.dateFromString(this.date, "yyyy-MM-dd'T'HH:mm:ss");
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

        /**
         * True only when all seven fields are non-null. An empty measures map or empty strings
         * still count as present.
         */
        public boolean isValuesNonNull() {
            if (comments != null && date != null && dateUTC != null && id != null && measures != null && source != null && type != null) {
                return true;
            } else {
                return false;
            }
        }
    }

}
