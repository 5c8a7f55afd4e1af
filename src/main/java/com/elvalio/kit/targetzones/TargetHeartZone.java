package com.elvalio.kit.targetzones;

import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.Profile;

import org.json.JSONObject;

// --------------------------------------------------------------------------------
/**
 * TargetHeartZone.
 */
public class TargetHeartZone extends TargetZone {
    //----------------------------------------
    float hrMax = 0.0F;
    //----------------------------------------
    /**
     * Max Heart Rate.
     * If empty, get local user's hr max.
     * @return float Max Heart Rate
     */
    float getMaxHR() {
        // Zero means unset, so the profile value is fetched lazily and cached. A profile value of
        // 0 is fetched again on every call.
        if (hrMax == 0.0f) {
            hrMax = Profile.getInstance().getHeartRateMaxInt();
        }
        return hrMax;
    }
    // ----------------------------------------
    /**
     * Get minimum BPM (float)
     * @return float minimum BPM (float)
     */
    public float getMinBPM() {
        // Types other than 1 and 2 give 0.
        float mBPM = 0.0F;
        // type 2: values are BPM, type 1: values are fractions of max heart rate
        if (type == TargetZone.ZONE_TYPE_VALUE) {
            mBPM = getLowerValue();
        } else if (type == TargetZone.ZONE_TYPE_PERCENTAGE) {
            // For example, hrMax 190 with lower 0.6 gives 114.
            mBPM = getMaxHR() * getLowerValue();
        }
        return mBPM;
    }
    // ----------------------------------------
    /**
     * Get maximum BPM (float)
     * @return float maximum BPM (float)
     */
    public float getMaxBPM() {
        float mBPM = 0.0F;
        if (type == TargetZone.ZONE_TYPE_VALUE) {
            mBPM = getUpperValue();
        } else if (type == TargetZone.ZONE_TYPE_PERCENTAGE) {
            mBPM = getMaxHR();
            // In type 1, an upper value above 1 marks an open-ended top zone capped at hrMax.
            // Otherwise it is a fraction, so upper 0.85 with hrMax 190 gives 161.5.
            if (!(getUpperValue() > 1.0F)) {
                mBPM *= getUpperValue();
            }
        }
        return mBPM;
    }
    // ----------------------------------------
    /**
     * Get description of this zone's range, in BPM or in percent depending on the zone type.
     * @return String range description, or null for other types
     */
    public String getBPMRangeDescription() {
        String out = null;
        if (type == TargetZone.ZONE_TYPE_VALUE) {
            out = String.format("%.0f - %.0f", getMinBPM(), getMaxBPM());
        } else if (type == TargetZone.ZONE_TYPE_PERCENTAGE) {
            if (getUpperValue() > 1.0f) {
                // An open-ended upper value is printed unscaled and followed by "+%".
                out = String.format("%.0f - %.0f+%%",getLowerValue() * 100.0f, getUpperValue());
            } else {
                out = String.format("%.0f - %.0f%%",getLowerValue() * 100.0f, getUpperValue() * 100.0f);
            }
        }
        return out;
    }
    // ----------------------------------------
    
    public JSONObject toJson() {
        JSONObject out = new JSONObject();
        JSONUtils.put(out, "zoneNumber", getZoneNumber());
        // Values are truncated to int and sent as strings, so 161.5 becomes "161".
        JSONUtils.put(out, "bpmMin", String.format("%d", (int)getMinBPM()));
        JSONUtils.put(out, "bpmMax", String.format("%d", (int)getMaxBPM()));
        if (desc != null)
            JSONUtils.put(out, "name", desc);
        return out;
    }
}
