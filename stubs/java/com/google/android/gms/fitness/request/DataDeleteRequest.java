/*
 * Stand-in for Google Fit's DataDeleteRequest (see com/google/android/gms/fitness/Fitness).
 */
package com.google.android.gms.fitness.request;

import java.util.concurrent.TimeUnit;

public final class DataDeleteRequest {
    private long startMillis;
    private long endMillis;
    private boolean deleteAllData;
    private boolean deleteAllSessions;

    private DataDeleteRequest() {
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public boolean deleteAllData() {
        return deleteAllData;
    }

    public boolean deleteAllSessions() {
        return deleteAllSessions;
    }

    public static class Builder {
        private final DataDeleteRequest request = new DataDeleteRequest();

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
            request.startMillis = timeUnit.toMillis(startTime);
            request.endMillis = timeUnit.toMillis(endTime);
            return this;
        }

        public Builder deleteAllData() {
            request.deleteAllData = true;
            return this;
        }

        public Builder deleteAllSessions() {
            request.deleteAllSessions = true;
            return this;
        }

        /**
         * Google Fit's build throws when no valid time interval is set or nothing is named for
         * deletion, while this stub checks neither.
         */
        public DataDeleteRequest build() {
            return request;
        }
    }
}
