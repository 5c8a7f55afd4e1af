/*
 * Defines the data of a purchasing exchange. Nullable data classes hold a response: a highest
 * tier, one detail record with its module, and a list of consumables. Three WeblockerRequest
 * subclasses carry the outgoing values. Grant and PurchaseSubscriptionRequest write their
 * arguments into the inherited params map as soon as they are constructed. SubscriptionRequest
 * instead collects one map per store product in its own subscriptions list, through repeated
 * addStoreProduct calls.
 */
package com.elvalio.kit.commerce

import com.elvalio.app.api.WeblockerRequest

class PurchasingRequest {

    /**
     * Every field defaults to null, so a Response can be built with no arguments, and any absent
     * part stays null rather than failing.
     */
    data class Response(
            val highest_tier: PurchasingStatus.PurchaseTier? = null,
            val detail: Detail? = null,
            val consumables: ArrayList<Consumable>? = null
    )

    /**
     * Snake_case and camelCase twins such as purchase_date and purchaseDate are separate fields,
     * and neither is filled from the other, so a reader of a Detail has to check both.
     */
    data class Detail(
        val id : Int? = null,
        val key : String? = null,
        val duration : Int? = null,
        val is_deleted : Boolean? = null,
        val notes : String? = null,
        val create_id : String? = null,
        val create_receipt : String? = null,
        val create_source : String? = null,
        val latest_receipt : String? = null,
        val status : Int? = null,
        val parent : Int? = null,
        val purchase_date : String? = null,
        val purchaseDate : String? = null,
        val expiration_date : String? = null,
        val expirationDate : String? = null,
        val creationDate : String? = null,
        val createSource : String? = null,
        val is_unlimited : Boolean? = null,
        val original_transaction_id : String? = null,
        val module : DetailModule? = null
    )

    data class DetailModule(
        val id : String? = null,
        val moduleId : String? = null,
        val privilege_id: String? = null,
        val name : String? = null,
        val alias_list : ArrayList<String>? = null,
        val duration : Int? = null,
        val num_trial_days : Int? = null,
        val num_group_credits : Int? = null,
        val is_subscription : Boolean? = null,
        val is_shipping_fee : Boolean? = null,
        val is_merchandise : Boolean? = null,
        val is_complimentary : Boolean? = null,
        val includes_pro : Boolean? = null,
        val is_trainer : Boolean? = null,
        val is_club : Boolean? = null,
        val brand: String? = null,
        val activation_fee : Int? = null,
        val recurring_fee : Int? = null,
        val currency : String? = null,
        val application_id : String? = null,
        val start_date : String? = null,
        val expire_date : String? = null,
        val is_web_subscription : Boolean? = null,
        val is_premium_subscription : Boolean? = null,
        val is_trainer_subscription : Boolean? = null,
        val is_non_premium_subscription : Boolean? = null
    )

    /**
     * Unlike Detail, id and parent are Long rather than Int, and there are no expiration or
     * creation date fields.
     */
    data class Consumable(
            val id: Long? = null,
            val key: String? = null,
            val duration: Int? = null,
            val is_deleted: Boolean? = null,
            val notes: String? = null,
            val create_id: String? = null,
            val create_receipt: String? = null,
            val create_source: String? = null,
            val latest_receipt: String? = null,
            val status: Int? = null,
            val parent: Long? = null,
            val purchase_date: String? = null,
            val purchaseDate: String? = null,
            val is_unlimited: Boolean? = null,
            val original_transaction_id: String? = null,
            val module: ConsumableModule? = null
    )

    /**
     * Keeps only the three identifying fields that DetailModule also has.
     */
    data class ConsumableModule(
            val id: String? = null,
            val moduleId: String? = null,
            val name: String? = null
    )

    class Grant(moduleId: String, originalTransactionId: String,app_name: String, googlePlayProductReceipt: String, duration: String, purchaseDate: String): WeblockerRequest()
    {
        // Each constructor argument is stored under a key matching its parameter name, and all six
        // values are strings, duration and purchaseDate included.
        init {
            params["moduleId"] = moduleId
            params["originalTransactionId"] = originalTransactionId
            params["app_name"] = app_name
            params["googlePlayProductReceipt"] = googlePlayProductReceipt
            params["duration"] = duration
            params["purchaseDate"] = purchaseDate
        }
    }

    class SubscriptionRequest : WeblockerRequest()
    {
        /**
         * Stays null until the first addStoreProduct call, so a request with no products added has
         * a null list rather than an empty one.
         */
        var subscriptions: ArrayList<HashMap<String, Any>>? = null

        /**
         * The originalTransactionId argument is stored under the key googlePlayProductID, not
         * under originalTransactionId as in Grant.
         */
        fun addStoreProduct(moduleId: String, originalTransactionId: String,app_name: String, googlePlayProductReceipt: String, duration: String, purchaseDate: String)
        {
            val params = HashMap<String, Any>()
            params["duration"] = duration
            params["app_name"] = app_name
            params["purchaseDate"] = purchaseDate
            params["googlePlayProductID"] = originalTransactionId
            params["googlePlayProductReceipt"] = googlePlayProductReceipt
            params["moduleId"] = moduleId

            // The first call creates the list and later calls append to it; adding the same
            // product twice gives two separate entries.
            if (subscriptions == null) {
                subscriptions = ArrayList<HashMap<String, Any>>()
            }

            subscriptions?.add(params)
        }

        /**
         * Builds a shorter entry holding only the product ID and the app name, so entries of both
         * shapes can sit in the same list.
         */
        fun addStoreProduct(originalTransactionId: String,app_name: String)
        {
            val params = HashMap<String, Any>()
            params["googlePlayProductID"] = originalTransactionId
            params["app_name"] = app_name

            if (subscriptions == null) {
                subscriptions = ArrayList<HashMap<String, Any>>()
            }

            subscriptions?.add(params)
        }
    }

    class PurchaseSubscriptionRequest(purchaseToken: String,app_name: String): WeblockerRequest() {

        /**
         * Stores purchaseToken under the snake_case key purchase_token, unlike the camelCase keys
         * that Grant uses.
         */
        init {
            params["purchase_token"] = purchaseToken
            params["app_name"] = app_name
        }

    }
}
