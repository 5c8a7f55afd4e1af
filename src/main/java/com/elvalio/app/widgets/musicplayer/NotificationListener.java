/*
 * Reports whether the user has granted this app notification access, by checking if its package is
 * among the enabled notification listener packages; the service class itself adds no behaviour.
 */
package com.elvalio.app.widgets.musicplayer;

import android.content.Context;
import android.service.notification.NotificationListenerService;

import androidx.core.app.NotificationManagerCompat;

import java.util.Set;

public class NotificationListener extends NotificationListenerService {
    public static boolean isEnabled(Context context) {
        Set<String> notificationServices = NotificationManagerCompat.getEnabledListenerPackages(context);
        return notificationServices.contains(context.getPackageName());
    }
}
