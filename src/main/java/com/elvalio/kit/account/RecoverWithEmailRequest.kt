/*
 * Device id plus account map, not based on WeblockerRequest; repeated keys overwrite, and
 * RecoverWithEmailRequest() empties the map.
 */
package com.elvalio.kit.account

class RecoverWithEmailRequest{
    var udid       : String                  = ""
    var account    : MutableMap<String, Any> = mutableMapOf()

    fun RecoverWithEmailRequest() {
        account = mutableMapOf()
    }
    fun udid(deviceId:String){
        udid = deviceId
    }

    fun setRecoverWithEmailRequest(key:String, value:Any){
        account[key] = value
    }
}
