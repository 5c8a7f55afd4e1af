/*
 * Reads a read-only plan item from JSON and turns its warm-up, main-set and cool-down phase ids
 * into a Routine by loading each phase through the RoutineManager instance for a Context.
 * getRoutine loads the phases by their stored ids as they stand. getRoutineForLevel first tries a
 * level-specific id of the form base_level and falls back to the plain id. getDefaultLevel and
 * getLevelsForRoutine read level data off the main-set id. toJSON writes the same keys that
 * fromJson reads.
 */
package com.elvalio.kit.plan;

import android.content.Context;

import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.routines.Routine;
import com.elvalio.kit.routines.RoutineManager;
import com.elvalio.kit.routines.RoutinePhase;
import com.elvalio.kit.util.StringUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/** Item iterface to wrap read-only plans */

/**
 * Presently we can't really edit, only read
 */
public class ActivityPlanItem {
	/**
	 * Every field is a raw string from the JSON; warmUp, mainSet and coolDown hold routine phase
	 * ids rather than display text.
	 */
	private String moreInfoLink;
	private String description;
	private String name;
	private String warmUp;
	private String mainSet;
	private String coolDown;
	private String tracker;
	private String quote;
	private String id;
	private String author;
	private String mainSetLength;
	private String mainSetUnits;
	/**
	 * routineId is neither read by fromJson nor written by toJSON; while it is non-null,
	 * getDefaultLevel and getLevelsForRoutine return null.
	 */
	private String routineId;

	public ActivityPlanItem() {
		super();
	}

	/**
	 * @param json
	 */
	public ActivityPlanItem(JSONObject json, String id) {
		// The id comes from the argument, not from the JSON, even though toJSON writes an "id"
		// key.
		fromJson(json, id);
	}

	/**
	 * Load an activity plan item by the id
	 *
	 * @param itineraryId
	 */
	public void loadActivityPlanItemById(String itineraryId) {
	}

	/**
	 * Save this activity plan item
	 */
	public void saveActivityPlanItem() {
	}

	// Get file name for given id
	private static String getFileNameForId(String anId) {
		// Pipe characters are stripped, so id "a|b" gives "itmp_activity_planitemab.json".
		return "itmp_activity_planitem" + anId.replace("|", "") + ".json";
	}
	
	public Routine getRoutine(Context context){
		// Every phase lookup in this method goes through this one manager instance.
		RoutineManager RM = RoutineManager.getInstance(context);
		// try to load all the parts
		RoutinePhase wu = RM.loadRoutinePhaseById(this.warmUp);
		RoutinePhase ms = RM.loadRoutinePhaseById(this.mainSet);
		RoutinePhase cd = RM.loadRoutinePhaseById(this.coolDown);
		
		// A routine is built if at least one phase loads; a result of null means none of the three
		// ids resolved.
		if(wu==null && ms==null && cd==null)
			return null;
		
		Routine r = new Routine();
		r.setName(this.name);
		r.setDescription(this.description);
		r.setId(this.id);
		r.setActivityType(this.tracker);
		
		if(wu != null) {
			// Each found phase is renamed to the id it was loaded by and added in warm-up,
			// main-set, cool-down order; a missing phase is skipped rather than failing the
			// routine.
			wu.setName(warmUp);
			r.addPhase(wu);
		}
		
		if(ms != null) {
			ms.setName(mainSet);
			r.addPhase(ms);
		}
		
		if(cd != null) {
			cd.setName(coolDown);
			r.addPhase(cd);
		}
		
		return r;
	}
	
	public String getDefaultLevel() {
		// The level is taken from the main-set id only, through
		// RoutineManager.getLevelStringForFullId.
		if (this.routineId != null)
			return null;
		return RoutineManager.getLevelStringForFullId(this.mainSet);
	}
	
	public Routine getRoutineForLevel(Context context, String level){		
		RoutinePhase wu = null;
		RoutinePhase ms = null;
		RoutinePhase cd = null;
		
		// An empty or null id skips the phase. If the base id is "swim" and level is "easy",
		// "swim_easy" is tried first, then "swim"; if no base can be derived, the stored id itself
		// is used as the base.
		if(this.warmUp!=null && !this.warmUp.equals("")) {		
			String id = RoutineManager.getBaseStringForFullId(this.warmUp);
			if (id == null)
				id = this.warmUp;
			
			wu = RoutineManager.getInstance(context).loadRoutinePhaseById(String.format("%s_%s", id, level));
			if (wu == null)
				wu = RoutineManager.getInstance(context).loadRoutinePhaseById(id);
		}
		
		if(this.mainSet!=null && !this.mainSet.equals("")) {
			String id = RoutineManager.getBaseStringForFullId(this.mainSet);
			if (id == null)
				id = this.mainSet;
			
			ms = RoutineManager.getInstance(context).loadRoutinePhaseById(String.format("%s_%s", id, level));
			if (ms == null)
				ms = RoutineManager.getInstance(context).loadRoutinePhaseById(id);
		}
		
		if(this.coolDown!=null && !this.coolDown.equals("")) {
			String id = RoutineManager.getBaseStringForFullId(this.coolDown);
			if (id == null)
				id = this.coolDown;
			
			cd = RoutineManager.getInstance(context).loadRoutinePhaseById(String.format("%s_%s", id, level));
			if (cd == null)
				cd = RoutineManager.getInstance(context).loadRoutinePhaseById(id);
		}
		
		// Returns null only when all three phases are absent or unresolvable, matching getRoutine.
		if(wu==null && ms==null && cd==null)
			return null;
		
		Routine r = new Routine();
		r.setName(this.name);
		r.setId(this.id);
		r.setDescription(this.description);
		r.setActivityType(this.tracker);
		
		if(wu != null) {
			r.addPhase(wu);
			wu.setName(warmUp);
		}
		
		if(ms != null) {
			r.addPhase(ms);
			ms.setName(mainSet);
		}
		
		if(cd != null) {
			r.addPhase(cd);
			cd.setName(coolDown);
		}
		
		return r;
	}
	
