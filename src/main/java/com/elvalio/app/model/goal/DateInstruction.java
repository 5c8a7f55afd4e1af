/*
 * Gson-mapped holder for a goal's date range string; the getter returns "" when the key was
 * absent, while the setter stores whatever it is given, including null.
 */
package com.elvalio.app.model.goal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DateInstruction 
{
	@SerializedName("dateRange")
	@Expose
	public String dateRange;


	public String getDateRange() 
	{
		return dateRange == null ? "" : dateRange;
	}

	public void setDateRange(String dateRange) 
	{
		this.dateRange = dateRange;
	}

}
