/*
 * Groups a goal's date and evaluation instructions with a description; absent parts come back from
 * the getters as "" or as new empty DateInstruction and EvalInstruction objects.
 */
package com.elvalio.app.model.goal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Instructions 
{
	@SerializedName("dateInstruction")
	@Expose
	public DateInstruction dateInstruction;
	@SerializedName("description")
	@Expose
	public String description;
	@SerializedName("evalInstruction")
	@Expose
	public EvalInstruction evalInstruction;

	public DateInstruction getDateInstruction() 
	{
		return dateInstruction == null ? new DateInstruction() : dateInstruction;
	}

	public String getDescription() 
	{
		return description == null ? "" : description;
	}

	/**
	 * The substitute is created per call and not kept, and its getters other than
	 * getActivityMetric still return null.
	 */
	public EvalInstruction getEvalInstruction()
	{
		return evalInstruction == null ? new EvalInstruction() : evalInstruction;
	}

}
