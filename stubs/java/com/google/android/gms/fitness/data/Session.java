/*
 * Stand-in for Google Fit's Session (see com/google/android/gms/fitness/Fitness).
 */
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class Session {
    private String name;
    private String description;
    private String identifier;
    private String activity;
    private long startMillis;
    private long endMillis;

    private Session() {
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getActivity() {
        return activity;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public static class Builder {
        private final Session session = new Session();

        public Builder setName(String name) {
            session.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            session.description = description;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            session.identifier = identifier;
            return this;
        }

        public Builder setActivity(String activity) {
            session.activity = activity;
            return this;
        }

        public Builder setStartTime(long startTime, TimeUnit timeUnit) {
            session.startMillis = timeUnit.toMillis(startTime);
            return this;
        }

        public Builder setEndTime(long endTime, TimeUnit timeUnit) {
            session.endMillis = timeUnit.toMillis(endTime);
            return this;
        }

        /**
         * Google Fit's build throws when no start time is set or the end is not after the start,
         * while this stub checks nothing and returns the same instance every time.
         */
        public Session build() {
            return session;
        }
    }
}
