/*
 * Describes one partner integration: its display name, API name, URLs and image are held in
 * memory, while its linked flag is persisted in a private SharedPreferences file under the partner
 * id. Preferred and auto-share flags live only in the object and are set from the server sync.
 * Static id constants and arrays group partners by category, and canBePreferred accepts the same
 * three ids as DAILY_ACTIVITY_PARTNERS. The static clear wipes every stored linked flag at once.
 */
package com.elvalio.kit.partners;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.app.app.ElvalioApplication;

public class SharePartner {
    public static final String TAG = "TAG_digifit_share_partners_file";
    /**
     * Every instance opens the same preferences file, so partner ids must be unique to avoid
     * overwriting one another's linked flag.
     */
    private final SharedPreferences sp;

    public static final String SHARE_PARTNERS_PREFERENCES = "digifit_share_partners_file";
    public static final String kGoogleFitPartnerId = "googlefit";
    public static final String kTrainingPeaksPartnerId = "trainingpeaks";
    public static final String kGarminPartnerId = "garmin";
    public static final String kStravaPartnerId = "strava";
    public static final String kRunKeeperPartnerId = "runkeeper";
    public static final String kFitbitPartnerId = "fitbit";

    public static final String kMyFitnessPalPartnerId = "myfitnesspal";
    private String displayName;
    private String apiName;
    private String partnerId;
    private String signupURL;
    private String infoURL;
    private int imageResource;
    private boolean isActive;
    private boolean canShareWorkout;

    public static final String DAILY_ACTIVITY_PARTNERS[] = {
            kGoogleFitPartnerId ,
            kFitbitPartnerId,
            kGarminPartnerId
    };

    public static final String NUTRITION_PARTNERS[] = {
            kMyFitnessPalPartnerId
    };

    public static final String WORKOUT_PARTNERS[] = {
            kStravaPartnerId ,
            kRunKeeperPartnerId,
            kTrainingPeaksPartnerId
    };

    private boolean preferredEnabled, autoShareEnabled;

    /**
     * Holds the last value given to setLinked and serves only as the default when the preferences
     * file has no entry for this id.
     */
    boolean isLinked;

    public SharePartner(String displayName,  String partnerId) {
        // Fetched through the application singleton rather than a passed Context, so the
        // application object must exist before any partner is constructed.
        sp = ElvalioApplication.get().getSharedPreferences(SHARE_PARTNERS_PREFERENCES, Context.MODE_PRIVATE);
        this.displayName = displayName;
        this.partnerId = partnerId;
    }

    /**
     * Returns the same flag as isAccountPreferredEnabled.
     */
    public boolean isPreferredPartner() {
        return preferredEnabled;
    }

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String name) {
		this.displayName = name;
	}

	public String getApiName() {
		return apiName;
	}

	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId  = partnerId;
	}

	public String getSignupURL() {
		return signupURL;
	}

	public void setSignupURL(String signupURL) {
		this.signupURL  = signupURL;
	}

	public String getInfoURL() {
		return infoURL;
	}

	public void setInfoURL(String infoURL) {
		this.infoURL  = infoURL;
	}

	public int getImageResource() {
		return imageResource;
	}

	public void setImageResource(int i) {
		this.imageResource = i;
	}

	public boolean isActive() {
    	return isActive;
    }

	public void setActive(boolean enabled) {
    	this.isActive = enabled;
    }

    public boolean isLinked() {
        // The stored preference wins over the field; the field is used only when no value is
        // stored, so a fresh instance reads false until the sync has written one.
        return getBoolValueForKey(partnerId, isLinked);
    }

    public void setLinked(boolean enabled) {
        this.isLinked = enabled;
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an isLinked call right after this already sees the new value.
        setBoolValueForKey(partnerId, isLinked);
    }

	public boolean isCanShareWorkout() {
		return canShareWorkout;
	}

	public void setCanShareWorkout(boolean canShareWorkout) {
		this.canShareWorkout = canShareWorkout;
	}

	public boolean hasSignupURL() {
        // Only null counts as absent; an empty string would still report a signup URL.
        return signupURL != null;
    }

    /**
     * Not persisted, so a new instance starts false until the sync sets it again.
     */
    public void setAccountAutoShareEnabled(boolean autoShareEnabled) {
        this.autoShareEnabled = autoShareEnabled;
    }

    public void setAccountPreferredEnabled(boolean preferredEnabled) {
        this.preferredEnabled = preferredEnabled;
    }

    public boolean isAccountAutoShareEnabled() {
        return autoShareEnabled;
    }

    public boolean isAccountPreferredEnabled() {
        return preferredEnabled;
    }

    public boolean canBePreferred() {
        // partnerId must be non-null here or equals throws; the ids accepted are exactly those in
        // DAILY_ACTIVITY_PARTNERS.
        return partnerId.equals(kGoogleFitPartnerId) || partnerId.equals(kFitbitPartnerId) || partnerId.equals(kGarminPartnerId);
    }

    private void setBoolValueForKey(String key, boolean enabled) {
        SharedPreferences.Editor settings = this.sp.edit();
        settings.putBoolean(key, enabled);
        settings.apply();
    }

    private boolean getBoolValueForKey(String key, boolean defaultValue) {
        return this.sp.getBoolean(key, defaultValue);
    }

    private void setStringValueForKey(String key, String valueToSet) {
        SharedPreferences.Editor settings = this.sp.edit();
        settings.putString(key, valueToSet);
        settings.apply();
    }

    public static void clear() {
        // Removes every stored linked flag; existing instances then fall back to their in-memory
        // isLinked field in isLinked.
        ElvalioApplication.get().getSharedPreferences(SHARE_PARTNERS_PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
