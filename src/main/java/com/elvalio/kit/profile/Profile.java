/*
 * Keeps the user's profile and app settings in one private SharedPreferences file behind a lazily
 * created singleton, with typed getters that fall back to defaults or derive values: age from
 * birth date, max heart rate from age, VO2 max from age, gender and fitness level, and lactate
 * threshold from max heart rate. Setters write through synchronously with commit(), and most first
 * call setProfileChangedIfValuesDifferent. That method stamps a UTC change time, but only between
 * beginTrackingProfileDataChanges and endTrackingProfileDataChanges.
 * hasProfileDataChangedSinceSyncDate compares that stamp with a sync time, getProfileDataForSync
 * builds the outgoing Gson object, and updateProfileDataFromSync applies an incoming JSON string
 * through the same setters. getInstance(Context) must run before the no-argument getInstance().
 */
package com.elvalio.kit.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.text.format.Time;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.CalculatorUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.TableLookups;
import com.elvalio.kit.util.UnitsUtil;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Profile
{
    private static final String TAG = "Profile";

    /**
     * The single shared instance, created by getInstance(Context) and reset to null by clear().
     */
    private static Profile  profile;

    private Object profileImage;

    // Profile keys
    // ----------------------------------------------------------------------------------------------------

    public static final String TPREF_NAME								= "Name";
    /**
     * These values are the SharedPreferences keys under which each setting is stored, so changing
     * a value leaves data saved under the old key unreachable.
     */
    public static final String TPREF_PHOTO								= "Photo";
    public static final String TPREF_ACTIVITY_MONITOR 					= "activityMonitor";
    public static final String TPREF_UNIT_OF_MEASURE	      			= "UnitOfMeasure";
    public static final String TPREF_LANGUAGE_SETTINGS      			= "LanguageSettings";
    public static final String TPREF_REGISTER							= "Register";
    public static final String TPREF_GENDER   						    = "Gender";
    public static final String TPREF_FITNESS_LEVEL  					= "FitnessLevel";
    public static final String TPREF_FITRANK				  			= "FitRank";
    public static final String TPREF_FITRANKVALUE				  		= "FitRankValue";
    public static final String TPREF_EMAIL_ADDRESS      				= "EmailAddress";
    public static final String TPREF_WEIGHT       						= "Weight";
    public static final String TPREF_WEIGHT_LAST_ENTRY       			= "Weight_LastEntry_date";
    public static final String TPREF_WEIGHT_SOURCE               		= "Weight_SOURCE";
    public static final String TPREF_WEIGHTGOAL  						= "WeightGoal";
    public static final String TPREF_HEIGHT       						= "Height";
    public static final String TPREF_BIRTHDATE 				 			= "BirthDate";
    public static final String TPREF_BMR    							= "BMR";
    public static final String TPREF_CURRENT_TIME_ZONE					= "timezone";
    public static final String TPREF_HEARTRATE_MAX     					= "HeartRateMax";
    public static final String TPREF_HEARTRATE_SITTING     				= "HeartRateSitting";
    public static final String TPREF_HEARTRATE_LAST_ENTRY  				= "HeartRateSitting_LastEntry_date";
    public static final String TPREF_HEARTRATE_SOURCE              		= "HeartRateSitting_Source";
    public static final String TPREF_VO2_MAX					        = "VO2Max";
    public static final String TPREF_LACTATE_THRESHOLD					= "LactateThreshold";
    public static final String TPREF_APP_FIRST_RUN_DATE					= "appfirstrundate";
    public static final String TPREF_ODOMETER                           = "Odometer";
    public static final String TPREF_BLUETOOTH_AUTOOFF                  = "bluetoothAutoOff";
    public static final String TPREF_DAYLIGHT_MODE_ENABLED              = "daylightEnabled";
    public static final String TPREF_POWERFORCADENCE_ENABLED            = "usePowerForCadence";
    public static final String TPREF_FB_ACCESS_TOKEN                    = "access_token";
    public static final String TPREF_FB_ACCESS_EXPIRES                  = "access_expires";
    public static final String TPREF_DEFAULT_HEART_RATE_ZONE_SET_ID     = "HeartRateZoneSetId";
    public static final String TPREF_DEFAULT_POWER_ZONE_SET_ID          = "PowerZoneSecreationDatetId";
    /**
     * Holds the UTC-formatted time of the latest recorded profile change, written only through
     * setProfileDataChangeDate and compared against sync times; it is not a boolean.
     */
    public static final String TPREF_DATA_CHANGED_SINCE_LAST_SYNC       = "hasprofiledatachanged";

    public static final String TPREF_MIM_USER_HAS_OPTED_OUT_OF_HEART_RATE_MONITORING    = "userHasOptedOutOfHeartRateMonitoring";
    public static final String TPREF_MIM_USER_HAS_SEEN_SENSOR_INFORMATION_DIALOG        = "userHasSeenSensorInformationDialog";

    public static final String TPREF_SLEEP_MINUTES                    = "userSleepMinutes";
    public static final String TPREF_SLEEP_QUALITY		= "userSleepQuality";
    public static final String TPREF_SLEEP_LAST_ENTRY  				= "userSleepLastEntry";

    public static final String TPREF_BLOOD_PRESSURE_SYSTOLIC          = "bloodPressureSystolic";
    public static final String TPREF_BLOOD_PRESSURE_DIASTOLIC                    = "bloodPressureDiastolic";
    public static final String TPREF_BLOOD_PRESSURE_LAST_ENTRY                        = "bloodPressureLastEntry";

    /**
     * Name of the SharedPreferences file opened in the constructor; every key in this class lives
     * in this one file.
     */
    public static final String PROFILE_PREFERENCES						= "digifit_profile_file";


    public static final String PROFILE_UNIT_OF_MEASURE_METRIC			= "Metric";
    public static final String PROFILE_UNIT_OF_MEASURE_STANDARD			= "US";

    /**
     * Zone-set ids returned as fallbacks when no default zone set id has been stored; the SPINNING
     * variants are used when AppBuild.isISpinBuild() is true.
     */
    public static final String TARGET_HEART_ZONE_DEFAULT_ID				= "digifit_default_zones";
    public static final String SPINNING_TARGET_HEART_ZONE_DEFAULT_ID	= "SPINNING1";
    public static final String TARGET_SPEED_ZONE_DEFAULT_ID				= "default_speed_zone";
    public static final String TARGET_PACE_ZONE_DEFAULT_ID				= "default_pace_zone";
    public static final String TARGET_POWER_ZONE_DEFAULT_ID				= "default_power_zone";
    public static final String SPINNING_TARGET_SPEED_ZONE_DEFAULT_ID	= "SPINNING_SPEED";
    public static final String SPINNING_TARGET_PACE_ZONE_DEFAULT_ID		= "SPINNING_PACE";
    public static final String SPINNING_TARGET_POWER_ZONE_DEFAULT_ID	= "SPINNING_POWER";

    /**
     * Format pattern whose two %s slots take the account id first and the stored image filename
     * second, in that order.
     */
    public static final String ELVALIO_FIREBASE_PICTURE_URL 			= "https://storage.googleapis.com/image_manager/profile_image/%s/%s";
    /**
     * Format pattern whose single %s slot takes the device id from the account singleton.
     */
    public static final String ELVALIO_PICTURE_URL 					= "https://activity-tracking.appspot.com/rpc/profileimage?deviceId=%s";

    /**
     * Key holding the image filename received from sync; its presence alone is what
     * hasFirebaseImage tests.
     */
    public static final String ACCOUNT_FIREBASE_PROFILE_IMAGE = "firebaseImageName";

    public static final int MINIMUM_AGE                           		= 13;
    public static final int MAXIMUM_AGE                         		= 105;

    public static final float MINIMUM_WEIGHT_KGS                    	= 20f;
    public static final float MAXIMUM_WEIGHT_KGS                        = 400f;

    public static final float MINIMUM_WEIGHT_LBS                    	= 40f;
    public static final float MAXIMUM_WEIGHT_LBS                       	= 800f;

    public static final float MINIMUM_HEIGHT_METERS						= 0.5f;
    public static final float MAXIMUM_HEIGHT_METERS 					= 3.0f;

    public static final int MINIMUM_HEIGHT_FEET							= 1;
    public static final int MAXIMUM_HEIGHT_FEET							= 9;

    public static final float MINIMUM_V02_MAX							= 1.0f;
    public static final float MAXIMUM_V02_MAX							= 100.0f;

    public static final float MINIMUM_MAX_HEART_RATE					= 10.0f;
    public static final float MAXIMUM_MAX_HEART_RATE					= 300.0f;

    public static final float GPS_ACCURACY_FILTER_MINIMUM				= 10f;
    public static final float GPS_ACCURACY_FILTER_MAXIMUM				= 25f;
    private static final float GPS_ACCURACY_FILTER_DEFAULT				= 15f;

    private static final String TPREF_DEFAULT_SYSTEM_LANGUAGE			= "default_system_language";

    // Instance Methods
    // ----------------------------------------------------------------------------------------------------

    private SharedPreferences sp;
    /**
     * Defaults to false, so value comparisons in setProfileChangedIfValuesDifferent do nothing
     * until beginTrackingProfileDataChanges is called. setFitRankInt and
     * updateProfileWithCurrentTimeZone stamp the change date without checking this flag.
     */
    boolean   isTrackingProfileChanges;
    /**
     * Kept only in memory on this instance; it is not written to preferences, so it is null again
     * after the process restarts or clear() replaces the singleton.
     */
    Location  location;


    /**
     * Private so that instances come only from getInstance(Context).
     */
    private Profile(Context context)
    {
        DebugLog.i(TAG, "Initializing user's account");

        sp = context.getSharedPreferences(PROFILE_PREFERENCES, Context.MODE_PRIVATE);

        // Pre-fill essential data
        if (getFirstRunDate() == null) {
            DebugLog.i(TAG, "Setting first run date to profile for Create Account");
            // Runs only when no first-run date is stored, which includes the first construction
            // after clear() wiped the file. It guarantees one entry exists, which hasData depends
            // on.
            setFirstRunDate(DateUtil.formatDateUTC(new Date()));
        }
    }

    /**
     * Only the context of the first call is used; later calls return the existing instance and
     * ignore their argument, and the instance is not synchronized.
     */
    public static Profile getInstance(Context context) {
        if (profile == null) {
            profile = new Profile(context);
        }
        return profile;
    }

    /**
     * Throws instead of creating an instance, because no context is available here to open the
     * preferences file.
     */
    public static Profile getInstance() {
        if (profile == null) {
            throw new RuntimeException("Profile instance does not exist. Be sure to call getInstance(Context) with a proper context first!");
        }
        return profile;
    }

    /**
     * Picks a URL in fixed precedence: a 400x400 picture from
     * com.facebook.Profile.getCurrentProfile() if one exists, else the stored image filename
     * combined with the account id, else a URL built from the device id. The result is therefore
     * never null.
     */
    public static String getProfileImageUrl () {
        String profileImageUrl = null;
        com.facebook.Profile mProfile = com.facebook.Profile.getCurrentProfile();
        if(mProfile != null) {
            // retrieve facebook pic url
            profileImageUrl = mProfile.getProfilePictureUri(400, 400).toString();
        }

        // retrieve firebase pic url
        if (profileImageUrl == null && Profile.getInstance(ElvalioApplication.get()).hasFirebaseImage()) {
            // Reached only when no social profile picture was found and a filename is stored; an
            // empty stored filename still produces a URL.
            String imageName = Profile.getInstance(ElvalioApplication.get()).getFirebaseImageFilename();
            profileImageUrl = String.format(ELVALIO_FIREBASE_PICTURE_URL,
                ElvalioAccount.getInstance(ElvalioApplication.get()).getAccountId(),
                imageName);
        }

        // fall back to the picture url for this device
        if (profileImageUrl == null) {
            profileImageUrl = String.format(ELVALIO_PICTURE_URL,
                ElvalioAccount.getInstance(ElvalioApplication.get()).getDeviceId());
        }

        return profileImageUrl;
    }

    public static void invalidateProfileImageCache() {
        // Picasso evicts the cached image for whichever URL getProfileImageUrl resolves at the
        // moment of the call.
        Picasso.get().invalidate(getProfileImageUrl());
    }

    public void clear() {
        if (profile != null) {
            // Dropping the static reference makes the next getInstance(Context) build a fresh
            // instance, which re-seeds the first-run date in the now empty file; this object keeps
            // its own preferences handle.
            profile = null;
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            editor.apply();
            editor.commit();
        }
    }

    public String getActivityMonitor() {
        // Absent and empty values are both normalised to "" and written back, so this getter can
        // perform a commit as a side effect.
        String m = getStringValueForKey(TPREF_ACTIVITY_MONITOR);
        if (m == null || m.equals("")) {
            m = "";
            setStringValueForKey(TPREF_ACTIVITY_MONITOR, m);
        }

        return m;
    }

    public void setActivityMonitor(String m) {

        setProfileChangedIfValuesDifferent(getActivityMonitor(), m);

        setStringValueForKey(TPREF_ACTIVITY_MONITOR, m);
    }

    public String getUnitOfMeasure() {
        // Absent or empty falls back to "US", matching isUnitOfMeasureStandard; any stored value
        // is returned unchanged.
        String u = getStringValueForKey(TPREF_UNIT_OF_MEASURE);
        if (u == null || u.equals("")) {
            u = PROFILE_UNIT_OF_MEASURE_STANDARD;
        }

        return u;
    }

    public void setUnitOfMeasure(String u) {
        setProfileChangedIfValuesDifferent(getUnitOfMeasure(), u);
        setStringValueForKey(TPREF_UNIT_OF_MEASURE, u);
    }

    public String getLanguageSettings() {
        String language = getStringValueForKey(TPREF_LANGUAGE_SETTINGS);
        // Only a missing key triggers the device default; a stored empty string is returned as is.
        if (language == null) {
            language = getDeviceDefaultLanguage();
        }
        return language;
    }

    public void setLanguageSettings(String language) {
        setProfileChangedIfValuesDifferent(getLanguageSettings(), language);
        setStringValueForKey(TPREF_LANGUAGE_SETTINGS, language);
    }

    public Location getLastLocation() {
        return location;
    }

    public void setLastLocation(Location location) {
        this.location = location;
    }

    public String getCurrentTimeZone() {
        return getStringValueForKey(TPREF_CURRENT_TIME_ZONE);
    }

    public void setCurrentTimeZone(String timeZone) {
        setProfileChangedIfValuesDifferent(getCurrentTimeZone(), timeZone);
        setStringValueForKey(TPREF_CURRENT_TIME_ZONE, timeZone);
    }

    /**
     * Stamps the change date unconditionally, ignoring isTrackingProfileChanges, then stores the
     * device time zone id directly without a value comparison. Each call therefore marks the
     * profile as changed.
     */
    public void updateProfileWithCurrentTimeZone() {
        setProfileDataChangeDate(getProfileNextDataChangedDate());
        String currentTimeZone = Time.getCurrentTimezone();
        DebugLog.i(TAG, currentTimeZone);
        setStringValueForKey(TPREF_CURRENT_TIME_ZONE, currentTimeZone);
    }

    public boolean isUnitOfMeasureStandard() {
        // Only an absent, empty or exact "US" value counts as standard; "Metric" and any other
        // text give false.
        String u = getStringValueForKey(TPREF_UNIT_OF_MEASURE);
        if (u == null || u.equals("")) {
            return true;
        } else if (u.equals(PROFILE_UNIT_OF_MEASURE_STANDARD)) {
            return true;
        } else {
            return false;
        }
    }

    public String getName() {
        // Like getActivityMonitor, a missing or empty name is written back as "", so calling it
        // can commit.
        String n = getStringValueForKey(TPREF_NAME);
        if (n == null || n.equals("")) {
            n = "";
            setStringValueForKey(TPREF_NAME, n);
        }

        return n;
    }

    public void setName(String n) {

        setProfileChangedIfValuesDifferent(getName(), n);

        setStringValueForKey(TPREF_NAME, n);
    }

    public String getGender() {
        String s = getStringValueForKey(TPREF_GENDER);
        // Falls back to "Male" without storing it, so a setter comparing against this getter sees
        // no change when "Male" is set on an empty profile.
        if (s == null || s.equals("")) {
            s = "Male";
        }

        return s;
    }

    public void setGender(String g) {
        setProfileChangedIfValuesDifferent(getGender(), g);
        setStringValueForKey(TPREF_GENDER, g);
    }

    public boolean isFemale() {
        // Only the exact string "Male" counts as male; any other stored text, including different
        // casing, makes this return true.
        String g = getGender();
        if (g.equals("Male")) {
            return false;
        } else {
            return true;
        }
    }

    public String getFitnessLevel() {
        // Default level is the string "5" and is not persisted.
        String s = getStringValueForKey(TPREF_FITNESS_LEVEL);
        if (s == null || s.equals("")) {
            s = "5";
        }

        DebugLog.i(TAG, "getFitnessLevel(): " + s);

        return s;
    }

    public void setFitnessLevel(String level) {
        DebugLog.i(TAG, "setFitnessLevel()" + level);
        setProfileChangedIfValuesDifferent(getFitnessLevel(), level);
        setStringValueForKey(TPREF_FITNESS_LEVEL, level);
    }

    /**
     * Parses at most the first two characters after the chop below. For example "7 x" becomes "7 "
     * and trims to "7", "10 x" becomes "10", and "5" stays "5". A three-digit value such as "100"
     * becomes "10", and unparseable text gives 5.
     */
    public int getFitnessLevelInt() {
        int level = 5;
        String s = getFitnessLevel();
        if (s == null || s.equals("")) {
            level = 5;
        } else {
            try {
                // chop off the name of the level, we just want the number
                if (s.length() > 2) {
                    s = s.substring(0, 2).trim();
                }

                level = Integer.parseInt(s);
            } catch (NumberFormatException nfe) {
                DebugLog.e(TAG, "Error parsing int from string: " + s);
                level = 5;
            }
        }

        DebugLog.i(TAG, "getFitnessLevelInt(): " + level);

        return level;
    }

    public String getFitRank() {
        return getStringValueForKey(TPREF_FITRANK);
    }

    public void setFitRank(String rank) {

        setProfileChangedIfValuesDifferent(getFitRank(), rank);

        setStringValueForKey(TPREF_FITRANK, rank);
    }

    public int getFitRankInt() {
        // Reads the separate numeric key, not the FitRank string; 50 is returned when it is absent
        // or unparseable.
        String s = getStringValueForKey(TPREF_FITRANKVALUE);
        int rank = 50;
        if (null != s) {
            try {
                rank = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                DebugLog.e(TAG, "NumberFormatException: " + e);
            }
        }

        return rank;
    }

    /**
     * Compares as integers and stamps the change date directly when they differ, without checking
     * isTrackingProfileChanges, then stores the value as a decimal string.
     */
    public void setFitRankInt(int fr) {

        int existingFitRank = getFitRankInt();

        if (existingFitRank != fr) {
            setProfileDataChangeDate(getProfileNextDataChangedDate());
        }

        setStringValueForKey(TPREF_FITRANKVALUE, "" + fr);
    }

    public String getEmailAddress() {
        String e = getStringValueForKey(TPREF_EMAIL_ADDRESS);
        if (e == null || e.equals("")) {
            e = "";
        }

        return e;
    }

    public void setEmailAddress(String e) {

        setProfileChangedIfValuesDifferent(getEmailAddress(), e);

        setStringValueForKey(TPREF_EMAIL_ADDRESS, e);
    }

    public String getWeight() {
        // check for a raw string value
        String w = getStringValueForKey(TPREF_WEIGHT);
        if (w == null || w.equals("")) {
            w = "170"; // default lbs
        }

        return w;
    }

    public String getWeightLastEntry() {
        String s = getStringValueForKey(TPREF_WEIGHT_LAST_ENTRY);
        if (s == null || s.equals(""))
            s = "";

        return s;
    }

    public String getWeightSource() {
        // Defaults to "Manual" when no source has been recorded.
        String s = getStringValueForKey(TPREF_WEIGHT_SOURCE);
        if (s == null || s.equals(""))
            s = "Manual";

        return s;
    }

    public void setWeight(String _w) {

        DebugLog.i(TAG, "setWeight: " + _w);

        setProfileChangedIfValuesDifferent(getWeight(), _w);

        setStringValueForKey(TPREF_WEIGHT, _w);
    }

    /**
     * Only the weight value takes part in change detection; date and source are written without
     * comparison.
     */
    public void setWeightData(String _w, String date, String source) {

        DebugLog.i(TAG, "setWeight: " + _w);

        // note this should just set data change
        setProfileChangedIfValuesDifferent(getWeight(), _w);

        setStringValueForKey(TPREF_WEIGHT, _w);
        setStringValueForKey(TPREF_WEIGHT_LAST_ENTRY, date);
        setStringValueForKey(TPREF_WEIGHT_SOURCE, source);
    }

    public float getWeightInLbs() {
        return StringUtil.stringToFloat(getWeight());
    }

    /**
     * Converts through UnitsUtil.poundsToKilograms, so it assumes the stored weight is in pounds
     * whatever getUnitOfMeasure returns.
     */
    public float getWeightInKgs() {
        float pounds = StringUtil.stringToFloat(getWeight());

        float kilograms = UnitsUtil.poundsToKilograms(pounds);

        return kilograms;
    }

    public String getWeightGoal() {
        String w = getStringValueForKey(TPREF_WEIGHTGOAL);
        if (w == null || w.equals("")) {
            w = "150";
        }

        return w;
    }

    public void setWeightGoal(String w) {
        setProfileChangedIfValuesDifferent(getWeightGoal(), w);
        setStringValueForKey(TPREF_WEIGHTGOAL, w);
    }

    public String getHeight() {
        // Falls back to "70" without storing it; the value is kept as raw text and only
        // getProfileDataForSync reshapes it.
        String h = getStringValueForKey(TPREF_HEIGHT);
        if (h == null || h.equals("")) {
            h = "70";
        }

        return h;
    }

    public void setHeight(String HeightValue) {

        setProfileChangedIfValuesDifferent(getHeight(), HeightValue);
        setStringValueForKey(TPREF_HEIGHT, HeightValue);
    }

    public String getBirthDate() {
        String b = getStringValueForKey(TPREF_BIRTHDATE);
        if (b == null || b.equals("")) {
            b = "1958-01-05T08:00:00";
        }

        // A date-only value in yyyy-MM-dd form is 10 characters, so it gets "T00:00:00" appended
        // to match the pattern getAge parses.
        if (b.length() < 11) {
            // date-only values get a time appended
            b += "T00:00:00";
        }

        return b;
    }

    public void setBirthDate(String b) {
        setProfileChangedIfValuesDifferent(getBirthDate(), b);
        setStringValueForKey(TPREF_BIRTHDATE, b);
    }

    /**
     * Computes whole years as the year difference, minus one if this year's birthday has not yet
     * been reached by month, or by day within the same month. For example, a birth month and day
     * of index 5, day 20, with today at index 5, day 10, gives cYear - bYear - 1.
     */
    public int getAge() {
        int age = -1;

        String strBdate = getBirthDate();

        if (strBdate != null) {
            Date d = DateUtil.dateFromString(strBdate, "yyyy-MM-dd'T'HH:mm:ss");
            Calendar bCal = Calendar.getInstance();
            bCal.setTime(d);

            int bYear = bCal.get(Calendar.YEAR);
            int bMonth = bCal.get(Calendar.MONTH);

            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());

            int cYear = cal.get(Calendar.YEAR);
            int cMonth = cal.get(Calendar.MONTH);

            age = cYear - bYear;
            if (bMonth > cMonth)
                --age;
            else if (bMonth == cMonth) {
                int bDay = bCal.get(Calendar.DAY_OF_MONTH);
                int cDay = cal.get(Calendar.DAY_OF_MONTH);

                if (bDay > cDay)
                    --age;
            }

            DebugLog.i(TAG, "getAge(): " + age);
        } else {
            DebugLog.i(TAG, "getAge(): age not found");
        }

        return age;
    }

    public float getBMR() {
        // 1500 is used only when the key is missing; any stored text, including empty, goes
        // through StringUtil.stringToFloat.
        float bmr = 1500f;

        String s = getStringValueForKey(TPREF_BMR);
        if (s != null) {
            bmr = StringUtil.stringToFloat(s);
        }

        return bmr;
    }

    public void setBMR(String bmr) {

        // Compares against the raw stored value, not the 1500 default, so the first set on an
        // empty profile always counts as a change while tracking.
        String s = getStringValueForKey(TPREF_BMR);

        setProfileChangedIfValuesDifferent(s, bmr);

        setStringValueForKey(TPREF_BMR, bmr);
    }

    public float getOdometer() {
        float odometer = 0f;

        // Zero is returned when no value is stored; getProfileDataForSync omits the odometer
        // unless this is above zero.
        String s = getStringValueForKey(TPREF_ODOMETER);
        if (s != null) {
            odometer = StringUtil.stringToFloat(s);
        }

        return odometer;
    }

    public void setOdometer(String odometer) {

        String s = getStringValueForKey(TPREF_ODOMETER);

        setProfileChangedIfValuesDifferent(s, odometer);

        setStringValueForKey(TPREF_ODOMETER, odometer);
    }

    public String getHeartRateMax() {
        String s = getStringValueForKey(TPREF_HEARTRATE_MAX);
        // When nothing is stored, the value is derived from age by CalculatorUtil.getMaxHr and
        // truncated to an int string without being saved; it stays null only if getAge returns -1.
        if (s == null || s.equals("")) { //* if it's not in there then we'll need to calculate it
            int age = getAge();
            if (age != -1) {
                float max = CalculatorUtil.getMaxHr(age);
                s = Integer.toString((int) max);
            }
        }

        return s;
    }

    public void setHeartRateMax(String max) {

        // Compares against the raw stored value rather than the derived one, so storing a value
        // equal to the derived max still counts as a change.
        setProfileChangedIfValuesDifferent(getStringValueForKey(TPREF_HEARTRATE_MAX), max);

        setStringValueForKey(TPREF_HEARTRATE_MAX, max);
    }

    public int getHeartRateMaxInt() {
        String s = getHeartRateMax();
        int max = 0;
        // 166 is used only when getHeartRateMax yields null or empty. Unparseable stored text is
        // replaced by the age-derived value, which is written back through setHeartRateMax.
        if (s == null || s.equals("")) {
            max = 166;
        } else {
            try {
                max = Integer.parseInt(s);
            } catch (NumberFormatException nfe) {
                int age = getAge();
                max = (int) CalculatorUtil.getMaxHr(age);
                setHeartRateMax(String.format("%d", max));
            }
        }

        return max;
    }

    // ------------------------------------------------------------------------//
    // Heart Rate Sitting

    public String getHeartRateSitting() {
        // Returns null when nothing is stored; there is no derived fallback for resting heart
        // rate.
        String s = getStringValueForKey(TPREF_HEARTRATE_SITTING);

        DebugLog.i(TAG, "getHeartRateSitting(): " + s);

        return s;
    }

    public String getHeartRateSittingLastEntryDate() {
        String s = getStringValueForKey(TPREF_HEARTRATE_LAST_ENTRY);

        DebugLog.i(TAG, "getHeartRateSitting(): " + s);

        return s;
    }

    public String getHeartRateSittingSource() {
        String s = getStringValueForKey(TPREF_HEARTRATE_SOURCE);

        DebugLog.i(TAG, "getHeartRateSitting(): " + s);

        return s;
    }

    public void setHeartRateSitting(String heartRate) {

        setProfileChangedIfValuesDifferent(getStringValueForKey(TPREF_HEARTRATE_SITTING), heartRate);

        setStringValueForKey(TPREF_HEARTRATE_SITTING, heartRate);
    }

    public void setHeartRateSittingData(String heartRate, String date, String source) {

        setProfileChangedIfValuesDifferent(getStringValueForKey(TPREF_HEARTRATE_SITTING), heartRate);

        setStringValueForKey(TPREF_HEARTRATE_SITTING, heartRate);
        setStringValueForKey(TPREF_HEARTRATE_LAST_ENTRY, date);
        setStringValueForKey(TPREF_HEARTRATE_SOURCE, source);
    }

    /**
     * Returns -1 for absent, empty or unparseable values. Text containing a dot is parsed as float
     * and the int cast truncates, so "62.7" gives 62.
     */
    public int getHeartRateSittingInt() {
        String s = getHeartRateSitting();
        int hr = -1;
        if (s != null && !s.equals("")) {
            if (s.contains(".")) {
                hr = (int) StringUtil.stringToFloat(s);
            } else {
                try {
                    hr = Integer.parseInt(s);
                } catch (NumberFormatException nfe) {
                    hr = -1;
                }
            }
        }

        return hr;
    }

    // ------------------------------------------------------------------------//
    // Max Oxygen Uptake

    public String getVO2Max() {
        // When nothing is stored, the value is looked up from age, gender and fitness level, then
        // formatted but not saved.
        String s = getStringValueForKey(TPREF_VO2_MAX);
        DebugLog.i(TAG, "getVO2Max(): s = " + s);
        if (s == null || s.equals("")) {
            int age = getAge();
            if (age != -1) {
                float v02Max = 0f;
                if (isFemale()) {
                    v02Max = TableLookups.getFemaleV02Max(age, getFitnessLevelInt());
                } else {
                    v02Max = TableLookups.getMaleV02Max(age, getFitnessLevelInt());
                }

                // "%2.0f" rounds to no decimals with a minimum width of two, so 42.6 becomes "43"
                // and 7.2 becomes " 7" with a leading space. Locale.US keeps ASCII digits.
                s = String.format(Locale.US, "%2.0f", v02Max);
                DebugLog.i(TAG, "getVO2Max(): s = " + s);
            }
        }

        return s;
    }

    public void setVO2Max(String v) {

        setProfileChangedIfValuesDifferent(getStringValueForKey(TPREF_VO2_MAX), v);

        setStringValueForKey(TPREF_VO2_MAX, v);
    }


    // ------------------------------------------------------------------------//
    // Lactate Threshold

    public String getLactateThreshold() {
        String s = getStringValueForKey(TPREF_LACTATE_THRESHOLD);
        // Only a missing key triggers the derived value, which is 85% of max heart rate rounded
        // up; 180 gives 153 and 166 gives 142 after ceil(141.1).
        if (s == null) {
            int hrm = getHeartRateMaxInt();
            s = "" + (int) Math.ceil(hrm * .85);
        }

        return s;
    }

    public void setLactateThreshold(String lt) {

        setProfileChangedIfValuesDifferent(getLactateThreshold(), lt);

        setStringValueForKey(TPREF_LACTATE_THRESHOLD, lt);
    }

    public String getFirstRunDate() {
        String frd = getStringValueForKey(TPREF_APP_FIRST_RUN_DATE);

        return frd;
    }

    public void setFirstRunDate(String frd) {
        // this does not count as a profile change for syncing purposes
        setStringValueForKey(TPREF_APP_FIRST_RUN_DATE, frd);
    }

    // ------------------------------------------------------------------------//
    // Bluetooth Settings
    public boolean isBluetoothAutoOffEnabled() {
        // Boolean settings read through this helper default to false when never set.
        return getBoolValueForKey(TPREF_BLUETOOTH_AUTOOFF);
    }

    public void setBluetoothAutoOffEnabled(boolean autoOffEnabled) {

        setBoolValueForKey(TPREF_BLUETOOTH_AUTOOFF, autoOffEnabled);
    }

    public boolean isDaylightEnabled() {

        if (AppBuild.isISpinBuild()) {

            return getBoolValueForKey(TPREF_DAYLIGHT_MODE_ENABLED, false);
        }

        return getBoolValueForKey(TPREF_DAYLIGHT_MODE_ENABLED, false);
    }

    public void setDaylightEnabled(boolean isDaylightEnabled) {

        setBoolValueForKey(TPREF_DAYLIGHT_MODE_ENABLED, isDaylightEnabled);
    }

    // ------------------------------------------------------------------------//
    // Cadence Settings
    public boolean getShouldUsePowerForCadence() {
        return getBoolValueForKey(TPREF_POWERFORCADENCE_ENABLED);
    }

    public void setShouldUsePowerForCadence(boolean shouldUsePowerForCadence) {

        setBoolValueForKey(TPREF_POWERFORCADENCE_ENABLED, shouldUsePowerForCadence);
    }

    // Facebook stuff
    public String getFbAccessToken() {
        return getStringValueForKey(TPREF_FB_ACCESS_TOKEN);
    }

    public void setFbAccessToken(String accessToken) {

        setStringValueForKey(TPREF_FB_ACCESS_TOKEN, accessToken);
    }

    public long getFbExpiresToken() {
        // Stored as a long and read back as 0 when absent.
        return getLongValueForKey(TPREF_FB_ACCESS_EXPIRES);
    }

    public void setFbExpiresToken(long expiresToken) {

        setLongValueForKey(TPREF_FB_ACCESS_EXPIRES, expiresToken);
    }


    // Heart Rate Zones
    public String getDefaultHeartRateZoneSetId() {
        String id = getStringValueForKey(TPREF_DEFAULT_HEART_RATE_ZONE_SET_ID);
        // A missing id falls back to a build-dependent constant that is not written back, so the
        // fallback can differ between builds until an id is stored.
        if (id == null) {
            if (AppBuild.isISpinBuild()) {
                id = SPINNING_TARGET_HEART_ZONE_DEFAULT_ID;
            } else {
                id = TARGET_HEART_ZONE_DEFAULT_ID;
            }
        }

        return id;
    }

    public void setDefaultHeartRateZoneSetId(String id) {

        setStringValueForKey(TPREF_DEFAULT_HEART_RATE_ZONE_SET_ID, id);
    }

    public void checkForDefaultHeartZoneIdChange(String oldId, String newId) {
        String defaultId = getDefaultHeartRateZoneSetId();
        // oldId must be non-null; the default is replaced only when the zone set being renamed is
        // the current default.
        if (oldId.equals(defaultId)) {
            setDefaultHeartRateZoneSetId(newId);
        }
    }

    // Power Zones
    public String getDefaultPowerRateZoneSetId() {
        String id = getStringValueForKey(TPREF_DEFAULT_POWER_ZONE_SET_ID);
        if (id == null) {
            if (AppBuild.isISpinBuild()) {
                id = SPINNING_TARGET_POWER_ZONE_DEFAULT_ID;
            } else {
                id = TARGET_POWER_ZONE_DEFAULT_ID;
            }
        }

        return id;
    }

    public void setDefaultPowerRateZoneSetId(String id) {

        setStringValueForKey(TPREF_DEFAULT_POWER_ZONE_SET_ID, id);
    }

    public void checkForDefaultPowerZoneIdChange(String oldId, String newId) {
        String defaultId = getDefaultPowerRateZoneSetId();
        if (oldId.equals(defaultId)) {
            setDefaultPowerRateZoneSetId(newId);
        }
    }

    // Picture

    public boolean hasFirebaseImage() {
        // True for any stored filename, including an empty string.
        return getStringValueForKey(ACCOUNT_FIREBASE_PROFILE_IMAGE) != null;
    }

    public String getFirebaseImageFilename() {
        return getStringValueForKey(ACCOUNT_FIREBASE_PROFILE_IMAGE);
    }

    public void setFirebaseImageFilename(String imageName) {
        setStringValueForKey(ACCOUNT_FIREBASE_PROFILE_IMAGE, imageName);
    }

    /**
     * Collects the profile through the same getters, so defaulted and derived values such as
     * gender, max heart rate and VO2 max are sent even when never stored. Email address and
     * activity monitor are not included.
     */
    public JsonObject getProfileDataForSync() {
        String val;
        JsonObject jo = new JsonObject();

        val = getName();
        if (val != null)
            jo.addProperty("name", val);

        val = getGender();
        if (val != null)
            jo.addProperty("gender", val);

        val = getFitnessLevel();
        if (val != null)
            jo.addProperty("fitnessLevel", val);

        // Sends the numeric fit rank as a decimal string rather than the FitRank text.
        val = String.format(Locale.US, "%d", getFitRankInt());
        if (val != null)
            jo.addProperty("fitRank", val);

        val = getHeartRateMax();
        if (val != null)
            jo.addProperty("heartRateMax", val);

        val = getHeartRateSitting();
        if (val != null)
            jo.addProperty("heartRateSitting", val);

        val = getVO2Max();
        if (val != null)
            jo.addProperty("vo2Max", val);

        val = getWeight();
        if (val != null)
            jo.addProperty("weight", val);

        val = getWeightGoal();
        if (val != null)
            jo.addProperty("weightGoal", val);

        val = getHeight();
        if (val != null) {
            // In standard units only the part before the first dot is sent, so "70.5" is sent as
            // "70"; metric heights pass through unchanged.
            if (isUnitOfMeasureStandard()) {
                if (val.contains(".")) {
                    String[] components = val.split("\\.");
                    val = components[0];
                }
            }

            jo.addProperty("height", val);
        }

        val = getBirthDate();
        if (val != null)
            jo.addProperty("birthDate", val);

        // Omitted when zero or negative, which includes the case where no odometer is stored.
        float dodo = getOdometer();
        if (dodo > 0f)
            jo.addProperty("odometer", "" + dodo);

        val = getUnitOfMeasure();
        if (val != null)
            jo.addProperty("unitOfMeasure", val);

        // Should just update to current time zone
        updateProfileWithCurrentTimeZone();
        // The call just above rewrites the stored time zone and stamps the change date, so
        // building this payload itself marks the profile as changed.
        val = getCurrentTimeZone();
        if (val != null)
            jo.addProperty("timezone", val);


        val = getLanguageSettings();
        if (val != null)
            jo.addProperty("language", val);

        DebugLog.i(TAG, "getProfileDataForSync()" + jo.toString());
        return jo;
    }

    /**
     * Applies each key that is present through its public setter, so while tracking is on, every
     * differing value stamps a new change date. Time zone and language are not read from the
     * payload.
     */
    public void updateProfileDataFromSync(String jsonObjectString) {
        String val = null;

        DebugLog.i(TAG, "updateProfileFromSync: " + jsonObjectString);

        JSONObject jo = JSONUtils.getJSONObjectFromString(jsonObjectString);

        val = JSONUtils.getString(jo, "has_image");
        // The image filename is stored only when has_image reads "true" in any letter case.
        if (val != null && val.toUpperCase(Locale.US).equals("TRUE")) {
            val = JSONUtils.getString(jo, "image_filename");
            setFirebaseImageFilename(val);
        }

        val = JSONUtils.getString(jo, "name");
        if (val != null) {
            setName(val);
        }

        val = JSONUtils.getString(jo, "gender");
        if (val != null) {
            setGender(val);
        }

        val = JSONUtils.getString(jo, "fitRank");
        if (val != null) {
            try {
                int rank = Integer.parseInt(val);
                setFitRankInt(rank);
            } catch (NumberFormatException nfe) {
                DebugLog.e(TAG, "Error parsing fit rank: " + nfe);
            } finally {
                // Runs whether or not parsing succeeded, so the FitRank text always takes the raw
                // value while the numeric rank keeps its old value on a parse failure.
                setFitRank(val);
            }
        }

        val = JSONUtils.getString(jo, "fitnessLevel");
        if (val != null) {
            setFitnessLevel(val.trim());
        }

        val = JSONUtils.getString(jo, "emailAddress");
        if (val != null) {
            setEmailAddress(val);
        }

        val = JSONUtils.getString(jo, "heartRateMax");
        if (val != null) {
            setHeartRateMax(val.trim());
        }

        val = JSONUtils.getString(jo, "heartRateSitting");
        if (val != null) {
            setHeartRateSitting(val.trim());
        }

        val = JSONUtils.getString(jo, "vo2Max");
        if (val != null) {
            setVO2Max(val.trim());
        }

        val = JSONUtils.getString(jo, "weight");
        if (val != null) {
            setWeight(val.trim());
        }

        val = JSONUtils.getString(jo, "weightGoal");
        if (val != null) {
            setWeightGoal(val.trim());
        }

        val = JSONUtils.getString(jo, "height");
        if (val != null) {
            setHeight(val.trim());
        }

        val = JSONUtils.getString(jo, "birthDate");
        if (val != null) {
            setBirthDate(val);
        }

        val = JSONUtils.getString(jo, "odometer");
        if (val != null) {
            setOdometer(val.trim());
        }

        val = JSONUtils.getString(jo, "unitOfMeasure");
        if (val != null) {
            setUnitOfMeasure(val);
        }

        val = JSONUtils.getString(jo, "activityMonitor");
        if (val != null) {
            setActivityMonitor(val);
        }
    }

    /**
     * A null sync date reports no change. Otherwise the stored change time must be strictly after
     * the sync date, and a missing change stamp also reports no change.
     */
    public boolean hasProfileDataChangedSinceSyncDate(Date syncDate) {
        boolean hasChanged = false;

        if (null == syncDate) {
            return hasChanged;
        }

        DebugLog.i(TAG, "hasProfileDataChangedSinceSyncDate()");

        String strDataChangedDate = getStringValueForKey(TPREF_DATA_CHANGED_SINCE_LAST_SYNC);
        if (strDataChangedDate != null) {
            Date dataChangedDate = DateUtil.dateFromUTCDateTimeString(strDataChangedDate);

            int compareResult = dataChangedDate.compareTo(syncDate);
            DebugLog.i(TAG, "Comparing: " + dataChangedDate.toString() + " to " + syncDate.toString());

            if (compareResult > 0) {
                hasChanged = true;
            }
        }

        return hasChanged;
    }

    /*
     * Gets a date 1 second after the last changed data date. This is so that the
     * data changed date check whereas a profile syncToProfile occurring will not
     * potentially clear an profile change due to the date falling <= to the update
     * time.
	 */
    public Date getProfileNextDataChangedDate() {
        DebugLog.i(TAG, "getProfileNextDataChangedDate()");
        // Starts from the current UTC time. If the last stored change is at or after it, for
        // example stored at T+5s and now T+5s, the result is T+6s, so each new stamp is strictly
        // later than the previous one.
        Date nextDataChangedDate = DateUtil.dateUTC();

        String strDataChangedDate = getStringValueForKey(TPREF_DATA_CHANGED_SINCE_LAST_SYNC);
        if (strDataChangedDate != null) {
            Date dataChangedDate = DateUtil.dateFromUTCDateTimeString(strDataChangedDate);

            int compareResult = nextDataChangedDate.compareTo(dataChangedDate);
            DebugLog.i(TAG, "Comparing: " + nextDataChangedDate.toString() + " to " + dataChangedDate.toString());

            if (compareResult <= 0) {
                nextDataChangedDate = DateUtil.addTimeInterval(dataChangedDate, 1000L);
            }
        }

        return nextDataChangedDate;
    }

    public void setProfileDataChangeDate(Date theDate) {
        DebugLog.i(TAG, "setProfileDataChangeDate()");

        // Overwrites the previous stamp without comparing, so callers wanting monotonic stamps
        // pass getProfileNextDataChangedDate().
        setStringValueForKey(TPREF_DATA_CHANGED_SINCE_LAST_SYNC, DateUtil.formatDateUTC(theDate));
    }

    /**
     * Null and null count as equal, null against any string, including "", counts as different,
     * and otherwise String.equals decides. Only a difference stamps a new change date.
     */
    public void setProfileChangedIfValuesDifferent(String value1, String value2) {
        if (!isTrackingProfileChanges)
            return;

        boolean valuesAreDifferent = false;

        if (value1 != null && value2 == null) {
            valuesAreDifferent = true;
        } else if (value1 == null && value2 != null) {
            valuesAreDifferent = true;
        }

        if (value1 != null && value2 != null) {
            if (!value1.equals(value2)) {
                valuesAreDifferent = true;
            }
        }

        if (valuesAreDifferent) {
            DebugLog.i(TAG, "setProfileChangedIfValuesDifferent: Values are different");
            setProfileDataChangeDate(getProfileNextDataChangedDate());
        }
    }

    /**
     * Callers wrap user-driven or sync-driven edits between this and endTrackingProfileDataChanges
     * so that only those edits count as profile changes.
     */
    public void beginTrackingProfileDataChanges() {
        isTrackingProfileChanges = true;
    }

    public void endTrackingProfileDataChanges() {
        isTrackingProfileChanges = false;
    }

    public String getStringValueForKey(String key) {
        return sp.getString(key, null);
    }

    /**
     * commit() writes synchronously and returns whether the write succeeded; a failure is only
     * logged, and the caller is not told.
     */
    private void setStringValueForKey(String key, String value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        boolean isStored = editor.commit();
        if (isStored) {
            DebugLog.i(TAG, "putStringValueForKey: key = " + key + ": value = " + value + " was successful");
        } else {
            DebugLog.e(TAG,"SEVERE: putStringValueForKey: key = " + key + ": value = " + value + " was unsuccessful");
        }
    }

    private boolean getBoolValueForKey(String key) {
        // Missing boolean keys read as false.
        return sp.getBoolean(key, false);
    }

    private boolean getBoolValueForKey(String key, boolean defaultValue) {
        return sp.getBoolean(key, defaultValue);
    }

    private void setBoolValueForKey(String key, boolean value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        boolean isStored = editor.commit();
        if (isStored) {
            DebugLog.i(TAG, "putBoolValueForKey: key = " + key + ": value = " + value + " was successful");
        } else {
            DebugLog.e(TAG,"SEVERE: putBoolValueForKey: key = " + key + ": value = " + value + " was unsuccessful");
        }
    }

    private float getFloatValueForKey(String key) {
        return sp.getFloat(key, 0.0f);
    }

    private void setFloatValueForKey(String key, float value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat(key, value);
        boolean isStored = editor.commit();
        if (isStored) {
            DebugLog.i(TAG, "putFloatValueForKey: key = " + key + ": value = " + value + " was successful");
        } else {
            DebugLog.e(TAG,"SEVERE: putFloatValueForKey: key = " + key + ": value = " + value + " was unsuccessful");
        }
    }

    private long getLongValueForKey(String key) {
        return sp.getLong(key, 0L);
    }

    private void setLongValueForKey(String key, long value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        boolean isStored = editor.commit();
        if (isStored) {
            DebugLog.i(TAG, "putLongValueForKey: key = " + key + ": value = " + value + " was successful");
        } else {
            DebugLog.e(TAG,"SEVERE: putLongValueForKey: key = " + key + ": value = " + value + " was unsuccessful");
        }
    }

    /**
     * Package-private removal that uses the same synchronous commit and logging as the setters.
     */
    void removeEntryForKey(String key) {
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        boolean isStored = editor.commit();
        if (isStored) {
            DebugLog.i(TAG, "removeEntryForKey: key = " + key + " was successful");
        } else {
            DebugLog.e(TAG,"SEVERE: removeEntryForKey: key = " + key + " was unsuccessful");
        }
    }

    public boolean hasData() {
        // The constructor always leaves a first-run date in the file, so one entry is the empty
        // state and more than one means some other value has been saved.
        return sp.getAll().size() > 1;
    }

    public boolean userHasSeenSensorInfoDialog() {
        return getBoolValueForKey(TPREF_MIM_USER_HAS_SEEN_SENSOR_INFORMATION_DIALOG);
    }

    public void setUserHasSeenSensorInfoDialog(boolean hasSeenDialog) {
        setBoolValueForKey(TPREF_MIM_USER_HAS_SEEN_SENSOR_INFORMATION_DIALOG, hasSeenDialog);
    }

    public boolean userHasOptedOutOfHeartRateMonitoring() {
        return getBoolValueForKey(TPREF_MIM_USER_HAS_OPTED_OUT_OF_HEART_RATE_MONITORING);
    }

    public void setUserHasOptedOutOfHeartRateMonitoring(boolean userHasOptedOut) {
        setBoolValueForKey(TPREF_MIM_USER_HAS_OPTED_OUT_OF_HEART_RATE_MONITORING, userHasOptedOut);
    }

    /**
     * Sleep values are stored without any change tracking.
     */
    public void setSleepData(String minutes, String status, String date) {
        setStringValueForKey(TPREF_SLEEP_MINUTES, minutes);
        setStringValueForKey(TPREF_SLEEP_QUALITY, status);
        setStringValueForKey(TPREF_SLEEP_LAST_ENTRY, date);
    }

    public String getSleepMinutes() {
        String minutes = getStringValueForKey(TPREF_SLEEP_MINUTES);
        return minutes;
    }

    public String getSleepQuality() {
        String quality = getStringValueForKey(TPREF_SLEEP_QUALITY);
        return quality;
    }

    public String getSleepLastEntry() {
        String date = getStringValueForKey(TPREF_SLEEP_LAST_ENTRY);
        return date;
    }

    /**
     * The first argument goes to the diastolic key and the second to the systolic key; none of the
     * three writes touches the change stamp.
     */
    public void setBloodPressureData(String diastolic, String systolic, String date) {
        setStringValueForKey(TPREF_BLOOD_PRESSURE_SYSTOLIC, systolic);
        setStringValueForKey(TPREF_BLOOD_PRESSURE_DIASTOLIC, diastolic);
        setStringValueForKey(TPREF_BLOOD_PRESSURE_LAST_ENTRY, date);
    }

    public String getBloodPressureData() {
        String systolic = getStringValueForKey(TPREF_BLOOD_PRESSURE_SYSTOLIC);
        String diastolic = getStringValueForKey(TPREF_BLOOD_PRESSURE_DIASTOLIC);

        if(systolic != null && systolic.isEmpty()) systolic = null;
        if(diastolic != null && diastolic.isEmpty()) diastolic = null;
        // Missing or empty parts print as "-", so a stored systolic of 120 with no diastolic gives
        // "120/-", and nothing stored gives "-/-".
        return (systolic == null ? "-" : systolic) + "/" + (diastolic == null ? "-" : diastolic);
    }

    public String getBloodPressureLastEntry() {
        String date = getStringValueForKey(TPREF_BLOOD_PRESSURE_LAST_ENTRY);
        return date;
    }

    // Only return supported languages, defaulting to English
    public String getDeviceDefaultLanguage() {
        // Reads the system-wide configuration rather than the app's resources, so an app-level
        // locale override does not affect it.
        String deviceLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();

        // Any language code outside en, de, fr and es, such as "it", collapses to "en".
        if (!deviceLanguage.equals("en") &&
            !deviceLanguage.equals("de") &&
            !deviceLanguage.equals("fr") &&
            !deviceLanguage.equals("es")) {
            deviceLanguage = "en";
        }


        return deviceLanguage;
    }

    public void setDeviceDefaultLanguage(String language) {
        setStringValueForKey(TPREF_DEFAULT_SYSTEM_LANGUAGE, language);
    }
}
