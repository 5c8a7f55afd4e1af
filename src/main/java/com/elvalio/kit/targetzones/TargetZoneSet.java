/*
 * Holds a named group of target zones, with its sync fields (id, permanent id, status, data
 * source, hidden and editable flags) and a list of activity type codes, and leaves isOrdered to
 * subclasses. Zones live in one list, kept in the order they were added or inserted. Lookups scan
 * that list from the start by position, name or id and return the first match. Activity codes are
 * handed out as the live list or as a JSONArray copy. isNewZoneSetSinceLastSync reads only zoneId
 * to decide whether the set has been committed to the server.
 */
package com.elvalio.kit.targetzones;

import com.elvalio.kit.json.JSONUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

public abstract class TargetZoneSet {

	private String key;

	int dataSource;
	boolean isHidden;
	boolean isEditable;

	String type;
	Date date;

	String zoneName;
	String zoneDescription;
	/**
	 * getTargetZone and insertTargetZone index into this list directly, so a zone's position is
	 * its place in this order.
	 */
	ArrayList<TargetZone> aryTargetZones = new ArrayList<TargetZone>();

	int nextId = 1;
	int segmentIdx = -1;

	String zoneId;
	String permanentId;
	/**
	 * A zoneId containing this text anywhere counts as not yet committed; see
	 * isNewZoneSetSinceLastSync.
	 */
	public static final String ZONE_RECORD_TEMP_ID_PREFIX = "TID";

	String status;

	ArrayList<Integer> aryActivityTypes = new ArrayList<Integer>();

	TargetZoneSet() {
	}

	public JSONArray getArrayActivityTypes() {
		// Builds a new JSONArray from the current codes on each call, so codes added to the list
		// later do not show up in an array already returned.
		return new JSONArray(aryActivityTypes);
	}

	public void setDescription(String description) {
		zoneDescription = description;
	}

	public String getDescription() {
		return zoneDescription;
	}

	public void setName(String name) {
		zoneName = name;
	}

	public String getName() {
		return zoneName;
	}

	public String getId() {
		return zoneId;
	}

	public void setId(String sId) {
		zoneId = sId;
	}

	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}


	public int getDataSource() {
		return dataSource;
	}

	public void setDataSource(int sources) {
		dataSource = sources;
	}

	public boolean isHidden() {
		return isHidden;
	}

	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}

	public boolean isEditable() {
		return isEditable;
	}

	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPermanentId() { return permanentId; }

	public void setPermanentId(String permanentId) {
		this.permanentId = permanentId;
	}

	public int getNum() {
		return aryTargetZones.size();
	}
	
	/**
	 * Returns the live list, not a copy, so a caller that adds or removes elements changes this
	 * set and the result of getNum.
	 */
	public ArrayList<TargetZone> getZones() {
		return aryTargetZones;
	}

	public void clearZones() {
		aryTargetZones.clear();
	}

	/**
	 * Return true if there have not been any commits to the server with this group of
	 * target zones.
	 */
	public boolean isNewZoneSetSinceLastSync() {
		// The null test comes first so that contains and length never run on null. The prefix may
		// sit anywhere, so "TID7" and "xTID" both count as new, and so does an empty id.
		return zoneId == null
				|| zoneId.contains(ZONE_RECORD_TEMP_ID_PREFIX)
				|| zoneId.length() == 0;
	}

	/**
	 * Return TargetZone at an index, null if out of bounds.
	 */
	public TargetZone getTargetZone(int position) {
		if (position>=0 && position < getNum()) {
			return aryTargetZones.get(position);
		}
		return null;
	}
	/**
	 * Scans in list order and returns the first zone whose name equals the argument, so a later
	 * zone with the same name is never returned. A null argument matches no zone.
	 */
	public TargetZone getTargetZonebyName(String name) {
		int num = getNum();
		TargetZone zone = null;
		for (int i=0; i< num; i++) {
			zone = aryTargetZones.get(i);
			if (zone.getName().equals(name)) {
				return zone;
			}
		}
		return null;
	}

	/**
	 * Works like getTargetZonebyName but compares ids; returns null when no id matches.
	 */
	public TargetZone getTargetZonebyId(String id) {
		int num = getNum();
		TargetZone zone = null;
		for (int i=0; i< num; i++) {
			zone = aryTargetZones.get(i);
			if (zone.getId().equals(id)) {
				return zone;
			}
		}
		return null;
	}
	/**
	 * Same scan as getTargetZonebyId, but it returns the position for use with getTargetZone or
	 * insertTargetZone. It returns -1 when no zone has that id.
	 */
	public int getTargetZoneIndexbyId(String id) {
		int num = getNum();
		for (int i=0; i< num; i++) {
			TargetZone z = aryTargetZones.get(i);
			String zoneId = z.getId();
			if (zoneId.equals(id)) {
				return i;
			}
		}
		return -1;
	}

	public void addTargetZone(TargetZone zone) {
		aryTargetZones.add(zone);
	}

	/**
	 * Appends each element in order without clearing the list or checking for duplicates, so two
	 * calls with [1,2] leave [1,2,1,2]. A null array leaves the list unchanged.
	 */
	public void setActivities(JSONArray aryActivityType) {
		if (aryActivityType == null) {
			return;
		}
		for (int i=0; i< aryActivityType.length(); i++) {
			Integer activity = JSONUtils.getInt(aryActivityType, i);
			aryActivityTypes.add(activity);
		}
	}
	public ArrayList<Integer> getActivities() {
		return aryActivityTypes;
	}
	/**
	 * Adds a code only if it is not already present, by Integer equality, so adding 5 twice keeps
	 * a single 5.
	 */
	public void addActivityType(Integer activityType) {
		if (!aryActivityTypes.contains(activityType)) {
			aryActivityTypes.add( activityType);
		}
	}

	/**
	 * An index at or past the size appends the zone; for example, with size 3, index 7 puts it at
	 * position 3. An index below the size shifts later zones one place right. A negative index
	 * passes the test and reaches ArrayList.add, which throws IndexOutOfBoundsException.
	 */
	public void insertTargetZone(TargetZone zone, int index) {
		if (index < getNum()) {
			aryTargetZones.add(index, zone);
		} else {
			addTargetZone(zone);
		}
	}

	public abstract boolean isOrdered();

	/**
	 * The key can be reached only from this package and from subclasses.
	 */
	protected void setKey(String itemKey) {
		key = itemKey;
	}

	protected String getKey() {
		return key;
	}

	public static final String kTargetZoneSet_PendingUploadStatus = "PUpload";
	public static final String kTargetZoneSet_PendingDeleteStatus = "PD";
	public static final String kTargetZoneSet_PendingDownloadStatus = "PDownload";
	public static final String kTargetZoneSet_ErrorUploadStatus = "EUpload";
	public static final String kTargetZoneSet_ErrorDeleteStatus = "EDelete";
	public static final String kTargetZoneSet_ErrorDownloadStatus = "EDownload";

}
