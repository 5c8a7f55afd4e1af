/*
 * Power zone whose lower and upper values are read as minimum and maximum watts, with a JSON form
 * that stores both bounds as whole-number strings.
 */
package com.elvalio.kit.targetzones;

import com.elvalio.kit.json.JSONUtils;

import java.util.Locale;

import org.json.JSONObject;

public class TargetPowerZone extends TargetZone {

    public float getMinWatts() {
        return getLowerValue();
    }

    public float getMaxWatts() {
        return getUpperValue();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONUtils.put(json, "zoneNumber", getZoneNumber());
        // The cast to int truncates rather than rounds, so 249.9 watts is written as "249".
        JSONUtils.put(json, "wattsMin", String.format(Locale.US, "%d", (int) getMinWatts()));
        JSONUtils.put(json, "wattsMax", String.format(Locale.US, "%d", (int) getMaxWatts()));
        if (desc != null)
            JSONUtils.put(json, "name", desc);
        return json;
    }
}
