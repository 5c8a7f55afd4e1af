/*
 * Describes the blood-pressure listing reply and the request that asks for it. The listing holds
 * one LastBPEntry whose fields are only read through getters, so they must be filled from outside
 * this class. BloodPressureRequest stores the requested health type in the inherited params map
 * under the key healthType.
 */
package com.elvalio.app.model.health;

import com.elvalio.app.api.WeblockerRequest;

import java.util.Date;
import java.util.Map;

public class BloodPressureListEntry {
    private LastBPEntry lastEntry;

    public LastBPEntry getLastEntry() {
        return lastEntry;
    }

    /**
     * Declared as an inner, non-static class, so each LastBPEntry instance belongs to an enclosing
     * BloodPressureListEntry.
     */
    public class LastBPEntry {
        private Date dateUTC;
        private String id;
        private Date date;
        private String comments;
        private String source;
        private String type;
        private Map<String, String> measures;

        public LastBPEntry() {}

        public Date getDateUTC() {
            return dateUTC;
        }

        public String getId() {
            return id;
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

        /**
         * Returns the stored map itself, so changes made through it alter this entry.
         */
        public Map<String, String> getMeasures() {
            return measures;
        }
    }

    public static class BloodPressureRequest extends WeblockerRequest {

        private static final String HEALTH_TYPE = "healthType";

        public BloodPressureRequest(String healthType) {

            params.put(HEALTH_TYPE, healthType);
        }
    }
}
