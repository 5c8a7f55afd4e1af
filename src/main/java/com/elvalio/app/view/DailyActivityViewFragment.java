/*
 * Contract for pages of the daily activity pager: the adapter sets each page's VIEWTYPE and pushes
 * goal data and best records through the two setters.
 */
package com.elvalio.app.view;

import com.elvalio.app.model.best.BestActivityRecords;
import com.elvalio.app.model.goal.ActivityGoal;

import java.util.List;

public interface DailyActivityViewFragment {
    String ACTIVITY_METRIC_MUN_STEPS = "numSteps";

    void setBestActivityRecord(BestActivityRecords bestActivityRecord);

    void setDailyActivityGoal(List<ActivityGoal> dailyActivityGoal);

    void setViewType(VIEWTYPE type);

    /** The kinds of pages the daily activity view can show */
    enum VIEWTYPE {
        DAILY(1),
        WEEKLY(2),
        MONTHLY(3),
        ANNUAL(4),
        BEST(5);

        /**
         * The numbers run from 1 to 5 in declaration order and are read through getValue.
         */
        private int value;

        VIEWTYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
