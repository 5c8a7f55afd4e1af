/*
 * Account request adding no fields beyond those of WeblockerRequest.
 */
package com.elvalio.kit.account

import com.elvalio.app.api.WeblockerRequest

class DisableAccountRequest : WeblockerRequest() {

}
