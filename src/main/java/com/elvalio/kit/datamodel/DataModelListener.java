/*
 * Lets components subscribe to the local data-model change broadcasts: Register attaches a
 * receiver with a filter on the action the broadcaster sends, or detaches it again.
 */
package com.elvalio.kit.datamodel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public interface DataModelListener {
    void dataModelDidChange(Intent intent);

    class Register {
        public static void registerReceiver(Context context, BroadcastReceiver broadcastReceiver) {

            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(broadcastReceiver, new IntentFilter("com.itmp.digifit-data-model-changed"));

        }

        /**
         * Pass the same receiver instance given to registerReceiver, or it keeps receiving
         * updates.
         */
        public static void unregisterReceiver(Context context, BroadcastReceiver broadcastReceiver) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        }
    }
}
