/*
 * Models a set of power zones, each a watts range, and converts it to and from two JSON forms. A
 * JSONObject form, from toJson and fromJson, carries the set's sync fields. A streamed Gson form,
 * from toJsonStream and fromJsonStream, carries only the description, id, name and zones. Zones
 * are built through createZoneForZoneSet and appended or inserted into the inherited zone list.
 * Reads such as getMinWatts, getMaxWatts and getTargetPowerZoneForWatts scan that list by index.
 */
package com.elvalio.kit.targetzones;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.ColorUtil;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

public class TargetPowerZoneSet extends TargetZoneSet  {
	private static final String TAG = "TargetPowerZoneSet";

	public static final int HRZ_DS_SPIN	= 2;				// Spinning zone set
	public static final int HRZ_DS_DIGIFIT = 4;			// Built-in default zone set
	public static final int HRZ_DS_CUSTOM = 10;		// Custom (user defined) zone set

	TargetPowerZoneSet() {
		// Empty constructor intentional so we can use setters
	}

	public TargetPowerZoneSet(JSONObject jsonZoneSet) {
		this.fromJson(jsonZoneSet);
	}

	/**
	 * The inherited nextId counter gives a decimal id (7 becomes "7") and is then advanced, so
	 * every created zone uses up one number.
	 */
	private TargetPowerZone createZone()
	{
		String strId = String.format(Locale.US, "%d", nextId);
		nextId++;
		TargetPowerZone zone = new TargetPowerZone();
		zone.setId(strId);
		return zone;
	}
	
	// Checks the data source is Spin to determine if it is a Spinning zone
	public boolean isSpinning() {
		boolean spinning = false;
		if (dataSource == TargetPowerZoneSet.HRZ_DS_SPIN)
			spinning = true;
		
		return spinning;
	}

	// Checks the data source is the built-in default zone set
	public boolean isDigifitZones () {
		boolean digifit = false;
		if (dataSource == TargetPowerZoneSet.HRZ_DS_DIGIFIT)
			digifit = true;
		return digifit;
	}

	/**
	 * A set counts as pending upload only when its status is exactly "PUpload"; a null status
	 * gives false.
	 */
	public boolean isPendingUpload() {
		String status = this.getStatus();
		return "PUpload".equals(status);
	}

	// Lowest positive minimum of all zones, or 0 if there is none
	public float getMinWatts() {
		float minPwr = 0;
		for (int i=0; i<getNum(); ++i) {
			TargetPowerZone z = getTargetPowerZone(i);

			if (z != null && z.getMinWatts() > 0)
			{
				if (minPwr > 0)
					minPwr = Math.min(minPwr, z.getMinWatts());
				else
					minPwr = z.getMinWatts();
			}
		}
		return minPwr;
	}

	/**
	 * Returns the largest zone maximum, or 0 for an empty set; null zones are skipped.
	 */
	public float getMaxWatts() {
		float maxPwr = 0;
		for (int i=0; i<getNum(); ++i) {
			TargetPowerZone z = getTargetPowerZone(i);

			if (z != null)
				maxPwr = Math.max(maxPwr, z.getMaxWatts());
		}
		return maxPwr;
	}

	/**
	 * The inherited list is cast to TargetPowerZone, so it must hold only power zones.
	 */
	public TargetPowerZone getTargetPowerZone(int index) {
		return (TargetPowerZone)aryTargetZones.get(index);
	}

	/**
	 * Get the TargetPowerZone in this Power Zone Set whose range contains the specified power value.
	 * @param watts, the power value
	 * @return the TargetPowerZone for the watts value in this power zone set, or null if no zone contains it
	 */
	public TargetPowerZone getTargetPowerZoneForWatts(float watts)
	{
		TargetPowerZone ztarget = null;

		// Zones are tested in list order and both bounds are inclusive, so a shared boundary goes
		// to the earlier zone: with [0,65] and [65,95], 65 watts returns the first zone.
		for (int i = 0; i < getNum(); ++i) {
			TargetPowerZone z = getTargetPowerZone(i);

			float min = z.getMinWatts();
			float max = z.getMaxWatts();
			
			if (watts >= min && watts <= max) {
				ztarget = z;
				break;
			}
		}

		return ztarget;
	}

