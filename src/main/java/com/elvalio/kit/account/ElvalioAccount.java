/*
 * ElvalioAccount keeps the user's account fields and a set of per-category sync timestamps in one
 * private SharedPreferences file, and implements WeblockerSync to exchange account data with the
 * server. One static instance, built by getInstance, holds the preferences handle and the
 * application context. Every getter and setter funnels through the typed key/value helpers near
 * the end, which read with null, false or -1 defaults and write with synchronous commits. The
 * WeblockerSync methods build AccountRequest bodies, wrap them in Retrofit calls, and apply
 * replies by writing sync dates, account fields and profile data back into this store and into
 * Profile. Each getNextDateFor...Sync method turns a stored UTC timestamp into the start of the
 * next query window by adding 1000L through DateUtil.
 */
package com.elvalio.kit.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.app.R;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.model.preferences.AppPreferencesSync;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.UUIDUtil;
import com.elvalio.kit.weblocker.WeblockerSync;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

import retrofit2.Call;

/**
 * One object per process serves as both the account store and the account entry of the sync
 * protocol, so sync replies land in the same preferences the getters read.
 */
public class ElvalioAccount implements WeblockerSync {


    private static final String TAG = "ElvalioAccount";
    /*
     * Accounts file and account key information
     */
    public static final String ACCOUNT_PREFS = "digifit_account_file";
    /**
     * These strings are the keys inside ACCOUNT_PREFS; renaming one leaves any value already saved
     * under the old key unreachable on installed devices.
     */
    private static final String REGISTRATION_CONFIRMED = "regconfirm";
    private static final String ACCOUNT_LOGIN = "acctlogin";
    private static final String ACCOUNT_STATUS = "acctstatus";
    private static final String ACCOUNT_USERNAME = "acctusername";
    private static final String ACCOUNT_EMAIL = "acctemail";
    private static final String ACCOUNT_ID = "acctid";
    private static final String ACCOUNT_INSTALL_VERSION = "acctInstallVersion";
    private static final String ACCOUNT_DEVICEID = "acctdeviceid";
    private static final String ACCOUNT_HARDWARE_UUID = "hardwareUUID";
    private static final String ACCOUNT_GROUPPATH = "acctgrouppath";
    private static final String ACCOUNT_INFO_LAST_SYNC_DATE = "accountinfolastsyncdate";
    private static final String ACCOUNT_WORKOUT_LAST_SYNC_DATE = "lastsyncdateworkout";
    private static final String ACCOUNT_LAST_SYNC_DATE_FOR_HEART_ZONES = "lastsyncdatezones";
    private static final String ACCOUNT_LAST_SYNC_DATE_FOR_POWER_ZONES = "lastsyncdate_powerzones";
    private static final String ACCOUNT_LAST_SYNC_DATE_FOR_DASHBOARDS = "lastsyncdatedashboards";
    private static final String ACCOUNT_LAST_FULL_SYNC_DATE = "lastsyncdateforfullsync";
    private static final String ACCOUNT_FIRST_RUN_DATE = "actFirstRunDate";
    private static final String PUSH_REGISTRATION_TOKEN = "pushRegistrationToken";
    /**
     * Set lazily by getInstance and set back to null by clear, which forces the next getInstance
     * to build a new object.
     */
    private static ElvalioAccount account;
    /**
     * Opened on ACCOUNT_PREFS in MODE_PRIVATE; every read and write in this class goes through
     * this one handle.
     */
    private SharedPreferences sp;
    /**
     * Holds the application context rather than the caller's, so the static instance does not keep
     * an Activity alive.
     */
    private Context context;


    public static final String ACCOUNT_GET = "account/get_account";
    public static final String ACCOUNT_UPDATE = "account/update";

    /**
     * The preferences come from the caller's context, but only the application context is kept for
     * later resource lookups and Profile calls.
     */
    private ElvalioAccount(Context context) {
        DebugLog.i(TAG, "Initializing user's account");
        sp = context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
        this.context = context.getApplicationContext();
    }

    /**
     * Only the context passed on the first call is used; contexts passed on later calls are
     * ignored until clear resets the instance.
     */
    public static ElvalioAccount getInstance(Context context) {
        if (account == null) {
            account = new ElvalioAccount(context);
        }

        return account;
    }

