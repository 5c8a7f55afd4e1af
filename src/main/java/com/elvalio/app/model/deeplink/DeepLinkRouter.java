/*
 * Turns push-notification data or launch-intent extras into a stack of activity intents chosen by
 * the "host" extra. processDeepLinkRoute puts the main activity first, then adds a web view,
 * results screen or external view intent for the recognised hosts, and passes the extras to
 * processCheer. It returns null when an unfinished workout exists or no host is given.
 * handleLaunchIntent starts the stack at once, while handleNotification wraps it in a one-shot
 * PendingIntent behind a posted notification.
 */
package com.elvalio.app.model.deeplink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.elvalio.app.R;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.workout.summary.ResultsActivity;
import com.elvalio.app.app.FDSocial;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.livetracking.LiveActivity;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.workout.ActiveWorkout;
import com.elvalio.kit.workout.WorkoutManager;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URL;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class DeepLinkRouter
{
    private static final String TAG = "DeepLinkRouter";
    private static final String GOAL_HOST = "goal";
    private static final String GROUP_HOST = "group";
    private static final String LIVE_TRACKING_HOST = "livetracking";
    private static final String MESSAGE_HOST = "message";
    private static final String INBOX_HOST = "inbox";
    private static final String MEMBER_HOST = "member";
    private static final String URL_HOST = "url";
    private static final String WEB_LINK_HOST = "weblink";
    private static final String FRIEND_HOST = "follow_notify";
    private static final String ACHIEVEMENTS_HOST = "achievement";
    private static final String APP_REVIEW = "app_review";

    /**
     * @param context The context the extras are processed in
     * @param extras The extras from the URL/Intent that trigger the launch by deeplink
     */
    public static void handleLaunchIntent(Context context, Bundle extras)
    {
        DebugLog.i(TAG, "handleLaunchIntent: bundle: " + extras);
        TaskStackBuilder stackBuilder = processDeepLinkRoute(context, extras);
        
        // A null builder means an active workout or a missing host. Any other builder holds at
        // least the main-activity intent, so unknown hosts, hosts without their required extra,
        // and the message host all still reopen the main activity.
        if (stackBuilder != null && stackBuilder.getIntentCount() > 0)
        {
            context.startActivities(stackBuilder.getIntents());
        }
    }

    public static void handleDeeplink(final Context context, final URL webDeeplink)
    {

    }

    /**
     * @param context The context the extras are processed in
     * @param notification The notification that triggered the push message navigation
     * @param data The extras from the notification that potentially contain a deeplink payload
     */
    public static void handleNotification(Context context, RemoteMessage.Notification notification, Map<String, String> data) {
        // Every data pair is copied as a string, so the same router serves notifications and
        // launch intents; this is why the url routes also parse "embed" from a string.
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet())
        {
            extras.putString(entry.getKey(), entry.getValue());
        }

        TaskStackBuilder stackBuilder = processDeepLinkRoute(context, extras);
        
        // No notification is posted while a workout is running or when the data carries no host.
        if (stackBuilder == null || stackBuilder.getIntentCount() == 0)
            return;
        
        // Request code 0 with FLAG_UPDATE_CURRENT lets a matching existing pending intent take the
        // newest extras; FLAG_ONE_SHOT lets it fire once, and FLAG_IMMUTABLE stops receivers from
        // altering it.
        PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Remains empty below Android O, where NotificationCompat ignores the channel id.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            channelId = AppBuild.getAppName();
            // Creating a channel again with an existing id does not reset the user's settings for
            // it, so running this for every push is harmless.
            NotificationChannel channel = new NotificationChannel(channelId, "Push Messaging", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);
            // From Android O the channel decides the sound, so this null overrides the default
            // sound the builder sets below.
            channel.setSound(null, null);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) ElvalioApplication.get().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
            {
                notificationManager.createNotificationChannel(channel);
            }
        }
        
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(notification.getTitle())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getBody()))
                .setContentText(notification.getBody())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(contentIntent);
        
        builder.setSmallIcon(R.drawable.elvalio_stat_name);
        builder.setLargeIcon(BitmapFactory.decodeResource(ElvalioApplication.get().getResources(), R.drawable.elvalio_appicon));
        builder.setColor(context.getResources().getColor(R.color.elvalio_green));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null)
        {
            // The fixed id 0 makes each push replace the previous notification instead of
            // stacking.
            notificationManager.notify(0, builder.build());
        }
    }

    /**
     * @param context The context the extras are processed in
     * @param extras The extras from the intent/notification that contain the host/path/queryparams for deeplink routing
     */
    private static TaskStackBuilder processDeepLinkRoute(Context context, Bundle extras) {
        ActiveWorkout activeWorkout = WorkoutManager.getInstance(context).getActiveWorkout();
        // No navigation is built while a workout is unfinished, but the extras still reach
        // processCheer, which is where cheers during a workout are handled.
        if (activeWorkout != null && !activeWorkout.isComplete())
        {
            DebugLog.i(TAG, "skipping notification while workout is active");
            processCheer(extras, context);
            return null;
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        Intent intent = new Intent(context, AppBuild.getMainActivityClass())
                .setAction(Intent.ACTION_VIEW);

        // The main activity sits at the bottom of every returned stack, so Back from a deep-linked
        // screen returns to it.
        stackBuilder.addNextIntent(intent);

        String host = extras.getString("host");
        // Without a host nothing is routed and processCheer is not reached.
        if (host == null)
        {
            return null;
        }

        switch (host) {
            case GOAL_HOST:
                if (extras.containsKey("goal_id")) {
                    String goalId = extras.getString("goal_id");

                    String goalURLString = DeviceConfig.getInstance(context).getURLStringWithPath("/goals");
                    // With goal_id "42" and a goals base of B/goals this yields B/goals/42?,
                    // followed by the device id when registered and then the embed parameters.
                    String urlString = String.format("%s/%s?", goalURLString, goalId);

                    if (ElvalioAccount.getInstance(ElvalioApplication.get()).hasRegistered())
                        urlString += "device_id=" + ElvalioAccount.getInstance(context).getDeviceId();

                    urlString += DeviceConfig.getInstance(context).getEmbedParamsAsString();

                    Intent webActivityIntent = new Intent(context, WebViewActivity.class)
                            .setAction(Intent.ACTION_VIEW);

                    webActivityIntent.putExtra("web_view_title", context.getString(R.string.goal));
                    webActivityIntent.putExtra("web_view_url", urlString);

                    stackBuilder.addNextIntent(webActivityIntent);
                }
                break;

            case GROUP_HOST:
            case INBOX_HOST:
                // Group and inbox both open the inbox page, because the path always uses
                // INBOX_HOST.
                String groupsURLString = DeviceConfig.getInstance(context).getURLStringWithPath(INBOX_HOST) + "?";

                if (ElvalioAccount.getInstance(context).hasRegistered())
                    groupsURLString += "device_id=" + ElvalioAccount.getInstance(context).getDeviceId();

                groupsURLString += DeviceConfig.getInstance(context).getEmbedParamsAsString();

                Intent webActivityIntent = new Intent(context, WebViewActivity.class)
                        .setAction(Intent.ACTION_VIEW);

                webActivityIntent.putExtra("web_view_title", context.getString(R.string.messages));
                webActivityIntent.putExtra("web_view_url", groupsURLString);

                stackBuilder.addNextIntent(webActivityIntent);
                break;

            case LIVE_TRACKING_HOST:
                if (extras.containsKey("session_id")) {
                    String sessionId = extras.getString("session_id");
                    String liveTrackingUrlString = LiveActivity.getEmbeddableLiveTrackingUrlForSessionId(sessionId);

                    Intent intentLiveTracking = new Intent(context, WebViewActivity.class)
                            .setAction(Intent.ACTION_VIEW);

                    intentLiveTracking.putExtra("web_view_title", context.getString(R.string.livetracking));

                    intentLiveTracking.putExtra("web_view_url", liveTrackingUrlString);

                    stackBuilder.addNextIntent(intentLiveTracking);
                }
                break;

            case MESSAGE_HOST:
                // message host only opens the main activity, without cheer processing
                return stackBuilder;

            case MEMBER_HOST:
            case FRIEND_HOST:
                // member page
                String partialUrl = "";
                if (extras.containsKey("memberURL"))
                {
                    partialUrl = extras.getString("memberURL");
                }

                String memberURLString = DeviceConfig.getInstance(context).getURLStringWithPath(MEMBER_HOST);

                // memberURL is optional: with a base of B and memberURL "u1" the address becomes
                // B/u1?, while a missing or empty value leaves B?.
                if (partialUrl != null && !partialUrl.equals(""))
                {
                    memberURLString = String.format("%s/%s", memberURLString, partialUrl);
                }
                memberURLString += "?";

                if (ElvalioAccount.getInstance(context).hasRegistered())
                {
                    memberURLString += "device_id=" + ElvalioAccount.getInstance(context).getDeviceId();
                }

                memberURLString += DeviceConfig.getInstance(context).getEmbedParamsAsString();

                webActivityIntent = new Intent(context, WebViewActivity.class)
                        .setAction(Intent.ACTION_VIEW);

                webActivityIntent.putExtra("web_view_title", "");
                webActivityIntent.putExtra("web_view_url", memberURLString);

                stackBuilder.addNextIntent(webActivityIntent);
                break;

            case ACHIEVEMENTS_HOST:
                Intent resultsActivityIntent;
                if (extras.containsKey("period")) {
                    String period = extras.getString("period");
                    resultsActivityIntent = new Intent(context, ResultsActivity.class)
                            .setAction(Intent.ACTION_VIEW);

                    // The start tab travels as the enum ordinal, so the receiver has to map it
                    // back with the same Tab order; the period string is passed through as given.
                    resultsActivityIntent.putExtra("results_activity_start_tab", ResultsActivity.Tab.MyBests.ordinal());
                    resultsActivityIntent.putExtra("results_activity_start_period_tab", period);

                    stackBuilder.addNextIntent(resultsActivityIntent);
                }
                break;

            case APP_REVIEW:
                // Only flags the main-activity intent already in the stack, so this host opens no
                // extra screen.
                intent.putExtra("main_activity_request_review_param", true);

                break;
            case URL_HOST:
                if (extras.containsKey("url")) {
                    final String link = extras.getString("url");
                    String title = extras.getString("title");
                    // Accepts either a real boolean extra or a string; Boolean.parseBoolean treats
                    // "true" in any letter case as true and everything else, including null, as
                    // false.
                    boolean shouldShowInWebView = extras.getBoolean("embed") || Boolean.parseBoolean(extras.getString("embed"));

                    if (shouldShowInWebView)
                    {
                        // Falls back to the app name when no title is supplied.
                        final String webViewTitle = title != null ? title : "Elvalio";

                        final Intent webIntent = new Intent(context, WebViewActivity.class)
                                .setAction(Intent.ACTION_VIEW);

                        webIntent.putExtra("web_view_title", webViewTitle);
                        webIntent.putExtra("web_view_url", link);

                        stackBuilder.addNextIntent(webIntent);
                    }
                    else
                    {
                        Uri linkUri = Uri.parse(link);
                        // Without embedding, the link goes to whichever app handles ACTION_VIEW
                        // for its URI.
                        final Intent urlIntent = new Intent(Intent.ACTION_VIEW, linkUri);
                        stackBuilder.addNextIntent(urlIntent);
                    }
                }
                break;
            case WEB_LINK_HOST:
                if (extras.containsKey("url")) {
                    final String link = extras.getString("url");
                    String title = extras.getString("title");
                    String shouldShowInWebView = extras.getString("embed");

                    // Unlike the url host, only a string embed value is honoured here.
                    if (shouldShowInWebView != null && Boolean.parseBoolean(shouldShowInWebView))
                    {
                        String encodedLink = link;
                        String linkHost = link != null ? Uri.parse(link).getHost() : null;
                        if (linkHost != null && linkHost.toLowerCase(Locale.US).endsWith(".elvalio.com"))
                        {
                            // "?" starts a new query string, and "&" extends an existing one.
                            String separator = "?";
                            if (link.contains("?"))
                            {
                                separator = "&";
                            }

                            encodedLink = String.format(Locale.US, "%s%sdevice_id=%s&embed=true&language=%s&colortheme=%s",
                                    link,
                                    separator,
                                    ElvalioAccount.getInstance(ElvalioApplication.get()).getDeviceId(),
                                    Locale.getDefault().getLanguage(),
                                    FDTheme.isDarkTheme() ? "dark" : "light");
                        }

                        final String webViewTitle = title != null ? title : "Elvalio";

                        final Intent webIntent = new Intent(context, WebViewActivity.class)
                                .setAction(Intent.ACTION_VIEW);

                        webIntent.putExtra("web_view_title", webViewTitle);
                        webIntent.putExtra("web_view_url", encodedLink);

                        stackBuilder.addNextIntent(webIntent);
                    }
                    else
                    {
                        Uri linkUri = Uri.parse(link);
                        final Intent urlIntent = new Intent(Intent.ACTION_VIEW, linkUri);
                        stackBuilder.addNextIntent(urlIntent);
                    }
                }
                break;
        }

        // Every routed host except message reaches this line. processCheer checks the workout
        // again itself, so it forwards a cheer only if an unfinished workout is active at that
        // moment.
        processCheer(extras, context);

        return stackBuilder;
    }

    /**
     * Needs a cheer_type plus cheer_data and sent_from strings that each yield a non-null JSON
     * object. Only then, and only during an unfinished workout, is the cheer handed to FDSocial; a
     * missing type or payload is just logged.
     */
    static void processCheer(Bundle extras, Context context) {
        String cheer_type = extras.getString("cheer_type");

        if (cheer_type != null)
        {
            DebugLog.i(TAG, String.format("received cheer type: %s", cheer_type));

            JSONObject cheer_data = JSONUtils.getJSONObjectFromString(extras.getString("cheer_data"));
            JSONObject sent_from = JSONUtils.getJSONObjectFromString(extras.getString("sent_from"));
            if (cheer_data != null && sent_from != null)
            {
                ActiveWorkout activeWorkout = WorkoutManager.getInstance(context).getActiveWorkout();
                if (activeWorkout != null && !activeWorkout.isComplete())
                {
                    DebugLog.i(TAG, "processing cheer type: %s in workout", cheer_type);
                    FDSocial.Companion.handleCheer(cheer_type, cheer_data, sent_from);
                }
            }
            else
            {
                DebugLog.i(TAG, "cheer data payload / sent from required to process the message notification");
            }
        }
        else
        {
            DebugLog.i(TAG, "cheer type not included with message host");
        }
    }
}
