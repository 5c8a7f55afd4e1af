/*
 * Shows the user's membership details and a list of store transactions restored from Google Play,
 * and lets the user have the server verify one transaction and then reconcile it. Setup creates a
 * PurchasingStatus, whose fetch fills the header views, and a BillingManager. When billing setup
 * finishes, purchases are restored and the first order id becomes a list row. Tapping a row sends
 * its id to verifyPurchase; a subscription found there offers reconcilePurchase, after which the
 * status is refreshed. A colliding-account error opens a support email, and each new dialog first
 * dismisses the AlertUtil alert already showing.
 */
package com.elvalio.app.fragment.upgrades

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.Purchase
import com.elvalio.app.R
import com.elvalio.app.activity.BaseActivity
import com.elvalio.app.adapter.upgrade.SubscriptionAdapter
import com.elvalio.app.api.Weblocker
import com.elvalio.app.api.WeblockerResponse
import com.elvalio.app.app.ElvalioAppBuild
import com.elvalio.app.app.ElvalioApplication
import com.elvalio.billing.BillingManager
import com.elvalio.billing.BillingUpdatesListener
import com.elvalio.billing.v3.Inventory
import com.elvalio.kit.app.AppAnalyticsManager
import com.elvalio.kit.app.AppBuild
import com.elvalio.kit.commerce.CheckGoogleReceipt.CheckGoogleReceiptResponse
import com.elvalio.kit.commerce.MembershipAccess
import com.elvalio.kit.commerce.PurchasingRequest
import com.elvalio.kit.commerce.PurchasingStatus
import com.elvalio.kit.development.DebugLog
import com.elvalio.kit.util.AlertUtil
import com.google.gson.Gson
import com.google.gson.JsonObject

import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the screen, as the BillingManager's callback target and as the click listener handed to
 * SubscriptionAdapter, so billing events and row taps all arrive on this instance.
 */
class MyUpgradeDetailActivity : BaseActivity(), BillingUpdatesListener, SubscriptionAdapter.OnCheckGoogleClickListener {

    private val TAG = "MyUpgradeDetailActivity"
    lateinit var txtCurrentMembership : TextView
    lateinit var ivCurrentMembership : ImageView
    lateinit var txtPurchaseType : TextView
    lateinit var txtStatus : TextView
    lateinit var txtAutoRenew : TextView
    lateinit var txtOriginalTransactionId : TextView
    lateinit var txtOriginalPurchase : TextView
    lateinit var txtLastRenewal : TextView
    lateinit var txtExpiration : TextView
    lateinit var txtSource : TextView

    lateinit var rvGoogleTransaction: RecyclerView

    /**
     * Created in initViews before any fetch or refresh, which reach it only through safe calls.
     */
    var purchasingStatus : PurchasingStatus? = null
    /**
     * Built once with this activity as its BillingUpdatesListener, so restore results come back to
     * onRestoreCompleted and onRestoreError.
     */
    private var billingManager: BillingManager? = null

