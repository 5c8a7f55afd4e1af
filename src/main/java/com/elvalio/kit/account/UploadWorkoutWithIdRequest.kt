/*
 * Stores providerName and resource in the inherited params under matching keys at construction.
 */
package com.elvalio.kit.account

import com.elvalio.app.api.WeblockerRequest

class UploadWorkoutWithIdRequest(providerName: String, resource: String): WeblockerRequest() {
    init {
        params["providerName"] = providerName
        params["resource"] = resource
    }

}
