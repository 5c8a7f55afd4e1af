/*
 * Models the latest weight entry with the same getter-only fields as the sleep model, and adds a
 * request type that gathers health items into a key-value map.
 */
package com.elvalio.app.model.health;

import com.elvalio.app.api.WeblockerRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WeightListEntry {

    public static class WeightLastEntryRequest extends WeblockerRequest {
        /**
         * Stays null until the first setHealthItems call, so a request with no items carries a
         * null map rather than an empty one.
         */
        Map<String, Object> healthItems;
        /**
         * Adds one pair per call; repeating a key replaces the earlier value, so calls with key
         * "a" and values 1 then 2 leave 2.
         */
        public void setHealthItems(String key, Object value) {
            if (healthItems == null) {
                healthItems = new HashMap<String, Object>();
            }
            healthItems.put(key, value);
        }
    }

    private LastWeightEntry lastWeightEntry;
    public LastWeightEntry getLastWeightEntry() {
        return lastWeightEntry;
    }

    public class LastWeightEntry {
        private Map<String, String> measures;
        private Date dateUTC;
        private String id;
        private String tempId;
        private Date date;
        private String comments;
        private String source;
        private String type;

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
