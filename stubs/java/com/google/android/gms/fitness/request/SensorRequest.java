/*
 * Stand-in for Google Fit's SensorRequest (see com/google/android/gms/fitness/Fitness). Points are
 * handed on as soon as they are stored, so the sampling rate asked for is not needed.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public final class SensorRequest {
    private DataSource dataSource;
    private DataType dataType;

    private SensorRequest() {
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataType getDataType() {
        return dataType;
    }

    public static class Builder {
        private final SensorRequest request = new SensorRequest();

        public Builder setDataSource(DataSource dataSource) {
            request.dataSource = dataSource;
            return this;
        }

        public Builder setDataType(DataType dataType) {
            request.dataType = dataType;
            return this;
        }

        public Builder setSamplingRate(long interval, TimeUnit timeUnit) {
            return this;
        }

        public SensorRequest build() {
            return request;
        }
    }
}
