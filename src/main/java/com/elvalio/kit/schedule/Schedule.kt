/*
 * Gson model of one schedule entry, with each field mapped to the JSON key in its SerializedName
 * and marked Expose so it is kept when Gson honors that annotation. Because the class has a
 * no-argument constructor, any key missing from the JSON leaves that field at its initializer
 * value, such as 0 or an empty string, rather than null.
 */
package com.elvalio.kit.schedule

import com.elvalio.app.model.workout.routine.Routine
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Schedule
 * Level: Public
 *
 * This class represents the basic format of the schedules.
 */
class Schedule {

    @SerializedName("routine")
    @Expose
    var routine: Routine? = null
    @SerializedName("schedule_id")
    @Expose
    var scheduleId: Long? = 0L
    @SerializedName("schedulable_type")
    @Expose
    var schedulableType: Int? = 0
    @SerializedName("schedule_date")
    @Expose
    var scheduleDate: String? = ""
    @SerializedName("description")
    @Expose
    var description: String? = ""
    /**
     * daily, weekly, monthly and yearly are separate flags, and nothing in this class stops more
     * than one from being true.
     */
    @SerializedName("daily")
    @Expose
    var daily: Boolean? = false
    @SerializedName("ecomodule")
    @Expose
    var ecomodule: Int? = 0
    @SerializedName("weekly")
    @Expose
    var weekly: Boolean? = false
    @SerializedName("monthly")
    @Expose
    var monthly: Boolean? = false
    @SerializedName("yearly")
    @Expose
    var yearly: Boolean? = false
    @SerializedName("routine_id")
    @Expose
    var routine_id: String? = ""
    /**
     * The error key is read like any other field and stays an empty string when the JSON omits it.
     */
    @SerializedName("error")
    @Expose
    var error: String? = ""
}
