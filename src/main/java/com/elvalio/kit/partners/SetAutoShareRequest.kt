package com.elvalio.kit.partners

import com.elvalio.app.api.WeblockerRequest

/**
 * SetAutoShareRequest
 * Level: Public
 *
 * This class represents the basic format of the partner's auto share request.
 */
class SetAutoShareRequest(providerName: String, autoShare: String):WeblockerRequest(){

    init {
        params["providerName"] = providerName
        // auto_share is sent as the caller's string, not as a Boolean.
        params["auto_share"] = autoShare
    }
}
