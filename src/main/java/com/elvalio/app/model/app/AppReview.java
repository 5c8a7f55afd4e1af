/*
 * Decides when to ask for a store rating after a workout and runs a two-step rating dialog.
 * processPostWorkoutReview is the entry point: it filters on workout length, asks
 * doesUserMeetMinimumRequirementsForReview for the history and cooldown checks, shows the dialog,
 * then calls trackReviewRequest to store the app version, a timestamp and a prompt count in
 * preferences. The next eligibility check reads those stored values back, so a user is prompted at
 * most once per app version and only after a gap of over sixty days. A "not quite" answer leads to
 * a prefilled feedback email instead of the store.
 */
package com.elvalio.app.model.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.workout.WorkoutHistory;

import java.util.Date;
import java.util.Locale;

public class AppReview {
    private final static String TAG = "AppReview";

    /**
     * Preference keys written by trackReviewRequest; doesUserMeetMinimumRequirementsForReview
     * reads the version and date back, so renaming one loses the values already saved on devices.
     */
    private final static String kLastVersionPromptedForReviewKey = "fd_app_review_last_version_prompted_for_review";
    private final static String kLastDatePromptedForReviewKey = "fd_app_review_last_date_prompted_for_review";
    private static final String kReviewPromptCountKey = "fd_app_review_review_prompt_count";
    /**
     * Cooldown in days, converted to seconds where it is compared, so 60 becomes 5,184,000
     * seconds.
     */
    private static final int kNumberOfDaysBetweenRatings = 60;
    /**
     * Compared with >=, so the 20th recorded workout is the first that can qualify.
     */
    private static final int kMinimumWorkouts = 20;

