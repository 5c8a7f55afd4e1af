/*
 * Abstract base holding the fields every zone kind shares: id, labels, a type code, lower and
 * upper bounds, a display colour and a zone number label. The fields are package-private, so
 * classes in this package can set them directly as well as through the setters.
 */
package com.elvalio.kit.targetzones;

public abstract class TargetZone {

    public static final int ZONETYPE_NONE = 0;
    public static final int ZONETYPE_BPM = 1;
    public static final int ZONETYPE_PACE = 2;
    public static final int ZONETYPE_SPEED = 3;
    public static final int ZONETYPE_RPM = 4;
    public static final int ZONETYPE_POWER = 5;

    /**
     * These codes and the ZONETYPE_ codes above overlap in value; 2 is both ZONETYPE_PACE and
     * ZONE_TYPE_VALUE, so the set a value belongs to is known only from the field holding it.
     */
    public static final int ZONE_TYPE_PERCENTAGE = 1;
    public static final int ZONE_TYPE_VALUE = 2;
    public static final int ZONE_TYPE_WARMUP = 3;
    public static final int ZONE_TYPE_COOLDOWN = 4;

    // all implementations of TargetZone must have these attributes
    String id;
    String name;
    String desc;
    int type;                   // from above list like ZONE_TYPE_VALUE
    /**
     * -1 marks a bound not yet set, and getRangeDesc prints it as-is, giving "-1.0 - -1.0".
     */
    float lowerValue = -1;
    float upperValue = -1;
    int zoneColor;
    String tileDesc;
    String zoneNumber;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public float getUpperValue() {
        return upperValue;
    }

    public void setUpperValue(float upperValue) {
        this.upperValue = upperValue;
    }

    public float getLowerValue() {
        return lowerValue;
    }

    public void setLowerValue(float lowerValue) {
        this.lowerValue = lowerValue;
    }

    public int getZoneColor() {
        return zoneColor;
    }

    public void setZoneColor(int zoneColor) {
        this.zoneColor = zoneColor;
    }

    public String getTileDesc() {
        return tileDesc;
    }

    public void setTileDesc(String tileDesc) {
        this.tileDesc = tileDesc;
    }

    public String getZoneNumber() {
        return zoneNumber;
    }

    public void setZoneNumber(String zoneNumber) {
        this.zoneNumber = zoneNumber;
    }

    public String getRangeDesc(){
        // Uses the default locale and one decimal place, rounding half up. Bounds 10.0 and 19.99
        // give "10.0 - 20.0", and some locales print a comma instead of the dot.
        return String.format("%.1f - %.1f", lowerValue, upperValue);
    }
}
