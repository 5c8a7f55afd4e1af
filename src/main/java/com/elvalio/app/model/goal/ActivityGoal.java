/*
 * Holds one goal record as Gson maps it from JSON, with each field bound to its serialized key,
 * and offers getters that never hand back null. Missing strings come back as "", and a missing
 * nested EvalResults or Instructions comes back as a new empty object.
 */
package com.elvalio.app.model.goal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ActivityGoal 
{
	/**
	 * The public fields can be read or written directly and may be null; only the getters apply
	 * the defaults.
	 */
	@SerializedName("accountID")
	@Expose
	public String accountID;
	@SerializedName("active_period")
	@Expose
	public String active_period;
	@SerializedName("created_by_auditor")
	@Expose
	public String created_by_auditor;
	@SerializedName("created_by_plan")
	@Expose
	public String created_by_plan;
	@SerializedName("creationDate")
	@Expose
	public String creationDate;
	@SerializedName("goal_unique_id")
	@Expose
	public String goal_unique_id;
	@SerializedName("description")
	@Expose
	public String description;
	@SerializedName("evalResults")
	@Expose
	public EvalResults evalResults;
	@SerializedName("goalID")
	@Expose
	public String goalID;
	@SerializedName("goalType")
	@Expose
	public String goalType;
	@SerializedName("goal_path")
	@Expose
	public String goal_path;
	@SerializedName("instructions")
	@Expose
	public Instructions instructions;
	@SerializedName("name")
	@Expose
	public String name;
	@SerializedName("ownerType")
	@Expose
	public String ownerType;

	public String getAccountID() 
	{
		return accountID == null ? "" : accountID;
	}

	public String getActive_period() 
	{
		return active_period == null ? "" : active_period;
	}

	public String getCreated_by_auditor()
	{
		return created_by_auditor == null ? "" :created_by_auditor;
	}

	public String getCreated_by_plan() 
	{
		return created_by_plan == null ? "" : created_by_plan;
	}

	public String getCreationDate()
	{
		return creationDate == null ? "" : creationDate;
	}

	public String getGoal_unique_id() 
	{
		return goal_unique_id == null ? "" : goal_unique_id;
	}

	public String getDescription() 
	{
		return description == null ? "" : description;
	}

	/**
	 * The substitute EvalResults is built on every call and never stored in the field, so changes
	 * made to it are lost and two calls return different instances.
	 */
	public EvalResults getEvalResults()
	{
		return evalResults == null ? new EvalResults() : evalResults;
	}

	public String getGoalID()
	{
		return goalID == null ? "" : goalID;
	}

	public String getGoalType() 
	{
		return goalType == null ? "" : goalType;
	}

	public String getGoal_path() 
	{
		return goal_path == null ? "" : goal_path;
	}

	public Instructions getInstructions()
	{
		// As with getEvalResults, a fresh Instructions is returned per call while the field is
		// null, so callers cannot fill it in through this getter.
		return instructions == null ? new Instructions() : instructions;
	}

	public String getName()
	{
		return name == null ? "" : name;
	}

	public String getOwnerType() 
	{
		return ownerType == null ? "" : ownerType;
	}
}
