/*
 * Gson-mapped details of how a goal is evaluated: the activity and metric, a minimum value, the
 * target type and the units.
 */
package com.elvalio.app.model.goal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EvalInstruction 
{
	@SerializedName("activityType")
	@Expose
	public String activityType;
	@SerializedName("activityMetric")
	@Expose
	public String activityMetric;
	/**
	 * Arrives as a string, so any numeric comparison needs the caller to parse it first.
	 */
	@SerializedName("minValue")
	@Expose
	public String minValue;
	@SerializedName("targetType")
	@Expose
	public String targetType;
	@SerializedName("units")
	@Expose
	public String units;

	/**
	 * Unlike getActivityMetric, this getter and the minValue, targetType and units getters return
	 * null when the key was absent.
	 */
	public String getActivityType() {
		return activityType;
	}

	public void setActivityType(String activityType) {
		this.activityType = activityType;
	}

	public String getActivityMetric() 
	{
		return activityMetric == null ? "" : activityMetric;
	}

	public String getMinValue() 
	{
		return minValue;
	}

	public String getTargetType() 
	{
		return targetType;
	}

	public String getUnits() 
	{
		return units;
	}

}
