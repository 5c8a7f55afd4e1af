/*
 * Wraps the workout endpoints of the remote service. Each request method resolves an endpoint path
 * to a full URL through DeviceConfig.getWeblockerAPI, builds a JSON body by string formatting, and
 * sends it with a new HttpConnection tied to the listener given at construction. All but the
 * export call then return the response, which the export call turns into a boolean. The static
 * handle methods take such raw responses afterwards and reduce them to a success flag or the inner
 * "response" object. Snapshots take the one streamed path: getWorkoutSnapshots returns an
 * InputStream that handleWorkoutSnapshotsServerResponse parses with JsonStreamer.
 */
package com.elvalio.kit.workout;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.json.JsonStreamerListener;
import com.elvalio.kit.network.HttpConnection;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class WorkoutsCloudAPI {
	
	private static final String TAG = "WorkoutsCloudAPI";
    
    // Workouts RPC
    public static final String WORKOUT_UPLOAD = "workout/upload";
    public static final String DATAPROVIDER_UPLOAD = "dataprovider/upload";
    public static final String WORKOUT_DELETE = "workout/remove";
    public static final String WORKOUT_UPDATE = "workout/update";
    public static final String WORKOUT_SNAPSHOTS = "workout/snapshots";
    public static final String WORKOUT_LIST = "workout/list";
    public static final String WORKOUT_GET_BY_TIMESTAMP = "workout/get_by_timestamp";
    public static final String WORKOUT_SUMMARY = "workout/summary";
    public static final String WORKOUT_EXPORT = "workout/legacy/export";
    
    private Context context;
    private HttpConnection.HttpListener listener;
    
	public WorkoutsCloudAPI(Context context, HttpConnection.HttpListener listener)
	{
		// Keeping the application context rather than the one passed in means the object does not
		// hold on to an Activity.
		this.context = context.getApplicationContext();
		this.listener = listener;
	}
	
	public String uploadWorkoutWithId(String deviceId, String uploadUri, String deviceName)
	{
		DebugLog.d(TAG, "Upload workout to DataProvider");
		
		String url = DeviceConfig.getInstance(context).getWeblockerAPI(DATAPROVIDER_UPLOAD);

    	// Device id, name and URI are spliced in as is, so they must already be valid inside a
    	// JSON string; name and URI are nested under params as providerName and resource.
    	String data = "{\"deviceId\":\"" + deviceId +"\",\"params\": {\"providerName\":\"" + deviceName + "\", \"resource\":\"" + uploadUri + "\"}}";
                            
        HttpConnection conn = new HttpConnection(listener);
        conn.request(url, data, false);
        return conn.getResponse();
	}
    
    
    public String getWorkoutsListing(String deviceId, boolean forSync)
    {
		DebugLog.d(TAG, "Get Workout/s");
		
		String url = DeviceConfig.getInstance(context).getWeblockerAPI(WORKOUT_LIST);
    	String data;	    	
    	// A sync listing asks for all workouts in sort order 1 with no paging; otherwise only page
    	// 1 with a limit of 20 is requested, all values sent as strings.
    	if (forSync)
    	{
    		data  = "{\"deviceId\":\""+deviceId+"\",\"workout\": {\"sortOrder\":\"1\"}}";
    	} else {
        	data  = "{\"deviceId\":\""+deviceId+"\",\"workout\": {\"sortOrder\":\"1\", \"limit\":\"20\", \"page\":\"1\"}}";
    	}
        HttpConnection conn = new HttpConnection(listener);
		conn.request(url, data, false);
		return conn.getResponse();         
    }
    
	public InputStream getWorkoutSnapshots(String deviceId, String ecoWorkoutId) {
		DebugLog.i(TAG, "getWorkoutSnapshots");
		String url = DeviceConfig.getInstance(context).getWeblockerAPI(WORKOUT_SNAPSHOTS);
		String data = String.format("{\"deviceId\":\"%s\",\"workout\": {\"id\":\"%s\"}}", deviceId, ecoWorkoutId);
		// Unlike the other calls, this connection gets the extra true argument and its body is
		// taken as a stream, which the caller hands to handleWorkoutSnapshotsServerResponse.
		HttpConnection conn = new HttpConnection(listener, true);
		conn.request(url, data, false);
		
		return conn.getStreamingResponse();
	}
	
    public String postWorkoutDelete(String deviceId, String ecoWorkoutId)
    {
		DebugLog.d(TAG, "Post Workout Delete");
		
		// Deletion is posted to the upload endpoint, not WORKOUT_DELETE, and is told apart by
		// action "D"; the summary className ActiveWorkout is sent with the id.
		String url = DeviceConfig.getInstance(context).getWeblockerAPI(WORKOUT_UPLOAD);
        String action = "D";
        String data = String.format("{\"deviceId\":\"%s\",\"workout\":{\"action\":\"%s\",\"id\":\"%s\",\"summary\":{\"className\":\"ActiveWorkout\"}}}", deviceId, action, ecoWorkoutId);
	    	

        HttpConnection conn = new HttpConnection(listener);
        conn.request(url, data, false);
        return conn.getResponse();         
    }
    
    public String postNotesEdit(String deviceId, String ecoWorkoutId, String notes, String ecoChangeDateString, String otherWorkoutTypeName)
    {
		DebugLog.d(TAG, "Post Workout Notes Edit");
		
		String url = DeviceConfig.getInstance(context).getWeblockerAPI(WORKOUT_UPLOAD);
	    String action = "U";
	    // notes is inserted unquoted between id and summary, so the caller must pass a complete
	    // key:value JSON member; ecoChangeDateString is sent as the summary's ecomodule value.
	    String data = null;
	    // With a null type name the otherWorkoutTypeName key is left out entirely rather than sent
	    // as null.
	    if (otherWorkoutTypeName != null) {
	    	// the user-entered type name is quoted and escaped as a JSON string
	    	data = String.format("{\"deviceId\":\"%s\",\"workout\":{\"action\":\"%s\",\"id\":\"%s\",%s,\"summary\":{\"className\":\"ActiveWorkout\",\"ecomodule\":\"%s\",\"otherWorkoutTypeName\":%s}}}", deviceId, action, ecoWorkoutId, notes, ecoChangeDateString, JSONObject.quote(otherWorkoutTypeName));
	    }
	    else {
	    	data = String.format("{\"deviceId\":\"%s\",\"workout\":{\"action\":\"%s\",\"id\":\"%s\",%s,\"summary\":{\"className\":\"ActiveWorkout\",\"ecomodule\":\"%s\"}}}", deviceId, action, ecoWorkoutId, notes, ecoChangeDateString);
	    }
	    HttpConnection conn = new HttpConnection(listener);
        conn.request(url, data, false);
        
        return conn.getResponse();         
    }
    
    public boolean exportWorkoutWithData(String deviceId, String ecoWorkoutId)
    {
		String url = DeviceConfig.getInstance(context).getWeblockerAPI(WORKOUT_EXPORT);
		String data = String.format("{\"deviceId\":\"%s\",\"workout\": {\"id\":\"%s\"}}", deviceId, ecoWorkoutId);
	    HttpConnection conn = new HttpConnection(listener);
	    conn.request(url, data, false);
	    String response = conn.getResponse();         
        
	    // Success needs a non-null response, a parsable body with a "response" object, and no
	    // "error" key in it; for example, {"response":{}} gives true, while a null response
	    // returns false without logging.
	    boolean exportWorkoutSuccess = false;
	    if (response != null) {
			JSONObject jsonResponse = JSONUtils.getJSONObjectFromString(response);
			jsonResponse = JSONUtils.getJSONObject(jsonResponse, "response");
			if (jsonResponse != null) {
				if (jsonResponse.has("error")) {
				    JSONObject jsonExport = JSONUtils.getJSONObject(jsonResponse, "error");
				    String errorCode = JSONUtils.getString(jsonExport, "code");
				    String errorMessage = JSONUtils.getString(jsonExport, "message");
					DebugLog.e(TAG, "exportWorkout() has error code: " + errorCode + " with message: " + errorMessage);
				}
				else { // no error
					exportWorkoutSuccess = true;
			    }
			}
			else {
				// json was not properly parsed
			    DebugLog.e(TAG, "error parsing string into JSONObject");
			}
	    }
        return exportWorkoutSuccess;
    }
	
	public void handleWorkoutSnapshotsServerResponse(InputStream data, JsonStreamer.JsonStreamable jsonStreamable, JsonStreamerListener jsonStreamerListener) throws IOException {
		DebugLog.i(TAG, "handleWorkoutSnapshotsServerResponse");
		
		DebugLog.i(TAG, "Parsing the Data");

		// Timing covers only the parse; an IOException from the stream propagates to the caller
		// and skips the final log.
		long start = System.currentTimeMillis();
	
		// The method itself returns nothing, so parsed output is handled through the
		// jsonStreamable and jsonStreamerListener arguments.
		new JsonStreamer(context, jsonStreamerListener).readJsonObjectFromStream(jsonStreamable, data);
		
		long end = System.currentTimeMillis();
		DebugLog.i(TAG, "Finished Parsing: " + (end - start) + " ms");
	}
	
	public static boolean handleWorkoutDeleteServerResponse(String jsonResponse)
	{
    	DebugLog.i(TAG, "response: "+jsonResponse);
    	
    	// Parse the response
        JSONObject json = JSONUtils.getJSONObjectFromString(jsonResponse);
        // The body must parse and contain a "response" object, since has is called on the result
        // without a null check.
        json = JSONUtils.getJSONObject(json, "response");
        if (json.has("error")) {
        	DebugLog.e(TAG, "Error on workout delete");
        }
        else {
	        JSONObject jsonWorkout = JSONUtils.getJSONObject(json, "workout");
	        String parseString = JSONUtils.getString(jsonWorkout, "code");
	        // Success means workout.code is the string "0"; for example,
	        // {"response":{"workout":{"code":"0"}}} returns true, while any other code logs
	        // workout.message and returns false, as does an "error" key.
	        if (parseString.equals("0"))
	        {
		    	DebugLog.i(TAG, "Workout delete successful");
		    	return true;
		    } else {	
		    	parseString =JSONUtils.getString(jsonWorkout, "message");
		    	DebugLog.e(TAG, "Error: message = " + parseString);
	        }
        }
        return false;
	}
	
	public static boolean handleNotesEditServerResponse(String jsonResponse)
	{
    	DebugLog.i(TAG, "response: "+jsonResponse);
    	
    	// Parse the response
        JSONObject json = JSONUtils.getJSONObjectFromString(jsonResponse);
        json = JSONUtils.getJSONObject(json, "response");
        if (json.has("error")) {
        	DebugLog.e(TAG, "Error on notes edit post");
        }
        else {
	        JSONObject jsonWorkout = JSONUtils.getJSONObject(json, "workout");
	        String parseString = JSONUtils.getString(jsonWorkout, "code");
	        // Same rules as the delete handler: only a workout.code of "0" without an "error" key
	        // returns true.
	        if (parseString.equals("0"))
	        {
		    	DebugLog.i(TAG, "Notes edit successful");
		    	return true;
		    } else {	
		    	parseString =JSONUtils.getString(jsonWorkout, "message");
		    	DebugLog.e(TAG, "Error: message = " + parseString);
	        }
        }
        return false;
	}
    
    public static JSONObject handleWorkoutIdUploadServerResponse(String jsonResponse)
    {
    	DebugLog.i(TAG, "response: "+jsonResponse);	
    	JSONObject json = JSONUtils.getJSONObjectFromString(jsonResponse);
    	// Returns the inner "response" object without inspecting it, leaving error checks to the
    	// caller.
    	return JSONUtils.getJSONObject(json, "response");
    }
    
}
