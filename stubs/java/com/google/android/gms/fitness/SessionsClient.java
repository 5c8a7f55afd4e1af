/*
 * Stand-in for Google Fit's SessionsClient (see Fitness in this folder).
 */
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class SessionsClient {
    private final Context context;
    private final GoogleSignInAccount account;

    SessionsClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    /**
     * The session and its data sets go into the in-memory store; with no data sets, a signed-in
     * account alone suffices.
     */
    public Task<Void> insertSession(SessionInsertRequest request) {
        List<DataType> dataTypes = new ArrayList<>();
        for (DataSet dataSet : request.getDataSets()) {
            dataTypes.add(dataSet.getDataType());
        }
        return Fitness.call(context, account, true, dataTypes, () -> {
            FitStore.insertSession(request);
            return null;
        });
    }
}