	private TargetPowerZone createZoneForZoneSet(TargetPowerZoneSet zoneSet,
								String desc,
								String tileDesc,
								int type,
								float lower,
								float upper,
								int color,
								String zoneNumber)
	{	
		TargetPowerZone zone = createZone();
		// This replaces the counter id from createZone with the owning set's id, although the
		// counter has still advanced.
		zone.setId(zoneSet.getId());
		zone.setDesc(desc);
		zone.setTileDesc(tileDesc);
		zone.setType(type);
		zone.setLowerValue(lower);
		zone.setUpperValue(upper);
		zone.setZoneColor(color);
		zone.setZoneNumber(zoneNumber);
		return zone;
	}
	
	public void addZoneToZoneSet(TargetPowerZoneSet zoneSet,
						String desc,
						String tileDesc,
						int type,
						float lower,
						float upper,
						int color,
						String zoneNumber)
	{
		TargetPowerZone zone = createZoneForZoneSet(zoneSet, desc, tileDesc, type, lower, upper, color, zoneNumber);

		addTargetZone(zone);	
	}

	@Override
	public boolean isOrdered() {
        // Fetches the five zones by positions 1 to 5 and chains the checks: each zone's max must
        // be at least its min, and each later zone's min at least the previous zone's max.
        // Touching bounds such as 65/65 count as ordered.
        TargetPowerZone lastZone = (TargetPowerZone) getTargetZone(1);
        TargetPowerZone zone2 = (TargetPowerZone) getTargetZone(2);
        TargetPowerZone zone3 = (TargetPowerZone) getTargetZone(3);
        TargetPowerZone zone4 = (TargetPowerZone) getTargetZone(4);
        TargetPowerZone z5 = (TargetPowerZone) getTargetZone(5);
		
		if ((lastZone.getMaxWatts() >= lastZone.getMinWatts()) && (zone2.getMinWatts() >= lastZone.getMaxWatts()) && (zone2.getMaxWatts() >= zone2.getMinWatts()) &&
			(zone3.getMinWatts() >= zone2.getMaxWatts()) && (zone3.getMaxWatts() >= zone3.getMinWatts()) &&
			(zone4.getMinWatts() >= zone3.getMaxWatts()) &&	(zone4.getMaxWatts() >= zone4.getMinWatts()) &&
			(z5.getMinWatts() >= zone4.getMaxWatts()) && (z5.getMaxWatts() >= z5.getMinWatts()))
			return true;
		else
			return false;
	}

	public JSONObject toJson() {
		JSONObject response = new JSONObject();

		// We need to determine whether this zone set is new since our last sync
		// If it is new, we need to send the id as a tempId. Otherwise the
		// id is actually a permanent id.
		if(zoneId != null) {
			// A set created since the last sync goes out under "tempId". Otherwise it goes out
			// under "id", except the built-in "default_power_zone", which is sent without any id.
			if(isNewZoneSetSinceLastSync()) {
				JSONUtils.put(response, "tempId", zoneId);
			} else {
				if (!zoneId.equals("default_power_zone")) {
					JSONUtils.put(response, "id", zoneId);
				}
			}
		}

		if(zoneDescription != null) {
			JSONUtils.put(response, "description", zoneDescription);
		}

		if(zoneName != null) {
			JSONUtils.put(response, "name", zoneName);
		}

		if(type != null) {
			JSONUtils.put(response, "type", type);
		}

		// The data source is written as a decimal string, e.g. 10 becomes "10".
		JSONUtils.put(response, "dataSource", String.format(Locale.US, "%d", dataSource));
		JSONUtils.put(response, "hidden", isHidden);
		JSONUtils.put(response, "editable", isEditable);

		if(date != null) {
			JSONUtils.put(response, "date", date);
		}

		if(status != null) {
			JSONUtils.put(response, "status", status);
		}

		if(permanentId != null) {
			JSONUtils.put(response, "permId", permanentId);
		}

		if(aryActivityTypes != null) {
			JSONUtils.put(response, "activity_types", getArrayActivityTypes());
		}

		// Zone keys are one-based and follow list order, so the first zone is written as "zone1".
		for (int x = 0; x < getNum(); x++) {
			TargetPowerZone zone = getTargetPowerZone(x);
			String zoneName = String.format(Locale.US, "zone%d", (x + 1));
			JSONUtils.put(response, zoneName, zone.toJson());
		}

		return response;
	}

