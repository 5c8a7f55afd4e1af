/*
 * Saves a cache object as JSON in a named file and reads it back, taking the file name from
 * getName and the Gson type from getType. Both directions build identical Gson settings, so dates
 * written as yyyy-MM-dd'T'HH:mm:ss and complex map keys parse back in the form they were written.
 */
package com.elvalio.app.cache;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public class CacheHandler {


    /**
     * Each cacheable object implements this: getName picks its file, and getType gives Gson the
     * full generic type to write and read.
     */
    public interface GsonCache {
        String getName();

        Type getType();
    }

    private static final String TAG = "CacheHandler";

    public static void archive(Context ctx, GsonCache toWrite) {
        Gson serializer = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .enableComplexMapKeySerialization().create();
        String serialized = serializer.toJson(toWrite, toWrite.getType());
        FileUtil.writeToFile(ctx, toWrite.getName(), serialized);
    }

    /**
     * Returns a plain Object that the caller must cast. Malformed JSON is logged and yields null.
     */
    public static Object unarchive(Context ctx, GsonCache toRead) {
        final Gson parser = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .enableComplexMapKeySerialization().create();
        String serialized = FileUtil.readFromFile(ctx, toRead.getName());
        Object toReturn;
        try {
            toReturn = parser.fromJson(serialized, toRead.getType());
        } catch (JsonSyntaxException e) {
            DebugLog.e(TAG, "JsonSyntaxException: " + e);
            DebugLog.e(TAG, "Cache invalid: returning null, caller will recreate");
            toReturn = null;
        }
        return toReturn;
    }
}
