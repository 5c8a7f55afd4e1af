/*
 * Models a set of heart-rate target zones, each zone holding a lower and upper BPM value, on top
 * of the shared TargetZoneSet list. Zones are built through createZone and createZoneForZoneSet
 * and then appended or inserted. The set is read from and written to org.json objects (fromJson,
 * toJson, toMap, updateWithJson) and Gson streams (toJsonStream, fromJsonStream). The org.json
 * readers expect exactly the keys zone1 to zone5; updateWithJson and isOrdered also need those
 * zones to exist already.
 */
package com.elvalio.kit.targetzones;

import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.ColorUtil;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class TargetHeartZoneSet extends TargetZoneSet {

	public static final int HRZ_DS_OTHER = 1;
	public static final int HRZ_DS_SPIN = 2;
	public static final int HRZ_DS_NEWLEAF = 3;
	public static final int HRZ_DS_DIGIFIT = 4;
	public static final int HRZ_DS_POLAR = 4;
	public static final int HRZ_DS_SPIN_RECOVERY = 5;
	public static final int HRZ_DS_SPIN_ENDURANCE = 6;
	public static final int HRZ_DS_SPIN_STRENGTH = 7;
	public static final int HRZ_DS_SPIN_INTERVAL = 8;
	public static final int HRZ_DS_SPIN_RACEDAY = 9;
	public static final int HRZ_DS_CUSTOM = 10;

	public TargetHeartZoneSet() {
		super();
	}
	
	public TargetHeartZoneSet(JSONObject json) {
		this();
		fromJson(json);
	}
	
	/**
	 * Builds a zone whose id is the decimal text of nextId, then advances the counter, so
	 * successive calls give "7", "8" and so on.
	 */
	TargetHeartZone createZone() {
		String zoneId = String.format("%d", nextId);
		nextId++;
		TargetHeartZone zone = new TargetHeartZone();
		zone.setId(zoneId);
		return zone;
	}
	
	/**
	 * Compares dataSource with HRZ_DS_SPIN only, so the SPIN_RECOVERY to SPIN_RACEDAY values (5 to
	 * 9) return false.
	 */
	public boolean isSpinning() {
		return (dataSource == HRZ_DS_SPIN);	
	}
	
	public boolean isDigifitZones(){
		return (dataSource == HRZ_DS_DIGIFIT);
	}

	/**
	 * The constant is the receiver, so a null status returns false rather than throwing.
	 */
	public boolean isPendingUpload() {
		String status = this.getStatus();
		if (("PUpload").equals(status)) {
			return true;
		}
		return false;
	}
	
	//
	// return absolute bounds of zones
	public float getMinBPM() {
		// 1000 is a sentinel above any expected BPM. Zones whose minimum is zero or less are
		// ignored, so minimums 0, 95 and 114 give 95.
		float tempTZ = 1000;
		for (int i = 0; i < getNum() ; i++) {
			TargetHeartZone tz = getTargetHeartZone(i);
	 		if (tz!=null && tz.getMinBPM()> 0 ) {
	 			tempTZ = Math.min(tempTZ, tz.getMinBPM());
			}
		}
		// No zone had a positive minimum (or the set is empty), so 0 is reported instead of the
		// sentinel.
		if(tempTZ == 1000)	tempTZ = 0; 
		return tempTZ;
	}
	
	public float getMaxBPM() {
		float tempTZ = 0;
		for (int i = 0; i < getNum() ; i++) {
			TargetHeartZone tz = getTargetHeartZone(i);
			if (tz!=null) {
	 			tempTZ = Math.max(tempTZ, tz.getMaxBPM());
		   }
		}
		// With no zones, or every maximum at zero, a default upper bound of 220 is returned.
		if(tempTZ == 0)	tempTZ = 220; 
		return tempTZ;
	}
	//
	// convenience methods
	public TargetHeartZone getTargetHeartZone(int ind) { return (TargetHeartZone) aryTargetZones.get(ind); }

	/**
	 * Scans in list order and returns the first zone whose inclusive range holds bpm, so with
	 * zones 95–114 and 114–133 a value of 114 matches the first. Returns null when none match.
	 */
	public TargetHeartZone getTargetHeartZoneForBPM(float bpm) {
		for (int i = 0; i < getNum() ; i++) {
			TargetHeartZone tz = getTargetHeartZone(i);
	 		float tMin = tz.getMinBPM();
	 		float tMax = tz.getMaxBPM();
	 		if (tz!=null && bpm>=tMin && bpm<=tMax) {
	 			return tz;
	 		}
		}
		return null;
	}

	public TargetHeartZone createZoneForZoneSet (TargetHeartZoneSet zoneSet, String desc, String tileDesc, int type, float lowerValue, float upperValue, int zoneColor, String zoneNumber) {
        // Advances nextId via createZone, but the next line replaces that sequential id with the
        // id of zoneSet.
        TargetHeartZone zone = createZone();
      
        zone.setId(zoneSet.getId());
        zone.setDesc(desc);
        zone.setTileDesc(tileDesc);
        zone.setType(type);
        zone.setLowerValue(lowerValue);
        zone.setUpperValue(upperValue);
        zone.setZoneColor(zoneColor);
        zone.setZoneNumber(zoneNumber);
        
		return zone;
	}
	
	/**
	 * The zone takes its id from zoneSet, yet it is appended to this set, whatever zoneSet is
	 * passed.
	 */
	public void addZoneToZoneSet (TargetHeartZoneSet zoneSet, String desc, String tileDesc, int type, float lowerValue, float upperValue, int zoneColor, String zoneNumber) {
		TargetHeartZone z = createZoneForZoneSet(zoneSet, desc, tileDesc, type, lowerValue, upperValue, zoneColor, zoneNumber);
	     this.addTargetZone(z);
	}
	
	/**
	 * Passes only when each zone from getTargetZone(1) to getTargetZone(5) has max at least min
	 * and starts no lower than the previous zone's max. Touching ranges, such as 114–133 followed
	 * by 133–152, count as ordered.
	 */
	@Override
	public boolean isOrdered() {
		TargetHeartZone TZ1 = (TargetHeartZone) getTargetZone(1);
		TargetHeartZone TZ2 = (TargetHeartZone) getTargetZone(2);
		TargetHeartZone TZ3 = (TargetHeartZone) getTargetZone(3);
		TargetHeartZone TZ4 = (TargetHeartZone) getTargetZone(4);
		TargetHeartZone TZ5 = (TargetHeartZone) getTargetZone(5);
		return ((TZ1.getMaxBPM() >= TZ1.getMinBPM()) 
				&& (TZ2.getMinBPM() >= TZ1.getMaxBPM()) && (TZ2.getMaxBPM() >= TZ2.getMinBPM()) 
				&& (TZ3.getMinBPM() >= TZ2.getMaxBPM()) && (TZ3.getMaxBPM() >= TZ3.getMinBPM()) 
				&& (TZ4.getMinBPM() >= TZ3.getMaxBPM()) && (TZ4.getMaxBPM() >= TZ4.getMinBPM()) 
				&& (TZ5.getMinBPM() >= TZ4.getMaxBPM()) && (TZ5.getMaxBPM() >= TZ5.getMinBPM()));
	}
	
	//
	// STREAMING
	//
	@SuppressWarnings("ConstantConditions")
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		
		// A set that is new since the last sync sends its id as tempId. Otherwise it goes out as
		// id, unless it is "digifit_default_zones", in which case no id key is written.
		if (zoneId != null) {
			if (this.isNewZoneSetSinceLastSync()) {
				JSONUtils.put(json, "tempId", zoneId);
			} else if (!zoneId.equals("digifit_default_zones")) {
				JSONUtils.put(json, "id", zoneId);
			}
		}
		if (zoneDescription != null)   { JSONUtils.put(json, "description", zoneDescription); }
		if (zoneName != null)          { JSONUtils.put(json, "name", zoneName); }
		if (type != null)              { JSONUtils.put(json, "type", type); }
		                               // dataSource is always written, as decimal text, so 10
		                               // becomes "10".
		                               JSONUtils.put(json, "dataSource", String.format("%d", dataSource));
		                               JSONUtils.put(json, "hidden", isHidden);
		                               JSONUtils.put(json, "editable", isEditable);
		if (date != null)              { JSONUtils.put(json, "date", date); }
		if (status != null)            { JSONUtils.put(json, "status", status); }
		if (permanentId != null)       { JSONUtils.put(json, "permId", permanentId); }
		if (aryActivityTypes != null)  { JSONUtils.put(json, "activity_types" , getArrayActivityTypes()); }
		for (int i = 0; i < getNum() ; i++) {
			TargetHeartZone tz = getTargetHeartZone(i);
			// Keys are one-based: the zone at index 0 is written as "zone1".
			JSONUtils.put(json, String.format ("zone%d", (i+1)), tz.toJson());
		}
		
		return json;
	}

	@SuppressWarnings("ConstantConditions")
	public HashMap<String, Object> toMap(){
		HashMap<String, Object> map = new HashMap<String, Object>();

		if (zoneId != null) {
			if (this.isNewZoneSetSinceLastSync()) {
				map.put("tempId", zoneId);
			} else if (!zoneId.equals("digifit_default_zones")) {
				map.put("id", zoneId);
			}
		}
		if (zoneDescription != null)   { map.put("description", zoneDescription); }
		if (zoneName != null)          { map.put("name", zoneName); }
		if (type != null)              { map.put("type", type); }
		map.put("dataSource", String.format("%d", dataSource));
		map.put("hidden", isHidden);
		map.put("editable", isEditable);
		if (date != null)              { map.put("date", date); }
		if (status != null)            { map.put("status", status); }
		if (permanentId != null)       { map.put("permId", permanentId); }
		if (aryActivityTypes != null)  { map.put("activity_types" , getArrayActivityTypes()); }
		for (int i = 0; i < getNum() ; i++) {
			TargetHeartZone tz = getTargetHeartZone(i);
			map.put(String.format ("zone%d", (i+1)), tz.toJson());
		}

		return map;
	}
	
	public TargetHeartZoneSet fromJson(JSONObject json) {
		// Whatever the input holds, the set is marked as custom and editable.
		setName(JSONUtils.getString(json, "name"));
		setDataSource(HRZ_DS_CUSTOM);
		setEditable(true);
		
		// id is preferred; tempId is used only when id is absent.
		if (json.has("id"))				{setId	(JSONUtils.getString(json, "id"));}
		else if (json.has("tempId"))	{setId	(JSONUtils.getString(json, "tempId"));}
		if (json.has("permId"))			{setPermanentId (JSONUtils.getString(json, "permId"));}
		if (json.has("status"))			{setStatus		(JSONUtils.getString(json, "status"));}
		if (json.has("activity_types"))	{setActivities	(JSONUtils.getJSONArray(json, "activity_types"));}
		if (json.has("key"))			{setKey			(JSONUtils.getString(json, "key"));}
		if (json.has("description"))	{setDescription	(JSONUtils.getString(json,"description"));}
	
		// Reads zone1 to zone5 and appends each in turn, so calling this on a set that already has
		// zones adds five more. The zone's name serves as both desc and tile desc, and color and
		// "Zone i" label come from its position.
		for (int i = 1 ; i <= 5 ; i++) {
		 	JSONObject obj2 = JSONUtils.getJSONObject(json, String.format ("zone%d", i));
			addZoneToZoneSet(this, JSONUtils.getString(obj2,"name"), JSONUtils.getString(obj2,"name"), 
					TargetZone.ZONE_TYPE_VALUE, JSONUtils.getFloat(obj2,"bpmMin"), JSONUtils.getFloat(obj2,"bpmMax"), ColorUtil.getChartZoneFillColor(i), String.format("Zone %d", i));
			}

		return this;
	}

	/**
	 * Expects five zones already at indexes 0 to 4. Their bounds and names are overwritten in
	 * place from zone1 to zone5, while colors and zone numbers stay as they were.
	 */
	public void updateWithJson(JSONObject json) {
		setName(JSONUtils.getString(json, "name"));
 	
		for (int i = 0 ; i < 5; i++) {
		 	JSONObject zoneJson = JSONUtils.getJSONObject(json, String.format("zone%d", i+1));
			TargetHeartZone zone = getTargetHeartZone(i);
			zone.setLowerValue(JSONUtils.getFloat(zoneJson, "bpmMin"));
			zone.setUpperValue(JSONUtils.getFloat(zoneJson, "bpmMax"));
			zone.setDesc(JSONUtils.getString(zoneJson, "name"));
			zone.setTileDesc(JSONUtils.getString(zoneJson, "name"));
		}
		
	}
	
	/*
	 * Stream out as JSON: description, id, name and zone1..zoneN objects
	 * ({zoneNumber, bpmMin, bpmMax, name})
	 */
	public void toJsonStream(JsonWriter jsonWriter) throws IOException {
		jsonWriter.beginObject();
		
		if (getDescription() != null) 
			 jsonWriter.name("description").value(getDescription());
		jsonWriter.name("id").value(getId());
		jsonWriter.name("name").value(getName());
		for (int z = 0; z < getZones().size(); z ++) {
			jsonWriter.name("zone"+(z+1));
			jsonWriter.beginObject();					// {
			TargetHeartZone tz = getTargetHeartZone(z);
			jsonWriter.name("zoneNumber").value(tz.getZoneNumber());
			// Bounds are cast to int and written as strings, so 129.7 goes out as "129".
			jsonWriter.name("bpmMin").value(String.format("%d",(int)tz.getMinBPM()));
			jsonWriter.name("bpmMax").value(String.format("%d",(int)tz.getMaxBPM()));
			if (tz.getDesc()!= null)
				jsonWriter.name("name").value(tz.getDesc());
			jsonWriter.endObject();						// }
		}
		
		jsonWriter.endObject();
	}

	/*
	 * Parse HR Zones ({description, id, name, zone1..5{bpmMin, bpmMax, name}})
	*/
	public void fromJsonStream(JsonReader jsonReader) throws IOException {
		jsonReader.beginObject();
		// Any key containing "zone" is taken as a zone object. Unknown keys are skipped so that
		// the reader stays aligned.
		while (jsonReader.hasNext()) {
			String name = jsonReader.nextName();
			if (name.equals("description")) 			{ this.setDescription(jsonReader.nextString()); } 
			else if (name.equals("id"))        			{ this.setId(jsonReader.nextString()); } 
			else if (name.equals("name"))      			{ this.setName(jsonReader.nextString()); } 
			else if (name.contains("zone")) 			{ streamZone(jsonReader, name); }
			else {
				// Consumes the whole value, including nested objects, so the loop resumes at the
				// next key.
				jsonReader.skipValue();
			}
		}
		jsonReader.endObject();
	}

	/**
	 * Reads one zone object; a missing name stays null and missing bounds stay 0.
	 */
	private void streamZone(JsonReader jsonReader, String name) 
	throws IOException {
		jsonReader.beginObject();
		String zoneName = null;
		float min = 0;
		float max = 0;
		while (jsonReader.hasNext()) {
			String key = jsonReader.nextName();
			if (key.equals("name"))         { zoneName = jsonReader.nextString(); }
			else if (key.equals("bpmMin"))  { min = jsonReader.nextInt(); }
			else if (key.equals("bpmMax"))  { max = jsonReader.nextInt(); } 
			else {
				jsonReader.skipValue();
			}
		}
		jsonReader.endObject();
		// The slot is chosen by the first of the digits 1 to 5 found in the key, tested in that
		// order. "zone1" goes to index 0, and a key such as "zone12" also matches 1. A key with
		// none of those digits is consumed but adds no zone.
		if (name.contains("1")) {
			this.insertTargetZone(this.createZoneForZoneSet(this, zoneName, zoneName, TargetZone.ZONE_TYPE_VALUE, min, max, ColorUtil.getChartZoneFillColor(1), "Zone 1"), 0);
		} else if (name.contains("2")) {
			this.insertTargetZone(this.createZoneForZoneSet(this, zoneName, zoneName, TargetZone.ZONE_TYPE_VALUE, min, max, ColorUtil.getChartZoneFillColor(2), "Zone 2"), 1);
		} else if (name.contains("3")) {
			this.insertTargetZone(this.createZoneForZoneSet(this, zoneName, zoneName, TargetZone.ZONE_TYPE_VALUE, min, max, ColorUtil.getChartZoneFillColor(3), "Zone 3"), 2);
		} else if (name.contains("4")) {
			this.insertTargetZone(this.createZoneForZoneSet(this, zoneName, zoneName, TargetZone.ZONE_TYPE_VALUE, min, max, ColorUtil.getChartZoneFillColor(4), "Zone 4"), 3);
		} else if (name.contains("5")) {
			this.insertTargetZone(this.createZoneForZoneSet(this, zoneName, zoneName, TargetZone.ZONE_TYPE_VALUE, min, max, ColorUtil.getChartZoneFillColor(5), "Zone 5"), 4);
		} 
	}

}
