/*
 * Stand-in for Google Fit (com.google.android.gms:play-services-fitness), which isn't served and
 * whose service can't be reached here. Every class in com.google.android.gms.fitness and below is
 * part of it. Its clients read and write one in-memory store (FitStore) and compute their answers
 * from it: aggregated reads in buckets by time, activity or session, daily totals, session inserts
 * and deletes, data sources, and live data points for listeners. A run or test fills the store
 * through HistoryClient.insertData. As with Google Fit, a client answers only while a Google
 * account is signed in and its account holds the scope of each data type it touches; otherwise its
 * task fails with SIGN_IN_REQUIRED.
 */
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;

public final class Fitness {

    private Fitness() {
    }

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        return new HistoryClient(context, account);
    }

    public static SensorsClient getSensorsClient(Context context, GoogleSignInAccount account) {
        return new SensorsClient(context, account);
    }

    public static SessionsClient getSessionsClient(Context context, GoogleSignInAccount account) {
        return new SessionsClient(context, account);
    }

    /** Heart rate is body data; locations, distances and speeds are location data; the rest is activity. */
    static Scope scope(DataType dataType, boolean write) {
        String name = dataType.getName();
        String category = name.contains("heart_rate") ? "body"
                : name.contains("location") || name.contains("distance") || name.contains("speed") ? "location" : "activity";
        return new Scope("https://www.googleapis.com/auth/fitness." + category + (write ? ".write" : ".read"));
    }

    /** A write scope grants reading too. */
    static <T> Task<T> call(Context context, GoogleSignInAccount account, boolean write, Iterable<DataType> dataTypes, Callable<T> answer) {
        boolean allowed = account != null && GoogleSignIn.getLastSignedInAccount(context) != null;
        for (DataType dataType : dataTypes) {
            allowed &= GoogleSignIn.hasPermissions(account, scope(dataType, true))
                    || (!write && GoogleSignIn.hasPermissions(account, scope(dataType, false)));
        }
        if (!allowed) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "The user must be signed in with Google Fit access")));
        }
        try {
            return Tasks.forResult(answer.call());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