	public ArrayList<String> getLevelsForRoutine(Context context) {
		if (this.routineId != null)
			return null;
		
		// Get the basic id without the level
		String id = RoutineManager.getBaseStringForFullId(this.mainSet);
		// A main-set id with no derivable base means no levels can be listed.
		if (id == null)
			return null;
		
		// Use it to load the levels
		ArrayList<String> retArray = RoutineManager.getInstance(context).getLevelsForRoutinePhase(id);
		// An empty list is turned into null, so callers see either null or a non-empty list.
		if ((retArray == null) || (retArray.size() == 0))
			return null;
		return retArray;
	}
	
	/** Get json object for this item
	 * @return
	 */
	public JSONObject toJSON() {
		// The keys match those read by fromJson, so fromJson(toJSON(), getId()) restores every
		// field that fromJson sets.
		JSONObject json = new JSONObject();

		JSONUtils.put(json, "id", this.id);
		JSONUtils.put(json, "quote", this.quote);
		JSONUtils.put(json, "author", this.author);
		JSONUtils.put(json, "tracker", this.tracker);
		JSONUtils.put(json, "description", this.description);
		JSONUtils.put(json, "name", this.name);
		JSONUtils.put(json, "link", this.moreInfoLink);
		JSONUtils.put(json, "warmup", this.warmUp);
		JSONUtils.put(json, "main_set", this.mainSet);
		JSONUtils.put(json, "cool_down", this.coolDown);
		JSONUtils.put(json, "main_set_length", this.mainSetLength);
		JSONUtils.put(json, "main_set_units", this.mainSetUnits);


		return json;
	}

	/**
	 * @param json
	 */
	public void fromJson(JSONObject json, String theId) {
		// Each call overwrites every field that fromJson reads, so no values from an earlier load
		// survive.
		id = theId;
		this.quote = JSONUtils.getString(json, "quote");
		this.author = JSONUtils.getString(json, "author");
		this.tracker = JSONUtils.getString(json, "tracker");
		this.description = JSONUtils.getString(json, "description");
		this.name = JSONUtils.getString(json, "name");
		this.moreInfoLink = JSONUtils.getString(json, "link");
		this.warmUp = JSONUtils.getString(json, "warmup");
		this.mainSet = JSONUtils.getString(json, "main_set");
		this.coolDown = JSONUtils.getString(json, "cool_down");
		this.mainSetLength = JSONUtils.getString(json, "main_set_length");
		this.mainSetUnits = JSONUtils.getString(json, "main_set_units");

	}

	public String getDuration() {
		String duration = "";
		// With length "30" and units "min" the result is "30 min"; with no length it is the empty
		// string.
		if (this.mainSetLength != null && !StringUtil.isStringEmpty(this.mainSetLength)) {
			duration = String.format("%s %s", this.mainSetLength, this.mainSetUnits);
		}
		return duration;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * @return the quote
	 */
	public String getQuote() {
		return this.quote;
	}

	/**
	 * @return the author
	 */
	public String getAuthor() {
		return this.author;
	}

	/**
	 * @return the tracker
	 */
	public String getTracker() {
		return this.tracker;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return the moreInfoLink
	 */
	public String getMoreInfoLink() {
		return this.moreInfoLink;
	}

	/**
	 * @return the warmUp
	 */
	public String getWarmUp() {
		return this.warmUp;
	}

	/**
	 * @return the mainSet
	 */
	public String getMainSet() {
		return this.mainSet;
	}

	/**
	 * @return the coolDown
	 */
	public String getCoolDown() {
		return this.coolDown;
	}

	/**
	 * @return the mainSetLength
	 */
	public String getMainSetLength() {
		return this.mainSetLength;
	}

	/**
	 * @return the mainSetUnits
	 */
	public String getMainSetUnits() {
		return this.mainSetUnits;
	}
}
