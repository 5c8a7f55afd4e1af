package com.elvalio.kit.schedule

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * ScheduleResponse
 * Level: Public
 *
 * This class represents the basic format of the schedule response.
 */
class ScheduleResponse {
    /**
     * Defaults to 0 when the response carries no schedule_id.
     */
    @SerializedName("schedule_id")
    @Expose
    var scheduleId: Long? = 0L
}
