/*
 * Builds a web request that removes a subscription, sending the module id as moduleId.
 */
package com.elvalio.kit.commerce

import com.elvalio.app.api.WeblockerRequest

class RemoveSubscription() {
    class RemoveSubscriptionByModuleRequest(moduleId: String) : WeblockerRequest() {

        init {
            this.params.put("moduleId", moduleId);
        }
    }
}
