/*
 * Stand-in for Google Fit's HistoryClient (see Fitness in this folder).
 */
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HistoryClient {
    private final Context context;
    private final GoogleSignInAccount account;

    HistoryClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    public Task<DataReadResponse> readData(DataReadRequest request) {
        List<DataType> dataTypes = new ArrayList<>();
        for (DataSource dataSource : request.getAggregatedDataSources()) {
            dataTypes.add(dataSource.getDataType());
        }
        return Fitness.call(context, account, false, dataTypes, () -> FitStore.read(request));
    }

    /** The total of a data type from local midnight up to now. */
    public Task<DataSet> readDailyTotal(DataType dataType) {
        // Always needs sign-in and the type's read scope here, while Google Fit reads a daily step
        // count delta this way without sign-in.
        return Fitness.call(context, account, false, Collections.singletonList(dataType), () -> FitStore.dailyTotal(dataType));
    }

    public Task<Void> deleteData(DataDeleteRequest request) {
        return Fitness.call(context, account, true, Collections.emptyList(), () -> {
            FitStore.delete(request);
            return null;
        });
    }

    /** Stores the points, as a device or another app recording them would. */
    public Task<Void> insertData(DataSet dataSet) {
        return Fitness.call(context, account, true, Collections.singletonList(dataSet.getDataType()), () -> {
            FitStore.insert(dataSet.getDataPoints());
            return null;
        });
    }
}
