/*
 * Saves and loads JsonStreamable objects as JSON files through Gson's streaming reader and writer.
 * Each object names its own directory and file, which FileUtil resolves to a File, and the object
 * writes or reads its own fields. The streamer only opens and closes the file and reports the
 * outcome to the optional listener: onStreamComplete after success, or onStreamFailed with the
 * exception text. readJsonObjectFromStream skips the file and listener handling and leaves the
 * stream to the caller.
 */
package com.elvalio.kit.json;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class JsonStreamer {

    private static final String TAG = "JsonStreamer";
    private Context context;
    private JsonStreamerListener listener;

    /**
     * Implementers choose where they are stored and own the JSON layout in both directions; the
     * listener is passed to them unchanged and may be null.
     */
    public interface JsonStreamable {
	public String getFileName();

	public String getDirectoryName();

	public void toJsonStream(JsonWriter jsonWriter, JsonStreamerListener listener)
		throws IOException;

	public void fromJsonStream(JsonReader jsonReader, JsonStreamerListener listener)
		throws IOException;
    }

    public JsonStreamer(Context context, JsonStreamerListener listener) {
	// The application context is kept so the streamer does not hold on to a shorter-lived context
	// such as an Activity.
	this.context = context.getApplicationContext();
	this.listener = listener;
    }

    /**
     * Writes JSON objects to file using Streaming API. Streaming API is useful when working with a
     * large set of objects.
     * 
     * @param obj
     */
    public File writeJsonObjectToFile(JsonStreamable obj) {
	FileOutputStream fileOutputStream = null;
	File file = null;
	try {
	    // The returned File is set as soon as it is resolved, so it is returned even if writing
	    // fails afterwards.
	    file = FileUtil.retrieveFile(context, obj.getDirectoryName(), obj.getFileName());
	    fileOutputStream = new FileOutputStream(file);
	    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
	    JsonWriter writer = new JsonWriter(outputStreamWriter);

	    obj.toJsonStream(writer, listener);

	    if (listener != null)
		listener.onStreamComplete();
	} catch (FileNotFoundException fnf) {
	    if (listener != null)
		listener.onStreamFailed("FileNotFoundException: " + fnf);
	    DebugLog.i(TAG, "FileNotFoundException: " + fnf);
	} catch (IOException ie) {
	    if (listener != null)
		listener.onStreamFailed("IOException: " + ie);
	    DebugLog.e(TAG, "IOException: " + ie);
	} finally {
	    // Only the raw file stream is closed here, on both the success and the failure paths.
	    if (fileOutputStream != null) {
		try {
		    fileOutputStream.close();
		} catch (IOException e) {
		    DebugLog.e(TAG, "IOException: " + e);
		}
	    }
	}
	return file;
    }

    /**
     * 
     * Read JSON objects from file using Streaming API. Streaming API is useful when working with a
     * large set of JSON objects
     * 
     * @param obj
     * @return true on success, false otherwise
     * 
     */
    public boolean readJsonObjectFromFile(JsonStreamable obj) {
	// Returns true only when fromJsonStream finishes without an IOException; any failure returns
	// false after logging and notifying the listener.
	FileInputStream fileInputStream = null;
	try {
	    File file = FileUtil.retrieveFile(context, obj.getDirectoryName(), obj.getFileName());
	    fileInputStream = new FileInputStream(file);
	    InputStreamReader reader = new InputStreamReader(fileInputStream);
	    JsonReader jsonReader = new JsonReader(reader);

	    obj.fromJsonStream(jsonReader, listener);

	    if (listener != null)
		listener.onStreamComplete();

	    return true;
	} catch (FileNotFoundException fnf) {
	    DebugLog.e(TAG, "FileNotFoundException: " + fnf);
	    if (listener != null)
		listener.onStreamFailed("FileNotFoundException: " + fnf);
	} catch (IOException ie) {
	    DebugLog.e(TAG, "IOException: " + ie);
	    if (listener != null)
		listener.onStreamFailed("IOException: " + ie);
	} finally {
	    if (fileInputStream != null) {
		try {
		    fileInputStream.close();
		} catch (IOException e) {
		    DebugLog.e(TAG, "IOException: " + e);
		}
	    }
	}
	return false;
    }

    /**
     * No listener callbacks are made, IOException reaches the caller, and the caller keeps
     * ownership of the stream and must close it.
     */
    public void readJsonObjectFromStream(JsonStreamable obj, InputStream inputStream)
	    throws IOException {
	InputStreamReader reader = new InputStreamReader(inputStream);

	JsonReader jsonReader = new JsonReader(reader);
	obj.fromJsonStream(jsonReader, listener);
    }

}
