/*
 * Stand-in for Google Fit's DataPoint (see com/google/android/gms/fitness/Fitness). Reading or
 * setting a field that its data type doesn't have throws, as in Google Fit.
 */
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataSource dataSource;
    private final Map<Field, Value> values = new HashMap<>();
    private long startMillis;
    private long endMillis;

    private DataPoint(DataSource dataSource) {
        this.dataSource = dataSource;
        for (Field field : dataSource.getDataType().getFields()) {
            values.put(field, new Value());
        }
    }

    public static Builder builder(DataSource dataSource) {
        return new Builder(dataSource);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public Value getValue(Field field) {
        Value value = values.get(field);
        if (value == null) {
            throw new IllegalArgumentException(field.getName() + " is not a field of " + getDataType().getName());
        }
        return value;
    }

    public static class Builder {
        private final DataPoint dataPoint;

        private Builder(DataSource dataSource) {
            dataPoint = new DataPoint(dataSource);
        }

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
            dataPoint.startMillis = timeUnit.toMillis(startTime);
            dataPoint.endMillis = timeUnit.toMillis(endTime);
            return this;
        }

        /**
         * Stores the number whatever the field's format. Google Fit instead rejects an int set on
         * a field whose format isn't an integer, and a float set on a field whose format isn't a
         * float.
         */
        public Builder setField(Field field, int value) {
            dataPoint.getValue(field).number = value;
            return this;
        }

        public Builder setField(Field field, float value) {
            dataPoint.getValue(field).number = value;
            return this;
        }

        public Builder setActivityField(Field field, String activity) {
            dataPoint.getValue(field).activity = activity;
            return this;
        }

        public DataPoint build() {
            return dataPoint;
        }
    }
}
