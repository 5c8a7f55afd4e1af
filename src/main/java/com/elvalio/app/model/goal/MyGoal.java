/*
 * Groups a list of activity goals under one section kind, with an expansion flag that starts true.
 */
package com.elvalio.app.model.goal;

import java.util.List;

public class MyGoal
{
    public VIEWTYPE id;
    public List<ActivityGoal> myGoalItemList;
    /**
     * A boxed Boolean, so it can be set to null, and code that unboxes it would then throw.
     */
    public Boolean isExpanded = true;

    public MyGoal(VIEWTYPE id, List<ActivityGoal> myGoalItemList)
    {
        this.id = id;
        this.myGoalItemList = myGoalItemList;
    }

    public VIEWTYPE getId() {
        return id;
    }

    public void setId(VIEWTYPE id) {
        this.id = id;
    }

    public List<ActivityGoal> getMyGoalItemList() {
        return myGoalItemList;
    }

    public void setMyGoalItemList(List<ActivityGoal> myGoalItemList) {
        this.myGoalItemList = myGoalItemList;
    }

    public enum VIEWTYPE
    {
        FAV(0),
        DAILY(1),
        WEEKLY(2),
        MONTHLY(3),
        ANNUAL(4);
        private int value;
        /**
         * Each value equals the constant's position, FAV 0 through ANNUAL 4, so reordering the
         * constants would make getValue and ordinal disagree.
         */
        VIEWTYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
