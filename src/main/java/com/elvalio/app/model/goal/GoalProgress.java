/*
 * One entry of a goal's progress list, pairing a day string with float values read from the
 * cumCalories, cumFloors, cumMiles, cumMinutes and cumSteps keys. Missing numeric keys leave 0,
 * and counts such as steps arrive as floats that need converting if shown as whole numbers.
 */
package com.elvalio.app.model.goal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GoalProgress
{
	@SerializedName("cumCalories")
	@Expose
	public float cumCalories;
	@SerializedName("cumFloors")
	@Expose
	public float cumFloors;
	@SerializedName("cumMiles")
	@Expose
	public float cumMiles;
	@SerializedName("cumMinutes")
	@Expose
	public float cumMinutes;
	@SerializedName("cumSteps")
	@Expose
	public float cumSteps;
	@SerializedName("day")
	@Expose
	public String day;


	public float getCumCalories() {
		return cumCalories;
	}


	public float getCumFloors()
	{
		return cumFloors;
	}


	public float getCumMiles() 
	{
		return cumMiles;
	}


	public float getCumMinutes() 
	{
		return cumMinutes;
	}


	public float getCumSteps()
	{
		return cumSteps;
	}


	/**
	 * Only this getter guards against null, returning "".
	 */
	public String getDay() {
		return day == null ? "" : day;
	}

}