    /**
     * Does nothing if no instance exists. Otherwise it drops the static reference and wipes every
     * key in ACCOUNT_PREFS with a blocking commit. An object obtained earlier keeps its sp and now
     * reads the emptied file.
     */
    public void clear() {
        if (account != null) {
            account = null;
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            editor.commit();
        }
    }

    /**
     * Backed by PrefUtil, not by sp, so clear does not reset it. On the first call, with no stored
     * value (-1), the current time in milliseconds, say 1234567, is saved and "1234567" is
     * returned. Every later call returns that same string.
     */
    public String getUniqueTimestamp() {
        long unique_timestamp;
        if (PrefUtil.getLong(context, "uniqueTimestamp") != -1) {
            unique_timestamp = PrefUtil.getLong(context, "uniqueTimestamp");
        } else {
            unique_timestamp = System.currentTimeMillis();
            PrefUtil.putLong(context, "uniqueTimestamp", unique_timestamp);
        }

        return "" + unique_timestamp;
    }

    //Install version
    public String getInstallVersion() {
        return getStringValueForKey(ACCOUNT_INSTALL_VERSION);
    }

    public void setInstallVersion(String version) {
        setStringValueForKey(ACCOUNT_INSTALL_VERSION, version);
    }

    /**
     * A version that was never set yields 0. A stored "3.5" parses to 3.5f, while an unparsable
     * value such as "3.5.1" throws NumberFormatException and yields 20f instead.
     */
    public float getInstallVersionFloat() {
        float install_version = 0;
        String install_version_string = getInstallVersion();
        if (install_version_string != null) {
            try {
                install_version = Float.parseFloat(install_version_string);
            } catch (NumberFormatException e) {
                DebugLog.e(TAG, "NumberFormatException: " + e);
                install_version = 20f;
            }
        }
        return install_version;
    }

    //Device ID
    public String getDeviceId() {
        return getStringValueForKey(ACCOUNT_DEVICEID);
    }

    public void setDeviceId(String device_id) {
        setStringValueForKey(ACCOUNT_DEVICEID, device_id);
    }

    //Hardware UUID
    public String getHardwareUUID() {
        // Treats both a missing and an empty value as absent. It generates and saves a fresh
        // identifier, then reads it back, so the value returned is the one that was persisted.
        String unique_id = getStringValueForKey(ACCOUNT_HARDWARE_UUID);
        if (unique_id == null || unique_id.equals("")) {
            refreshHardwareUUID();
            unique_id = getStringValueForKey(ACCOUNT_HARDWARE_UUID);
        }

        return unique_id;
    }

    /**
     * Overwrites any existing identifier unconditionally; callers that depend on a stable ID
     * should use getHardwareUUID.
     */
    public void refreshHardwareUUID() {
        setStringValueForKey(ACCOUNT_HARDWARE_UUID, UUIDUtil.uniqueIdentifierForDevice());
    }

    //Group Path
    public String getGroupPath() {
        return getStringValueForKey(ACCOUNT_GROUPPATH);
    }

    public void setGroupPath(String group_path) {
        setStringValueForKey(ACCOUNT_GROUPPATH, group_path);
    }

    //User Registration
    public boolean hasRegistered() {
        // Any stored device ID counts, including an empty string; only a missing key means not
        // registered.
        return getDeviceId() != null;
    }

    public boolean isRegistrationConfirmed() {
        // Returns false until setRegistrationConfirmed runs, because getBoolValueForKey defaults
        // to false.
        return getBoolValueForKey(REGISTRATION_CONFIRMED);
    }

    /**
     * Only ever writes true. Within this class, only clear removes the flag.
     */
    public void setRegistrationConfirmed() {
        setBoolValueForKey(REGISTRATION_CONFIRMED, true);
    }

    //Login
    public String getLogin() {
        return getStringValueForKey(ACCOUNT_LOGIN);
    }

    public void setLogin(String login) {
        setStringValueForKey(ACCOUNT_LOGIN, login);
    }

    //Username
    public String getUsername() {
        return getStringValueForKey(ACCOUNT_USERNAME);
    }

    public void setUsername(String username) {
        setStringValueForKey(ACCOUNT_USERNAME, username);
    }

    //Status
    public String getStatus() {
        return getStringValueForKey(ACCOUNT_STATUS);
    }

