/*
 * Holds a set of speed zones and converts it to and from two JSON forms: an org.json object and a
 * Gson token stream, both with zones keyed "zone1" upward. Every reader builds zones through
 * createZoneForZoneSet, which gives each zone the set's id, a chart fill colour and a "Zone N"
 * label taken from its position, and then adds them to the inherited zone list. The lookup and
 * summary methods walk that list in index order. toJson, updateWithJson and toJsonStream all pair
 * index i with the key zone(i+1). fromJson appends rather than replaces, so it is meant for a
 * fresh set.
 */
package com.elvalio.kit.targetzones;

import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.ColorUtil;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

public class TargetSpeedZoneSet extends TargetZoneSet {

    /**
     * Data source codes kept in the inherited dataSource field. The list class leaves sets with
     * the first two codes out of its saved file, and fromJson marks every set it loads as custom.
     */
    public static final int HRZ_DS_SPIN = 2;
    public static final int HRZ_DS_DIGIFIT = 4;
    public static final int HRZ_DS_CUSTOM = 10;

    public TargetSpeedZoneSet() {

    }

    public TargetSpeedZoneSet(JSONObject json) {
        this.fromJson(json);
    }

    TargetSpeedZone createZone() {
        // Turns the inherited counter into a decimal id and then advances it, so a counter of 3
        // gives "3" and leaves 4 for the next call.
        String zoneId = String.format("%d", nextId);
        nextId++;
        TargetSpeedZone zone = new TargetSpeedZone();
        zone.setId(zoneId);
        return zone;
    }

    public boolean isSpinning() {
        return this.dataSource == HRZ_DS_SPIN;
    }

    public boolean isDigifitZones() {
        return this.dataSource == HRZ_DS_DIGIFIT;
    }

    public boolean isPendingUpload() {
        return "PUpload".equals(this.getStatus());
    }

    public float getMinSpeed() 
    {
        // 1000 is a sentinel above the expected speeds, and zones whose minimum is zero or
        // negative are ignored. With minimums 0, 5, 10, 20 and 30 the result is 5. An empty set,
        // or one where every minimum is zero, gives 0.
        float minSpeed = 1000.0f;
        for (int i = 0; i < this.getNum(); i++) {                            
            TargetSpeedZone zone = this.getTargetSpeedZone(i);
            if (zone != null && zone.getMinSpeed() > 0 ) 
            {
                minSpeed = Math.min(minSpeed, zone.getMinSpeed());                            
            }
        }
        // if we didn't find a min speed then fall back to 0
        if (minSpeed == 1000.0){
            minSpeed = 0;
        }
        return minSpeed;
    }

    public float getMaxSpeed() 
    {
        // Starts at 0, so zero or negative maximums never win. With maximums 4.99, 9.99, 19.99, 30
        // and 50 the result is 50, and an empty set falls back to 220.
        float maxSpeed = 0.0f;
        for (int i = 0; i < this.getNum(); i++) {                            
            TargetSpeedZone zone = this.getTargetSpeedZone(i);
            if (zone != null) 
            {
                maxSpeed = Math.max(maxSpeed, zone.getMaxSpeed());                            
            }
        }
        // if we didn't find a max speed then fall back to 220
        if (maxSpeed == 0.0){
            maxSpeed = 220.0f;
        }

        return maxSpeed;
    }

    public TargetSpeedZone getTargetSpeedZone(int index) {
        // The cast assumes every entry in the inherited list is a TargetSpeedZone, and index must
        // lie between 0 and getNum()-1.
        return (TargetSpeedZone)this.aryTargetZones.get(index);
    }

    public TargetSpeedZone getTargetSpeedZoneForSpeed(float speed) {
        // Bounds are inclusive and the scan stops at the first hit, so on a shared edge the lower
        // zone wins. With zone 4 at 20–30 and zone 5 at 30–50, speed 30 returns zone 4. A speed
        // inside a gap, such as 4.995 between 4.99 and 5.0, returns null.
        for (int i = 0; i < this.getNum(); i++) {                            
            TargetSpeedZone zone = this.getTargetSpeedZone(i);
            float minSpeed = zone.getMinSpeed();
            float maxSpeed = zone.getMaxSpeed();
            if ((zone != null) && (speed >= minSpeed) && (speed <= maxSpeed)) 
            {
                return zone;                            
            }
        }
        return null;
    }

