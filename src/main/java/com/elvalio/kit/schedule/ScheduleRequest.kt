/*
 * ScheduleRequest only groups nested WeblockerRequest subclasses for the schedule calls: create,
 * fetch all, delete and fetch by id. Each one fills the inherited params map in its init block, so
 * the keys and values exist as soon as the object is constructed. GetSchedule adds no entries of
 * its own.
 */
package com.elvalio.kit.schedule

import com.elvalio.app.api.WeblockerRequest

/**
 * ScheduleRequest
 * Level: Public
 *
 * This class represents the basic format of the schedule request.
 */
class ScheduleRequest() {

    //CreateScheduleRequest
    class CreateScheduleRequest(scheduleType: Int, scheduleId: Long, ecoModule: String, daily: Boolean, weekly: Boolean, monthly: Boolean, yearly: Boolean, description: String, scheduleTime: String, routineKey: String, date: String): WeblockerRequest(){

        /**
         * The keys mix snake_case with camelCase (scheduleTime, routineKey), and each value keeps
         * its Kotlin type (Int, Long, Boolean or String), so the code that serializes params
         * decides how it is sent.
         */
        init {
            params["schedule_type"] = scheduleType
            params["schedule_id"] = scheduleId
            params["ecomodule"] = ecoModule
            params["daily"] = daily
            params["weekly"] = weekly
            params["monthly"] = monthly
            params["yearly"] = yearly
            params["description"] = description
            params["scheduleTime"] = scheduleTime
            params["routineKey"] = routineKey
            params["date"] = date
        }
    }

    //GetSchedule
    class GetSchedule: WeblockerRequest() {
    }

    //DeleteSchedule
    class DeleteSchedule(scheduleId: Long?): WeblockerRequest(){
        /**
         * scheduleId is nullable, so a null can be stored under schedule_id.
         */
        init {
            params["schedule_id"] = scheduleId
        }
    }

    //GetScheduleById
    class GetScheduleById(scheduleId: Long?): WeblockerRequest() {
        init {
            params["schedule_id"] = scheduleId
        }
    }


}
