/*
 * A pace zone stores its bounds in the base zone's lower and upper values, reads them back as min
 * and max pace, and renders them as text or JSON.
 */
package com.elvalio.kit.targetzones;

import com.elvalio.kit.json.JSONUtils;

import java.util.Locale;

import org.json.JSONObject;

public class TargetPaceZone extends TargetZone {
    public float getMinPace() {
        return getLowerValue();
    }

    public float getMaxPace() {
        return getUpperValue();
    }

    /**
     * This uses the device locale, so the decimal separator may be a comma, unlike toJson.
     */
    public String getSpeedRangeDescription() {
        return String.format("%.2f - %.2f", getMinPace(), getMaxPace());
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONUtils.put(json, "zoneNumber", getZoneNumber());
        // Locale.US keeps the decimal point, which the reader parses, whatever the device setting.
        JSONUtils.put(json, "paceMin", String.format(Locale.US, "%.2f", getMinPace()));
        JSONUtils.put(json, "paceMax", String.format(Locale.US, "%.2f", getMaxPace()));

        // The "name" key is left out when desc is null.
        if (desc != null) {
            JSONUtils.put(json, "name", desc);
        }

        return json;
    }
}
