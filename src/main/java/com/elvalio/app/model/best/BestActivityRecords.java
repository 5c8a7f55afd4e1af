/*
 * Models best-record data grouped under active minutes, calories and steps, each a BestActivity
 * that Gson fills from the response, and builds the call that fetches it. The static accessor
 * creates an empty request, logs it as JSON and passes it to the Weblocker API. The caller still
 * has to execute or enqueue the returned Retrofit Call.
 */
package com.elvalio.app.model.best;

import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.kit.development.DebugLog;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import retrofit2.Call;

public class BestActivityRecords {

	@Expose
	@SerializedName("active_min")
	private BestActivity activeMin;
	@Expose
	@SerializedName("calories")
	private BestActivity calories;
	@Expose
	@SerializedName("steps")
	private BestActivity steps;

	/**
	 * These getters return null when the response lacked the matching key.
	 */
	public  BestActivity getActiveMin() {
		return activeMin;
	}

	public  BestActivity getCalories() {
		return calories;
	}

	public  BestActivity getSteps() {
		return steps;
	}

    /*
     * Api with Payload
     */
	public static class BestActivityRequest extends WeblockerRequest {
		/**
		 * Package-private, so only code in this package, such as the accessor below, can create
		 * the request; it declares no fields of its own.
		 */
		BestActivityRequest() {}
	}

    /*
     * Api accessor
     */
    public static Call<WeblockerResponse<BestActivityRecords>> WeblockerGetBestActivityRecords() {
        BestActivityRequest bestActivityRecordRequest = new BestActivityRequest();
        // A separate Gson instance is used only to build this log line; the request passed on is
        // not touched.
        DebugLog.i("DailyActivityBaseFragment", "getBestActivityRecordsAPI Payload: " + new Gson().toJson(bestActivityRecordRequest));
        return Weblocker.api().getBestDailyActivities(bestActivityRecordRequest);
    }
}
