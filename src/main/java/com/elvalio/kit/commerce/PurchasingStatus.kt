/*
 * Keeps the user's subscription status, as reported by the server or granted locally after a
 * purchase, and persists it in preferences so that later instances can start from it. Callers get
 * an instance from current(), which loads the status, the last refresh date string and any pending
 * purchase token from PrefUtil. fetch() reuses that status until it is missing or stale, and
 * refresh() always asks the server. saveSubscription() records a purchase locally and then posts
 * its token to the server; any success or failure is reported back through ResultHandler. The
 * getters at the end derive tier and feature flags from whichever status is currently held.
 */
package com.elvalio.kit.commerce

import android.content.Context
import com.elvalio.app.api.Weblocker
import com.elvalio.app.api.WeblockerResponse
import com.elvalio.kit.app.AppBuild
import com.elvalio.kit.development.DebugLog
import com.elvalio.kit.profile.PrefUtil
import com.elvalio.kit.util.DateUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PurchasingStatus {
    /**
     * Constant names are compared directly with highest_tier, and saveSubscription() writes
     * tier.name into the local grant, so renaming a constant changes both comparisons and stored
     * data.
     */
    enum class PurchaseTier {
        star_trainer,
        star,
        pro_plus
    }

    /**
     * PrefUtil uses this context in save() and load(), so one of init() or current() must run
     * before any status is saved.
     */
    private var mContext: Context? = null

    fun init(context: Context) {
        // The application context is kept rather than the caller's. This reset clears the pending
        // token in memory only; the stored copy stays until the next save().
        mContext = context.applicationContext
        originalTransactionIdForSend = null
    }

    /**
     * onCompletion always receives a PurchasingRequest.Response, whatever T is. A single call can
     * trigger onError, onCompletion, both, or neither, depending on which path is taken.
     */
    interface ResultHandler<T> {
        fun onError(message: String)
        fun onCompletion(res: PurchasingRequest.Response)
    }

    /**
     * A null value means no status is known. Every is… getter then reports "not upgraded".
     */
    var serverPurchasingStatus: PurchasingRequest.Response? = null

    var lastRefreshDate: Date? = null

    /**
     * This is the purchase token still waiting for the server to accept it. It is persisted so
     * that a later fetch() can resend it.
     */
    var originalTransactionIdForSend: String? = null

    fun fetch(handler: ResultHandler<PurchasingRequest.Response>) {
        DebugLog.d(TAG, "PurchasingStatus: fetch")
        var refreshRequired = false
        // With no refresh date, for example when the stored date failed to parse, a cached status
        // counts as fresh.
        if (lastRefreshDate != null) {
            val ms = DateUtil.timeIntervalSinceDate(Date(), lastRefreshDate!!)
            // The interval is divided by 3600 and compared with 24.0. For example, an interval of
            // 90000 gives 25, which is above 24, so a request is sent.
            val hr = ms / 3600
            if (hr > kCacheExpirationDurationHours) {
                DebugLog.d(TAG, "PurchasingStatus: cache marked for refresh")
                refreshRequired = true
            }
        }
        // When the cache is fresh and no token is pending, the handler receives no callback at
        // all.
        if (serverPurchasingStatus == null || refreshRequired) {
            DebugLog.d(TAG, "PurchasingStatus: sending request")
            val req = PurchasingRequest.SubscriptionRequest()
            Weblocker.api().getSubscriptionStatus(req).enqueue(object : Callback<WeblockerResponse<JsonObject>> {
                override fun onResponse(call: Call<WeblockerResponse<JsonObject>>, response: Response<WeblockerResponse<JsonObject>>) {
                    if (response.isSuccessful) {
                        DebugLog.d(TAG, "PurchasingStatus: transaction successful: $response")
                        val body = response.body()
                        val jsonTree = body?.extract()
                        val gson = Gson()
                        // Gson replaces the whole cached status with the parsed body. save() then
                        // persists it before the handler runs.
                        serverPurchasingStatus = gson.fromJson(jsonTree, PurchasingRequest.Response::class.java)
                        save()
                        // If the body parses to null, neither handler method is called.
                        serverPurchasingStatus?.let { handler.onCompletion(it) }
                    } else {
                        handler.onError(response.toString())
                        DebugLog.d(TAG, "PurchasingStatus: transaction failed with error: $response")
                        response.code()
                    }
                }

                override fun onFailure(call: Call<WeblockerResponse<JsonObject>>, t: Throwable) {
                    handler.onError(t.message.toString())
                    DebugLog.d(TAG, "PurchasingStatus: transaction failed with error: " + t.message)
                }
            })
        } else {
            DebugLog.d(TAG, "PurchasingStatus: using cache: last refresh date: $lastRefreshDate")
            // A pending token is sent only on the cache path, because a network fetch does not
            // resend it.
            if (originalTransactionIdForSend != null) {
                DebugLog.d(TAG, "PurchasingStatus: local subscription ready for send to server")
                sendSubscriptionToServer(handler)
            }
        }
    }

    /**
     * The cache age is ignored, and no pending token is sent from here.
     */
    fun refresh(handler: ResultHandler<PurchasingRequest.Response>) {
        DebugLog.d(TAG, "PurchasingStatus: refresh / skip cache")
        val req = PurchasingRequest.SubscriptionRequest()
        Weblocker.api().getSubscriptionStatus(req).enqueue(object : Callback<WeblockerResponse<JsonObject>> {
            override fun onResponse(call: Call<WeblockerResponse<JsonObject>>, response: Response<WeblockerResponse<JsonObject>>) {
                if (response.isSuccessful) {
                    DebugLog.d(TAG, "PurchasingStatus: transaction successful: $response")
                    val body = response.body()
                    val jsonTree = body?.extract()
                    val gson = Gson()
                    serverPurchasingStatus = gson.fromJson(jsonTree, PurchasingRequest.Response::class.java)
                    save()
                } else {
                    handler.onError(response.toString())
                    DebugLog.d(TAG, "PurchasingStatus: transaction failed with error: $response")
                }

                // This runs after both branches. On an HTTP error while a status is cached, the
                // handler gets onError followed by onCompletion carrying the old status.
                serverPurchasingStatus?.let { handler.onCompletion(it) }
            }

            override fun onFailure(call: Call<WeblockerResponse<JsonObject>>, t: Throwable) {
                DebugLog.d(TAG, "PurchasingStatus: transaction failed with error: " + t.message)
                handler.onError(t.message.toString())
            }
        })
    }

    private fun save() {
        DebugLog.d(TAG, "PurchasingStatus: save")
        // When no status is held, nothing is written, so the stored preferences keep their
        // previous values.
        if (serverPurchasingStatus == null) return
        val gson = Gson()
        val jsonString = gson.toJson(serverPurchasingStatus)
        // Date.toString() gives the format that load() parses back. The in-memory lastRefreshDate
        // is not updated here.
        val currentDate = Date().toString()
        PrefUtil.putString(mContext, kPurchasingStatusCacheKey, jsonString)
        PrefUtil.putString(mContext, kPurchasingStatusCacheLastRefreshDateKey, currentDate)
        PrefUtil.putString(mContext, kPurchasingStatusOriginalTransactionIdForSend, originalTransactionIdForSend)
    }

    private fun load(context: Context) {
        mContext = context
        DebugLog.d(TAG, "PurchasingStatus: load")
        val cachedSubscriptionStatusJsonString = PrefUtil.getString(mContext, kPurchasingStatusCacheKey)
        val gson = Gson()
        // A missing preference leaves the status null, since Gson returns null for a null string.
        serverPurchasingStatus = gson.fromJson(cachedSubscriptionStatusJsonString, PurchasingRequest.Response::class.java)
        val cachedExpirationDateString = PrefUtil.getString(mContext, kPurchasingStatusCacheLastRefreshDateKey)
        // Date.toString() always writes English day and month names
        val sdf = SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US)
        if (cachedExpirationDateString != null) {
            try {
                // If parsing fails, lastRefreshDate stays null, which fetch() treats as fresh.
                lastRefreshDate = sdf.parse(cachedExpirationDateString)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        originalTransactionIdForSend = PrefUtil.getString(mContext, kPurchasingStatusOriginalTransactionIdForSend)
    }

    /**
     * This builds a status locally from a Play purchase so that the user is upgraded before the
     * server confirms, then persists it and posts the token.
     */
    fun saveSubscription(privilegeId: Int, purchaseToken: String, receipt: String, handler: ResultHandler<PurchasingRequest.Response>) {
        val ds = DateUtil.formatDate(Date())
        // Privilege ids 10011 and 10013 map to star; every other id maps to pro_plus.
        val tier = if (privilegeId == 10011 || privilegeId == 10013) PurchaseTier.star else PurchaseTier.pro_plus
        // The default duration is 365. A "FREE_TRIAL" receipt takes the build's trial length,
        // otherwise ids 10013 and 10012 get 30. For example, 10013 with a normal receipt becomes
        // star for 30 days, and 10012 becomes pro_plus for 30.
        var duration = 365
        if (receipt == "FREE_TRIAL") duration = AppBuild.freeTrialDays()
        else if (privilegeId == 10013 || privilegeId == 10012) duration = 30
        val module = PurchasingRequest.DetailModule(
                tier.name, tier.name, "" + privilegeId, tier.name, null,
                duration, 0, 0, true, false, false, false, false, false, false,
                null, 0, 0, null, null, null, null, null, null, null, null
        )
        val detail = PurchasingRequest.Detail(
                privilegeId, null, duration, false, null, null, receipt, "googlePlay", receipt,
                0, null, null, ds, null, null, null, null, false, purchaseToken, module
        )
        serverPurchasingStatus = PurchasingRequest.Response(tier, detail, null)
        // Clearing the date and then saving leaves the local grant treated as fresh by fetch().
        // The token stays pending until the server accepts it.
        lastRefreshDate = null
        originalTransactionIdForSend = purchaseToken
        save()
        sendSubscriptionToServer(handler)
    }

    /**
     * This posts the pending token, with the app name, to the grant endpoint. A 1 in "success"
     * clears all local state so that the next fetch() reloads from the server.
     */
    private fun sendSubscriptionToServer(handler: ResultHandler<PurchasingRequest.Response>) {
        DebugLog.d(TAG, "PurchasingStatus: sendSubscriptionToServer")
        if (originalTransactionIdForSend == null) {
            DebugLog.d(TAG, "PurchasingStatus: sendSubscriptionToServer")
            return
        }
        // The non-null check above guarantees this value, and it is read once here before the
        // asynchronous call.
        val receiptData = originalTransactionIdForSend!!
        val appToken = AppBuild.getAppName()
        val req = PurchasingRequest.PurchaseSubscriptionRequest(receiptData, appToken)
        DebugLog.d(TAG, "PurchasingStatus: sending request to server")
        Weblocker.api().postGrantAccess(req).enqueue(object : Callback<WeblockerResponse<JsonObject>> {
            override fun onResponse(call: Call<WeblockerResponse<JsonObject>>, response: Response<WeblockerResponse<JsonObject>>) {
                if (response.isSuccessful) {
                    DebugLog.d(TAG, "PurchasingStatus: request completed" + response.body()?.extract())
                    val body = response.body()
                    val root = body?.extract()
                    val success = root?.get("success")
                    if (success != null && success.asInt == 1) {
                        // These fields are cleared in memory before save() runs.
                        serverPurchasingStatus = null
                        lastRefreshDate = null
                        originalTransactionIdForSend = null
                        save()
                    } else {
                        DebugLog.e(TAG, "PurchasingStatus: request completed with error" + response.body()?.extract())
                        val errorObj = root?.get("error")
                        val errorJsonObject = errorObj?.asJsonObject
                        val code = errorJsonObject?.get("code")
                        // a 400 means the server will not accept this transaction, so stop resending it
                        if (code != null && code.asInt == 400) {
                            originalTransactionIdForSend = null
                            save()
                        }
                    }
                } else {
                    // On an HTTP failure the token is kept, so a later fetch() on the cache path
                    // retries it.
                    DebugLog.e(TAG, "PurchasingStatus: subscription sync failed with error:$response")
                }
                // After an accepted grant the status was nulled above, so onCompletion is not
                // called on that path.
                serverPurchasingStatus?.let { handler.onCompletion(it) }
            }

            override fun onFailure(call: Call<WeblockerResponse<JsonObject>>, t: Throwable) {
                DebugLog.e(TAG, "PurchasingStatus: http transaction failed with error: " + t.message)
                handler.onError(t.message.toString())
            }
        })
    }

    // assumes yyyy-MM-dd'T'HH:mm:ss format
    val currentMembershipPurchaseDate: Date?
        get() {
            var purchaseDate: Date? = null
            // Returns null when there is no status, no detail, or neither date field.
            val performanceObject = serverPurchasingStatus
            if (performanceObject != null) {
                val detail = performanceObject.detail
                if (detail != null) {
                    // a local grant writes purchase_date, the server purchaseDate
                    val dateStr = detail.purchaseDate ?: detail.purchase_date
                    if (dateStr != null) {
                        purchaseDate = DateUtil.dateFromString(dateStr, "yyyy-MM-dd'T'HH:mm:ss")
                    }
                }
            }
            return purchaseDate
        }

    // assumes yyyy-MM-dd format
    val currentMembershipExpirationDate: Date?
        get() {
            var expirationDate: Date? = Date()
            var dateStr: String? = null
            val performanceObject = serverPurchasingStatus
            if (performanceObject != null) {
                val detail = performanceObject.detail
                if (detail != null) {
                    dateStr = detail.expiration_date
                }
            }
            // A missing detail passes a null string to DateUtil.dateFromString, and its result is
            // returned unchanged; the initial Date() is always overwritten.
            expirationDate = DateUtil.dateFromString(dateStr, "yyyy-MM-dd")
            return expirationDate
        }
    val isProPlus: Boolean
        get() {
            // A null status compares as null, so this and the two tier checks below return false.
            val res = serverPurchasingStatus?.highest_tier == PurchaseTier.pro_plus
            return res
        }
    val isStar: Boolean
        get() {
            val res = serverPurchasingStatus?.highest_tier == PurchaseTier.star
            return res
        }
    val isStarTrainer: Boolean
        get() {
            val res = serverPurchasingStatus?.highest_tier == PurchaseTier.star_trainer
            return res
        }
    val isUpgraded: Boolean
        get() {
            // Any tier at all counts as upgraded. Consumables are not considered here.
            val res = serverPurchasingStatus?.highest_tier != null
            return res
        }
    val isPlus: Boolean
        get() {
            // Consumable modules are consulted only when there is no tier, so holding any tier
            // makes this false. Any of the three module ids is enough.
            if (serverPurchasingStatus?.highest_tier == null) {
                serverPurchasingStatus?.consumables?.let { cs ->
                    cs.forEach { c ->
                        if (c.module?.moduleId == "plus_hr") return true
                        if (c.module?.moduleId == "plus") return true
                        if (c.module?.moduleId == "PRIVILEGE_ID_PLUS_HR") return true
                    }
                }
            }
            return false
        }
    val isPro: Boolean
        get() {
            // As with isPlus, this is false whenever a tier is set.
            if (serverPurchasingStatus?.highest_tier == null) {
                serverPurchasingStatus?.consumables?.let { cs ->
                    cs.forEach { c ->
                        if (c.module?.moduleId == "PRIVILEGE_ID_PRO") {
                            return true
                        }
                    }
                }
            }
            return false
        }
    val isCustomStructuredWorkoutCreationEnabled: Boolean
        get() {
            // Only a tierless status can enable this through a consumable.
            if (serverPurchasingStatus?.highest_tier == null) {
                serverPurchasingStatus?.consumables?.let { cs ->
                    cs.forEach { c ->
                        if (c.module?.moduleId == "PRIVILEGE_ID_STRUCTUREDWORKOUTCREATION") {
                            return true
                        }
                    }
                }
            }
            return false
        }
    val isCardioAssessmentsEnabled: Boolean
        get() {
            // This returns true only with no tier and a matching consumable module.
            if (serverPurchasingStatus?.highest_tier == null) {
                serverPurchasingStatus?.consumables?.let { cs ->
                    cs.forEach { c ->
                        if (c.module?.moduleId == "PRIVILEGE_ID_CARDIOASSESSMENTS") {
                            return true
                        }
                    }
                }
            }
            return false
        }
    val isSensorsEnabled: Boolean
        get() {
            // A tier, a null status or an empty consumable list all give false.
            if (serverPurchasingStatus?.highest_tier == null) {
                serverPurchasingStatus?.consumables?.let { cs ->
                    cs.forEach { c ->
                        if (c.module?.moduleId == "PRIVILEGE_ID_SENSORSENABLED") {
                            return true
                        }
                    }
                }
            }
            return false
        }
    val isNotUpgraded: Boolean
        get() {
            // A null status or a null consumable list counts as zero, so with no status this is
            // true. isUpgraded, isNotUpgraded and isLegacy cover every case, and exactly one of
            // them is true.
            val res = serverPurchasingStatus?.highest_tier == null
                    && (serverPurchasingStatus?.consumables?.size ?: 0) == 0
            return res
        }
    val isLegacy: Boolean
        get() {
            // This is a status with no tier that still holds at least one consumable.
            val res = serverPurchasingStatus?.highest_tier == null
                    && (serverPurchasingStatus?.consumables?.size ?: 0) > 0
            return res
        }
    val isFreeTrial: Boolean
        get() {
            serverPurchasingStatus ?: return false
            serverPurchasingStatus!!.detail ?: return false
            // A free trial is recognised only by the module id "star" together with a short
            // duration.
            if (serverPurchasingStatus!!.detail!!.module?.moduleId == "star") {
                serverPurchasingStatus!!.detail!!.duration?.let { days ->
                    val max = if (AppBuild.isISpinBuild()) 32 else 16
                    return days >= 0 && days < max
                }
            }
            return false
        }
    val remainingDays: Int
        get() {
            // This returns the stored duration unchanged, not a count computed from dates, and 0
            // when any part is missing.
            serverPurchasingStatus?.detail?.duration?.let { days ->
                return days
            }
            return 0
        }

    companion object {
        /**
         * Each call builds a fresh instance from preferences, so changes held in memory are not
         * shared between instances until save() runs.
         */
        fun current(context: Context): PurchasingStatus {
            val status = PurchasingStatus()
            status.load(context)
            return status
        }

        private const val TAG = "SubscriptionList"
        /**
         * This value is compared with the hour count that fetch() computes.
         */
        private const val kCacheExpirationDurationHours = 24.0 // hours
        /**
         * These keys name the stored values; changing one orphans the data already saved under it.
         */
        private const val kPurchasingStatusCacheKey = "fd_purchasing_status_cache_key"
        private const val kPurchasingStatusCacheLastRefreshDateKey = "fd_purchasing_status_cache_last_refresh_date_key"
        private const val kPurchasingStatusOriginalTransactionIdForSend = "fd_purchasing_status_transaction_id_for_send"
    }
}
