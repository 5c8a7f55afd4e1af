/*
 * Reads a zone's lower and upper values as its minimum and maximum speed and writes them to JSON
 * as two-decimal strings.
 */
package com.elvalio.kit.targetzones;

import com.elvalio.kit.json.JSONUtils;

import java.util.Locale;

import org.json.JSONObject;

public class TargetSpeedZone extends TargetZone {
    public float getMinSpeed() {
        return getLowerValue();
    }

    public float getMaxSpeed() {
        return getUpperValue();

    }

    public String getSpeedRangeDescription() {
        // Uses the default locale, unlike toJson, so the decimal separator may be a comma, e.g.
        // "3,50 - 5,00".
        return String.format("%.2f - %.2f", getMinSpeed(), getMaxSpeed());

    }

    public JSONObject toJson() {
        JSONObject response = new JSONObject();
        JSONUtils.put(response, "zoneNumber", getZoneNumber());
        // Speeds have two decimals and a decimal point, so 3.456 becomes "3.46".
        JSONUtils.put(response, "speedMin", String.format(Locale.US, "%.2f", getMinSpeed()));
        JSONUtils.put(response, "speedMax", String.format(Locale.US, "%.2f", getMaxSpeed()));

        if(desc != null) {
            JSONUtils.put(response, "name", desc);
        }

        return response;
    }
}