	public TargetPowerZoneSet fromJson(JSONObject jsonZoneSet) {
		this.setName(JSONUtils.getString(jsonZoneSet, "name"));
		// Whatever the JSON holds, a parsed set is always marked custom and editable.
		this.setDataSource(TargetPowerZoneSet.HRZ_DS_CUSTOM);
		this.setEditable(true);

		// "id" wins over "tempId", so a set saved as new before a sync gets back the same id it
		// was written with.
		if(jsonZoneSet.has("id")) {
			this.setId(JSONUtils.getString(jsonZoneSet, "id"));
		} else if (jsonZoneSet.has("tempId")) {
			this.setId(JSONUtils.getString(jsonZoneSet, "tempId"));
		}

		if(jsonZoneSet.has("permId")) {
			this.setPermanentId(JSONUtils.getString(jsonZoneSet, "permId"));
		}

		if(jsonZoneSet.has("status")) {
			this.setStatus(JSONUtils.getString(jsonZoneSet, "status"));
		}

		if(jsonZoneSet.has("activity_types")) {
			this.setActivities(JSONUtils.getJSONArray(jsonZoneSet, "activity_types"));
		}

		if(jsonZoneSet.has("key")) {
			this.setKey(JSONUtils.getString(jsonZoneSet, "key"));
		}

		if(jsonZoneSet.has("description")) {
			this.setDescription(JSONUtils.getString(jsonZoneSet, "description"));
		}

		// Exactly zone1 to zone5 are read and appended after any zones already present. Each zone
		// takes its desc and tileDesc from "name", type 2, the chart color for its position and
		// the label "Zone i".
		for(int i = 1; i <= 5; ++i) {
			JSONObject jsonObject = JSONUtils.getJSONObject(jsonZoneSet, String.format(Locale.US, "zone%d", i));

			this.addZoneToZoneSet(
					this,
					JSONUtils.getString(jsonObject, "name"),     //desc
					JSONUtils.getString(jsonObject, "name"),     //tileDesc
					2,    //type
					JSONUtils.getFloat(jsonObject, "wattsMin"),  //lower
					JSONUtils.getFloat(jsonObject, "wattsMax"),  //upper
					ColorUtil.getChartZoneFillColor(i),                        //color
					String.format(Locale.US, "Zone %d", i)       //zoneNumber
			);
		}

		return this;
	}

	public void updateWithJson(JSONObject jsonZoneSet) {
		this.setName(JSONUtils.getString(jsonZoneSet, "name"));

		// Updates the first five existing zones in place and keeps their ids, colors and zone
		// numbers. The set must already hold five zones.
		for (int i = 0; i < 5; ++i) {
			JSONObject jsonObject = JSONUtils.getJSONObject(jsonZoneSet, String.format(Locale.US, "zone%d", i+1));
			TargetPowerZone zone = getTargetPowerZone(i);

			zone.setLowerValue(JSONUtils.getFloat(jsonObject, "wattsMin"));
			zone.setUpperValue(JSONUtils.getFloat(jsonObject, "wattsMax"));
			zone.setDesc(JSONUtils.getString(jsonObject, "name"));
			zone.setTileDesc(JSONUtils.getString(jsonObject, "name"));
		}
	}

