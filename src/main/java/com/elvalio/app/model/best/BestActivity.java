package com.elvalio.app.model.best;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Holds the best day, week, month and year for one metric. Unlike Best's string getters, these
 * getters return null when the matching key is absent from the JSON, so callers must check each
 * one.
 */
public class BestActivity {

    @Expose
    @SerializedName("best_day")
    private Best bestDay;
    @Expose
    @SerializedName("best_month")
    private Best bestMonth;
    @Expose
    @SerializedName("best_week")
    private Best bestWeek;
    @Expose
    @SerializedName("best_year")
    private Best bestYear;

    /**
     * @return The bestDay
     */
    public Best getBestDay () {
        return bestDay;
    }

    /**
     * @param bestDay The best_day
     */
    public void setBestDay (Best bestDay) {
        this.bestDay = bestDay;
    }

    /**
     * @return The bestMonth
     */
    public Best getBestMonth () {
        return bestMonth;
    }

    /**
     * @param bestMonth The best_month
     */
    public void setBestMonth (Best bestMonth) {
        this.bestMonth = bestMonth;
    }

    /**
     * @return The bestWeek
     */
    public Best getBestWeek () {
        return bestWeek;
    }

    /**
     * @param bestWeek The best_week
     */
    public void setBestWeek (Best bestWeek) {
        this.bestWeek = bestWeek;
    }

    /**
     * @return The bestYear
     */
    public Best getBestYear () {
        return bestYear;
    }

    /**
     * @param bestYear The best_year
     */
    public void setBestYear (Best bestYear) {
        this.bestYear = bestYear;
    }

}
