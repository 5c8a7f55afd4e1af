/*
 * Sends one POST request through HttpConnection and hands the result to the shared
 * MediaCacheManager, which broadcasts it. A null response triggers the error broadcast and a fatal
 * status; any other response is broadcast as completed. requestJsonContent creates this operation
 * and runs its sync directly on a background thread. createSyncOperationWithOperation builds a
 * fresh copy with the same URL and body.
 */
package com.elvalio.kit.mediacache;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.mediacache.MediaCacheManager.MediaCacheType;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.weblocker.SyncOperation;

import java.io.InputStream;

import org.json.JSONObject;

public class MediaCachePostSyncOperation extends SyncOperation {
	
	public static String TAG = "MediaCachePostSyncOperation";
	private String urlString;
	private String postString;
	private MediaCacheType type;
	private InputStream data;
	
	public String getUrlString() {
		return urlString;
	}


	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}


	public String getPostString() {
		return postString;
	}


	public void setPostString(String postString) {
		this.postString = postString;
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
	 * The type is fixed to JSON, and the operation is tagged with the same name the media download
	 * operation uses.
	 */
	public MediaCachePostSyncOperation(String urlString, String postString) {
		super(urlString, "MediaCacheSyncOperation");
		
		this.urlString = urlString;
		this.postString = postString;
		this.type = MediaCacheType.CACHE_ITEM_TYPE_JSON;
		this.data = null;
	}
	
	@Override
	public SyncOperation createSyncOperationWithOperation() {
		
		return new MediaCachePostSyncOperation(this.urlString, this.postString);

	}

	/**
	 * Blocks until the request finishes. Only a null response counts as failure, so any non-null
	 * body, including a server error text, is broadcast as a success, and the only statuses
	 * returned are OK or FATAL.
	 */
	@Override
	public SyncStatus  sync(Context context) {


		HttpConnection connection = new HttpConnection(null);
		connection.request(urlString, postString, false);

		DebugLog.i(TAG, "handling the connection response");
		
		String response = connection.getResponse();
		
		if (response == null) {
			MediaCacheManager.getInstance(context).handleSyncFailureForJsonContent();
			
			return SyncOperation.SyncStatus.SYNC_STATUS_FATAL;
		} else {
			MediaCacheManager.getInstance(context).handleSyncSuccessForJsonContent(response);

			return SyncOperation.SyncStatus.SYNC_STATUS_OK;
		}
	}

	@Override
	public void fromJson(JSONObject obj) {
		
		DebugLog.i(TAG, "Method not implemented.");
	}

}
