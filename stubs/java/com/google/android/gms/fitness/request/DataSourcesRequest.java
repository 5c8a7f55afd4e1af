/*
 * Stand-in for Google Fit's DataSourcesRequest (see com/google/android/gms/fitness/Fitness).
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.Arrays;
import java.util.List;

public final class DataSourcesRequest {
    private List<DataType> dataTypes;
    private int[] dataSourceTypes;

    private DataSourcesRequest() {
    }

    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    public boolean asksForSourceType(int dataSourceType) {
        for (int type : dataSourceTypes) {
            if (type == dataSourceType) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {
        private final DataSourcesRequest request = new DataSourcesRequest();

        public Builder setDataTypes(DataType... dataTypes) {
            request.dataTypes = Arrays.asList(dataTypes);
            return this;
        }

        public Builder setDataSourceTypes(int... dataSourceTypes) {
            request.dataSourceTypes = dataSourceTypes;
            return this;
        }

        /**
         * Google Fit's build throws when no data type is set, while this stub accepts a missing or
         * empty list.
         */
        public DataSourcesRequest build() {
            return request;
        }
    }
}
