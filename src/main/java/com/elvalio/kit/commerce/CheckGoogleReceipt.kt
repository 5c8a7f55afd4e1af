package com.elvalio.kit.commerce

/**
 * Error body of a purchase check whose receipt already belongs to another account:
 * {"response":{"error":{"code":..,"message":{"colliding_account":{"id":..}}}}}.
 */
class CheckGoogleReceipt {

    data class CheckGoogleReceiptResponse(val response: Response? = null) {

        data class Response(val error: Error? = null)

        data class Error(val code: String? = null, val message: Message? = null)

        data class Message(val colliding_account: CollidingAccount? = null)

        data class CollidingAccount(val id: String? = null)
    }
}
