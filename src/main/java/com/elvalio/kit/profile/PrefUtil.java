/*
 * Static helpers that read and write single typed values, a Gson-encoded list, or wipe whole
 * files, all in one private shared preferences file (mode 0) unless stated otherwise. Each write
 * goes through an editor and commit(), which saves to disk before returning; the outcome is only
 * logged and the callers receive nothing back. Reads return fixed defaults when a key is absent:
 * null for strings, false for booleans and -1 for longs and ints.
 */
package com.elvalio.kit.profile;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.sensors.CycleTire;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PrefUtil {


    private static final String TAG = "PrefUtil";

    /**
     * commit() runs synchronously on the calling thread, and the logged message includes the key
     * and the value.
     */
    public static void putString(Context context, String key, String value){
        SharedPreferences.Editor editor = context.getSharedPreferences("com.digifit.app", 0).edit();
        editor.putString(key, value);
        if (editor.commit()) {
            DebugLog.i(TAG, "putString: key = " + key + ": value = " + value + " was successful");
        }
        else {
            DebugLog.i(TAG, "putString: key = " + key + ": value = " + value + " was unsuccessful");
        }
    }

    public static String getString(Context context, String key) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.digifit.app", 0);
        // A missing key gives null. A key that was stored under another type throws
        // ClassCastException, as SharedPreferences does for each typed getter.
        return sharedPreferences.getString(key, null);
    }

    public static void putBoolean(Context context, String key, boolean value){
        SharedPreferences.Editor editor = context.getSharedPreferences("com.digifit.app", 0).edit();
        editor.putBoolean(key, value);
        if (editor.commit()) {
            DebugLog.i(TAG, "putBoolean: key = " + key + ": value = " + value + " was successful");
        }
        else {
            DebugLog.i(TAG, "putBoolean: key = " + key + ": value = " + value + " was unsuccessful");
        }
    }

    public static boolean getBoolean(Context context, String key) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.digifit.app", 0);
        // A stored false and a missing key both return false, so callers cannot tell them apart.
        return sharedPreferences.getBoolean(key, false);
    }

    public static void putLong(Context context, String key, long value){
        SharedPreferences.Editor editor = context.getSharedPreferences("com.digifit.app", 0).edit();
        editor.putLong(key, value);
        if (editor.commit()) {
            DebugLog.i(TAG, "putLong: key = " + key + ": value = " + value + " was successful");
        }
        else {
            DebugLog.i(TAG, "putLong: key = " + key + ": value = " + value + " was unsuccessful");
        }
    }

    public static long getLong(Context context, String key) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.digifit.app", 0);
        // The -1 default means a stored value of -1 looks the same as a missing key.
        return sharedPreferences.getLong(key, -1);
    }

    public static void putInt(Context context, String key, int value){
        SharedPreferences.Editor editor = context.getSharedPreferences("com.digifit.app", 0).edit();
        editor.putInt(key, value);
        if (editor.commit()) {
            DebugLog.i(TAG, "putInt: key = " + key + ": value = " + value + " was successful");
        }
        else {
            DebugLog.i(TAG, "putInt: key = " + key + ": value = " + value + " was unsuccessful");
        }
    }

    public static int getInt(Context context, String key) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.digifit.app", 0);
        // The same -1 default as getLong applies here, so a stored -1 cannot be told from a
        // missing key.
        return sharedPreferences.getInt(key, -1);
    }


    public static boolean hasData(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.digifit.app", 0);
        // Counts every entry of any type in the file. For example, three keys give false and a
        // fourth key makes the result true.
        return sharedPreferences.getAll().size() > 3;
    }

    /**
     * Any list type can be written, but getList always decodes as CycleTire. A round trip keeps
     * its shape only when the stored JSON fits that class.
     */
    public static <T> void setList(Context context, String key, List<T> list) {

        Gson gson = new Gson();
        String jsonString = gson.toJson(list);
        SharedPreferences.Editor editor = context.getSharedPreferences("com.digifit.app", 0).edit();
        editor.putString(key, jsonString);
        if (editor.commit()) {
            DebugLog.i(TAG, "putString: key = " + key + ": value = " + jsonString + " was successful");
        }
        else {
            DebugLog.i(TAG, "putString: key = " + key + ": value = " + jsonString + " was unsuccessful");
        }
    }

    public static List<CycleTire> getList(Context context, String key) {
        List<CycleTire> list = new ArrayList<CycleTire>();

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.digifit.app", 0);
        // An empty-string default lets a missing key fall through to the empty list created above.
        String jsonString = sharedPreferences.getString(key, "");

        if (jsonString != null && !jsonString.isEmpty()) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic element type at runtime. Without
            // it Gson would produce maps instead of CycleTire objects.
            Type type = new TypeToken<List<CycleTire>>() {}.getType();
            // Malformed stored JSON makes Gson throw JsonSyntaxException, which propagates out of
            // this method.
            list = gson.fromJson(jsonString, type);
        }
        return list;
    }

    public static void clearData(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.digifit.app", 0).edit();
        // Removes every key in the main file, so hasData returns false afterwards.
        editor.clear();
        if (editor.commit()) {
            DebugLog.i(TAG, "clearData was successful");
        }
        else {
            DebugLog.i(TAG, "clearData was unsuccessful");
        }
    }

    public static void clearDeviceConfigData(Context context){
        // This is a different preferences file, which clearData leaves untouched. The log messages
        // are the same as clearData's.
        SharedPreferences.Editor editor = context.getSharedPreferences("device_config_file", 0).edit();
        editor.clear();
        if (editor.commit()) {
            DebugLog.i(TAG, "clearData was successful");
        }
        else {
            DebugLog.i(TAG, "clearData was unsuccessful");
        }
    }
}
