/*
 * Holds the metadata of a plan and fills it from a server JSON object whose key names are the WL
 * constants. fromJson moves the parsed start date back to the Monday of its week. It takes the
 * length from a weeks key, or failing that converts a days key to whole weeks. It clears the group
 * flag when no group id is present. The copy constructor duplicates every field and gives the copy
 * its own Date.
 */
package com.elvalio.kit.plan;

import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Generic plan. Adoptable model.
 */
public class Plan {
	// JSON field names
	private static final String WLgroupId = "group_pipe_path";
	private static final String WLisGroup = "is_plan_parent_a_group";
	private static final String WLauthorId = "author_id";
	/**
	 * Two alternative length keys: item_weeks_length is taken as-is, and duration_days is read
	 * only when the weeks key is absent.
	 */
	private static final String WLplanLength = "item_weeks_length";
	private static final String WLplanLengthInDays = "duration_days";
	private static final String WLisPublic = "is_public";
	private static final String WLstartDate = "start_date";
	private static final String WLdescription = "description";
	private static final String WLplanId = "plan_path";
	private static final String WLplanName = "name";
	private static final String WLplanType = "plan_type";

	private String id;
	private String name;
	private String type;
	private String description;
	private String category;
	private String authorId;
	private String moreInfoLink;
	private Date startDate;
	private int length;
	private boolean isPublic;
	private boolean isGroup;
	private String groupId;

    // Default constructor
    public Plan() {}

	/**
	 * @param source
	 */
	public Plan(Plan source) {
		// source.startDate must be non-null; it is cloned so that the in-place date shifts done by
		// fromJson on one plan cannot change the other.
		this.id = source.id;
		this.name = source.name;
		this.type = source.type;
		this.description = source.description;
		this.authorId = source.authorId;
		this.category = source.category;
		this.moreInfoLink = source.moreInfoLink;
		this.isPublic = source.isPublic;
		this.length = source.length;
		this.isGroup = source.isGroup;
		this.groupId = source.groupId;
		this.startDate = new Date(source.startDate.getTime());
	}

	public String getId(){return id;};
	public void setId(String id){this.id = id;};

    public String getName() {return name;};
    public void setName(String name){this.name = name;};

    public String getType(){return type;};
    public void setType(String type){this.type = type;};

    public String getDescription(){return description;};
    public void setDescription(String description){this.description = description;};

    public String getCategory(){return category;};
    public void setCategory(String category){this.category = category;};

    public String getAuthor(){return authorId;};
    public void setAuthor(String aName){this.authorId = aName;};

    public String getMoreInfoLink() {
        return moreInfoLink;
    }
    public void setMoreInfoLink(String moreInfoLink) {
        this.moreInfoLink = moreInfoLink;
    }

    public Date getStartDate() {
        return startDate;
    }
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getLength() {
        return length;
    }
    public void setLength(int length) {
        this.length = length;
    }

    public boolean isPublic() {
        return isPublic;
    }
    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean isGroup() {
        return isGroup;
    }
    public void setIsGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public String getGroupId() {
        return groupId;
    }
    public void setGroupId(String groups) {
        this.groupId = groups;
    }

	/**
	 * @param json
	 */
	void fromJson(JSONObject json) {
		// General info
		this.setId(JSONUtils.getString(json, WLplanId));
        this.setName(JSONUtils.getString(json, WLplanName));
        this.setType(JSONUtils.getString(json, WLplanType));

        this.setDescription(JSONUtils.getString(json, WLdescription));
		this.setAuthor(JSONUtils.getString(json, WLauthorId));
        this.setPublic(JSONUtils.getBoolean(json, WLisPublic));
		
		// Date (parse in date, then set the date back to the Monday of that week)
		String startDateStr = JSONUtils.getString(json, WLstartDate);
		// The parsed Date is shifted in place below, so startDate always ends on a Monday of the
		// same Monday-to-Sunday week.
		this.startDate = DateUtil.dateFromString(startDateStr, "yyyy-MM-dd");
		Calendar dateCal = Calendar.getInstance();
		dateCal.setTime(this.startDate);
		// Calendar numbers Sunday 1 and Monday 2, so for Tuesday through Saturday dayOfWeek-2 is
		// the number of days back; Thursday (5) moves back 3 days. Sunday instead goes back 6 days
		// (6 × 86,400,000 ms = 518,400,000 ms).
		int dayOfWeek = dateCal.get(Calendar.DAY_OF_WEEK);
		
		if(dayOfWeek == Calendar.MONDAY){
			// No change. Date is Monday.
		}else if(dayOfWeek == Calendar.SUNDAY){
			// Go back six days to the Monday before
			this.startDate.setTime(this.startDate.getTime() - 518400000L);
		}else{
			// Go back to the Monday of the same week
			this.startDate.setTime(this.startDate.getTime() - (1000*60*60*24)*(dayOfWeek-2));
		}
		
		// Length
		String plLen = JSONUtils.getString(json, WLplanLength);
		// daysPerUnit turns a days value into weeks; a weeks value is divided by 1 and kept
		// unchanged.
		int daysPerUnit = 1;
        if (plLen == null) {
            plLen = JSONUtils.getString(json, WLplanLengthInDays);
            daysPerUnit = 7;
        }

		try {
			// A days value uses integer division by 7, so "28" gives 4 and "10" gives 1.
			this.length = (Integer.parseInt(plLen))/daysPerUnit;
		} catch (NumberFormatException e) {
			// Integer.parseInt throws NumberFormatException for null as well as for non-numeric
			// text, so a plan with neither length key also gets 10.
			this.length = 10;
		}
		
		// Group status and group id
		this.setIsGroup(JSONUtils.getBoolean(json, WLisGroup));
		// After this block, isGroup is true only if a non-null groupId was read.
		if(this.isGroup){
			String id = JSONUtils.getString(json, WLgroupId);
			this.setGroupId(id);
			if(this.groupId==null)
				this.setIsGroup(false);
		}
	}
	
	/**
	 * @param json
	 */
	void toJson(JSONObject json) {

	}
}
