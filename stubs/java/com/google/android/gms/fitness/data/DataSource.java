/*
 * Stand-in for Google Fit's DataSource (see com/google/android/gms/fitness/Fitness). A derived
 * source stands for every stream of its data type merged, as Google Fit's own derived streams do.
 */
package com.google.android.gms.fitness.data;

import android.content.Context;

public final class DataSource {
    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private final DataType dataType;
    private final int type;
    private final String appPackageName;
    private final String streamName;

    private DataSource(DataType dataType, int type, String appPackageName, String streamName) {
        this.dataType = dataType;
        this.type = type;
        this.appPackageName = appPackageName;
        this.streamName = streamName;
    }

    public DataType getDataType() {
        return dataType;
    }

    public int getType() {
        return type;
    }

    public String getStreamIdentifier() {
        return (type == TYPE_DERIVED ? "derived" : "raw") + ":" + dataType.getName() + ":" + appPackageName + ":" + streamName;
    }

    /** Whether a point belongs to this source's stream: for a derived source, any point of its type. */
    public boolean holds(DataPoint dataPoint) {
        return type == TYPE_DERIVED
                ? dataType.getName().equals(dataPoint.getDataType().getName())
                : getStreamIdentifier().equals(dataPoint.getDataSource().getStreamIdentifier());
    }

    public static class Builder {
        private DataType dataType;
        private int type;
        private String appPackageName = "";
        private String streamName = "";

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setAppPackageName(String appPackageName) {
            this.appPackageName = appPackageName;
            return this;
        }

        public Builder setAppPackageName(Context context) {
            return setAppPackageName(context.getPackageName());
        }

        public Builder setStreamName(String streamName) {
            this.streamName = streamName;
            return this;
        }

        /**
         * Builds without checking that a data type and a source type were set, and the type falls
         * back to TYPE_RAW; Google Fit's build throws when either is missing.
         */
        public DataSource build() {
            return new DataSource(dataType, type, appPackageName, streamName);
        }
    }
}
