package com.elvalio.kit.targetzones;

import com.elvalio.kit.json.JSONUtils;

import org.json.JSONObject;

public class TargetSpeedZone extends TargetZone {
    public float getMinSpeed() {
        return getLowerValue();
    }

    public float getMaxSpeed() {
        return getUpperValue();

    }

    public String getSpeedRangeDescription() {
        return String.format("%.2f - %.2f", getMinSpeed(), getMaxSpeed());

    }

    public JSONObject toJson() {
        JSONObject response = new JSONObject();
        JSONUtils.put(response, "zoneNumber", getZoneNumber());
        // Speeds use the default locale with two decimals, so 3.456 becomes "3.46", and the
        // separator can be a comma.
        JSONUtils.put(response, "speedMin", String.format("%.2f", getMinSpeed()));
        JSONUtils.put(response, "speedMax", String.format("%.2f", getMaxSpeed()));

        if(desc != null) {
            JSONUtils.put(response, "name", desc);
        }

        return response;
    }
}
