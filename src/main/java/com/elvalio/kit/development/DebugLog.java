/*
 * Keeps a singleton debug log. The static d, i and e calls echo to logcat when debug mode is on
 * and, once an instance exists, append a UTC-timestamped line to a text file in the app's private
 * files directory. The file and its writer are opened lazily on the first write, and the file is
 * deleted and started again once it grows past a size cap. Other methods hand the log file, a
 * logcat crash dump, or a full report with account and device details to a chooser for sending by
 * email; the full report also uploads the log file through a storage helper.
 */
package com.elvalio.kit.development;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.util.FirebaseStorageUtil;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.util.DateUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DebugLog {

	private Context context;

	private SimpleDateFormat dateFormatter;

	private File mainFile;
	private FileWriter mainFileWriter;

    private static boolean debugMode;
	static final String APP_TAG = "AppLog";
	private static final String ELVALIO_DEBUG_LOG_ARCHIVE = "debug_log";
	private static final String LOG_EXTENSION = ".txt";

	/**
	 * Set after any write failure; while it is true, logString skips file output entirely.
	 */
	private boolean inUSBMassStorageMode = false;

	private static DebugLog instance;

	private static String appName;
	private static String appVersion;

    private DebugLog(Context context) {
        // The application context is kept, so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
        // With the zone fixed to UTC below, the timestamp ends in +0000 after the milliseconds;
        // Locale.US keeps the digits ASCII whatever the device locale is.
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * the argument.
     */
    public static DebugLog getInstance(Context context) {
        if (instance == null) {
            instance = new DebugLog(context);
        }
        return instance;
    }

    /**
     * Unlike the one-argument form, this updates the static app name, version and debug flag on
     * every call, even when the instance already exists, so the latest caller's values reach the
     * log and send methods.
     */
    public static DebugLog getInstance(Context context, String appName, String appVersion, boolean debugMode) {

        DebugLog.setAppName(appName);
        DebugLog.setAppVersion(appVersion);
        DebugLog.setDebugMode(debugMode);

        if (instance == null) {
            instance = new DebugLog(context);
        }

        return instance;
    }

    private static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    private static void setAppVersion(String version) {
        DebugLog.appVersion = version;
    }

    private static void setAppName(String appName) {
        DebugLog.appName = appName;
    }

    /**
     * Closing before deleting releases the file handle, and nulling both fields makes
     * writeToMainFile create a new file and an appending writer for the next entry. If nothing has
     * been written yet the writer is null, and the resulting exception is caught and logged here.
     */
    public void clearLog() {
		try {
			//delete the file
			mainFileWriter.close();
			mainFile.delete();

			//set to null so will recreate it next time
			mainFile = null;
			mainFileWriter = null;
		} catch (Exception e) {
			Log.e(APP_TAG, "DebugLog: Exception removing debug log file! : " + e);
		}
	}

	/**
	 * The device debug-logging setting is read on every call, so switching it takes effect at once
	 * without recreating the instance.
	 */
	private void logString(String category, String msg) {

        if (!DeviceConfig.getInstance(this.context).isDebugLoggingEnabled() || inUSBMassStorageMode) {
			return;
		}

		// One line per entry: timestamp, space, category, colon, message, newline.
		String log = dateFormatter.format(new Date()) + " " + category + ": " + msg + "\n";

		try {
			writeToMainFile(log);
		} catch (Exception e) {
			Log.e(APP_TAG, "DebugLog: Exception: " + e);
			// After any write failure, file logging stays off for this instance, so one failure
			// does not throw again on every later log call.
			inUSBMassStorageMode = true;
		}
	}

	private void writeToMainFile(String log) throws Exception {

		if (log == null) {
			Log.i(APP_TAG, "DebugLog: writeLogEntryToFile() : log is null!");
			return;
		}

		// The file lives in internal storage under the fixed name debug_log.txt.
		if (mainFile == null) {
			mainFile = new File(this.context.getFilesDir(), ELVALIO_DEBUG_LOG_ARCHIVE + LOG_EXTENSION);
		}
		if (mainFileWriter == null) {
			// Append mode keeps entries from earlier runs instead of truncating the file.
			mainFileWriter = new FileWriter(mainFile, true);
		}
		// The cap is checked before writing, so the file can exceed it by one entry; the entry
		// that trips the cap is dropped, not written to the new file.
		if (capReached()) {
			Log.i(APP_TAG ,"Max file limit reached.");
			clearLog();
			return;
		}
		mainFileWriter.write(log);
		mainFileWriter.flush();
	}

	private Boolean capReached() {
		// 30 * 1024 * 1024 = 31,457,280 bytes; length() sees every entry because each write is
		// followed by a flush.
		return mainFile.length() > (30 * 1024 * 1024) ;
	}

	// Overloaded functions

	public static void d(String category, String msg) {

        // Logcat output depends only on the static debug flag, while file output also needs an
        // instance and the device setting checked in logString.
        if (debugMode) {
            Log.d(APP_TAG, category + ": " + msg);
        }

        // The instance stays null until getInstance runs, so calls made before that reach logcat
        // only.
        if (instance != null) {
            instance.logString(category, msg);
        }
    }

	public static void d(String category, String msg, String detail) {

        if (debugMode) {
            Log.d(APP_TAG, category + ": " + msg);
        }

        if (instance != null) {
            instance.logString(category, msg);
        }
    }

	public static void i(String category, String msg) {

        if (debugMode) {
            Log.i(APP_TAG, category + ": " + msg);
        }

        if (instance != null) {
            instance.logString(category, msg);
        }
    }

	public static void i(String category, String msg, String detail) {

        if (debugMode) {
            Log.i(APP_TAG, category + ": " + msg);
        }

        if (instance != null) {
            instance.logString(category, msg);
        }
    }

	/**
	 * Same routing as d, at error priority in logcat; the file entry carries no priority marker.
	 */
	public static void e(String category, String msg) {

        if (debugMode) {
            Log.e(APP_TAG, category + ": " + msg);
        }

        if (instance != null) {
            instance.logString(category, msg);
        }
    }

	public static void e(String category, String msg, String detail) {

        if (debugMode) {
            Log.e(APP_TAG, category + ": " + msg);
        }

        if (instance != null) {
            instance.logString(category, msg);
        }
    }

	/**
	 * Sends email containing a debug item
	 * 
	 * @param context
	 *            context of app
	 */

	public void sendDebugLogging(Context context) {

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String[] recipients = new String[] { "logs@support.example" };
		sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, appName + " Debug Log");
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, appName + " Android Version: " + appVersion
				+ " debug log is attached.");
		ArrayList<Uri> uris = new ArrayList<Uri>();

		// mainFile is set only after an entry has been written in this process, and clearLog
		// resets it, so a log left on disk by an earlier run is not attached until something new
		// is logged.
		if (instance != null && instance.mainFile != null) {
			// Mail apps can read the private file only through the app's provider and a grant.
			uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".debuglog", instance.mainFile));
		}

		// Only the first URI goes out, as a single EXTRA_STREAM; the read grant lets the receiving
		// mail app open it.
		if (!uris.isEmpty()) {
			sendIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		sendIntent.setType("multipart/mixed");
		context.startActivity(Intent.createChooser(sendIntent, "Email Log:"));
	}
	
	public void sendCrashLogging(Context context) {

		StringBuilder sb = null;
		try {
			// logcat -d dumps the current buffer and exits, and the filter spec keeps only
			// AndroidRuntime entries at error level while silencing every other tag.
			Process process = Runtime.getRuntime().exec(
					new String[] { "logcat", "-d", "AndroidRuntime:E *:S" });
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			String line = "";
			sb = new StringBuilder();

			try {
				while ((line = bufferedReader.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} finally {
				// The finally block ends the process and closes the reader even if reading fails;
				// the IOException then reaches the outer catch, and sb keeps the lines read so
				// far.
				process.destroy();
				bufferedReader.close();
			}
		} catch (IOException e) {
			
		}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String[] recipients = new String[] { "logs@support.example" };
		sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, appName + " Crash Log for Version: " + appVersion);
		// sb is null only when exec itself failed, which gives an empty body.
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb == null ? "" : sb.toString());
		sendIntent.setType("multipart/mixed");
		context.startActivity(Intent.createChooser(sendIntent, "Email Log:"));
	}

	public static void sendFullReport(Context context) {

		// Static, so it works without an instance; appName and appVersion are null and print as
		// null if the four-argument getInstance was never called.
		StringBuilder sb = null;
		try {
			Process process = Runtime.getRuntime().exec(
					new String[] { "logcat", "-d", "AndroidRuntime:E *:S" });
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			String line = "";
			sb = new StringBuilder();

			try {
				while ((line = bufferedReader.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} finally {
				process.destroy();
				bufferedReader.close();
			}
		} catch (IOException e) {

		} catch (SecurityException e) {

		}

		Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String[] recipients = new String[] { "logs@support.example" };
		sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, appName + " Report for Version: " + appVersion);
		// Plain-text block: app and build names, account user and email, the support ticket
		// string, device fields from collectPhoneInfo, then the logcat crash dump.
		String report = "APP: " + appName + " " + appVersion + "\n" + "APP NAME: " + AppBuild.getAppName() + "\n" + "USER: " + ElvalioAccount.getInstance(context).getUsername() + "\n"
				+ "EMAIL: " + ElvalioAccount.getInstance(context).getEmail() + "\n" + "SUPPORT TICKET #: " + getSupportTicketNumber() + "DEVICE INFORMATION: \n"
						+ collectPhoneInfo() + "\nCRASH LOGGING: \n" + (sb == null ? "" : sb.toString()) + "\n";

		String bucket = FirebaseStorageUtil.debugLogBucket;
		String accountId = ElvalioAccount.getInstance(context).getAccountId();
		String date = DateUtil.formatDate(new Date(), "yyyy-MM-dd");
		String time = DateUtil.formatDate(new Date(), "HH:mm:ss");
		// The key is the local date and time joined by T; the full path nests it under the storage
		// path and the account id, and logUrl is built from the same account id and key so it
		// points at the uploaded object.
		String objectKey = String.format(date + "T" + time);
		String objectKeyFullPath = String.format("%s/%s/%s", FirebaseStorageUtil.path, accountId, objectKey);

		String logUrl = FirebaseStorageUtil.rootDebugLogUrl + accountId + "/" + objectKey;


		// The upload runs only when this process has written a log entry; the URL is added to the
		// email text either way.
		if (instance != null && instance.mainFile != null) {
			FirebaseStorageUtil.upload(instance.mainFile, bucket, objectKeyFullPath);
		}

		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, report + logUrl);
		sendIntent.setType("text/html");
		context.startActivity(Intent.createChooser(sendIntent, "Email Log:"));
	}

	/**
	 * Formats the account id as X, its character count, a dash, then its Base64 text, so an id of
	 * length 5 gives a string starting with X5-. Flag 0 is Base64.DEFAULT, which wraps long output
	 * and ends it with a newline; in the full report that newline separates the ticket from the
	 * next field.
	 */
	public static String getSupportTicketNumber(){
		String accountId = ElvalioAccount.getInstance(ElvalioApplication.get()).getAccountId();

		String payload = "";

		try {
			// Base64-encode the account id
			byte [] strBytes = accountId.getBytes("UTF-8");
			payload = Base64.encodeToString(strBytes, 0);


		} catch (Exception e){ }

		return String.format(Locale.US, "X%d-%s", accountId.length(), payload);
	}

	/**
	 * Returns one labelled line per Build field; the VERSION line joins the release name, SDK
	 * level and codename with vertical bars.
	 */
	private static String collectPhoneInfo() {
		return String.format(
				"BRAND: %s\n" + "DEVICE: %s\n" + "BOARD: %s\n" + "DISPLAY: %s\n" + "MODEL: %s\n" + "PRODUCT: %s\n" + "VERSION: %s | %s | %s\n",
				Build.BRAND,
				Build.DEVICE,
				Build.BOARD,
				Build.DISPLAY,
				Build.MODEL,
				Build.PRODUCT,
				Build.VERSION.RELEASE,
				Build.VERSION.SDK_INT,
				Build.VERSION.CODENAME);
	}
}
