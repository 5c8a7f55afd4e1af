/*
 * Null-tolerant wrappers over org.json. Each getter catches JSONException and NullPointerException
 * and returns a sentinel (null, false or -1) instead of throwing; most log only the null case. The
 * class also converts objects to and from "key|value" strings, writes "key:value;" strings,
 * compares objects, loads a JSON asset, and turns objects and arrays recursively into Maps and
 * Lists.
 */
package com.elvalio.kit.json;

import android.content.Context;
import android.content.res.AssetManager;

import com.elvalio.kit.development.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    private static final String TAG = "JSONUtils";

    public static void merge(JSONObject toBeAdded, JSONObject additions) {
        try {
            // names() is null for an object with no keys, so empty additions cause a
            // NullPointerException that is caught and logged, and the target stays untouched. Keys
            // in both objects take the value from additions. A failure partway leaves the keys
            // copied before it in place.
            JSONArray names = additions.names();
            for (int i = 0; i < names.length(); i++) {
                String key = names.getString(i);
                Object value = additions.get(key);
                toBeAdded.put(key, value);
            }
        } catch (JSONException e) {
            DebugLog.e(TAG, "JSONException: " + e);
        } catch (NullPointerException e) {
            DebugLog.e(TAG, "NullPointerException: " + e);
        }
    }

    public static JSONObject getJSONObjectFromString(String string) {
        try {
            // Malformed text is logged and makes the method return null.
            return new JSONObject(string);
        } catch (JSONException e) {
            DebugLog.e(TAG, "JSONException: " + e);
        } catch (NullPointerException e) {
            DebugLog.e(TAG, "NullPointerException: " + e);
        }
        return null;
    }

    public static JSONArray getJSONArrayFromString(String string) {
        try {
            // Unlike getJSONObjectFromString, a failure here returns null without logging.
            return new JSONArray(string);
        } catch (JSONException e) {
        } catch (NullPointerException e) {
        }
        return null;
    }

    public static JSONObject getJSONObject(JSONObject object, String name) {
        try {
            // A missing key, or a value that is not an object, returns null without a log entry.
            // Only a null object is logged.
            return object.getJSONObject(name);
        } catch (JSONException e) {
        } catch (NullPointerException e) {
            DebugLog.e(TAG, "NullPointerException: " + e);
        }
        return null;
    }

    public static JSONArray getJSONArray(JSONObject object, String name) {
        try {
            return object.getJSONArray(name);
        } catch (JSONException e) {
            DebugLog.e(TAG, "getJSONArray JSONException: " + e);
        } catch (NullPointerException e) {
            DebugLog.e(TAG, "getJSONArray NullPointerException: " + e);
        }
        return null;
    }

    public static JSONObject getJSONObjectFromArray(JSONArray array, int index) {
        try {
            return array.getJSONObject(index);
        } catch (JSONException e) {
        } catch (NullPointerException e) {
            DebugLog.e(TAG, "NullPointerException: " + e);
        }
        return null;
    }

    public static String getString(JSONObject object, String name) {
        try {
            // A missing key makes get throw, which returns null. A nested object also returns null
            // instead of its text, while other values are coerced, so {"a":5} gives "5" and
            // {"a":{"b":1}} gives null.
            if (object.get(name) instanceof JSONObject) {
                DebugLog.e(TAG, "!!! CAUGHT UNINTENDED DICT WHEN CALLING GET STRING !!!");
                return null;
            }
            return object.getString(name);
        } catch (JSONException e) {
        } catch (NullPointerException e) {
            DebugLog.e(TAG, "NullPointerException: " + e);
        }
        return null;
    }

    public static boolean getBoolean(JSONObject object, String name) {
        try {
            // A missing key returns false, which cannot be told apart from a stored false.
            return object.getBoolean(name);
        } catch (JSONException e) {
        } catch (NullPointerException e) {
            DebugLog.e(TAG, "NullPointerException: " + e);
        }
        return false;
    }

    public static Object getObject(JSONObject object, String name) {
        try {
            return object.get(name);
        } catch (JSONException e) {
        } catch (NullPointerException e) {
            DebugLog.e(TAG, "NullPointerException: " + e);
        }
        // On failure this returns Boolean false rather than null, so a stored false and a missing
        // key look the same.
        return false;
    }

    public static int getInt(JSONObject object, String name) {
        try {
            return object.getInt(name);
        } catch (JSONException e) {
        } catch (NullPointerException e) {
            DebugLog.e(TAG, "NullPointerException: " + e);
        }
        // The -1 sentinel is indistinguishable from a stored -1. The same holds for getFloat,
        // getLong and getDouble.
        return -1;
    }

    public static float getFloat(JSONObject object, String name) {
        try {
            // The double is narrowed to float, so precision beyond float range is lost.
            return (float) object.getDouble(name);
        } catch (JSONException e) {
        } catch (NullPointerException e) {
            DebugLog.e(TAG, "NullPointerException: " + e);
        }
        return -1;
    }

    public static long getLong(JSONObject object, String name) {
        try {
            return object.getLong(name);
        } catch (JSONException e) {
        } catch (NullPointerException e) {
            DebugLog.e(TAG, "NullPointerException: " + e);
        }
        return -1;
    }

    public static double getDouble(JSONObject object, String name) {
        try {
            return object.getDouble(name);
        } catch (JSONException e) {
        } catch (NullPointerException e) {
            DebugLog.e(TAG, "NullPointerException: " + e);
        }
        return -1;
    }

    public static String getString(JSONArray array, int i) {
        try {
            return array.getString(i);
        } catch (JSONException e) {
        } catch (NullPointerException e) {
            DebugLog.e(TAG, "NullPointerException: " + e);
        }
        return null;
    }

    public static Integer getInt(JSONArray array, int i) {
        try {
            // Returns a boxed Integer so that null can signal failure, unlike the JSONObject
            // overload, which returns -1.
            return array.getInt(i);
        } catch (JSONException e) {
        } catch (NullPointerException e) {
            DebugLog.e(TAG, "NullPointerException: " + e);
        }
        return null;
    }

    public static boolean put(JSONObject object, String name, Object value) {
        try {
            // org.json throws JSONException for non-finite numbers such as NaN; in that case this
            // returns false and the object is unchanged.
            object.put(name, value);
            return true;
        } catch (JSONException e) {
        } catch (NullPointerException e) {
            DebugLog.e(TAG, "NullPointerException: " + e);
        }
        return false;
    }

    public static String toString(JSONObject object, int indentFactor) {
        try {
            return object.toString(indentFactor);
        } catch (JSONException e) {
        } catch (NullPointerException e) {
            DebugLog.e(TAG, "NullPointerException: " + e);
        }
        return null;     }

    public static JSONObject getJSONObjectFromResource(Context context, String jsonFileName) {
        AssetManager assetManager = context.getAssets();
        InputStream inputStream;
        try {
            // If the asset cannot be opened, the method returns null right away.
            inputStream = assetManager.open(jsonFileName);
        } catch (IOException e) {
            DebugLog.e(TAG, "IOException: " + e);
            return null;
        }

        JSONObject jsonObject = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // Copies the asset one byte at a time until read returns -1 at end of stream.
            for (int data = inputStream.read(); data != -1; data = inputStream.read()) {
                byteArrayOutputStream.write(data);
            }
        } catch (IOException e) {
            DebugLog.e(TAG, "IOException: " + e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) { }
            }
        }
        // The bytes are decoded with the platform default charset.
        String jsonString = byteArrayOutputStream.toString();

        try {
            // After a read error, whatever bytes were buffered are still parsed. Text that does
            // not parse leaves the result null.
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            DebugLog.e(TAG, "JSONException: " + e);
        }

        return jsonObject;
    }

    public static String getPipeSeparatedString(JSONObject data) {
        if (data==null)
            return null;
        JSONArray keys = data.names();
        // An object with no keys gives null here, not an empty string.
        if (keys==null)
            return null;

        String contentsString = "";
        boolean isFirstKey = true;
        for (int i=0; i<keys.length(); i++) {
            String key = getString(keys, i);
            // Values that are nested objects make getString return null and are skipped, so
            // {"a":"1","b":{"c":2}} gives "a|1".
            String value = getString(data, key);
            if (value==null)
                continue;

            if (isFirstKey) {
                // Only the first pair has no leading pipe, so {"a":"1","b":"2"} gives "a|1|b|2".
                // The output parses back only when no key or value contains "|".
                contentsString += String.format("%s|%s", key, value);
                isFirstKey = false;
            } else {
                contentsString += String.format("|%s|%s", key, value);
            }
        }

        return contentsString;
    }

    public static JSONObject getJSONObjectFromPipeSeparatedString(String string) {
        if (string==null)
            return null;

        // The pipe is escaped because split takes a regular expression. split drops trailing empty
        // strings, so "a|1|b|" yields three parts.
        String[] split = string.split("\\|");
        JSONObject jsonObject = new JSONObject();
        int length = split.length;
        // An odd part count returns null. For example, "a|1|b|" has three parts and "" has one.
        // Keys and values are trimmed and stored as strings, and a repeated key keeps its last
        // value.
        if (length % 2 == 0) {
            for (int i=0; i<length-1; i=i+2) {
                put(jsonObject, split[i].trim(), split[i+1].trim());
            }
        } else {
            jsonObject = null;
        }

        return jsonObject;
    }

    public static String getPunctuationSeparatedString(JSONObject data) {
        if (data==null)
            return null;
        JSONArray keys = data.names();
        if (keys==null)
            return null;

        String contentsString = "";
        boolean isFirstKey = true;
        for (int i=0; i<keys.length(); i++) {
            String key = getString(keys, i);
            String value = getString(data, key);
            if (value==null)
                continue;

            if (isFirstKey) {
                // This is the same walk as getPipeSeparatedString with other separators, so
                // {"a":"1","b":"2"} gives "a:1;b:2".
                contentsString += String.format("%s:%s", key, value);
                isFirstKey = false;
            } else {
                contentsString += String.format(";%s:%s", key, value);
            }
        }
        DebugLog.i(TAG, "contentsString: " + contentsString);
        return contentsString;
    }

    public static boolean jsonObjectsAreEqual(JSONObject objectA, JSONObject objectB) {
       // Two nulls are equal; exactly one null is not.
       if (objectA == null || objectB == null)
           return objectA == objectB;

        String currentKey = null;
        try {
            // Only the keys of objectA are walked. A key that objectB lacks makes get throw and
            // the result is false. Keys that appear only in objectB are never examined.
            Iterator keys = objectA.keys();
            while( keys.hasNext() ) {
                currentKey = (String) keys.next();
                Object valueA = objectA.get(currentKey);
                Object valueB = objectB.get(currentKey);

                // Nested objects are compared recursively, and all other values with equals. An
                // Integer 1 and a Double 1.0 therefore count as different.
                if ( valueA instanceof JSONObject ) {
                    if ( !(valueB instanceof JSONObject) )
                        return false;
                    if ( !jsonObjectsAreEqual((JSONObject) valueA, (JSONObject) valueB) )
                        return false;
                } else {
                    if (valueA==null) {
                        if (valueB==null)
                            continue;
                        else
                            return false;
                    }
                    if ( !valueA.equals(valueB))
                        return false;
                }
            }
        } catch (JSONException e) {
            DebugLog.i(TAG, "jsonException: " + e);
            return false;
        }
        return true;
    }


    public static Map<String, Object> toMap(JSONObject object) {
        // Each value goes through fromJson, so nested objects become Maps, arrays become Lists and
        // JSONObject.NULL becomes null. A key whose get fails is printed and left out.
        Map<String, Object> map = new HashMap();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            try {
                Object value = object.get(key);

                map.put(key, fromJson(value));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    public static List toList(JSONArray array) {
        // Elements are converted the same way as in toMap, and the List keeps the array's order.
        List list = new ArrayList();
        for(int i = 0; i < array.length(); i++) {
            try {
                Object value = array.get(i);
                list.add(fromJson(value));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    private static Object fromJson(Object json) throws JSONException {
        // JSONObject.NULL is a single sentinel object, so an identity check is enough to detect
        // it.
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject) {
            return toMap((JSONObject) json);
        } else if (json instanceof JSONArray) {
            return toList((JSONArray) json);
        } else {
            return json;
        }
    }
}
