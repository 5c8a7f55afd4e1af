package com.elvalio.kit.partners

import com.elvalio.app.api.WeblockerRequest

/**
 * SetPreferredPartnerRequest
 * Level: Public
 *
 * This class represents the basic format of the partner's preferred request.
 */
class SetPreferredPartnerRequest(providerName: String): WeblockerRequest() {

    init {
        // Only the provider name is sent; no unique id accompanies it.
        params["providerName"] = providerName
    }

}