    public TargetSpeedZone createZoneForZoneSet(TargetSpeedZoneSet targetZoneSet, String desc, String tileDesc, int type, float lowerValue, float upperValue, int color, String zoneNumber) {
        // The counter-based id set by createZone is replaced by the owning set's id, so zones
        // built here carry that id while the counter still advances. The zone is returned without
        // being added to any list.
        TargetSpeedZone targetZone = createZone();
        targetZone.setId(targetZoneSet.getId());
        targetZone.setDesc(desc);
        targetZone.setTileDesc(tileDesc);
        targetZone.setType(type);
        targetZone.setLowerValue(lowerValue);
        targetZone.setUpperValue(upperValue);
        targetZone.setZoneColor(color);
        targetZone.setZoneNumber(zoneNumber);
        return targetZone;
    }

    public void addZoneToZoneSet(TargetSpeedZoneSet targetZoneSet, String desc, String tileDesc, int type, float lowerValue, float upperValue, int color, String zoneNumber) {
        // Appends through the parent's addTargetZone, so the new zone takes the next index and is
        // written under the key one higher.
        TargetSpeedZone targetZone = createZoneForZoneSet(targetZoneSet, desc, tileDesc, type, lowerValue, upperValue, color, zoneNumber);
        addTargetZone(targetZone);
    }