    public void setStatus(String status) {
        setStringValueForKey(ACCOUNT_STATUS, status);
    }

    //Email
    public String getEmail() {
        return getStringValueForKey(ACCOUNT_EMAIL);
    }

    public void setEmail(String email) {
        DebugLog.i(TAG, "setEmail: " + email);
        setStringValueForKey(ACCOUNT_EMAIL, email);
    }

    //Push registration token - send to server
    public String getPushRegistrationToken() {
        // Returns the cached token when present. Otherwise it blocks the calling thread for up to
        // 30 seconds on Firebase, and Tasks.await rejects calls made on the main thread. On
        // timeout, interruption or failure it returns null and stores nothing, so the next call
        // tries again.
        String refreshedToken = getStringValueForKey(PUSH_REGISTRATION_TOKEN);
        if (refreshedToken == null) {
            Task<String> task = FirebaseMessaging.getInstance().getToken();

            // wait up to 30 seconds for the Firebase registration token
            try {
                refreshedToken = Tasks.await(task, 30, TimeUnit.SECONDS);
            } catch (ExecutionException|InterruptedException|TimeoutException e) {
                e.printStackTrace();
                DebugLog.i(TAG, "refreshedToken: exception: " + e.getMessage());
            }
            DebugLog.i(TAG, "refreshedToken: " + (refreshedToken != null ? "received" : "null"));
            // Only a real token is cached, so a null result never sticks and later calls keep
            // retrying.
            if (refreshedToken != null)
                setPushRegistrationToken(refreshedToken);
        }
        return refreshedToken;
    }

    public void setPushRegistrationToken(String reg_id) {
        setStringValueForKey(PUSH_REGISTRATION_TOKEN, reg_id);
    }

    //
    //Account Information
    //
    public String getAccountId() {
        return getStringValueForKey(ACCOUNT_ID);
    }

    public void setAccountId(String account_id) {
        DebugLog.i(TAG, "account id: " + account_id);
        setStringValueForKey(ACCOUNT_ID, account_id);
    }

    public String getLastSyncDateForAccount() {
        String last_sync_date = getStringValueForKey(ACCOUNT_INFO_LAST_SYNC_DATE);
        if (last_sync_date == null) {
            // With no account sync recorded yet, the epoch string is returned, so callers always
            // get a parseable date.
            return "1970-01-01T00:00:00";
        } else {
            return last_sync_date;
        }
    }

    public void setLastSyncDateForAccount(String last_sync_date) {
        setStringValueForKey(ACCOUNT_INFO_LAST_SYNC_DATE, last_sync_date);
    }

    /**
     * The stored UTC string is parsed, advanced by 1000L with DateUtil.addTimeInterval, and
     * formatted back to UTC. The next request therefore starts just after the last synced instant.
     * With nothing stored, the epoch default from getLastSyncDateForAccount is itself advanced.
     */
    public String getNextDateForAccountSync() {
        String dateFrom = getLastSyncDateForAccount();
        if (dateFrom == null) {
            dateFrom = "1970-01-01T00:00:00";
        } else {
            DebugLog.i(TAG, "getNextDateForAccountSync() before dateutil: " + dateFrom);
            Date localDateFrom = DateUtil.dateFromUTCDateTimeString(dateFrom);
            Date nextDate = DateUtil.addTimeInterval(localDateFrom, 1000L);
            dateFrom = DateUtil.formatDateUTC(nextDate);
            DebugLog.i(TAG, "getNextDateForAccountSync() after dateutil: " + dateFrom);
        }
        return dateFrom;
    }

    /**
     * Starts from the heart-rate zones date (ACCOUNT_LAST_SYNC_DATE_FOR_HEART_ZONES), the same
     * stored value getNextDateForZonesSync uses, and advances it the same way.
     */
    public String getNextDateForUpgradesSync() {
        String dateFrom = getLastSyncDateForZones();
        if (dateFrom == null) {
            dateFrom = "1970-01-01T00:00:00";
        } else {
            Date localDateFrom = DateUtil.dateFromUTCDateTimeString(dateFrom);
            Date nextDate = DateUtil.addTimeInterval(localDateFrom, 1000L);
            dateFrom = DateUtil.formatDateUTC(nextDate);
        }
        return dateFrom;
    }

