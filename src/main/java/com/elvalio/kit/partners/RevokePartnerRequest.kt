package com.elvalio.kit.partners

import com.elvalio.app.api.WeblockerRequest

/**
 * RevokePartnerRequest
 * Level: Public
 *
 * This class represents the basic format of the partner's revoke request.
 */
class RevokePartnerRequest(providerName: String):WeblockerRequest(){
    init {
        // Sole parameter; the provider name is sent exactly as given.
        params["providerName"] = providerName
    }
}
