/*
 * Downloads one image or video for MediaCacheManager as a SyncQueue operation. sync turns
 * urlString into a full URL, opens an HttpURLConnection and passes its input stream to
 * handleSyncSuccessForURL, which writes the cache file before the connection is closed. Each
 * failure is reported through handleSyncFailForURL and returns FATAL.
 * createSyncOperationWithOperation copies the URL and type but not the stream.
 */
package com.elvalio.kit.mediacache;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.mediacache.MediaCacheManager.MediaCacheType;
import com.elvalio.kit.weblocker.SyncOperation;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class MediaCacheSyncOperation extends SyncOperation {
	
	public static String TAG = "MediaCacheSyncOperation";
	private String urlString;
	private MediaCacheType type;
	private InputStream data;
	
	/**
	 * Prefixes are joined without a separator, so a relative urlString needs its own leading "/",
	 * e.g. "/a.png" gives "static/img/a.png".
	 */
	public static String IMAGE_DOMAIN_URL_STRING = "static/img";
	public static String VIDEO_DOMAIN_URL_STRING = "static/videos";
	
	public String getUrlString() {
		return urlString;
	}


	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}


	public MediaCacheType getType() {
		return type;
	}


	public void setType(MediaCacheType type) {
		this.type = type;
	}


	public InputStream getData() {
		return data;
	}


	public void setData(InputStream data) {
		this.data = data;
	}


	/**
	 * With a null URL and UNKNOWN type, sync builds no URL and reports a failure with a null URL
	 * string.
	 */
	public MediaCacheSyncOperation() {
		super();
		this.urlString = null;
		this.type = MediaCacheType.CACHE_ITEM_TYPE_UNKNOWN;
		this.data = null;
	}

	
	public MediaCacheSyncOperation(String urlString, MediaCacheType type) {
		super(urlString, "MediaCacheSyncOperation");
		
		this.urlString = urlString;
		this.type = type;
		this.data = null;
	}
	
	
	public MediaCacheSyncOperation(String urlString, MediaCacheType type, InputStream data) {
		super(urlString, "MediaCacheSyncOperation");
		
		this.urlString = urlString;
		this.type = type;
		this.data = data;
	}
	
	/**
	 * The copy leaves the stream out, so the new operation downloads again.
	 */
	@Override
	public SyncOperation createSyncOperationWithOperation() {
		
		return new MediaCacheSyncOperation(this.urlString, this.type);
	}
	
	@Override
	public SyncStatus sync(Context context) {
		
		URL aURL = null;
		
		try {
			// "http:" and "https:" URLs are used as they are. "/static..." paths are resolved through
			// DeviceConfig. Anything else gets a domain prefix first, e.g. "/a.png" becomes
			// "static/img/a.png" before it is resolved.
			if (this.type == MediaCacheType.CACHE_ITEM_TYPE_IMAGE) {
				if (this.urlString.startsWith("http:") || this.urlString.startsWith("https:")){
					aURL = new URL(this.urlString);
				} else if(this.urlString.startsWith("/static")){
					String url = DeviceConfig.getInstance(context).getURLStringWithPath(this.urlString);
					aURL = new URL(url);
				} else {
					String url = MediaCacheSyncOperation.IMAGE_DOMAIN_URL_STRING.concat(this.urlString);
					url = DeviceConfig.getInstance(context).getURLStringWithPath(url);
					aURL = new URL(url);
				}
			}
			else if (this.type == MediaCacheType.CACHE_ITEM_TYPE_VIDEO) {
				if (this.urlString.startsWith("http:") || this.urlString.startsWith("https:")){
					aURL = new URL(this.urlString);
				}else if(this.urlString.startsWith("/static")){
					String url = DeviceConfig.getInstance(context).getURLStringWithPath(this.urlString);
					aURL = new URL(url);
				}  else {
					String url = MediaCacheSyncOperation.VIDEO_DOMAIN_URL_STRING.concat(this.urlString);
					url = DeviceConfig.getInstance(context).getURLStringWithPath(url);
					aURL = new URL(url);
				}
			}
			
		
		} catch (MalformedURLException e) {
			e.printStackTrace();
			MediaCacheManager.getInstance(context).handleSyncFailForURL(this.urlString);
			return SyncOperation.SyncStatus.SYNC_STATUS_FATAL;
		}
		
		
		// Types other than image and video, such as JSON or UNKNOWN, leave the URL null and end up
		// here as a failure.
		if (aURL == null) {
			MediaCacheManager.getInstance(context).handleSyncFailForURL(this.urlString);
			return SyncOperation.SyncStatus.SYNC_STATUS_FATAL;
		}
		
		HttpURLConnection aconn = null;
		
		try {
			aconn = (HttpURLConnection)aURL.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
			MediaCacheManager.getInstance(context).handleSyncFailForURL(this.urlString);
			return SyncOperation.SyncStatus.SYNC_STATUS_FATAL;
		}

		
		try {
			// HttpURLConnection throws here for HTTP error statuses of 400 and above, so those
			// become failures; other statuses go on as successes.
			this.data = aconn.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			MediaCacheManager.getInstance(context).handleSyncFailForURL(this.urlString);
			aconn.disconnect();
			return SyncOperation.SyncStatus.SYNC_STATUS_FATAL;
		}
		
		
		// The handler reads the whole stream before returning, which is why the disconnect must
		// come after this call and not before.
		MediaCacheManager.getInstance(context).handleSyncSuccessForURL(this.urlString,
				this.type, this.data);
		aconn.disconnect();
		
		return SyncOperation.SyncStatus.SYNC_STATUS_OK;
	}

	@Override
	public void fromJson(JSONObject obj) {
		
		DebugLog.i(TAG, "Method not implemented.");
	}
}
