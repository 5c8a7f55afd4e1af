/*
 * Tests push messaging by handing RemoteMessages built from a Bundle straight to
 * FDFirebaseMessagingService, then reading the notification posted under id 0 and the last intent
 * saved in its PendingIntent. A sync first registers the push token with the cloud. The opened
 * helper repeats the delivery for later messages, so each one is expected to post under id 0 as
 * well.
 */
package com.elvalio.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvalio.app.activity.MainHubTest;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.stubs.cloud.CloudServer;
import com.elvalio.stubs.host.Host;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void theTokenIsRegisteredAndAGoalPushOpensTheGoalsPage() {
        Host host = MainHubTest.home("push1@example.com");
        // A sync registers the push token that Play services gave the app with the cloud.
        host.tap("nav_more");
        host.tap("menu_sync");
        host.waitMs(5000);
        // The registered token is only checked for containing a colon.
        assertTrue(CloudServer.pushToken("push1@example.com").contains(":"));
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.notification.title", "Goal reached");
        // The host key picks the goal page, and goal_id is expected in its URL path as /goals/42
        // followed by the device id.
        message.putString("host", "goal");
        message.putString("goal_id", "42");
        Robolectric.setupService(FDFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getNotification(0);
        // The PendingIntent may save several intents; only the last, the page that opens, is
        // asserted.
        Intent[] opens = shadowOf(posted.contentIntent).getSavedIntents();
        Intent page = opens[opens.length - 1];
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("web_view_url").contains("/goals/42?device_id="));
        // a later push opens its own page, and a link to embed opens in the app
        message.putString("goal_id", "43");
        assertTrue(opened(message).getStringExtra("web_view_url").contains("/goals/43?"));
        // With host set to url and embed true, the given link is expected to open unchanged in the
        // app's web view.
        message.putString("host", "url");
        message.putString("url", "https://news.example/today");
        message.putString("embed", "true");
        assertEquals("https://news.example/today", opened(message).getStringExtra("web_view_url"));
    }

    /** What the notification that this message posts opens last. */
    private static Intent opened(Bundle message) {
        // A fresh service instance is set up for each message.
        Robolectric.setupService(FDFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads id 0 again, which returns this message's notification only if it replaced the
        // earlier one under that id.
        Intent[] opens = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntents();
        return opens[opens.length - 1];
    }
}
