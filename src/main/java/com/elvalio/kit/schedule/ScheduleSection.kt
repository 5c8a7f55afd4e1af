package com.elvalio.kit.schedule

import java.util.ArrayList

/**
 * ScheduleSection
 * Level: Public
 *
 * This class represents the basic format of the schedule section.
 */
class ScheduleSection(title: String, scheduleArrayList: ArrayList<Schedule>) {
    var title: String = ""
    var scheduleArrayList: ArrayList<Schedule> = ArrayList<Schedule>()

    init {
        this.title = title
        // Keeps the caller's list itself, so later changes to it show here.
        this.scheduleArrayList = scheduleArrayList
    }
}
