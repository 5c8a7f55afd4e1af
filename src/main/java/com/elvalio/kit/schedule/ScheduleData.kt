package com.elvalio.kit.schedule

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * ScheduleData
 * Level: Public
 *
 * This class represents the basic format of the schedule data.
 */
class ScheduleData {
    /**
     * Read from the "schedules" key; stays empty when that key is absent.
     */
    @SerializedName("schedules")
    @Expose
    var scheduleData: ArrayList<Schedule> = ArrayList<Schedule>()
}