    public String getLastSyncDateForWorkout() {
        return getStringValueForKey(ACCOUNT_WORKOUT_LAST_SYNC_DATE);
    }

    public void setLastSyncDateForWorkout(String last_sync_date) {
        setStringValueForKey(ACCOUNT_WORKOUT_LAST_SYNC_DATE, last_sync_date);
    }

    /**
     * A missing workout date gives the epoch string unchanged. A stored date is parsed as UTC,
     * advanced by 1000L and reformatted.
     */
    public String getNextDateForWorkoutSync() {
        String dateFrom = getLastSyncDateForWorkout();
        if (dateFrom == null) {
            dateFrom = "1970-01-01T00:00:00";
        } else {
            Date localDateFrom = DateUtil.dateFromUTCDateTimeString(dateFrom);
            Date nextDate = DateUtil.addTimeInterval(localDateFrom, 1000L);
            dateFrom = DateUtil.formatDateUTC(nextDate);
        }
        return dateFrom;
    }

    /**
     * Stores the epoch string rather than removing the key, so getNextDateForWorkoutSync then
     * takes the advancing branch starting from the epoch.
     */
    public void resetLastSyncDateForWorkout() {
        /*
         * Reinitializes the last sync date for workouts.
         */
        setLastSyncDateForWorkout("1970-01-01T00:00:00");
    }

    //Heart Rate Zones
    public String getLastSyncDateForZones() {
        return getStringValueForKey(ACCOUNT_LAST_SYNC_DATE_FOR_HEART_ZONES);
    }

    public void setLastSyncDateForZones(String last_sync_date) {
        setStringValueForKey(ACCOUNT_LAST_SYNC_DATE_FOR_HEART_ZONES, last_sync_date);
    }

    /**
     * Same null check and 1000L advance as the other getNextDateFor...Sync methods, applied to the
     * heart-rate zones date.
     */
    public String getNextDateForZonesSync() {
        String dateFrom = getLastSyncDateForZones();
        if (dateFrom == null) {
            dateFrom = "1970-01-01T00:00:00";
        } else {
            Date localDateFrom = DateUtil.dateFromUTCDateTimeString(dateFrom);
            Date nextDate = DateUtil.addTimeInterval(localDateFrom, 1000L);
            dateFrom = DateUtil.formatDateUTC(nextDate);
        }
        return dateFrom;
    }

    //Power Zones
    public String getLastSyncDateForPowerZones() {
        return getStringValueForKey(ACCOUNT_LAST_SYNC_DATE_FOR_POWER_ZONES);
    }

    public void setLastSyncDateForPowerZones(String last_sync_date) {
        setStringValueForKey(ACCOUNT_LAST_SYNC_DATE_FOR_POWER_ZONES, last_sync_date);
    }

    /**
     * Same pattern, applied to the power zones date.
     */
    public String getNextDateForPowerZonesSync() {
        String dateFrom = getLastSyncDateForPowerZones();
        if (dateFrom == null) {
            dateFrom = "1970-01-01T00:00:00";
        } else {
            Date localDateFrom = DateUtil.dateFromUTCDateTimeString(dateFrom);
            Date nextDate = DateUtil.addTimeInterval(localDateFrom, 1000L);
            dateFrom = DateUtil.formatDateUTC(nextDate);
        }
        return dateFrom;
    }

    //User Defined Dashboards
    public String getLastSyncDateForDashboards() {
        return getStringValueForKey(ACCOUNT_LAST_SYNC_DATE_FOR_DASHBOARDS);
    }

    public void setLastSyncDateForDashboards(String last_sync_date) {
        setStringValueForKey(ACCOUNT_LAST_SYNC_DATE_FOR_DASHBOARDS, last_sync_date);
    }

    /**
     * Same pattern, applied to the dashboards date. After resetLastSyncDateForDashboards it starts
     * from the epoch.
     */
    public String getNextDateForDashboardsSync() {
        String dateFrom = getLastSyncDateForDashboards();
        if (dateFrom == null) {
            dateFrom = "1970-01-01T00:00:00";
        } else {
            Date localDateFrom = DateUtil.dateFromUTCDateTimeString(dateFrom);
            Date nextDate = DateUtil.addTimeInterval(localDateFrom, 1000L);
            dateFrom = DateUtil.formatDateUTC(nextDate);
        }
        return dateFrom;
    }

