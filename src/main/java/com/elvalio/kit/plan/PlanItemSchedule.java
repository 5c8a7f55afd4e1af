/*
 * Keeps the list of week/day slots in which a plan item is scheduled, parsed from a JSON array of
 * objects with "week" and "day" keys. The search methods scan the list linearly. getDayOfWeekAsInt
 * and getDayOfWeekAsString look only at the first slot. The nested week/day type turns a day name
 * into 1 for Monday through 7 for Sunday from its first three letters.
 */
package com.elvalio.kit.plan;

import com.elvalio.kit.json.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Presently we can't really edit, only read
 */
public class PlanItemSchedule {
	private final static String TAG = "PlanItemSchedule";

	public final static String kPlanItemScheduleJson_week = "week";
	public final static String kPlanItemScheduleJson_day = "day";

	/**
	 * Entries keep the order of the source JSON array, and duplicates are kept.
	 */
	ArrayList<PlanItemScheduleWeekDay> aryScheduleItems;

	public PlanItemSchedule() {
		super();
		this.aryScheduleItems = new ArrayList<PlanItemScheduleWeekDay>();
	}

	// Alternative constructor
	public PlanItemSchedule(int week, String day) {
		this.aryScheduleItems = new ArrayList<PlanItemScheduleWeekDay>();

		PlanItemScheduleWeekDay schDay = new PlanItemScheduleWeekDay(week, day);
		this.aryScheduleItems.add(schDay);
	}

	// Accessors of sort
	int getNum() {
		return this.aryScheduleItems.size();
	}

	PlanItemScheduleWeekDay getItem(int i) {
		return this.aryScheduleItems.get(i);
	}

	void addItem(PlanItemScheduleWeekDay newDay) {
		this.aryScheduleItems.add(newDay);
	}

	// Metadata searching and methods
	boolean hasWeek(int week) {
		boolean ret = false;
		PlanItemScheduleWeekDay nextItem;
		for (int i = 0; i < this.getNum(); i++) {
			nextItem = this.getItem(i);
			if (nextItem.getWeek() == week) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * The day match is exact and case-sensitive, unlike getDayInt, and day must be non-null
	 * because equals is called on it.
	 */
	boolean hasWeekAndDay(int week, String day) {
		boolean ret = false;
		if (this.hasWeek(week)) {

			PlanItemScheduleWeekDay nextItem;
			for (int i = 0; i < this.getNum(); i++) {
				nextItem = this.getItem(i);
				if (nextItem.getWeek() == week && day.equals(nextItem.getDay())) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Reads only the first entry, so the list must be non-empty or ArrayList.get(0) throws
	 * IndexOutOfBoundsException.
	 */
	int getDayOfWeekAsInt() {
		PlanItemScheduleWeekDay nextItem;
		nextItem = this.getItem(0);
		return nextItem.getDayOfWeekInt();
	}

	String getDayOfWeekAsString() {
		PlanItemScheduleWeekDay nextItem;
		nextItem = this.getItem(0);
		return nextItem.getDay();
	}

	/**
	 * @param json
	 */
	void fromJson(JSONArray json) {

		JSONObject nextObj;

		// Entries are appended without clearing, so calling fromJson twice on one schedule lists
		// every slot twice.
		for (int i = 0; i < json.length(); i++) {
			nextObj = JSONUtils.getJSONObjectFromArray(json, i);
			PlanItemScheduleWeekDay nextDay = new PlanItemScheduleWeekDay();
			int week = JSONUtils.getInt(nextObj, PlanItemSchedule.kPlanItemScheduleJson_week);
			String day = JSONUtils.getString(nextObj, PlanItemSchedule.kPlanItemScheduleJson_day);
			day = JSONUtils.getString(nextObj, PlanItemSchedule.kPlanItemScheduleJson_day);
			nextDay.setWeek(week);
			nextDay.setDay(day);
			this.aryScheduleItems.add(nextDay);

		}
	}

	/**
	 * @param json
	 */
	void toJson(JSONArray json) {

	}

	public static class PlanItemScheduleWeekDay {
		public int week;
		public String day;

		public PlanItemScheduleWeekDay() {
			// Default, do nothing
		}

		public PlanItemScheduleWeekDay(int week, String day) {
			this.week = week;
			this.day = day;

		}

		// Getters
		public int getWeek() {
			return this.week;
		}

		public void setWeek(int week) {
			this.week = week;
		}

		public String getDay() {
			return this.day;
		}

		public void setDay(String day) {
			this.day = day;
		}

		// Get the integer form of the day
		int getDayOfWeekInt() {
			return getDayInt(this.day);
		}

		/**
		 * A lazily built lookup shared by every instance; it is created on the first getDayInt
		 * call with a non-null day.
		 */
		static Map<String, Integer> dayLookupDict;

		/**
		 * Only the first three letters count, case-insensitively: "Wednesday" gives "wed", which
		 * maps to 3, while "xyz" gives -1. A null day gives -1, and a day shorter than three
		 * characters makes substring throw StringIndexOutOfBoundsException.
		 */
		static int getDayInt(String day) {
			// get first three
			int ret = -1;
			if (day == null)
				return -1;

			if (dayLookupDict == null) {
				dayLookupDict = new HashMap<String, Integer>();

				dayLookupDict.put("mon", 1);
				dayLookupDict.put("tue", 2);
				dayLookupDict.put("wed", 3);
				dayLookupDict.put("thu", 4);
				dayLookupDict.put("fri", 5);
				dayLookupDict.put("sat", 6);
				dayLookupDict.put("sun", 7);
			}

			String lKey = day.substring(0, 3).toLowerCase();

			if (dayLookupDict.get(lKey) != null)
				ret = dayLookupDict.get(lKey);
			return ret;
		}
	}

	/**
	 * Uses the same numbering as getDayInt, Monday 1 to Sunday 7, which differs from Calendar,
	 * where Sunday is 1.
	 */
	public enum DayOfWeek {
		MON(1), TUES(2), WED(3), THURS(4), FRI(5), SAT(6), SUN(7);

		private int value;

		private DayOfWeek(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

}
