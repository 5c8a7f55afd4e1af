/*
 * Keeps downloaded images and videos as files in a cache directory on external storage, each
 * stored at the cache directory path with its URL string appended. A request first looks for that
 * file. On a hit it sends a local broadcast at once; on a miss it queues a MediaCacheSyncOperation
 * on SyncQueue, whose sync later calls handleSyncSuccessForURL or handleSyncFailForURL to write
 * the file and broadcast the result. JSON POST requests instead run a MediaCachePostSyncOperation
 * on a new thread and broadcast the raw response. Listeners attach through addDelegate, which
 * binds their receivers to the completed and error actions of the single shared instance.
 */
package com.elvalio.kit.mediacache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.weblocker.SyncQueue;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MediaCacheManager {
	
	/**
	 * Prefix joined with each identifier in cancelVideoRequests to form a queue id, e.g.
	 * identifier "abc" gives "/plans/abc".
	 */
	public static String VIDEO_PATH = "/plans";
	/**
	 * Appended to the external storage root, followed by "/", in getMediaCacheDirPath.
	 */
	public static String MEDIA_CACHE_NAME = "/mediacache";
	private static MediaCacheManager uniqueInstance = null;
	private Context context;

	private static final String TAG = "MediaCacheManager";

	/**
	 * The chosen type goes into the completed intent as "dataType" and decides how
	 * handleSyncSuccessForURL stores the stream.
	 */
	public enum MediaCacheType {
		CACHE_ITEM_TYPE_UNKNOWN,
		CACHE_ITEM_TYPE_IMAGE,			// Bitmap
		CACHE_ITEM_TYPE_AUDIO,
		CACHE_ITEM_TYPE_VIDEO ,
		CACHE_ITEM_TYPE_JSON	 		// unparsed response
	}
	
	/**
	 * removeDelegate unregisters whatever these methods return when it is called, so an
	 * implementation must return the same receiver objects each time.
	 */
	public interface MediaCacheManagerInterface {
		public BroadcastReceiver cacheManagerDidRetrieveMedia();
		public BroadcastReceiver cacheManagerFailedRetrieval();
	}

	/**
	 * Keeps the application context, not the caller's, because the shared instance outlives any
	 * one caller.
	 */
	private MediaCacheManager(Context context) {
		this.context = context.getApplicationContext();
		
		File dir = new File(this.getMediaCacheDirPath());
		
		if (!dir.exists()) {
			this.resetCache();
		}
	}

	/**
	 * The context is used only on the first call; later calls return the existing instance and
	 * ignore the argument.
	 */
	public static MediaCacheManager getInstance(Context context) {
		if (uniqueInstance == null) {
			uniqueInstance = new MediaCacheManager(context);
		}
		return uniqueInstance;
	}

	public void requestImageAtURL(String urlString) {
		DebugLog.d(TAG, "Requesting Image at url: " + urlString);
		this.requestElement(MediaCacheType.CACHE_ITEM_TYPE_IMAGE, urlString);
	}

	public void requestAudioAtURL(String urlString) {
		DebugLog.i(TAG, "Call not implemented.");
	}

	public void requestVideoAtURL(String urlString) {
		DebugLog.d(TAG, "Requesting Video at url: " + urlString);
		this.requestElement(MediaCacheType.CACHE_ITEM_TYPE_VIDEO, urlString);
	}
	
	/**
	 * Each identifier becomes "/plans/<identifier>", and queued operations with that id are
	 * cancelled.
	 */
	public void cancelVideoRequests(ArrayList<String> identifiers) {
		
		String identifierKey = MediaCacheManager.VIDEO_PATH;
		
		for (String identifier : identifiers) {
			
			String idString = String.format("%s/%s", identifierKey, identifier);
			SyncQueue.cancelOperationsWithId(idString, this.context);
		}
	}
	
	
	/**
	 * Bypasses SyncQueue: each call starts its own thread, and the result arrives only through the
	 * JSON success or failure broadcasts.
	 */
	public void requestJsonContent(String urlString, String postString) {

		final MediaCachePostSyncOperation op = new MediaCachePostSyncOperation(urlString, postString);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {

				op.sync(context);
			}
		}).start();

	}
	
	/**
	 * Uses the same completed action as media results, so receivers tell them apart by extras:
	 * "response" here, "urlString" and "filePath" for media.
	 */
	public void handleSyncSuccessForJsonContent(String data) {

        Intent intent = new Intent("TMPMediaCacheQueryCompleted");

        intent.putExtra("response", data);

        // Broadcast intent
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
	}
	
	/**
	 * Shares the error action with media failures and carries no extras.
	 */
	public void handleSyncFailureForJsonContent() {

        Intent intent = new Intent("TMPMediaCacheQueryError");

        // Broadcast intent
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
	}

	/**
	 * Rejects image and video URL strings whose canonical path escapes the cache directory, e.g.
	 * "/../x", before anything is written.
	 */
	public void handleSyncSuccessForURL(String urlString, MediaCacheType type, InputStream data) {
		
		if ((type == MediaCacheType.CACHE_ITEM_TYPE_IMAGE || type == MediaCacheType.CACHE_ITEM_TYPE_VIDEO)
				&& !this.isInsideCacheDir(this.getMediaCacheDirPath().concat(urlString))) {
			this.handleSyncFailForURL(urlString);
			return;
		}
		
		Intent intent = null;
		
		switch (type) {
			case CACHE_ITEM_TYPE_UNKNOWN:
				break;
			case CACHE_ITEM_TYPE_AUDIO:
				
				break;
			case CACHE_ITEM_TYPE_IMAGE:

				// Decoding first keeps non-image data off the disk.
				Bitmap img = BitmapFactory.decodeStream(data);
				if (img == null) {
					this.handleSyncFailForURL(urlString);
					return;
				}

				String completeImgPath = this.getMediaCacheDirPath().concat(urlString);

				BufferedOutputStream bos = null;

				try {
					bos = new BufferedOutputStream(new FileOutputStream(completeImgPath));
				} catch (FileNotFoundException e) {
					DebugLog.e(TAG, "FileNotFoundException: " + e);
					this.handleSyncFailForURL(urlString);
					return;
				}
				// The bitmap is re-encoded as JPEG at quality 100, so the stored file is JPEG
				// whatever format was downloaded.
				img.compress(Bitmap.CompressFormat.JPEG, 100, bos);

				// Flush and close errors are ignored, and completion is still broadcast.
				try {
					bos.flush();
				} catch (IOException e) {}

				try {
					bos.close();
				} catch (IOException e) {}

				intent = this.buildIntentFor(urlString, MediaCacheType.CACHE_ITEM_TYPE_IMAGE);

				break;
			case CACHE_ITEM_TYPE_JSON:
				break;
			case CACHE_ITEM_TYPE_VIDEO:

				// Videos are copied byte for byte in 1 KB chunks, without re-encoding.
				String completeVideoPath = this.getMediaCacheDirPath().concat(urlString);

				FileOutputStream fos = null;

				try {

					File destFile = new File(completeVideoPath);

					fos = new FileOutputStream(destFile);
				} catch (FileNotFoundException e) {
					DebugLog.e(TAG, "FileNotFoundException: " + e);
					this.handleSyncFailForURL(urlString);
					return;
				}

				byte[] buf = new byte[1024];
				int len;

				try {
					while ((len = data.read(buf)) != -1) {
						fos.write(buf, 0, len);
					}
				} catch (IOException e) {
					DebugLog.e(TAG, "IOException: " + e);
					// The partial file is closed and deleted so that cacheHasElementWithURL never
					// reports a truncated download as cached.
					try {
						fos.close();
					} catch (IOException ex) {}
					new File(completeVideoPath).delete();
					this.handleSyncFailForURL(urlString);
					return;
				}

				try {
					fos.flush();
				} catch (IOException e) {}

				try {
					fos.close();
				} catch (IOException e) {}

				intent = this.buildIntentFor(urlString, MediaCacheType.CACHE_ITEM_TYPE_VIDEO);
				
				break;
			default:
				break;
		}

		// Broadcast intent
		LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
	}
	
	/**
	 * The error broadcast carries no extras, so it does not say which URL failed.
	 */
	public void handleSyncFailForURL(String urlString) {
		DebugLog.i(TAG, "Data fetching failed. Is there a data connection available?");
        Intent intent = new Intent("TMPMediaCacheQueryError");

        // Broadcast intent
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
	}
	
	/**
	 * Also returns false for URL strings that resolve outside the cache directory.
	 */
	public boolean cacheHasElementWithURL(String urlString) {
		
		String completePath = this.getMediaCacheDirPath().concat(urlString);
		if (!this.isInsideCacheDir(completePath)) {
			return false;
		}
		File file = new File(completePath);

		return file.exists();
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, and the target must lie strictly below the
	 * base. With base "/sdcard/mediacache", "/sdcard/mediacache/../x" becomes "/sdcard/x" and
	 * fails. The directory itself also fails, and so does any IOException.
	 */
	private boolean isInsideCacheDir(String path) {
		try {
			String base = new File(this.getMediaCacheDirPath()).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Returns null when the element is not cached.
	 */
	public String getLocalURLForElementAtURL(String urlString) {
		String path = null;
		if(this.cacheHasElementWithURL(urlString)) {
			path = this.getMediaCacheDirPath().concat(urlString);
		}
		return path;
	}

	/**
	 * Only deletes the directory tree. requestElement later recreates the parent folders it needs
	 * with mkdirs.
	 */
	public void resetCache() {

		File dir = new File(this.getMediaCacheDirPath());

		this.deleteRecursive(dir);

	}
	
	/**
	 * A hit broadcasts on the caller's thread. On a miss, nothing is queued while an operation for
	 * this URL is still pending, so repeated requests share one download and its broadcast.
	 */
	protected void requestElement(MediaCacheType type, String urlString) {
		
		String completePath = this.getMediaCacheDirPath().concat(urlString);
		if (!this.isInsideCacheDir(completePath)) {
			this.handleSyncFailForURL(urlString);
			return;
		}
		File file = new File(completePath);
		
		if (file.exists()) {
			Intent intent = this.buildIntentFor(urlString, type);

			LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
		} else {
			DebugLog.i(TAG, String.format("File for URL %s not present in cache. Fetching...", urlString));
			if (SyncQueue.getPendingTransactionCountForID(urlString, this.context) == 0) {
				DebugLog.i(TAG, "Creating new file sync operation.");

				// Cuts at the last separator to get the parent folder, e.g.
				// ".../mediacache/img/a.png" gives ".../mediacache/img", so the later file write
				// has a directory.
				String path = this.getMediaCacheDirPath().concat(urlString.toString());
				int index = path.lastIndexOf(File.separator);
				if (index > -1) path = path.substring(0, index);
				File dir = new File(path);
				dir.mkdirs();

				MediaCacheSyncOperation op = new MediaCacheSyncOperation(urlString, type);
				SyncQueue.add(op, this.context);

			}
		}
	}

	/**
	 * Deletes children depth-first before their parent, because a directory can only be deleted
	 * once it is empty.
	 */
	protected void deleteRecursive(File fileOrDirectory) {
		
        if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            this.deleteRecursive(child);

        fileOrDirectory.delete();
		
	}

	/**
	 * Every URL string is concatenated onto this path, so its trailing "/" separates the cache
	 * name from the URL string.
	 */
	public String getMediaCacheDirPath() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath()
				.concat(MediaCacheManager.MEDIA_CACHE_NAME).concat("/");

		return path;

	}
	
	/**
	 * "filePath" is the same path the success handler writes to, so receivers can open the file
	 * directly.
	 */
	protected Intent buildIntentFor(String urlString, MediaCacheType type) {
		
		String path = this.getMediaCacheDirPath().concat(urlString);
		Intent intent = new Intent("TMPMediaCacheQueryCompleted");

		intent.putExtra("urlString", urlString);
		intent.putExtra("filePath", path);
		intent.putExtra("dataType", type);
		
		return intent;
	}

	/**
	 * Both receivers stay registered until removeDelegate is called with the same delegate.
	 */
	public void addDelegate(MediaCacheManagerInterface delegate) {

        LocalBroadcastManager.getInstance(this.context).registerReceiver(delegate.cacheManagerDidRetrieveMedia(),
                new IntentFilter("TMPMediaCacheQueryCompleted"));

        LocalBroadcastManager.getInstance(this.context).registerReceiver(delegate.cacheManagerFailedRetrieval(),
                new IntentFilter("TMPMediaCacheQueryError"));
	}

	public void removeDelegate(MediaCacheManagerInterface delegate) {
		LocalBroadcastManager.getInstance(this.context).unregisterReceiver(delegate.cacheManagerDidRetrieveMedia());
		LocalBroadcastManager.getInstance(this.context).unregisterReceiver(delegate.cacheManagerFailedRetrieval());
	}

	
}