    public void resetLastSyncDateForDashboards() {
        /*
         * A special method used to reinitialize the last sync date for user defined dashboards.
         */
        setLastSyncDateForDashboards("1970-01-01T00:00:00");
    }

    //Last Full Sync Date
    public void setLastFullSyncDate(String last_full_sync_date) {
        setStringValueForKey(ACCOUNT_LAST_FULL_SYNC_DATE, last_full_sync_date);
    }

    public String getLastFullSyncDate() {
        return getStringValueForKey(ACCOUNT_LAST_FULL_SYNC_DATE);
    }

    /**
     * True once any full sync date is stored; responseFromGet writes one only after a reply that
     * carries account data.
     */
    public boolean hasPerformedSyncYet() {
        return getStringValueForKey(ACCOUNT_LAST_FULL_SYNC_DATE) != null;
    }

    /**
     * The key is an inline literal rather than a constant, so the getter and setter must keep the
     * exact same spelling.
     */
    public void set3_4MigrationSyncErrorFlag(boolean error_flag) {
        setBoolValueForKey("3_4migration_sync_error_flag", error_flag);
    }

    public boolean has3_4MigrationSyncErrorFlag() {
        return getBoolValueForKey("3_4migration_sync_error_flag");
    }

    //Account First Run Date
    public void setAccountFirstRunDate(String accountFirstRunDate) {
        setStringValueForKey(ACCOUNT_FIRST_RUN_DATE, accountFirstRunDate);
    }

    public String getAccountFirstRunDate() {
        return getStringValueForKey(ACCOUNT_FIRST_RUN_DATE);
    }

    //
    //Key Value Handling
    //
    String getStringValueForKey(final String key) {
        // Null is the "never set" signal that hasRegistered, hasPerformedSyncYet and the sync-date
        // defaults depend on.
        return sp.getString(key, null);
    }

    /**
     * commit writes synchronously and blocks the caller until the disk write finishes. A failed
     * write is only logged, never reported to the caller. The logged line includes the value, such
     * as the email address.
     */
    void setStringValueForKey(final String key, final String value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        if (editor.commit()) {
            DebugLog.i(TAG, "putStringValueForKey: key = " + key + ": value = " + value + " was successful");
        } else {
            DebugLog.e(TAG, "SEVERE: putStringValueForKey: key = " + key + ": value = " + value + " was unsuccessful");
        }
    }

    /**
     * Missing keys read as false.
     */
    boolean getBoolValueForKey(final String key) {
        return sp.getBoolean(key, false);
    }

    void setBoolValueForKey(final String key, final boolean value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        if (editor.commit()) {
            DebugLog.i(TAG, "putBoolValueForKey: key = " + key + ": value = " + value + " was successful");
        } else {
            DebugLog.e(TAG, "SEVERE: putBoolValueForKey: key = " + key + ": value = " + value + " was unsuccessful");
        }
    }

    /**
     * Missing keys read as -1, the same "unset" convention getUniqueTimestamp uses for PrefUtil.
     */
    int getIntValueForKey(final String key) {
        return sp.getInt(key, -1);
    }

    void setIntValueForKey(final String key, final int value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        if (editor.commit()) {
            DebugLog.i(TAG, "putIntValueForKey: key = " + key + ": value = " + value + " was successful");
        } else {
            DebugLog.e(TAG, "SEVERE: putIntValueForKey: key = " + key + ": value = " + value + " was unsuccessful");
        }
    }

    /**
     * Removes the key, so later string reads of it return null again.
     */
    void removeEntryForKey(final String key) {
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        if (editor.commit()) {
            DebugLog.i(TAG, "removeEntryForKey: key = " + key + " was successful");
        } else {
            DebugLog.e(TAG, "SEVERE: removeEntryForKey: key = " + key + " was unsuccessful");
        }
    }

    @Override
    public String getSyncDesc() {
        // Loads the string resource through the stored application context.
        return context.getString(R.string.retrieving_account_information_);
    }