    /**
     * Backing list shared with every adapter built in reloadData; the shown code only appends to
     * it, so the placeholder row stays even after real transactions are added.
     */
    var restoredTransactions: ArrayList<StoreTransaction> = ArrayList()
    var subscriptionAdapter : SubscriptionAdapter? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_upgrade_detail)
        initViews()
    }

    /**
     * The Up arrow closes the screen and returns without passing the item to super; every other
     * item goes to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return false
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * findView runs before checkPurchasingStatus and reloadData because both write to lateinit
     * views, which throw if read before they are assigned.
     */
    private fun initViews() {
        purchasingStatus = PurchasingStatus()
        purchasingStatus!!.init(this)

        setToolbar()
        findView()

        initPlayBilling()
        checkPurchasingStatus()

        reloadData()
    }

    /**
     * The null check keeps a second manager from being made if this runs again, and it uses the
     * application object rather than the activity as its context.
     */
    private fun initPlayBilling(){
        if (billingManager == null) {
            billingManager = BillingManager(ElvalioApplication.get(), this)
        }
    }

    private fun setToolbar(){
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.membership)
    }

    private fun findView() {
        txtCurrentMembership = findViewById(R.id.txt_current_membership)
        ivCurrentMembership = findViewById(R.id.iv_current_membership)
        txtPurchaseType = findViewById(R.id.txt_purchase_type)
        txtStatus = findViewById(R.id.txt_status)
        txtAutoRenew = findViewById(R.id.txt_auto_renew)
        txtOriginalTransactionId = findViewById(R.id.txt_original_tras_id)
        txtOriginalPurchase = findViewById(R.id.txt_original_purchase)
        txtLastRenewal = findViewById(R.id.txt_last_renewal)
        txtExpiration = findViewById(R.id.txt_expiration)
        txtSource = findViewById(R.id.txt_source)

        rvGoogleTransaction = findViewById(R.id.rvGoogleTransaction)
    }

    /**
     * The progress dialog shown here is closed by onRestoreCompleted or onRestoreError, whichever
     * the BillingManager calls.
     */
    private fun restoreTransaction() {
        AlertUtil.showProgress(this, getString(R.string.restore_in_progress),
            getString(R.string.accessing_store))
        billingManager?.restorePurchases()
    }

    /**
     * Differs from refreshPurchasingStatus only in calling fetch instead of refresh; both send
     * results to handleMembershipResponse, and failures are only logged.
     */
    private fun checkPurchasingStatus(){
        purchasingStatus?.fetch(object: PurchasingStatus.ResultHandler<PurchasingRequest.Response> {

            override fun onCompletion(result: PurchasingRequest.Response) {
                handleMembershipResponse(result)
            }

            override fun onError(message: String) {
                DebugLog.e(TAG, "Fetch Error: $message")
            }
        })
    }

    private fun refreshPurchasingStatus(){
        purchasingStatus?.refresh(object: PurchasingStatus.ResultHandler<PurchasingRequest.Response> {
            override fun onCompletion(result: PurchasingRequest.Response) {
                handleMembershipResponse(result)
            }
            override fun onError(message: String) {
                DebugLog.e(TAG, "Refresh Error: $message")
            }
        })
    }

    /**
     * The level text and star image are set even when the response has no detail; in that case the
     * other views keep whatever they already show.
     */
    private fun handleMembershipResponse(response: PurchasingRequest.Response) {
        val currentMembership = MembershipAccess.getCurrentUserMembershipLevel(this)
        txtCurrentMembership.text = currentMembership
        ivCurrentMembership.setImageResource(R.drawable.upgrade_star_member)

        val membershipDetail = response.detail
        if (membershipDetail != null){
            // run on a nullable String, so this is the module name or null; null hides the type
            // and status views with INVISIBLE, which keeps their layout space.
            membershipDetail.module?.name.run {
                if (this != null) {
                    txtPurchaseType.text = this
                    // This text is only temporary when a status is present, because the status
                    // block below overwrites txtStatus.
                    txtStatus.text = this
                }else{
                    txtPurchaseType.visibility = View.INVISIBLE
                    txtStatus.visibility = View.INVISIBLE
                }
            }

            membershipDetail.status.run {
                if (this != null){
                    // For example, status 1 shows "Active: Status 1" and auto-renew Enabled, while
                    // 0 or 2 show their labels with auto-renew Disabled; any other number shows
                    // Unknown.
                    val status = when(this){
                        0 -> "Inactive: Status 0"
                        1 -> "Active: Status 1"
                        2 -> "Audit: Status 2"
                        else -> "Unknown"
                    }
                    txtStatus.text = status
                    txtAutoRenew.text = "Auto Renew: " + (if(this == 1) "Enabled" else "Disabled")
                }else{
                    txtStatus.visibility = View.INVISIBLE
                    txtAutoRenew.visibility = View.INVISIBLE
                }
            }

            membershipDetail.original_transaction_id.run {
                if (this != null) {
                    txtOriginalTransactionId.text = "Original trans. id:  $this"
                } else {
                    txtOriginalTransactionId.visibility = View.INVISIBLE
                }
            }

            membershipDetail.creationDate.run {
                if (this != null) {
                    txtOriginalPurchase.text = "Original Purchase: $this"
                } else {
                    txtOriginalPurchase.visibility = View.INVISIBLE
                }
            }

            membershipDetail.purchaseDate.run {
                if (this != null) {
                    txtLastRenewal.text = "Last Renewal: $this"
                } else {
                    txtLastRenewal.visibility = View.INVISIBLE
                }
            }

            membershipDetail.expirationDate.run {
                if (this != null) {
                    txtExpiration.text = "Expiration: $this"
                } else {
                    txtExpiration.visibility = View.INVISIBLE
                }
            }

            membershipDetail.createSource.run {
                if (this != null){
                    txtSource.text = "Source: $this"
                } else {
                    txtSource.visibility = View.INVISIBLE
                }
            }

        }
    }

    //////////////////////////////////////////////////////////////////////////
    //////////// List
    //////////////////////////////////////////////////////////////////////////
    private fun reloadData() {
        // Placeholder row shown while no transaction has been restored
        if (restoredTransactions.size == 0) {
            // The placeholder is stamped with the current time and uses the localized none string
            // as its transaction id.
            restoredTransactions.add(StoreTransaction(Date(), getString(R.string.none)))
        }
        // A fresh adapter is built on every reload instead of notifying the old one; it wraps the
        // same list object.
        subscriptionAdapter = SubscriptionAdapter(this, this, restoredTransactions)
        rvGoogleTransaction.adapter = subscriptionAdapter
    }

    //////////////////////////////////////////////////////////////////////////
    //////////// Sync
    //////////////////////////////////////////////////////////////////////////
    private fun onCheckGoogle(originalTransactionId: String){
        // Starts the verify step for one transaction id, while the later reconcile step runs only
        // if the user confirms it from the result dialog.
        DebugLog.d("subscriptions", "user requested sync transaction: $originalTransactionId")

        // The blank message and do-nothing positive action leave the dialog as a busy indicator;
        // Cancel only closes it, and the request below carries on.
        AlertUtil.showWithCancel(this,
            getString(R.string.synchronizing),
            "",
            "",
            { _, _ -> },
            getString(R.string.cancel),
            { d, _ -> d.dismiss() })

        // The same request body, the transaction id plus the app name, is used for both
        // verifyPurchase and reconcilePurchase.
        val requestBody = PurchasingRequest.PurchaseSubscriptionRequest(originalTransactionId, AppBuild.getAppName())
        val call = Weblocker.api().verifyPurchase(requestBody)

        call.enqueue(object : Callback<WeblockerResponse<JsonObject>> {
            override fun onResponse(all: Call<WeblockerResponse<JsonObject>>, response: Response<WeblockerResponse<JsonObject>>) {
                if (response.isSuccessful) {
                    DebugLog.d(TAG, "transaction ( $originalTransactionId response $response)")
                    // When the body or its extracted object is null, nothing further runs and the
                    // synchronizing dialog stays open.
                    if (response.body()?.extract() != null){
                        handleCheckGoogleSuccess(response.body()?.extract())
                    }
                }else{
                    DebugLog.e(TAG, "error deserializing json: $response")
                    handleCheckGoogleError(response)
                }
            }

            // Network or conversion failures close the synchronizing dialog and show the exception
            // message as a long toast.
            override fun onFailure(call: Call<WeblockerResponse<JsonObject>>, t: Throwable) {
                if (AlertUtil.isAlertShowing()) {
                    AlertUtil.dismissAlert()
                }
                DebugLog.e(TAG, "transaction: sync error: " + t.message)
                Toast.makeText(this@MyUpgradeDetailActivity, t.message.toString(), Toast.LENGTH_LONG).show()
            }
        })
    }

    fun handleCheckGoogleSuccess(jsonObject: JsonObject?){
        // Serializes the Gson tree to text and parses it again to work with the org.json API.
        val jsonObj = JSONObject(Gson().toJson(jsonObject))
        // Continues only when has_subscriptions is true and a subscriptions array exists;
        // otherwise no result dialog appears and the synchronizing dialog stays.
        if (jsonObj.has("has_subscriptions") && jsonObj.getBoolean("has_subscriptions") && jsonObj.has("subscriptions")) {
            val array = jsonObj.getJSONArray("subscriptions")
            // Every entry that has original_transaction_id produces its own dialog, and each one
            // dismisses the dialog shown before it; missing product_id, status or expires_date
            // throws JSONException.
            for (i in 0 until array.length()) {
                val subObj = array.get(i) as JSONObject
                if (subObj.has("original_transaction_id")){
                    val tras_id = subObj.getString("original_transaction_id")
                    val product = subObj.getString("product_id")
                    val status = subObj.getInt("status")

                    val statusMsg = if (status == 1) "Active" else "Inactive"
                    val expires_date = subObj.getLong("expires_date")
                    val cal = Calendar.getInstance()
                    // expires_date arrives in seconds, so a value of 90 becomes 90000 milliseconds
                    // for the Calendar.
                    cal.timeInMillis = expires_date * 1000
                    // The pattern gives a short month name, a two-digit day and a four-digit year;
                    // status 1 is labelled Active and any other value Inactive.
                    val date = DateFormat.format("MMM dd, yyyy", cal).toString()

                    val msg = "Product: $product \nExpiration Date: $date $statusMsg"

                    if (AlertUtil.isAlertShowing()) {
                        AlertUtil.dismissAlert()
                    }

                    AlertUtil.showWithCancel(this,
                        getString(R.string.google_subscription_found),
                        msg,
                        getString(R.string.reconcile),
                        { dialog, _ ->
                            dialog.dismiss()
                            // Reconciles the id captured from this specific array entry, not the
                            // id that started the sync.
                            startReconcile(tras_id)
                        },
                        getString(R.string.dismiss), { dialog, _ -> dialog.dismiss() })
                }
            }
        }
    }

    /**
     * Parses the error body as a CheckGoogleReceiptResponse, and acts only when it names a
     * colliding account; any other error leaves the current dialog as it is.
     */
    fun handleCheckGoogleError(response: Response<WeblockerResponse<JsonObject>>) {
        val gson = Gson()
        try {
            val j: CheckGoogleReceiptResponse = gson.fromJson(response.errorBody()?.string(), CheckGoogleReceiptResponse::class.java)

            j.response?.error?.message?.colliding_account?.let {
                if (AlertUtil.isAlertShowing()) {
                    AlertUtil.dismissAlert()
                }
                showSupportErrorPopup(it)
            }
        } catch (e: IOException) {
            // IOException can come from reading the error body stream.
            e.printStackTrace()
        }
    }

    /**
     * Sends the reconcile request and shows a success dialog if it succeeds; failed HTTP responses
     * go through the same colliding-account handling as verification.
     */
    fun startReconcile(originalTransactionId: String){
        val requestBody = PurchasingRequest.PurchaseSubscriptionRequest(originalTransactionId, AppBuild.getAppName())
        val call = Weblocker.api().reconcilePurchase(requestBody)
        call.enqueue(object : Callback<WeblockerResponse<JsonObject>> {
            override fun onResponse(all: Call<WeblockerResponse<JsonObject>>, response: Response<WeblockerResponse<JsonObject>>) {
                if (response.isSuccessful) {
                    DebugLog.d(TAG, "transaction ($originalTransactionId) response: $response"    )
                    AlertUtil.show(this@MyUpgradeDetailActivity, getString(R.string.success), getString(R.string.subscription_updated)) { dialog, _ -> dialog.cancel() }
                } else {
                    DebugLog.e(TAG, "error deserializing json: $response")
                    handleCheckGoogleError(response)
                }
            }

            override fun onFailure(call: Call<WeblockerResponse<JsonObject>>, t: Throwable) {
                DebugLog.e(TAG, "transaction: sync error: " + t.message)
                Toast.makeText(this@MyUpgradeDetailActivity, t.message.toString(), Toast.LENGTH_LONG).show()
            }
        })
        // Runs right after the request is queued and does not wait for the reconcile response.
        refreshPurchasingStatus()
    }

    /**
     * Offers Contact Support, which writes a support email, or OK, which only closes the dialog.
     */
    private fun showSupportErrorPopup(collidingAccount: CheckGoogleReceiptResponse.CollidingAccount){
        AlertUtil.showWithCancel(this,
            getString(R.string.error),
            getString(R.string.the_purchase_receipt_at_google),
            getString(R.string.contact_support),
            { dialog, _ ->
                dialog.dismiss()
                emailSupport(this, collidingAccount)
            },
            getString(R.string.ok), { dialog, _ -> dialog.dismiss() })
    }
    /**
     * Logs an analytics page view, then builds a send intent whose subject carries the app name
     * and version and whose body carries the colliding account id, and shows it through a chooser.
     */
    private fun emailSupport(act: Activity, collidingAccount: CheckGoogleReceiptResponse.CollidingAccount){
        AppAnalyticsManager.getInstance().trackPageView("/emailSupport")

        val i = Intent(Intent.ACTION_SEND)
        i.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@vendor.example"))
        val subject = String.format("Support for %s v%s", AppBuild.getAppName(), ElvalioAppBuild.getAppVersion(act))
        i.putExtra(Intent.EXTRA_SUBJECT, subject)
        i.type = "plain/text"
        i.putExtra(Intent.EXTRA_TEXT, "Duplicate Receipt ID: " + collidingAccount.id)
        act.startActivity(Intent.createChooser(i, "Send your email in:"))
    }
    //////////////////////////////////////////////////////////////////////////
    //////////// Sync Button Click
    //////////////////////////////////////////////////////////////////////////
    override fun onCheckGoogleClickListener(storeTransaction: StoreTransaction?) {
        // Only a null transaction or a null id is filtered out here; the placeholder row carries
        // the none string as its id, so a tap on it reaches onCheckGoogle.
        storeTransaction?.originalTransactionId?.let {
            onCheckGoogle(it)
        }
    }

    //////////////////////////////////////////////////////////////////////////
    //////////// BillingUpdatesListener
    //////////////////////////////////////////////////////////////////////////
    override fun onBillingError(message: String, reason: Int) {
        // Billing errors are only logged and are not shown to the user.
        DebugLog.e(TAG, "onBillingError: $message")
    }

    /**
     * Only the first purchase's orderId is recorded, and an id already in the list ends the method
     * through return. For example, with rows for ids A and B, restoring B changes nothing, while
     * restoring C appends a row and rebuilds the adapter.
     */
    override fun onRestoreCompleted(transaction: MutableList<Purchase>?) {
        DebugLog.d(TAG, "restore completed: $transaction")
        // Closes the progress dialog opened in restoreTransaction, using the progress calls rather
        // than the alert calls used for the sync dialogs.
        if (AlertUtil.isShowing()) {
            AlertUtil.dismissProgress()
        }
        transaction?.let {
            if (it.size > 0){
                val originalTransactionId = it.get(0).orderId
                for (trans in restoredTransactions) {
                    if (trans.originalTransactionId == originalTransactionId){
                        return
                    }
                }
                restoredTransactions.add(StoreTransaction(Date(), originalTransactionId))
                reloadData()
            }
        }
    }

    /**
     * Any restore failure shows the same fixed toast text and closes the restore progress dialog.
     */
    override fun onRestoreError(message: String, reason: Int) {
        DebugLog.e(TAG,  "restore Error $message errorCode $reason")
        Toast.makeText(this@MyUpgradeDetailActivity, "Error Signing In", Toast.LENGTH_LONG).show()
        if (AlertUtil.isShowing()) {
            AlertUtil.dismissProgress()
        }
    }

    /**
     * Restoring starts from this callback rather than from initViews, so it waits until the
     * BillingManager reports that setup is done.
     */
    override fun onSetupBillingComplete() {
        restoreTransaction()
    }

    /**
     * This and the following listener callbacks are required by the interface but have no behavior
     * on this screen.
     */
    override fun onPurchaseCancelled() {
    }

    override fun subscriptionSupported(isSubscriptionSupported: Boolean) {
    }

    override fun onQueryInventoryComplete(inventory: Inventory?) {
    }

    override fun onPurchaseComplete(productId: String?, purchaseToken: String, transactionId: String?) {
    }

    /**
     * Row model for the list; both places that create one stamp it with the current time, not a
     * date taken from the store.
     */
    class StoreTransaction(var purchaseDate: Date, var originalTransactionId: String)
}
