/*
 * Stand-in for Google Fit's SensorsClient (see Fitness in this folder): a listener hears every
 * point stored for its source from the time it is added.
 */
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.List;

/**
 * Unlike Google Fit's SensorsClient, which streams readings from live sensors, each call here
 * checks sign-in and scopes and then only reads or changes the shared in-memory store.
 */
public class SensorsClient {
    private final Context context;
    private final GoogleSignInAccount account;

    SensorsClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    public Task<List<DataSource>> findDataSources(DataSourcesRequest request) {
        return Fitness.call(context, account, false, request.getDataTypes(), () -> FitStore.findDataSources(request));
    }

    public Task<Void> add(SensorRequest request, OnDataPointListener listener) {
        return Fitness.call(context, account, false, Collections.singletonList(request.getDataType()), () -> {
            FitStore.addListener(request.getDataSource(), listener);
            return null;
        });
    }

    public Task<Boolean> remove(OnDataPointListener listener) {
        return Fitness.call(context, account, false, Collections.emptyList(), () -> FitStore.removeListener(listener));
    }
}