    /**
     * The dialog is not cancelable, so back presses and outside taps are ignored and the user must
     * pick a button. The method returns as soon as the dialog is shown, before any answer, and
     * records nothing itself.
     */
    public static void launchAppReviewFlow(final Activity activity, final String appReviewPromptMessage) {
        DebugLog.i(TAG, "launchAppReviewFlow");

        AlertDialog.Builder alert = new AlertDialog.Builder(activity).setCancelable(false);
        alert.setTitle(appReviewPromptMessage).setMessage("");
        alert.setPositiveButton("5 Stars", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                DebugLog.i(TAG, "user tapped `5 stars`");

                try {
                    // The market scheme targets an installed store app; if no app handles it,
                    // startActivity throws ActivityNotFoundException and the same listing is
                    // opened by its web address instead.
                    Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(goToMarket);
                }
            }
        });
        alert.setNegativeButton("Not Quite 5 Stars", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                DebugLog.i(TAG, "user tapped `Not quite 5 stars`");

                // A second non-cancelable dialog: OK hands off to emailSupport, while No Thanks
                // only dismisses it.
                new AlertDialog.Builder(activity).setCancelable(false).setTitle("Please let us know how we could make it better!").setMessage("").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        DebugLog.i(TAG, "user tapped yes to `Please let us know how we could make it better!`");

                        AppReview.emailSupport(activity);
                    }
                }).setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        DebugLog.i(TAG, "user tapped no to `Please let us know how we could make it better!`");
                    }
                }).create().show();
            }
        }).create().show();
        DebugLog.i(TAG, "launchAppReviewFlow succeeded.");
    }

    /**
     * Opens a chooser for a prefilled support email. The body starts with the prompt and ten line
     * breaks of space for the user's text, then adds the account email, the support number from
     * DebugLog, app name and version, device info, and the Android release, SDK level and
     * codename, so diagnostics arrive without the user typing them.
     */
    private static void emailSupport(final Activity activity) {
        String subject = "App Feedback for " + AppBuild.appDisplayName();
        String emailIntroduction = "Please provide your feedback here";

        StringBuilder message = new StringBuilder();
        message.append(emailIntroduction).append(":\n\n\n\n\n\n\n\n\n\n");
        message.append("Username/Email: ").append(ElvalioAccount.getInstance(ElvalioApplication.get()).getEmail()).append("\n");
        message.append("SUPPORT TICKET #: ").append(DebugLog.getSupportTicketNumber()).append("\n");
        message.append("APP: ").append(AppBuild.getAppName()).append(" ").append(ElvalioAppBuild.getAppVersion(ElvalioApplication.get())).append("\n");
        message.append("Device: ").append(DeviceConfig.getDeviceInfo()).append("\n");
        message.append("OS: ").append(Build.VERSION.RELEASE).append(" | ").append(Build.VERSION.SDK_INT).append(" | ").append(Build.VERSION.CODENAME).append("\n");
        message.append("Please describe your support request:\n");

        String finalMessage = message.toString();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.setType("plain/text");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, finalMessage);
        activity.startActivity(Intent.createChooser(intent, "Send your email in:"));
    }

    /**
     * Returns true only when there are at least 20 recorded workouts, the stored prompted version
     * differs from the current one, and either no usable last-prompt date exists or more than 60
     * days have passed since it. Each failing branch logs its reason and falls through to false.
     * Example: 25 workouts, last prompted on an older version 61 days ago, gives true; the same
     * case at 59 days gives false.
     */
    public static boolean doesUserMeetMinimumRequirementsForReview() {
        final Context context = ElvalioApplication.get();

        WorkoutHistory workoutHistory = WorkoutHistory.getInstance(context);
        int totalAchievements = workoutHistory.getNumberOfWorkouts();

        if (totalAchievements >= kMinimumWorkouts) {
            // Must equal the value written in trackReviewRequest, or the same-version check
            // never matches.
            String currentVersion = String.valueOf(ElvalioAppBuild.getAppVersion(context));
            String lastVersionPromptedForReview = PrefUtil.getString(ElvalioApplication.get(), kLastVersionPromptedForReviewKey);

            if (currentVersion.equals(lastVersionPromptedForReview)) {
                DebugLog.i(TAG, "user has already been prompted for this app version");
            } else {
                Date today = new Date();
                Date reviewPromptedDate = null;
                String reviewPromptedDateString = PrefUtil.getString(ElvalioApplication.get(), kLastDatePromptedForReviewKey);
                // A null stored string, as before any prompt is tracked, skips parsing; if parsing
                // yields null as well, the user is treated as never prompted.
                if (null != reviewPromptedDateString) {
                    reviewPromptedDate = DateUtil.dateFromString(reviewPromptedDateString, "yyyy-MM-dd'T'HH:mm:ss");
                }

                if (null != reviewPromptedDate) {
                    // interval is in seconds
                    boolean haveEnoughDaysPassedSinceReviewPrompt = DateUtil.timeIntervalSinceDate(today, reviewPromptedDate) > 86400 * kNumberOfDaysBetweenRatings;
                    if (haveEnoughDaysPassedSinceReviewPrompt) {
                        return true;
                    } else {
                        DebugLog.i(TAG, "user has already reviewed the app within date constraints");
                    }
                } else {
                    // No prompt date on record, so the workout and version checks alone decide.
                    return true;
                }
            }
        } else {
            DebugLog.i(TAG, "user does not meet workout number requirements");
        }

        return false;
    }

    /**
     * Overwrites the version and timestamp read by the eligibility check and increments the stored
     * prompt count, starting from whatever PrefUtil returns for that key.
     */
    private static void trackReviewRequest() {
        final Context context = ElvalioApplication.get();
        String currentVersion = String.valueOf(ElvalioAppBuild.getAppVersion(context));
        int reviewPromptCount = PrefUtil.getInt(context, kReviewPromptCountKey);
        reviewPromptCount++;

        DebugLog.i(TAG, String.format(Locale.US, "trackReviewRequest: currentVersion = %s | number of review prompts: %d", currentVersion, reviewPromptCount));

        PrefUtil.putString(context, kLastVersionPromptedForReviewKey, currentVersion);
        PrefUtil.putString(context, kLastDatePromptedForReviewKey, DateUtil.formatDate(new Date()));
        PrefUtil.putInt(context, kReviewPromptCountKey, reviewPromptCount);
    }

    /**
     * Both bounds are exclusive: 30 minutes is 1800 s and 80 minutes is 4800 s, so 1800 is
     * rejected, 1801 through 4799 go on to the history and cooldown checks, and 4800 is rejected.
     */
    public static void processPostWorkoutReview(final Activity activity, int totalWorkoutTimeElapsedSeconds) {
        final int lowerBound = 30 * 60;
        final int upperBound = 80 * 60;

        DebugLog.i(TAG, String.format(Locale.US, "processPostWorkoutReview: workout elapsed seconds = %d", totalWorkoutTimeElapsedSeconds));

        if ((totalWorkoutTimeElapsedSeconds > lowerBound) && totalWorkoutTimeElapsedSeconds < upperBound) {
            DebugLog.i(TAG, "workout length meets requirements");
            if (AppReview.doesUserMeetMinimumRequirementsForReview()) {
                DebugLog.i(TAG, "user meets requirements");
                AppReview.launchAppReviewFlow(activity, String.format("It looked like you did great! How did %s perform?", AppBuild.appDisplayName()));
                // The dialog does not block, so the prompt is recorded right away, before the user
                // answers and whichever button they then choose.
                AppReview.trackReviewRequest();
            } else {
                DebugLog.i(TAG, "user does not meet requirements");
            }
        } else {
            DebugLog.i(TAG, "workout length does not meet requirements");
        }
    }

}
