package com.elvalio.kit.partners

import com.elvalio.app.api.WeblockerRequest

/**
 * AuthenticatePartnerRequest
 * Level: Public
 *
 * This class represents the basic format of the partner authentication request.
 */
class AuthenticatePartnerRequest(providerName: String, uniqueid: String, settings: String,
                                 set_preferred: String) : WeblockerRequest() {
    init {
        // Always sent as boolean true; the other four values go out as the caller's strings,
        // unchecked.
        params["mobile"] = true
        params["providerName"] = providerName
        params["unique_id"] = uniqueid
        params["settings"] = settings
        params["set_preferred"] = set_preferred
    }
}