    @Override
    public WeblockerRequest jsonForSendRequest() {
        DebugLog.i(TAG, "jsonForSendRequest()");
        JsonObject payload = null;

        String date_from = getLastSyncDateForAccount();
        DebugLog.i(TAG, "Last Sync Date for Account = " + date_from);
        // The date string comes from getLastSyncDateForAccount, which falls back to the epoch, so
        // the string passed here is never null.
        Date last_sync_date_for_account_utc = DateUtil.dateFromUTCDateTimeString(date_from);
        DebugLog.i(TAG, "Last Sync Date for Account after utility = " + last_sync_date_for_account_utc.toString());

        //Check if there has been a change to Profile information to send to the server
        boolean profile_changed_since_last_sync_date = Profile.getInstance(context).hasProfileDataChangedSinceSyncDate(last_sync_date_for_account_utc);
        DebugLog.i(TAG, "Has profile changed: " + profile_changed_since_last_sync_date);
        if (profile_changed_since_last_sync_date) {
            payload = Profile.getInstance(context).getProfileDataForSync();
        }

        AccountRequest accountRequest = new AccountRequest();
        // The four cases are: no profile and no token returns null; token only sends just the
        // token; profile and token send both; profile only sends just the profile.
        if (payload == null) {
            //No Profile data; only the Device Push Token is sent
            if (getPushRegistrationToken() != null) {
                // The second getPushRegistrationToken call reads the preferences cache, because
                // the first call either found the token there or stored it.
                accountRequest.setAccountData("device_push_token", getPushRegistrationToken());
                return accountRequest;
            } else {
                //Nothing to send to server
                return null;
            }
        } else {
            if (getPushRegistrationToken() != null) {
                //Device Push Token to update on server
                accountRequest.setAccountData("profile", payload);
                accountRequest.setAccountData("device_push_token", getPushRegistrationToken());
            } else {
                //Profile data to send to server
                accountRequest.setAccountData("profile", payload);
            }
        }
        return accountRequest;
    }

    /**
     * Handles the server's reply to an account update.
     *
     * @param response JSONObject
     */
    @Override
    public void responseFromSend(JSONObject response) {
        DebugLog.i(TAG, "responsefromSend()");

        if (response.has("error")) {
            JSONObject errorObject = JSONUtils.getJSONObject(response, "error");
            String errorCode = JSONUtils.getString(errorObject, "code");
            String errorMessage = JSONUtils.getString(errorObject, "message");
            DebugLog.e(TAG, String.format("Error: Code = %s, Message = %s", errorCode, errorMessage));
        } else {
            String sync_date = JSONUtils.getString(response, "syncDate");
            DebugLog.i(TAG, "SyncDate from server in utc string: " + sync_date);
            Date sync_date_utc = DateUtil.dateFromUTCDateTimeString(sync_date);
            DebugLog.i(TAG, "SyncDate from server after dateutil: " + sync_date_utc.toString());

            setLastSyncDateForAccount(sync_date);
            Profile.getInstance(context).setProfileDataChangeDate(sync_date_utc);
            // Runs only on the success path, after both dates above have been stored.
            AppPreferencesSync.onSendCustomAppPreferences();
        }
    }

