/*
 * Holds one set of pace zones and converts it to and from JSON, either as org.json objects or as
 * Gson token streams. Zones are kept in the inherited aryTargetZones list and read back by index,
 * with zone N stored under the key "zoneN". fromJson reads zone1 to zone5 and appends them in
 * order. The streaming reader instead inserts each zone at the index given by the digit in its
 * key. Both paths build zones through createZoneForZoneSet, which advances the shared nextId
 * counter.
 */
package com.elvalio.kit.targetzones;

import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.ColorUtil;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

public class TargetPaceZoneSet extends TargetZoneSet {

    public static final int HRZ_DS_SPIN = 2;
    public static final int HRZ_DS_DIGIFIT = 4;
    public static final int HRZ_DS_CUSTOM = 10;

    public TargetPaceZoneSet() {
        super();
    }

    public TargetPaceZoneSet(JSONObject json) {
        super();
        fromJson(json);
    }

    /**
     * Takes a numeric id from nextId and advances the counter, so each call uses the next number
     * even if the caller later replaces the id.
     */
    TargetPaceZone createZone() {
        String zoneId = String.format("%d", nextId);
        nextId++;

        TargetPaceZone zone = new TargetPaceZone();
        zone.setId(zoneId);
        return zone;
    }

    public boolean isSpinning() {
        return dataSource == HRZ_DS_SPIN;
    }
    public boolean isDigifitZones() {
        return dataSource == HRZ_DS_DIGIFIT;
    }
    public boolean isPendingUpload() {
        return "PUpload".equals(getStatus());
    }

    /**
     * Smallest positive minimum pace across the zones. 1000 is the starting sentinel and maps back
     * to 0 when nothing qualifies: mins 10.5 and 9.5 give 9.5, all mins at 0 give 0.
     */
    public float getMinPace() {
        float paceMin = 1000;
        for (int i = 0; i < getNum(); i++) {
            TargetPaceZone zone = getTargetPaceZone(i);
            if (zone != null && zone.getMinPace() > 0)
                paceMin = Math.min(paceMin, zone.getMinPace());
        }
        return (paceMin == 1000 ) ? 0 : paceMin;
    }

    /**
     * Largest maximum pace across the zones, or 220 when every maximum is 0 or there are no zones.
     */
    public float getMaxPace() {
        float paceMax = 0.0f;
        for (int i = 0; i < getNum(); i++) {
            TargetPaceZone zone = getTargetPaceZone(i);
            if (zone != null)
                paceMax = Math.max(paceMax, zone.getMaxPace());
        }
        return (paceMax == 0 ) ? 220 : paceMax;
    }

    public TargetPaceZone getTargetPaceZone(int num) {
        return (TargetPaceZone) aryTargetZones.get(num);
    }

    /**
     * Returns the first zone whose range contains pace, inclusive at both ends. With zones [9.5,
     * 10.5] and [10.5, 11.5], a pace of 10.5 returns the first one. Returns null when no zone
     * matches.
     */
    public TargetPaceZone getTargetPaceZoneForPace(float pace) {
        for (int i = 0; i < getNum(); i++) {
            TargetPaceZone zone = getTargetPaceZone(i);
            float paceMin = zone.getMinPace();
            float paceMax = zone.getMaxPace();
            if (zone != null && pace >= paceMin && pace <= paceMax)
                return zone;
        }
        return null;
    }

    public TargetPaceZone createZoneForZoneSet(TargetPaceZoneSet zoneSet, String description, String tileDescription, int type, float lowerValue, float upperValue, int zoneColor, String zoneNumber) {

        // The numeric id set by createZone is replaced by the owning set's id on the next line,
        // though nextId has still advanced.
        TargetPaceZone zone = createZone();
        zone.setId(zoneSet.getId());
        zone.setDesc(description);
        zone.setTileDesc(tileDescription);
        zone.setType(type);
        zone.setLowerValue(lowerValue);
        zone.setUpperValue(upperValue);
        zone.setZoneColor(zoneColor);
        zone.setZoneNumber(zoneNumber);

        return zone;

    }

    public void addZoneToZoneSet(TargetPaceZoneSet zoneSet, String description, String tileDescription, int type, float lowerValue, float upperValue, int zoneColor, String zoneNumber) {

        TargetPaceZone zone = createZoneForZoneSet(zoneSet, description,  tileDescription,  type,  lowerValue,  upperValue,  zoneColor,  zoneNumber);
        addTargetZone(zone);
    }


