package com.elvalio.kit.partners

import com.elvalio.app.api.WeblockerRequest

/**
 * AuthenticateRequest
 * Level: Public
 *
 * This class represents the basic format of the partner's authenticate/link request.
 */
class AuthenticateRequest(providerName: String,
                          unique_id: String? = null):WeblockerRequest(){

    init {
        params["providerName"] = providerName
        // unique_id defaults to null, so the key is still set, holding null.
        params["unique_id"] = unique_id
    }
}
