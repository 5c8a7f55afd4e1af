/*
 * Holds a goal's evaluation result as Gson maps it: day bounds, target, score, validity and a
 * per-day progress list. String getters turn null into "", and the list getter turns null into an
 * empty list. Numeric and boolean fields are primitives, so a missing key leaves them at 0 or
 * false.
 */
package com.elvalio.app.model.goal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class EvalResults 
{
	@SerializedName("description")
	@Expose
	public String description;
	@SerializedName("end_day")
	@Expose
	public String end_day;
	@SerializedName("eval_day")
	@Expose
	public String eval_day;
	/**
	 * Because this and the other float fields are primitives, a real 0 and a missing value look
	 * the same to callers.
	 */
	@SerializedName("evaluation")
	@Expose
	public float evaluation;
	@SerializedName("goalDescription")
	@Expose
	public String goalDescription;
	@SerializedName("goalPeriod")
	@Expose
	public String goalPeriod;
	/**
	 * Stays null when the reply has no goalProgress key; read it through getGoalProgress to avoid
	 * null checks.
	 */
	@SerializedName("goalProgress")
	@Expose
	public List<GoalProgress> goalProgress = null;
	@SerializedName("goalProgressDescription")
	@Expose
	public String goalProgressDescription;
	@SerializedName("goalTarget")
	@Expose
	public float goalTarget;
	@SerializedName("goal_description")
	@Expose
	public String goal_description;
	@SerializedName("goal_type")
	@Expose
	public String goal_type;
	/**
	 * Read through getValid; Gson binds the field by the isValid key whatever the getter is
	 * called.
	 */
	@SerializedName("isValid")
	@Expose
	public boolean isValid;
	@SerializedName("name")
	@Expose
	public String name;
	@SerializedName("numActivityMonitorEntries")
	@Expose
	public float numActivityMonitorEntries;
	@SerializedName("score")
	@Expose
	public float score;
	@SerializedName("start_day")
	@Expose
	public String start_day;

	public String getDescription() 
	{
		return description == null ? "" : description;
	}

	public String getEnd_day() 
	{
		return end_day == null ? "" : end_day;
	}

	public String getEval_day() 
	{
		return eval_day == null ? "" : eval_day;
	}

	public float getEvaluation() {
		return evaluation;
	}

	public String getGoalDescription()
	{
		return goalDescription == null ? "" : goalDescription;
	}

	public String getGoalPeriod() 
	{
		return goalPeriod == null ? "" : goalPeriod;
	}

	/**
	 * While the field is null each call returns a new empty ArrayList that is not stored, so items
	 * added to it are lost.
	 */
	public List<GoalProgress> getGoalProgress() 
	{
		return goalProgress == null ? new ArrayList<>() : goalProgress;
	}

	public String getGoalProgressDescription() {
		return goalProgressDescription == null ? "" : goalProgressDescription;
	}

	public float getGoalTarget() 
	{
		return goalTarget;
	}

	public String getGoal_description()
	{
		return goal_description == null ? "" : goal_description;
	}

	public String getGoal_type()
	{
		return goal_type == null ? "" : goal_type;
	}

	public boolean getValid() 
	{
		return isValid;
	}

	public String getName() 
	{
		return name == null ? "" : name;
	}

	public float getNumActivityMonitorEntries() 
	{
		return numActivityMonitorEntries;
	}

	public float getScore() 
	{
		return score;
	}

	public String getStart_day() 
	{
		return start_day == null ? "" : start_day;
	}

}
