package com.elvalio.kit.plan;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Presently we can't really edit, only read
 */
public class PlanItem {
	/**
	 * Log tag used by fromJson.
	 */
	private final static String TAG = "PlanItem";

	public final static String kPlanItemJson_itemContext = "context";
	public final static String kPlanItemJson_itemName = "name";
	public final static String kPlanItemJson_itemId = "itemID";
	public final static String kPlanItemJson_itemType = "itemType";
	public final static String kPlanItemJson_moreInfoLink = "moreInfoLink";
	public final static String kPlanItemJson_itemTemplate = "itemTemplate";
	public final static String kPlanItemJson_itemContent = "itemContent";
	public final static String kPlanItemJson_planItemId = "planItemID";
	public final static String kPlanItemJson_itemSchedule = "itemSchedule";

	String itemContext;
	String itemName;
	String itemId;
	String itemType;
	String moreInfoLink;
	String itemTemplate;
	PlanItemContentBase itemContent;
	String planItemId;
	PlanItemSchedule itemSchedule;

	/**
	 * Not read from JSON; it is only set through setPlannable.
	 */
	Plannable plannable;

	// Completion status, not known by server, local only
	boolean isCompleted;

	// Define the getters
	public String getItemContext() {
		return this.itemContext;
	}

	public void setItemContext(String str) {
		this.itemContext = str;
	}

	/**
	 * @return the itemName
	 */
	public String getItemName() {
		return this.itemName;
	}

	/**
	 * @param itemName
	 *            the itemName to set
	 */
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	/**
	 * @return the itemId
	 */
	public String getItemId() {
		return this.itemId;
	}

	/**
	 * @param itemId
	 *            the itemId to set
	 */
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	/**
	 * @return the itemType
	 */
	public String getItemType() {
		return this.itemType;
	}

	/**
	 * @param itemType
	 *            the itemType to set
	 */
	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	/**
	 * @return the moreInfoLink
	 */
	public String getMoreInfoLink() {
		return this.moreInfoLink;
	}

	/**
	 * @param moreInfoLink
	 *            the moreInfoLink to set
	 */
	public void setMoreInfoLink(String moreInfoLink) {
		this.moreInfoLink = moreInfoLink;
	}

	/**
	 * @return the itemTemplate
	 */
	public String getItemTemplate() {
		return this.itemTemplate;
	}

	/**
	 * @param itemTemplate
	 *            the itemTemplate to set
	 */
	public void setItemTemplate(String itemTemplate) {
		this.itemTemplate = itemTemplate;
	}

	/**
	 * @return the itemContent
	 */
	public PlanItemContentBase getItemContent() {
		return this.itemContent;
	}

	/**
	 * @param itemContent
	 *            the itemContent to set
	 */
	public void setItemContent(PlanItemContentBase itemContent) {
		this.itemContent = itemContent;
	}

	/**
	 * @return the planItemId
	 */
	public String getPlanItemId() {
		return this.planItemId;
	}

	/**
	 * @param planItemId
	 *            the planItemId to set
	 */
	public void setPlanItemId(String planItemId) {
		this.planItemId = planItemId;
	}

	/**
	 * @return the plannable
	 */
	public Plannable getPlannable() {
		return this.plannable;
	}

	/**
	 * @param plannable
	 *            the plannable to set
	 */
	public void setPlannable(Plannable plannable) {
		this.plannable = plannable;
	}

	/**
	 * @return the itemSchedule
	 */
	public PlanItemSchedule getItemSchedule() {
		return this.itemSchedule;
	}

	/**
	 * @param itemSchedule
	 *            the itemSchedule to set
	 */
	public void setItemSchedule(PlanItemSchedule itemSchedule) {
		this.itemSchedule = itemSchedule;
	}

	/**
	 * @return the isCompleted
	 */
	public boolean isCompleted() {
		return this.isCompleted;
	}

	/**
	 * @param isCompleted
	 *            the isCompleted to set
	 */
	public void setCompleted(boolean isCompleted) {
		this.isCompleted = isCompleted;
	}

	// Define some metadata methods
	boolean hasWeek(int week) {
		// itemSchedule must be set, by fromJson or setItemSchedule, before these metadata calls.
		return itemSchedule.hasWeek(week);
	}

	boolean hasWeekAndDay(int week, String day) {
		return itemSchedule.hasWeekAndDay(week, day);
	}

	/**
	 * Only the first schedule entry is used, so the schedule must hold at least one entry.
	 */
	int getDayOfWeekAsInt() {
		// Assumed only 1 day
		return itemSchedule.getDayOfWeekAsInt();
	}

	String getDayOfWeekAsString() {
		// Assumed only 1 day
		return itemSchedule.getDayOfWeekAsString();
	}

	/**
	 * @param json
	 */
	void fromJson(JSONObject json) {

		// Let's log the item first
		DebugLog.i(TAG, JSONUtils.toString(json, 3));

		// Local vars
		JSONObject nextObj;
		JSONArray nextArr;

		this.setItemContext(JSONUtils.getString(json, PlanItem.kPlanItemJson_itemContext));
		this.setItemName(JSONUtils.getString(json, PlanItem.kPlanItemJson_itemName));
		this.setItemId(JSONUtils.getString(json, PlanItem.kPlanItemJson_itemId));
		this.setItemType(JSONUtils.getString(json, PlanItem.kPlanItemJson_itemType));
		this.setMoreInfoLink(JSONUtils.getString(json, PlanItem.kPlanItemJson_moreInfoLink));
		this.setItemTemplate(JSONUtils.getString(json, PlanItem.kPlanItemJson_itemTemplate));
		this.setPlanItemId(JSONUtils.getString(json, PlanItem.kPlanItemJson_planItemId));

		// Prepare the member objects
		// Member 1, itemContent
		nextObj = JSONUtils.getJSONObject(json, PlanItem.kPlanItemJson_itemContent);
		// A new content object and a new schedule object replace any earlier ones on each call.
		// Their fields are filled from the nested "itemContent" object and the "itemSchedule"
		// array.
		PlanItemContentBase content = new PlanItemContentBase();
		content.fromJson(nextObj);
		this.setItemContent(content);

		// Member 2, item schedule
		nextArr = JSONUtils.getJSONArray(json, PlanItem.kPlanItemJson_itemSchedule);

		PlanItemSchedule sch = new PlanItemSchedule();
		sch.fromJson(nextArr);
		this.setItemSchedule(sch);
	}

	/**
	 * @param json
	 */
	void toJson(JSONObject json) {

	}
}