    @Override
    public void responseFromGet(final JSONObject response) {
        DebugLog.i(TAG, "responseFromGet(): " + JSONUtils.toString(response, 3));
        if (response.has("error")) {
            JSONObject errorObject = JSONUtils.getJSONObject(response, "error");
            String errorCode = JSONUtils.getString(errorObject, "code");
            String errorMessage = JSONUtils.getString(errorObject, "message");
            DebugLog.e(TAG, String.format("Error: Code = %s, Message = %s", errorCode, errorMessage));
        } else {
            DebugLog.i(TAG, "getAccountInfo() successful");
            JSONObject accountObject = JSONUtils.getJSONObject(response, "account");
            // Requires at least two fields, so an account object holding a single key is ignored
            // entirely.
            if (accountObject != null && accountObject.length() > 1) {
                DebugLog.i(TAG, "account: " + JSONUtils.getString(accountObject, "login"));
                String sync_date = JSONUtils.getString(response, "syncDate");
                DebugLog.i(TAG, "SyncDate from server in utc string: " + sync_date);
                Date sync_date_utc = DateUtil.dateFromUTCDateTimeString(sync_date);
                DebugLog.i(TAG, "SyncDate from server after dateutil: " + sync_date_utc.toString());

                String confirmed = JSONUtils.getString(accountObject, "confirmed");
                // The comparison is case-insensitive, so "true" and "TRUE" both confirm. Locale.US
                // keeps the upper-casing stable in locales with unusual casing rules. No value
                // here can clear confirmation.
                if (confirmed != null
                        && confirmed.toUpperCase(Locale.US).equals("TRUE")) {
                    setRegistrationConfirmed();
                    DebugLog.i(TAG, "setting user's registration as confirmed.");
                }
                String email = JSONUtils.getString(accountObject, "email");
                // Email is stored only if it is non-empty, while the ID, login and first-run date
                // below are stored whenever they are non-null, even if empty.
                if (null != email && email.length() > 0) {
                    setEmail(email);
                    DebugLog.i(TAG, "updating user's email.");
                }
                String account_id = JSONUtils.getString(accountObject, "id");
                if (null != account_id) {
                    setAccountId(account_id);
                    DebugLog.i(TAG, "updating user's account id");
                }
                String username = JSONUtils.getString(accountObject, "login");
                if (null != username) {
                    setUsername(username);
                    DebugLog.i(TAG, "updating username");
                }
                String firstRunDate = JSONUtils.getString(accountObject, "firstRunDate");
                if (null != firstRunDate) {
                    setAccountFirstRunDate(firstRunDate);
                    DebugLog.i(TAG, "updating firstRunDate");
                }

                DebugLog.i(TAG, "setting user account last sync date: " + sync_date);
                // The server's string is stored as-is, and getNextDateForAccountSync later parses
                // it as UTC.
                setLastSyncDateForAccount(sync_date);


                JSONObject profileObject = JSONUtils.getJSONObject(accountObject, "profile");
                // Profile data is applied only when the object has fields. Its change date is then
                // set to the server sync instant, so the downloaded values are not sent back as
                // local edits.
                if (null != profileObject && profileObject.length() > 0) {
                    Profile.getInstance(context).updateProfileDataFromSync(profileObject.toString());
                    Profile.getInstance(context).setProfileDataChangeDate(sync_date_utc);
                    DebugLog.i(TAG, "updating user's profile information.");
                }
                //Set the current time zone if the profile has none.
                String timeZone = JSONUtils.getString(profileObject, "timezone");
                // A missing timezone, including when there is no profile object at all, makes
                // Profile fill in the device's current time zone.
                if (timeZone == null) {
                    Profile.getInstance(context).updateProfileWithCurrentTimeZone();
                    DebugLog.i(TAG, "updating user's current time zone.");
                }

                //Custom application preferences handling
                JSONObject appPreferencesJson = JSONUtils.getJSONObject(accountObject, "preferences");
                // The preferences object is passed on as-is, even when the response has none.
                AppPreferencesSync.onGetCustomAppPreferences(appPreferencesJson);

                //Record the time of this full sync
                setLastFullSyncDate(DateUtil.formatDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss"));
            }
        }
    }

    @Override
    public WeblockerRequest jsonForGetRequest() {
        DebugLog.i(TAG, "jsonForGetRequest()");

        AccountRequest accountRequest = new AccountRequest();

        String dateFrom = getNextDateForAccountSync();
        accountRequest.setAccountData("dateFrom", dateFrom);
        return accountRequest;
    }

    @Override
    public <T extends WeblockerRequest> Call<WeblockerResponse<JsonObject>> callObjectForGet(T jsonObject) {
        // The cast requires an AccountRequest, such as the one jsonForGetRequest builds; any other
        // WeblockerRequest subtype throws ClassCastException here.
        return Weblocker.api().getAccount((AccountRequest)jsonObject);
    }

    @Override
    public <T extends WeblockerRequest> Call<WeblockerResponse<JsonObject>> callObjectForSend(T jsonObject) {
        // The same cast rule applies to the body returned by jsonForSendRequest.
        return Weblocker.api().updateAccount((AccountRequest) jsonObject);
    }

    /**
     * Request body whose entries all sit in the single "account" map. Setting the same key twice
     * keeps only the last value.
     */
    public static class AccountRequest extends WeblockerRequest {
        Map<String, Object> account = new HashMap<>();

        public AccountRequest() {
            super();
            account = new HashMap<>();
        }

        public void setAccountData(String key, Object value) {
            account.put(key, value);
        }
    }
}
