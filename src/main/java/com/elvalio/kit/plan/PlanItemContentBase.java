/*
 * Holds the text fields of a plan item's "content" JSON object: author, description, link, quote,
 * schedule name and home-screen name. fromJson fills all six from the keys declared below.
 */
package com.elvalio.kit.plan;

import com.elvalio.kit.json.JSONUtils;

import org.json.JSONObject;

/**
 * Make some guesses about what the 'content' JSON object will include
 */
public class PlanItemContentBase {
	private final static String TAG = "PlanItemContentBase";

	/**
	 * These key strings must match the names used in the content object, because fromJson reads
	 * only these keys.
	 */
	public final static String kPlanItemContentJson_author = "author";
	public final static String kPlanItemContentJson_description = "description";
	public final static String kPlanItemContentJson_moreInfoLink = "moreInfoLink";
	public final static String kPlanItemContentJson_quote = "quote";
	public final static String kPlanItemContentJson_scheduleName = "scheduleName";
	public final static String kPlanItemContentJson_homeScreenName = "homeScreenName";

	/**
	 * Package-private, so other classes in this package can read the fields directly as well as
	 * through the accessors.
	 */
	String author;
	String moreInfoLink;
	String description;
	String quote;
	String scheduleName;
	String homeScreenName;

	public String getMoreInfoLink() {
		return this.moreInfoLink;
	}

	public void setMoreInfoLink(String moreInfoLink) {
		this.moreInfoLink = moreInfoLink;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAuthor() {
		return this.author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getQuote() {
		return this.quote;
	}

	public void setQuote(String quote) {
		this.quote = quote;
	}

	public String getHomeScreenName() {
		return this.homeScreenName;
	}

	public void setHomeScreenName(String homeScreenName) {
		this.homeScreenName = homeScreenName;
	}

	public String getScheduleName() {
		return this.scheduleName;
	}

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	/**
	 * A new instance has all six fields null until fromJson is called.
	 */
	public PlanItemContentBase() {
	}

	/**
	 * @param json
	 */
	void fromJson(JSONObject json) {
		// Each call replaces all six fields with whatever JSONUtils.getString returns for its key,
		// so no earlier values are kept.
		this.setMoreInfoLink(JSONUtils.getString(json, PlanItemContentBase.kPlanItemContentJson_moreInfoLink));
		this.setDescription(JSONUtils.getString(json, PlanItemContentBase.kPlanItemContentJson_description));
		this.setAuthor(JSONUtils.getString(json, PlanItemContentBase.kPlanItemContentJson_author));
		this.setQuote(JSONUtils.getString(json, PlanItemContentBase.kPlanItemContentJson_quote));
		this.setHomeScreenName(JSONUtils.getString(json, PlanItemContentBase.kPlanItemContentJson_homeScreenName));
		this.setScheduleName(JSONUtils.getString(json, PlanItemContentBase.kPlanItemContentJson_scheduleName));
	}

	/**
	 * @param json
	 */
	void toJson(JSONObject json) {

	}
}
