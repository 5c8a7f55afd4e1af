/*
 * Plain Gson data holder with no methods. RoutineDef writes each one by reflection, so the float
 * fields actionType and eventType come out as values like 1.0.
 */
package com.elvalio.app.model.workout.routine;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Trigger implements Serializable {

    @SerializedName("actionContent")
    @Expose
    public String actionContent;

    @SerializedName("actionType")
    @Expose
    public float actionType;

    @SerializedName("eventType")
    @Expose
    public float eventType;

    @SerializedName("thresholdValue")
    @Expose
    public float thresholdValue;

}
