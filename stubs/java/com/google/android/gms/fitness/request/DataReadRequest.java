/*
 * Stand-in for Google Fit's DataReadRequest, an aggregated read (see
 * com/google/android/gms/fitness/Fitness). An aggregate of a data type reads that type's merged,
 * derived stream.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
    private final List<DataSource> aggregatedDataSources = new ArrayList<>();
    private final List<DataType> aggregatedOutputTypes = new ArrayList<>();
    private int bucketType;
    private long bucketDurationMillis;
    private long startMillis;
    private long endMillis;

    private DataReadRequest() {
    }

    public List<DataSource> getAggregatedDataSources() {
        return aggregatedDataSources;
    }

    public List<DataType> getAggregatedOutputTypes() {
        return aggregatedOutputTypes;
    }

    public int getBucketType() {
        return bucketType;
    }

    public long getBucketDuration(TimeUnit timeUnit) {
        return timeUnit.convert(bucketDurationMillis, TimeUnit.MILLISECONDS);
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public static class Builder {
        private final DataReadRequest request = new DataReadRequest();

        public Builder aggregate(DataSource dataSource, DataType outputDataType) {
            request.aggregatedDataSources.add(dataSource);
            request.aggregatedOutputTypes.add(outputDataType);
            return this;
        }

        public Builder aggregate(DataType inputDataType, DataType outputDataType) {
            return aggregate(new DataSource.Builder()
                    .setDataType(inputDataType)
                    .setType(DataSource.TYPE_DERIVED)
                    .setAppPackageName("com.google.android.gms")
                    .setStreamName("merged")
                    .build(), outputDataType);
        }

        public Builder bucketByTime(int duration, TimeUnit timeUnit) {
            return bucket(Bucket.TYPE_TIME, duration, timeUnit);
        }

        public Builder bucketByActivityType(int minDuration, TimeUnit timeUnit) {
            return bucket(Bucket.TYPE_ACTIVITY_TYPE, minDuration, timeUnit);
        }

        public Builder bucketBySession(int minDuration, TimeUnit timeUnit) {
            return bucket(Bucket.TYPE_SESSION, minDuration, timeUnit);
        }

        /**
         * Google Fit rejects a duration that is not positive and a second bucketing call, while
         * this stub stores any duration, zero included, and a later call replaces the earlier one.
         */
        private Builder bucket(int bucketType, int duration, TimeUnit timeUnit) {
            request.bucketType = bucketType;
            request.bucketDurationMillis = timeUnit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit timeUnit) {
            request.startMillis = timeUnit.toMillis(start);
            request.endMillis = timeUnit.toMillis(end);
            return this;
        }

        /** The stand-in keeps all its data in one store, so there is no server to include. */
        public Builder enableServerQueries() {
            return this;
        }

        /**
         * Google Fit's build throws without a valid time range, without any data source or type,
         * or when it aggregates with no bucketing, while this stub checks none of these.
         */
        public DataReadRequest build() {
            return request;
        }
    }
}