    /**
     * returns true if the zones in this set of zones are ordered properly
     * and don't overlap, meaning they are "usable" for creating a target workout
     */
    @Override
    public boolean isOrdered(){
        // Checks five zones pairwise: each must have max ≥ min, and each must start no lower than
        // the previous zone's max. Touching edges pass (20–30 then 30–50), but 20–30 followed by
        // 25–50 fails.
        TargetSpeedZone z1 = (TargetSpeedZone) this.getTargetZone(1);
        TargetSpeedZone z2 = (TargetSpeedZone) this.getTargetZone(2);
        TargetSpeedZone z3 = (TargetSpeedZone) this.getTargetZone(3);
        TargetSpeedZone z4 = (TargetSpeedZone) this.getTargetZone(4);
        TargetSpeedZone z5 = (TargetSpeedZone) this.getTargetZone(5);
        return (
            z1.getMaxSpeed() >= z1.getMinSpeed() &&
            z2.getMinSpeed() >= z1.getMaxSpeed() &&
            z2.getMaxSpeed() >= z2.getMinSpeed() &&
            z3.getMinSpeed() >= z2.getMaxSpeed() &&
            z3.getMaxSpeed() >= z3.getMinSpeed() &&
            z4.getMinSpeed() >= z3.getMaxSpeed() &&
            z4.getMaxSpeed() >= z4.getMinSpeed() &&
            z5.getMinSpeed() >= z4.getMaxSpeed() &&
            z5.getMaxSpeed() >= z5.getMinSpeed()
        );
    }

    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        // A set not yet synced is written with tempId. A synced set is written with id, except the
        // built-in set whose id is "default_speed_zone", which gets no id key. A null id writes
        // neither key.
        if (this.zoneId != null) {
            if (isNewZoneSetSinceLastSync()) {
                JSONUtils.put(json, "tempId", this.zoneId);
            } else {
                if (!this.zoneId.equals("default_speed_zone")) {
                    JSONUtils.put(json, "id", this.zoneId);
                }
            }
        }
        if (this.zoneDescription != null) {
            JSONUtils.put(json, "description", this.zoneDescription);
        }
        if (this.zoneName != null) {
            JSONUtils.put(json, "name", this.zoneName);
        }
        if (this.type != null){
            JSONUtils.put(json, "type", this.type);
        }
        // dataSource is written as a decimal string, so 10 becomes "10". fromJson does not read it
        // back.
        JSONUtils.put(json, "dataSource", String.format("%d", dataSource));
        JSONUtils.put(json, "hidden", this.isHidden);
        JSONUtils.put(json, "editable", this.isEditable);
        if (this.date != null){
            JSONUtils.put(json, "date", this.date);
        }
        if (this.status != null){
            JSONUtils.put(json, "status", this.status);
        }
        if (this.permanentId != null){
            JSONUtils.put(json, "permId", this.permanentId);
        }
        if (this.aryActivityTypes != null){
            JSONUtils.put(json, "activity_types", this.getArrayActivityTypes());
        }
        // Keys are 1-based, so index 0 becomes "zone1". The loop writes every zone present rather
        // than a fixed five.
        for (int i = 0; i < this.getNum(); i++) {
            TargetSpeedZone zone = this.getTargetSpeedZone(i);
            JSONUtils.put(json, String.format("zone%d", (i+1)), zone.toJson());        
        }
        return json;
    }

    public TargetSpeedZoneSet fromJson(JSONObject json) {

        // Data source and editability are fixed here whatever the JSON holds, so the dataSource,
        // editable and hidden keys written by toJson are not restored.
        setName(JSONUtils.getString(json, "name"));
        setDataSource(HRZ_DS_CUSTOM);
        setEditable(true);

        // id takes priority over tempId. With neither key present, the set's id is left as it was.
        if (json.has("id")) {
            setId(JSONUtils.getString(json, "id"));
        } else if (json.has("tempId")) {
            setId(JSONUtils.getString(json, "tempId"));
        }
        if (json.has("permId")) {
            setPermanentId(JSONUtils.getString(json, "permId"));
        }
        if (json.has("status")) {
            setStatus(JSONUtils.getString(json, "status"));
        }
        if (json.has("activity_types")) {
            setActivities(JSONUtils.getJSONArray(json, "activity_types"));
        }
        if (json.has("key")) {
            setKey(JSONUtils.getString(json, "key"));
        }
        if (json.has("description")) {
            setDescription(JSONUtils.getString(json, "description"));
        }
        // Reads exactly zone1 to zone5 and appends each one, so a set that already has zones gets
        // five more after them. The zone name fills both desc and tileDesc, while colour and label
        // come from the loop position rather than the JSON.
        for (int i = 1; i <= 5; i++) {
            JSONObject zoneJSON = JSONUtils.getJSONObject(json, String.format("zone%d",i));
            String speedZoneName = JSONUtils.getString(zoneJSON, "name");
            this.addZoneToZoneSet(
                    this,
                    speedZoneName,
                    speedZoneName,
                    TargetZone.ZONE_TYPE_VALUE,
                    JSONUtils.getFloat(zoneJSON, "speedMin"),
                    JSONUtils.getFloat(zoneJSON, "speedMax"),
                    ColorUtil.getChartZoneFillColor(i),
                    String.format("Zone %d", i));
        }

        return this;
    }

    public void updateWithJson(JSONObject json){
         // Updates the first five zones in place instead of rebuilding them, so zone ids, colours
         // and labels are kept. The set must already hold at least five zones, and key zone(i+1)
         // maps to index i.
         setName(JSONUtils.getString(json, "name"));
        // loop through the zones
        for (int i = 0; i < 5; i++) {
            JSONObject zoneJSON = JSONUtils.getJSONObject(json, String.format("zone%d",(i+1)));
            TargetSpeedZone zone = this.getTargetSpeedZone(i);
            zone.setLowerValue(JSONUtils.getFloat(zoneJSON, "speedMin"));
            zone.setUpperValue(JSONUtils.getFloat(zoneJSON, "speedMax"));
            zone.setDesc(JSONUtils.getString(zoneJSON, "name"));
            zone.setTileDesc(JSONUtils.getString(zoneJSON, "name"));
        }
    }

    public void toJsonStream(JsonWriter writer) throws IOException {

        writer.beginObject();

        if (this.getDescription() != null) {
            writer.name("description").value(this.getDescription());
        }

        // id and name are written unconditionally, unlike description.
        writer.name("id").value(this.getId());

        writer.name("name").value(this.getName());

        // Loop through the zones
        for (int i = 0; i < this.getZones().size(); i++) {
            writer.name("zone" + (i + 1));
            writer.beginObject();
            TargetSpeedZone zone = getTargetSpeedZone(i);

            // zoneNumber is written out, but streamZone skips it and rebuilds the label from the
            // key instead.
            writer.name("zoneNumber").value(zone.getZoneNumber());
            // Speeds are written as two-decimal strings in Locale.US so the separator is always a
            // dot, e.g. 4.99f becomes "4.99". Gson's nextDouble also parses quoted numbers, which
            // lets streamZone read them back.
            writer.name("speedMin").value(String.format(Locale.US, "%.2f", zone.getMinSpeed()));
            writer.name("speedMax").value(String.format(Locale.US, "%.2f", zone.getMaxSpeed()));

            if (zone.getDesc() != null) {
                writer.name("name").value(zone.getDesc());
            }

            writer.endObject();
        }

        writer.endObject();
    }

    public void fromJsonStream(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // description is read with nextString, so it must be a string or number. id and name
            // go through nextStringOrNull, which also accepts a JSON null.
            if (name.equals("description")) {
                String description = reader.nextString();
                setDescription(description);
            } else if (name.equals("id")) {
                String id = nextStringOrNull(reader);
                setId(id);
            } else if (name.equals("name")) {
                String zoneSetName = nextStringOrNull(reader);
                setName(zoneSetName);
            } else if (name.contains("zone")) {
                streamZone(reader, name);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    private static String nextStringOrNull(JsonReader reader) throws IOException {
        // Consumes a JSON null token and returns Java null. Any other token is read with
        // nextString.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        return reader.nextString();
    }

    // this method is called with a name such as "zone1" "zone2"
    private void streamZone(JsonReader reader, String name) throws IOException {
        // If the object lacks these keys, the name stays null and both speeds stay 0.
        String speedZoneName = null;
        float speedMin = 0;
        float speedMax = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            String zoneKey = reader.nextName();
            if (zoneKey.equals("name")){
                speedZoneName = reader.nextString();
            } else if (zoneKey.equals("speedMin")){
                speedMin = (float) reader.nextDouble();
            } else if (zoneKey.equals("speedMax")){
                speedMax = (float) reader.nextDouble();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // The digit checks run from 1 to 5 and the first match decides. For example, "zone3"
        // builds a zone with colour 3 and label "Zone 3" and inserts it at position 2. A key with
        // none of these digits is read and discarded without adding a zone.
        if (name.contains("1")) {
            TargetSpeedZone zone = createZoneForZoneSet(this, speedZoneName, speedZoneName, TargetZone.ZONE_TYPE_VALUE, speedMin, speedMax, ColorUtil.getChartZoneFillColor(1), "Zone 1");
            insertTargetZone(zone, 0);
        }
        else if (name.contains("2")) {
            TargetSpeedZone zone = createZoneForZoneSet(this, speedZoneName, speedZoneName, TargetZone.ZONE_TYPE_VALUE, speedMin, speedMax, ColorUtil.getChartZoneFillColor(2), "Zone 2");
            insertTargetZone(zone, 1);
        }
        else if (name.contains("3")) {
            TargetSpeedZone zone = createZoneForZoneSet(this, speedZoneName, speedZoneName, TargetZone.ZONE_TYPE_VALUE, speedMin, speedMax, ColorUtil.getChartZoneFillColor(3), "Zone 3");
            insertTargetZone(zone, 2);
        }
        else if (name.contains("4")) {
            TargetSpeedZone zone = createZoneForZoneSet(this, speedZoneName, speedZoneName, TargetZone.ZONE_TYPE_VALUE, speedMin, speedMax, ColorUtil.getChartZoneFillColor(4), "Zone 4");
            insertTargetZone(zone, 3);
        }
        else if (name.contains("5")) {
            TargetSpeedZone zone = createZoneForZoneSet(this, speedZoneName, speedZoneName, TargetZone.ZONE_TYPE_VALUE, speedMin, speedMax, ColorUtil.getChartZoneFillColor(5), "Zone 5");
            insertTargetZone(zone, 4);
        }
    }
}
