/*
 * Sends data-model change notifications as local broadcasts within the app process. Each overload
 * builds an intent with one shared action string and adds the extra type, then optionally id, info
 * and shareId. Receivers registered through DataModelListener.Register filter on that same action,
 * so the two strings must stay identical.
 */
package com.elvalio.kit.datamodel;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public interface DataModelBroadcaster {

    class Notify {
        public static void notifyDataModelChanged(Context context, String type) {

            // Extras that are not passed are simply absent, so a receiver reading id, info or
            // shareId through getStringExtra gets null for an overload that did not set them.
            Intent intent = new Intent();
            intent.putExtra("type", type);

            intent.setAction("com.itmp.digifit-data-model-changed");

            // LocalBroadcastManager delivers only to receivers registered in this process, never
            // to other apps.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        }
        public static void notifyDataModelChanged(Context context, String type, String id) {

            Intent intent = new Intent();
            intent.putExtra("type", type);
            intent.putExtra("id", id);

            intent.setAction("com.itmp.digifit-data-model-changed");

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        }
        public static void notifyDataModelChanged(Context context, String type, String id, String info) {

            Intent intent = new Intent();
            intent.putExtra("type", type);
            intent.putExtra("id", id);
            intent.putExtra("info", info);

            intent.setAction("com.itmp.digifit-data-model-changed");

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        }
        public static void notifyDataModelChanged(Context context, String type, String id, String info, String shareId) {

            Intent intent = new Intent();
            intent.putExtra("type", type);
            intent.putExtra("id", id);
            intent.putExtra("info", info);
            intent.putExtra("shareId", shareId);

            intent.setAction("com.itmp.digifit-data-model-changed");

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
