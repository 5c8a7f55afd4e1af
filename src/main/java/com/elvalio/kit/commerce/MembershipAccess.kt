/*
 * Answers membership questions by reading the stored purchasing status through
 * PurchasingStatus.current on every call; the class itself keeps no state. Tier checks cascade: a
 * star trainer counts as star, and star or an active free trial counts as premium. When
 * DeviceConfig has both all-privileges and testing mode on, the star, star trainer and premium
 * checks report true, while the free trial and not-upgraded checks report false. The free trial
 * helpers build a FreeTrial from the membership purchase date and remaining days, and hand day
 * counting, notifications and expiry handling to it.
 */
package com.elvalio.kit.commerce

import android.app.Activity
import android.content.Context

import com.elvalio.app.R
import com.elvalio.app.model.app.FreeTrial
import com.elvalio.kit.app.AppBuild
import com.elvalio.kit.development.DeviceConfig

import java.util.Date

class MembershipAccess {

    companion object {
        /**
         * Returns the privilege id of the current membership module from the most recently stored
         * server-reported purchasing status, or null if there is none.
         */
        @JvmStatic
        fun getPrivilegeId(mContext: Context): String? {
            return PurchasingStatus.current(mContext).serverPurchasingStatus?.detail?.module?.privilege_id
        }
        @JvmStatic
        fun getCurrentMembershipExpirationDate(mContext: Context): Date? {
            return PurchasingStatus.current(mContext).currentMembershipExpirationDate
        }

        @JvmStatic
        fun getCurrentMembershipPurchaseDate(mContext: Context): Date? {
            return PurchasingStatus.current(mContext).currentMembershipPurchaseDate
        }

        @JvmStatic
        fun getCurrentMembershipRemainingDays(mContext: Context): Int {
            return PurchasingStatus.current(mContext).remainingDays
        }

        @JvmStatic
        fun getCurrentUserMembershipLevel(mContext: Context): String {
           // Falls back to an empty string when there is no server status or no highest tier.
           return PurchasingStatus.current(mContext).serverPurchasingStatus?.highest_tier?.name ?: ""
        }

        @JvmStatic
        fun getCurrentUserMembershipLevelDuration(mContext: Context): Int {
            // Falls back to 0 when the server status or its detail is missing.
            return PurchasingStatus.current(mContext).serverPurchasingStatus?.detail?.duration ?: 0
        }

        @JvmStatic
        fun getFreeTrialRemainingDays(mContext: Context): Int {
            // Returns 0 unless a trial is active, which includes the testing override that forces
            // isFreeTrialActive to false.
            if (isFreeTrialActive(mContext)) {
                var freeTrialDate = getCurrentMembershipPurchaseDate(mContext);
                var currentDays = getCurrentMembershipRemainingDays(mContext);
                // The warning flag is false here because this FreeTrial is only used to count
                // days.
                return FreeTrial(freeTrialDate, currentDays, false, AppBuild.supportsFreeTrial()).daysRemainingInFreeTrial()
            }
            return 0;
        }

        @JvmStatic
        fun getUpgradeImageResource(mContext: Context): Int {
            // The order matters: isPremiumMember is also true for stars, so checking it first
            // would show stars the pro-plus ribbon. Returns 0 when no tier matches.
            if (isStarEnabled(mContext)) {
                return R.drawable.upgrade_star_member;
            } else if (isPremiumMember(mContext)) {
                return R.drawable.upgrade_pro_plus_ribbon;
            } else if (isLegacy(mContext)) {
                return R.drawable.upgrade_plus
            }
            return 0;
        }

        @JvmStatic
        fun getUpgradeName(mContext: Context): String {
            // Each check is a superset of the ones above it. For example, a star trainer makes
            // both isStarEnabled and isPremiumMember true, so only this top-down order yields
            // "Star Trainer".
            if (isStarTrainerEnabled(mContext)) {
                return "Star Trainer"
            } else if (isStarEnabled(mContext)) {
                return "Star"
            } else if (isPremiumMember(mContext)) {
                return "Pro-Plus"
            } else if (isLegacy(mContext)) {
                return "Legacy"
            }
            return "Free"
        }

        @JvmStatic
        fun isFreeTrialActive(mContext: Context): Boolean {
            val instance = DeviceConfig.getInstance()
            // With both flags set, a trial is never reported, so the trial helpers below return 0
            // or do nothing.
            if (instance.isEnableAllPrivileges && instance.isTestingMode) {
                return false
            } else {
                return PurchasingStatus.current(mContext).isFreeTrial;
            }
        }

        @JvmStatic
        fun isLegacy(mContext: Context): Boolean {
            return PurchasingStatus.current(mContext).isLegacy;
        }

        @JvmStatic
        fun isLegacyOrPremiumMember(mContext: Context): Boolean {
            // isLegacy ignores the DeviceConfig override, but isPremiumMember honours it, so this
            // is true in testing mode.
            return isLegacy(mContext) || isPremiumMember(mContext)
        }

        @JvmStatic
        fun isNotUpgraded(mContext: Context): Boolean {
            val instance = DeviceConfig.getInstance()
            if (instance.isEnableAllPrivileges && instance.isTestingMode) {
                return false
            } else {
                return PurchasingStatus.current(mContext).isNotUpgraded;
            }
        }

        @JvmStatic
        fun isPremiumMember(mContext: Context): Boolean {
            val instance = DeviceConfig.getInstance()
            if (instance.isEnableAllPrivileges && instance.isTestingMode) {
                return true
            } else if (isStarEnabled(mContext)) {
                return true;
            } else {
                return PurchasingStatus.current(mContext).isProPlus;
            }
        }

        @JvmStatic
        fun isStarEnabled(mContext: Context): Boolean {
            val instance = DeviceConfig.getInstance()
            if (instance.isEnableAllPrivileges && instance.isTestingMode) {
                return true
            } else if (isStarTrainerEnabled(mContext)) {
                return true // star trainers also are considered stars
            } else if (isFreeTrialActive(mContext)) {
                return true // free trials include star (temporarily)
            } else {
                return PurchasingStatus.current(mContext).isStar;
            }
        }

        @JvmStatic
        fun isStarTrainerEnabled(mContext: Context): Boolean {
            val instance = DeviceConfig.getInstance()
            if (instance.isEnableAllPrivileges && instance.isTestingMode) {
                return true
            } else {
                return PurchasingStatus.current(mContext).isStarTrainer;
            }
        }

        /**
         * Uses the raw stored isStar rather than isStarEnabled, so the testing override and the
         * trial shortcut do not trigger notifications.
         */
        fun processFreeTrialNotifications(mContext: Context) {
            if (PurchasingStatus.current(mContext).isStar) {
                var freeTrialDate = getCurrentMembershipPurchaseDate(mContext);
                var currentDays = getCurrentMembershipRemainingDays(mContext);
                // Inside this branch isStar is already true, so warn equals !isFreeTrial: paid
                // stars get warn true, and trial stars get false.
                var warn = PurchasingStatus.current(mContext).isStar && !PurchasingStatus.current(mContext).isFreeTrial
                var freeTrial = FreeTrial(freeTrialDate, currentDays, warn, AppBuild.supportsFreeTrial())
                freeTrial.processNotifications()
            }
        }

        const val PRIVILEGE_ID_BASE = 10000
        const val PRIVILEGE_ID_CARDIOASSESSMENTS = 10001
        const val PRIVILEGE_ID_SENSORSENABLED = 10002
        const val PRIVILEGE_ID_STRUCTUREDWORKOUTCREATION = 10003
        const val PRIVILEGE_ID_PRO = 10004
        const val PRIVILEGE_ID_PEDOMETER = 10005
        const val PRIVILEGE_ID_WEB_PREMIUM = 10006
        const val PRIVILEGE_ID_WEB_TRAINER = 10007
        const val PRIVILEGE_ID_PLUS_HR = 10009
        const val PRIVILEGE_ID_PRO_PLUS = 10010
        const val PRIVILEGE_ID_STAR = 10011
        const val PRIVILEGE_ID_PRO_PLUS_MONTHLY = 10012
        const val PRIVILEGE_ID_STAR_MONTHLY = 10013
        const val PRIVILEGE_ID_STAR_TRAINER = 10014

        /**
         * Codes for how a privilege was added: purchased, grandfathered, or through a free trial.
         */
        const val PRIVILEGE_ADDMETHOD_PURCHASED = 1
        const val PRIVILEGE_ADDMETHOD_GRANDFATHERED = 2
        const val PRIVILEGE_ADDMETHOD_FREETRIAL = 3

        @JvmStatic
        fun checkFreeTrialExpiration(mContext: Activity) {
            if (isFreeTrialActive(mContext)) {
                var freeTrialDate = getCurrentMembershipPurchaseDate(mContext);
                var currentDays = getCurrentMembershipRemainingDays(mContext);
                var freeTrial = FreeTrial(freeTrialDate, currentDays, false, AppBuild.supportsFreeTrial())
                freeTrial.checkExpiration(mContext)
            }
        }
    }
}