	public void toJsonStream(JsonWriter writer) throws IOException
	{
		writer.beginObject();
		if (this.getDescription() != null)
			writer.name("description").value(this.getDescription());
		writer.name("id").value(this.getId());
		writer.name("name").value(this.getName());

		for (int i = 0; i < this.getZones().size(); ++i)
		{
			writer.name("zone" + (i+1));
			writer.beginObject();
			TargetPowerZone zone = this.getTargetPowerZone(i);

			writer.name("zoneNumber").value(zone.getZoneNumber());

			// Watts are cast to int and written as strings, so 95.7 becomes "95".
			writer.name("wattsMin").value(String.format(Locale.US, "%d",(int)zone.getMinWatts()));
			writer.name("wattsMax").value(String.format(Locale.US, "%d",(int)zone.getMaxWatts()));

			if (zone.getDesc() != null)
				writer.name("name").value(zone.getDesc());

			writer.endObject();
		}

		writer.endObject();
	}

	public void fromJsonStream(JsonReader reader) throws IOException
	{
		reader.beginObject();
		while (reader.hasNext())
		{
			String name = reader.nextName();
			if (name.equals("description")) {
				this.setDescription(reader.nextString());
			} else if (name.equals("id")) {
				this.setId(reader.nextString());
			} else if (name.equals("name")) {
				this.setName(reader.nextString());
			} else if (name.contains("zone")) {
				streamZone(reader, name);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	private void streamZone(JsonReader reader, String name) throws IOException{
		String zoneName = null;
		float wattsMin = 0;
		float wattsMax = 0;
		reader.beginObject();
		while (reader.hasNext()) {
			String zoneAttribName = reader.nextName();
			if (zoneAttribName.equals("name")) {
				zoneName = reader.nextString();
			} else if (zoneAttribName.equals("wattsMin")) {
				// Gson's nextInt also parses numeric strings, so the "95" strings from
				// toJsonStream read back as 95. A missing bound stays 0.
				wattsMin = reader.nextInt();
			} else if (zoneAttribName.equals("wattsMax")) {
				wattsMax = reader.nextInt();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		// The zone slot comes from the first of the digits 1 to 5 found in the key, tested in that
		// order, and the zone is inserted at the slot minus one. A key holding none of these
		// digits is read but adds no zone.
		if (name.contains("1"))
		{
			DebugLog.i(TAG, "Streaming zone 1");
			TargetPowerZone zone = this.createZoneForZoneSet(this,
					zoneName,
					zoneName,
					2,
					wattsMin,
					wattsMax,
					ColorUtil.getChartZoneFillColor(1),
					"Zone 1");
			insertTargetZone(zone, 0);
		}
		else if (name.contains("2"))
		{
			DebugLog.i(TAG, "Streaming zone 2");
			TargetPowerZone zone = this.createZoneForZoneSet(this, 
					zoneName,
					zoneName,
					2,
					wattsMin,
					wattsMax,
					ColorUtil.getChartZoneFillColor(2),
					"Zone 2");
			insertTargetZone(zone, 1);
		}
		else if (name.contains("3"))
		{
			DebugLog.i(TAG, "Streaming zone 3");
			TargetPowerZone zone = this.createZoneForZoneSet(this, 
					zoneName,
					zoneName,
					2,
					wattsMin,
					wattsMax,
					ColorUtil.getChartZoneFillColor(3),
					"Zone 3");
			insertTargetZone(zone, 2);
		}
		else if (name.contains("4"))
		{
			DebugLog.i(TAG, "Streaming zone 4");
			TargetPowerZone zone = this.createZoneForZoneSet(this, 
					zoneName,
					zoneName,
					2,
					wattsMin,
					wattsMax,
					ColorUtil.getChartZoneFillColor(4),
					"Zone 4");
			insertTargetZone(zone, 3);
		}
		else if (name.contains("5"))
		{
			DebugLog.i(TAG, "Streaming zone 5");
			TargetPowerZone zone = this.createZoneForZoneSet(this, 
					zoneName,
					zoneName,
					2,
					wattsMin,
					wattsMax,
					ColorUtil.getChartZoneFillColor(5),
					"Zone 5");
			insertTargetZone(zone, 4);

		} 
	}
}
