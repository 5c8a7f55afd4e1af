/*
 * Read-only model of the latest sleep entry: an outer holder exposes one LastSleepEntry whose
 * measures, dates, ids and text are reachable only through getters.
 */
package com.elvalio.app.model.health;

import com.elvalio.app.api.WeblockerRequest;

import java.util.Date;
import java.util.Map;

public class SleepListEntry {

    public static class SleepEntryRequest extends WeblockerRequest {

    }

    private LastSleepEntry lastSleepEntry;
    public LastSleepEntry getLastSleepEntry() {
        return lastSleepEntry;
    }

    /**
     * An inner, non-static class with no setters, so its fields stay null unless written from
     * outside this code.
     */
    public class LastSleepEntry {
        private Map<String, String> measures;
        private Date dateUTC;
        private String id;
        private String tempId;
        private Date date;
        private String comments;
        private String source;
        private String type;

        /**
         * Returns the stored map itself, so a caller's edits change this entry.
         */
        public Map<String, String> getMeasures() {
            return measures;
        }
        public Date getDateUTC() {
            return dateUTC;
        }
        public String getId() {
            return id;
        }
        public String getTempId() {
            return tempId;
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
    }
}
