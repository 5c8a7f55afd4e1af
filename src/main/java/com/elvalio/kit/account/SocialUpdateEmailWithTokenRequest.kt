/*
 * Stores the given token under "token" in the inherited params at construction.
 */
package com.elvalio.kit.account

import com.elvalio.app.api.WeblockerRequest

class SocialUpdateEmailWithTokenRequest(token: String): WeblockerRequest() {
    init {
        params["token"] = token
    }
}
