/*
 * Models a free trial from four constructor values: start date, trial length in days, whether the
 * app is purchased and whether the build offers a trial. daysRemainingInFreeTrial derives whole
 * days left from the current time, and isActive combines that count with the two flags;
 * processNotifications and checkExpiration both branch on isActive. checkExpiration shows an
 * expiry alert that reappears on later calls until a preference flag records that it was
 * acknowledged. runTests builds sample trials and logs whether each matches its expected active
 * state.
 */
package com.elvalio.app.model.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.elvalio.app.activity.upgrades.MyUpgradesActivity;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.util.DateUtil;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class FreeTrial {


    /**
     * Preference key for the flag that suppresses the expiry alert; checkExpiration skips the
     * alert while it is true.
     */
    public final static String kFreeTrialExpiredAlertAcknowledged = "freeTrialExpiredAlertAcknowledged";

    private final static String TAG = "FreeTrial";

    /**
     * Set only in the constructor, so an instance keeps the purchase state it was created with.
     */
    private Date startDate;
    private int numberOfTrialDays;
    private boolean buildSupportsFreeTrial;
    private boolean isPurchased;

    private final static String kFreeTrialNotificationFirstReminderProcessedId = "kFreeTrialNotificationFirstReminderProcessedId";
    private final static String kFreeTrialNotificationSecondReminderProcessedId = "kFreeTrialNotificationSecondReminderProcessedId";
    private final static String kFreeTrialNotificationLastReminderProcessedId = "kFreeTrialNotificationLastReminderProcessedId";

    public FreeTrial(Date firstLaunchDate, int totalNumberOfTrialDays, boolean isAppPurchased, boolean doesBuildSupportFreeTrial) {
        startDate = firstLaunchDate;
        numberOfTrialDays = totalNumberOfTrialDays;
        isPurchased = isAppPurchased;
        buildSupportsFreeTrial = doesBuildSupportFreeTrial;
    }

    /**
     * When the trial is not active, the pending delayed-notification alarm is dropped through
     * NotificationHelper.cancelAll.
     */
    public void processNotifications() {
        if (isActive()) {
            scheduleNotifications();
        } else {
            cancelNotifications();
        }
    }

    private void cancelNotifications() {
        NotificationHelper.cancelAll();
    }

    private void scheduleNotifications() {
    }

    /**
     * Active only if the build offers a trial, at least one whole day remains and the app is not
     * purchased; a purchase or an unsupported build makes it inactive whatever the dates.
     */
    public boolean isActive() {
        return buildSupportsFreeTrial && daysRemainingInFreeTrial() > 0 && !isPurchased;
    }

    /**
     * Subtracts elapsed whole days from the trial length; toDays truncates, so 3 days 20 hours
     * counts as 3, leaving 11 of 14. Math.abs makes a start date in the future count the same as
     * one equally far in the past. A null start date yields 0, so isActive is false, and the
     * result goes negative once elapsed days exceed the length.
     */
    public int daysRemainingInFreeTrial() {
        return (null != startDate) ? numberOfTrialDays - (int) TimeUnit.MILLISECONDS.toDays(Math.abs(new Date().getTime() - startDate.getTime())) : 0;
    }

    /**
     * Shows the alert only for a build with a trial, an unpurchased app, an inactive trial and a
     * flag not yet set. Upgrade Now and Never ask again set the flag so the alert stays hidden;
     * Remind Me Later writes false, so the next call shows it again.
     */
    public void checkExpiration(final Activity activity) {
        if (buildSupportsFreeTrial) {
            if (!isPurchased) {
                {
                    if (!PrefUtil.getBoolean(activity, kFreeTrialExpiredAlertAcknowledged) && !isActive()) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(activity).setCancelable(false);
                        alert.setTitle("Trial Expired").setMessage("Become a member today and keep the same level of features and functionality to make your experience amazing!");
                        alert.setPositiveButton("Upgrade Now", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // The flag is written before opening the upgrade screen, so coming
                                // back from it does not bring the alert back.
                                PrefUtil.putBoolean(activity, kFreeTrialExpiredAlertAcknowledged, true);
                                Intent intent = new Intent(activity, MyUpgradesActivity.class);
                                activity.startActivity(intent);
                            }
                        });
                        alert.setNegativeButton("Remind Me Later", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                PrefUtil.putBoolean(activity, kFreeTrialExpiredAlertAcknowledged, false);
                            }
                        });
                        alert.setNeutralButton("Never ask again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                PrefUtil.putBoolean(activity, kFreeTrialExpiredAlertAcknowledged, true);
                            }
                        });
                        alert.create().show();
                    }
                }
            } else {
                // A purchase sets the flag, so the alert does not appear on later calls.
                PrefUtil.putBoolean(activity, kFreeTrialExpiredAlertAcknowledged, true);
            }
        } else {
            // Builds without a trial set the flag as well, so the alert is never shown for them.
            PrefUtil.putBoolean(activity, kFreeTrialExpiredAlertAcknowledged, true);
        }
    }

    /**
     * Logs pass or fail for twelve cases: a start at the epoch, now and DateUtil.distantFuture,
     * each unpurchased and purchased, first with the trial unsupported by the build, where every
     * case is expected inactive, and then supported. Nothing is asserted or thrown; results appear
     * only in the log.
     */
    public void runTests() {
        FreeTrial trial = new FreeTrial(DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss"), 14, false, false);
        if (trial.isActive()) {
            DebugLog.i(TAG, "test expired trial: failed");
        } else {
            DebugLog.i(TAG, "test passed");
        }
        trial = new FreeTrial(DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss"), 14, true, false);
        if (trial.isActive()) {
            DebugLog.i(TAG, "test expired trial but purchased app: failed");
        } else {
            DebugLog.i(TAG, "test passed");
        }
        trial = new FreeTrial(new Date(), 14, false, false);
        if (trial.isActive()) {
            DebugLog.i(TAG, "test expired trial but purchased app: failed");
        } else {
            DebugLog.i(TAG, "test passed");
        }
        trial = new FreeTrial(new Date(), 14, true, false);
        if (trial.isActive()) {
            DebugLog.i(TAG, "test current date and purchased: failed");
        } else {
            DebugLog.i(TAG, "test passed");
        }
        trial = new FreeTrial(DateUtil.distantFuture(), 14, false, false);
        if (trial.isActive()) {
            DebugLog.i(TAG, "test current date and purchased: failed");
        } else {
            DebugLog.i(TAG, "test passed");
        }
        trial = new FreeTrial(DateUtil.distantFuture(), 14, true, false);
        if (trial.isActive()) {
            DebugLog.i(TAG, "test current date and purchased: failed");
        } else {
            DebugLog.i(TAG, "test passed");
        }

        // With trial support on, a purchase or an epoch start, whose elapsed days far exceed 14,
        // is expected inactive, while an unpurchased trial starting now, with 14 days left, is
        // expected active.
        FreeTrial trialSupported = new FreeTrial(DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss"), 14, false, true);
        if (trialSupported.isActive()) {
            DebugLog.i(TAG, "test expired trial: failed");
        } else {
            DebugLog.i(TAG, "test passed");
        }
        trialSupported = new FreeTrial(DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss"), 14, true, true);
        if (trialSupported.isActive()) {
            DebugLog.i(TAG, "test expired trial but purchased app: failed");
        } else {
            DebugLog.i(TAG, "test passed");
        }
        trialSupported = new FreeTrial(new Date(), 14, false, true);
        if (!trialSupported.isActive()) {
            DebugLog.i(TAG, "test expired trial but purchased app: failed");
        } else {
            DebugLog.i(TAG, "test passed");
        }
        trialSupported = new FreeTrial(new Date(), 14, true, true);
        if (trialSupported.isActive()) {
            DebugLog.i(TAG, "test current date and purchased: failed");
        } else {
            DebugLog.i(TAG, "test passed");
        }
        trialSupported = new FreeTrial(DateUtil.distantFuture(), 14, false, true);
        if (!trialSupported.isActive()) {
            DebugLog.i(TAG, "test current date and purchased: failed");
        } else {
            DebugLog.i(TAG, "test passed");
        }
        trialSupported = new FreeTrial(DateUtil.distantFuture(), 14, true, true);
        if (trialSupported.isActive()) {
            DebugLog.i(TAG, "test current date and purchased: failed");
        } else {
            DebugLog.i(TAG, "test passed");
        }
    }

}
