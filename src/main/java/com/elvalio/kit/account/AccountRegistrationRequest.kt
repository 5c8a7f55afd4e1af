/*
 * Request carrying an account map filled entry by entry, where a repeated key overwrites;
 * SocialLoginRequest empties it by assigning a fresh map.
 */
package com.elvalio.kit.account

import com.elvalio.app.api.WeblockerRequest

class AccountRegistrationRequest : WeblockerRequest() {
    var account: MutableMap<String, Any> = mutableMapOf()

    fun SocialLoginRequest() {
        account = mutableMapOf()
    }
    fun setAccountRequest(key:String, value:Any){
        account[key] = value
    }
}
