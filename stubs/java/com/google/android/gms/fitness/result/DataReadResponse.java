/*
 * Stand-in for Google Fit's DataReadResponse, the answer to HistoryClient.readData (see
 * com/google/android/gms/fitness/Fitness).
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;

import java.util.List;

public class DataReadResponse {
    private final DataReadResult result;

    public DataReadResponse(DataReadResult result) {
        this.result = result;
    }

    public List<Bucket> getBuckets() {
        return result.getBuckets();
    }
}
