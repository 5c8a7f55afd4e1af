/*
 * Reads and writes app-private files through the Context, and stores objects as JSON.
 * archiveObjectToFile serializes an object with Gson using the object's own getType and writes it
 * under its getArchiveFileName. unarchiveObjectFromFile reads that same name back and parses it
 * with the same type. The directory helpers resolve folders through Context.getDir and build,
 * delete or filter files inside them. I/O errors are printed rather than thrown, so callers see
 * only an empty or null result.
 */
package com.elvalio.kit.filestorage;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * The archive file name and the reflective Type are used both to write and to read. If either
     * differs between archive and unarchive, the file is not found or is parsed as a different
     * class.
     */
    public interface GsonArchiveObject {
        String getArchiveFileName();
        Type getType();
    }

    public static void writeToFile(Context context, String fileName, String data) {
        // MODE_PRIVATE replaces any existing content of the file rather than appending to it.
        // Try-with-resources closes the stream even when the write fails.
        try (FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            // getBytes uses the platform default charset, which is the same charset the
            // InputStreamReader in readFromFile decodes with.
            outputStream.write(data.getBytes());
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Only the first line of the file is read.
    public static String readFromFile(Context context, String fileName) {
        // A missing file or a read error leaves this as an empty string, while an existing empty
        // file makes readLine return null, so callers can receive either. Gson's default output
        // has no line breaks, so one readLine returns a whole archived document.
        String result = "";
        try (FileInputStream inputStream = context.openFileInput(fileName);
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            result = bufferedReader.readLine();
            inputStream.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void archiveObjectToFile(Context context, GsonArchiveObject gsonArchiveObject) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Maps whose keys are objects are written as arrays of key/value pairs instead of using
        // each key's toString.
        gsonBuilder.enableComplexMapKeySerialization();
        Gson gson = gsonBuilder.create();
        String json = gson.toJson(gsonArchiveObject, gsonArchiveObject.getType());
        FileUtil.writeToFile(context, gsonArchiveObject.getArchiveFileName(), json);
    }

    public static Object unarchiveObjectFromFile(Context context, GsonArchiveObject gsonArchiveObject) {
        Gson gson = new Gson();
        String json = FileUtil.readFromFile(context, gsonArchiveObject.getArchiveFileName());
        // Gson returns null for a null or empty string, so a missing archive yields null rather
        // than an exception. The caller casts the result to the class behind getType.
        return gson.fromJson(json, gsonArchiveObject.getType());
    }

    /**
     * The same dirName must be passed here, to retrieveFile and to the delete helpers so that they
     * all reach one folder.
     */
    public static File retrieveDirectory(Context context, String dirName) {
        // Make sure temp folder exists
        return context.getDir(dirName, Context.MODE_PRIVATE);
    }

    public static File retrieveFile(Context context, String dirName, String fileName) {
        File dirFile = retrieveDirectory(context, dirName);
        // This only builds a File handle and creates nothing on disk. A fileName that contains "/"
        // points into a subfolder.
        return new File(dirFile.getAbsolutePath() + "/" + fileName);
    }

    public static void deleteFile(Context context, String fileName) {
        // This removes the file from the directory used by openFileOutput, which is the one
        // writeToFile writes to, not from a getDir folder.
        context.deleteFile(fileName);
    }

    public static void deleteFile(Context context, String dirName, String fileName) {
        File file = retrieveFile(context, dirName, fileName);
        file.delete();
    }

    public static void deleteFilesInDirectoryContainingSequence(Context context, String dirName, CharSequence charSequence) {
        File dirFile = retrieveDirectory(context, dirName);
        String[] fileNames = dirFile.list();
        for (String fileName : fileNames) {
            DebugLog.i(TAG, "deleteFilesInDirectoryContainingSequence: next: " + fileName);
            File file = retrieveFile(context, dirName, fileName);
            String currentFileName = file.getName();
            // Matching is a case-sensitive substring test. For example, the sequence "tmp" deletes
            // both "a_tmp.json" and "tmp1" but not "TMP2".
            if (currentFileName.contains(charSequence)) {
                DebugLog.i(TAG, "Deleting temp archive named: " + currentFileName);
                file.delete();
            }
        }
    }
}