    @Override
    public boolean isOrdered() {
        // Reads the zones at getTargetZone indices 1 to 5. Each zone must have max >= min, and
        // each zone's min must be >= the previous zone's max. For example, [5, 6] followed by [6,
        // 7] passes, while [5, 6] followed by [5.5, 7] fails.
        TargetPaceZone z1 = (TargetPaceZone) getTargetZone(1);
        TargetPaceZone z2 = (TargetPaceZone) getTargetZone(2);
        TargetPaceZone z3 = (TargetPaceZone) getTargetZone(3);
        TargetPaceZone z4 = (TargetPaceZone) getTargetZone(4);
        TargetPaceZone z5 = (TargetPaceZone) getTargetZone(5);
        return z1.getMaxPace() >= z1.getMinPace() &&
                z2.getMinPace() >= z1.getMaxPace() && z2.getMaxPace() >= z2.getMinPace() &&
                z3.getMinPace() >= z2.getMaxPace() && z3.getMaxPace() >= z3.getMinPace() &&
                z4.getMinPace() >= z3.getMaxPace() && z4.getMaxPace() >= z4.getMinPace() &&
                z5.getMinPace() >= z4.getMaxPace() && z5.getMaxPace() >= z5.getMinPace();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // A set that is new since the last sync sends its id as "tempId". Otherwise the id goes
        // out as "id", except for "default_pace_zone", which is never written under either key.
        if (zoneId != null) {
            if (isNewZoneSetSinceLastSync())
                JSONUtils.put(json, "tempId", zoneId);
            else if (!zoneId.equals("default_pace_zone")) {
                JSONUtils.put(json, "id", zoneId);
            }
        }
        if (zoneDescription != null)
            JSONUtils.put(json, "description", zoneDescription);
        if (zoneName != null)
            JSONUtils.put(json, "name", zoneName);
        if (type != null)
            JSONUtils.put(json, "type", type);

        // dataSource is written as a decimal string, not as a number.
        JSONUtils.put(json, "dataSource", String.format("%d", dataSource));
        JSONUtils.put(json, "hidden", isHidden);
        JSONUtils.put(json, "editable", isEditable);

        if (date != null)
            JSONUtils.put(json, "date", date);
        if (status != null)
            JSONUtils.put(json, "status", status);
        if (permanentId != null)
            JSONUtils.put(json, "permId", permanentId);

        if (aryActivityTypes != null)
            JSONUtils.put(json, "activity_types", getArrayActivityTypes());

        // Zone keys are 1-based, so list index 0 becomes "zone1".
        for (int i = 0; i < getNum(); i++) {
            TargetPaceZone zone = getTargetPaceZone(i);
            JSONUtils.put(json, String.format("zone%d", i + 1), zone.toJson());
        }
        return json;
    }

    public TargetPaceZoneSet fromJson(JSONObject json) {

        // Whatever the input holds, the set becomes a custom, editable set. Loaded data therefore
        // never matches the spin or digifit sources.
        setName(JSONUtils.getString(json, "name"));
        setDataSource(TargetPaceZoneSet.HRZ_DS_CUSTOM);
        setEditable(true);

        // "id" takes precedence over "tempId" when both are present.
        if (json.has("id"))
            setId(JSONUtils.getString(json, "id"));
        else if (json.has("tempId"))
            setId(JSONUtils.getString(json, "tempId"));
        if (json.has("permId"))
            setPermanentId(JSONUtils.getString(json, "permId"));
        if (json.has("status"))
            setStatus(JSONUtils.getString(json, "status"));
        if (json.has("activity_types"))
            setActivities(JSONUtils.getJSONArray(json, "activity_types"));
        if (json.has("key"))
            setKey(JSONUtils.getString(json, "key"));
        if (json.has("description"))
            setDescription(JSONUtils.getString(json, "description"));

        // Exactly zone1 to zone5 are read. Each zone's "name" fills both the description and the
        // tile description, the type is 2, and the colour comes from the zone's 1-based position.
        for (int i = 1; i <= 5; i++) {
            JSONObject zoneJson = JSONUtils.getJSONObject(json, String.format("zone%d", i));
            addZoneToZoneSet(this, JSONUtils.getString(zoneJson, "name"),
                    JSONUtils.getString(zoneJson, "name"),
                    2,
                    JSONUtils.getFloat(zoneJson, "paceMin"),
                    JSONUtils.getFloat(zoneJson, "paceMax"),
                    ColorUtil.getChartZoneFillColor(i),
                    String.format("Zone %d", i));
        }

        return this;
    }

