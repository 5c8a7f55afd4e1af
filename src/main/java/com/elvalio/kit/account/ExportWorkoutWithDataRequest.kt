/*
 * Request carrying a workout map filled by setExportWorkoutWithDataRequest, where a repeated key
 * overwrites; ExportWorkoutWithDataRequest() swaps in an empty map.
 */
package com.elvalio.kit.account

import com.elvalio.app.api.WeblockerRequest

class ExportWorkoutWithDataRequest: WeblockerRequest() {
    var workout: MutableMap<String, Any> = mutableMapOf()

    fun ExportWorkoutWithDataRequest() {
        workout = mutableMapOf()
    }

    fun setExportWorkoutWithDataRequest(key:String, value:Any){
        workout[key] = value
    }
}