    public void updateWithJson(JSONObject json) {
        setName(JSONUtils.getString(json, "name"));
        // Overwrites list positions 0 to 4 in place, so the set must already hold five zones. Zone
        // number, colour and type are kept.
        for (int i = 0; i < 5; i++) {
            JSONObject zoneJson = JSONUtils.getJSONObject(json, String.format("zone%d", i+1));
            TargetPaceZone zone = getTargetPaceZone(i);
            zone.setLowerValue(JSONUtils.getFloat(zoneJson, "paceMin"));
            zone.setUpperValue(JSONUtils.getFloat(zoneJson, "paceMax"));
            zone.setDesc(JSONUtils.getString(zoneJson, "name"));
            zone.setTileDesc(JSONUtils.getString(zoneJson, "name"));
        }

    }

    /**
     * Writes the set id, name, optional description and one object per zone. Paces are written as
     * strings with two decimals in the US locale, so 9.5 becomes "9.50" whatever the device locale
     * is.
     */
    public void toJsonStream(JsonWriter writer) throws IOException {
        writer.beginObject();
        if (getDescription() != null)
            writer.name("description").value(getDescription());
        writer.name("id").value(getId());
        writer.name("name").value(getName());

        for (int i = 0; i < getZones().size(); i++) {
            int key = i+1;
            writer.name("zone" + key);
            writer.beginObject();
            TargetPaceZone zone = getTargetPaceZone(i);
            writer.name("zoneNumber").value(zone.getZoneNumber());
            writer.name("paceMin").value(String.format(Locale.US, "%.2f",zone.getMinPace ()));
            writer.name("paceMax").value(String.format(Locale.US, "%.2f",zone.getMaxPace ()));
            if (zone.getDesc() != null)
                writer.name("name").value(zone.getDesc());
            writer.endObject();
        }
        writer.endObject();
    }

    public void fromJsonStream(JsonReader reader) throws IOException {
        reader.beginObject();
        // Any key containing "zone" is handed to streamZone. Other unknown keys are skipped so the
        // reader stays aligned with the object's tokens.
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("description"))
                setDescription(reader.nextString());
            else if (key.equals("id"))
                setId(reader.nextString());
            else if (key.equals("name"))
                setName(reader.nextString());
            else if (key.contains("zone"))
                streamZone(reader, key);
            else reader.skipValue();
        }
        reader.endObject();
    }

    /**
     * Reads one zone object. A missing name stays null and a missing pace stays 0. Gson's
     * nextDouble also parses string tokens, which lets it read back the quoted paces that
     * toJsonStream writes.
     */
    private void streamZone(JsonReader reader, String zoneNumber) throws IOException {
        reader.beginObject();
        String name = null;
        float minspeed = 0;
        float maxspeed = 0;

        while (reader.hasNext()) {
            String fieldname = reader.nextName();
            if (fieldname.equals("name"))
                name = reader.nextString();
            else if (fieldname.equals("paceMin"))
                minspeed = (float) reader.nextDouble();
            else if (fieldname.equals("paceMax"))
                maxspeed = (float) reader.nextDouble();
            else reader.skipValue();
        }
        reader.endObject();

        // The target index comes from the first digit 1 to 5 found in the key, tested in that
        // order. "zone3" inserts at index 2, and "zone12" matches "1" and goes to index 0. A key
        // containing none of these digits is consumed and dropped.
        if (zoneNumber.contains("1"))
            insertTargetZone(createZoneForZoneSet(this, name, name,
                    2,
                    minspeed, maxspeed,
                    ColorUtil.getChartZoneFillColor(1),
                    "Zone 1"), 0);
        else if (zoneNumber.contains("2"))
              insertTargetZone(createZoneForZoneSet(this, name, name,
                      2,
                      minspeed, maxspeed,
                      ColorUtil.getChartZoneFillColor(2),
                      "Zone 2"),1);
    else if (zoneNumber.contains("3"))
        insertTargetZone(createZoneForZoneSet(this, name, name,
                2,
                minspeed, maxspeed,
                ColorUtil.getChartZoneFillColor(3),
                "Zone 3"),2);
    else if (zoneNumber.contains("4"))
        insertTargetZone(createZoneForZoneSet(this, name, name,
                2,
                minspeed, maxspeed,
                ColorUtil.getChartZoneFillColor(4),
                "Zone 4"),3);
    else if (zoneNumber.contains("5"))
        insertTargetZone(createZoneForZoneSet(this, name, name,
                2,
                minspeed, maxspeed,
                ColorUtil.getChartZoneFillColor(5),
                "Zone 5"),4);
    }

}
