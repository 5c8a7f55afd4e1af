/*
 * Holds a user profile read from JSON by Gson: each field is bound to one exact JSON key through
 * @SerializedName, and @Expose keeps it in the output of a Gson instance that excludes unannotated
 * fields. Apart from childrenAges every field is a String, so numbers, flags and dates arrive as
 * text and callers parse them themselves. The class has no methods and no constructor of its own,
 * so Gson builds it through the implicit no-arg constructor and leaves any field whose key is
 * absent at null. Implementing Serializable lets a filled profile go through Java serialization.
 */
package com.elvalio.app.model.workout.routine;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class CreatorProfile implements Serializable {

    /**
     * The JSON keys mix camelCase and snake_case, so the annotation string, not the field name,
     * decides the match; renaming a field is harmless, but editing its annotation stops that key
     * from being read.
     */
    @SerializedName("account")
    @Expose
    public String account;
    @SerializedName("addressLine1")
    @Expose
    public String addressLine1;
    @SerializedName("addressLine2")
    @Expose
    public String addressLine2;
    @SerializedName("birthDate")
    @Expose
    public String birthDate;
    @SerializedName("city")
    @Expose
    public String city;
    @SerializedName("color_theme")
    @Expose
    public String colorTheme;
    @SerializedName("country")
    @Expose
    public String country;
    @SerializedName("creation_date")
    @Expose
    public String creationDate;
    @SerializedName("custom_uri")
    @Expose
    public String customUri;
    @SerializedName("fitnessLevel")
    @Expose
    public String fitnessLevel;
    /**
     * A JSON boolean read into this String becomes the text "true" or "false", so tests must
     * compare strings, and Gson writes it back as a quoted string rather than as a boolean.
     */
    @SerializedName("has_image")
    @Expose
    public String hasImage;
    @SerializedName("hidden")
    @Expose
    public String hidden;
    @SerializedName("image_filename")
    @Expose
    public String imageFilename;
    @SerializedName("is_MIMEX_enabled")
    @Expose
    public String isMIMEXEnabled;
    @SerializedName("language")
    @Expose
    public String language;
    @SerializedName("livetracking_privacy")
    @Expose
    public String livetrackingPrivacy;
    @SerializedName("livetracking_public")
    @Expose
    public String livetrackingPublic;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("postalCode")
    @Expose
    public String postalCode;
    @SerializedName("purchase_sync_required")
    @Expose
    public String purchaseSyncRequired;
    @SerializedName("region")
    @Expose
    public String region;
    /**
     * Kept as raw text: a JSON number such as 1500000000 is read as the string "1500000000"
     * exactly as written, with no date parsing.
     */
    @SerializedName("timestamp")
    @Expose
    public String timestamp;
    @SerializedName("timezone")
    @Expose
    public String timezone;
    @SerializedName("unitOfMeasure")
    @Expose
    public String unitOfMeasure;
    /**
     * A JSON number like 72.5 lands here as "72.5", so any arithmetic needs an explicit parse of
     * the text first.
     */
    @SerializedName("weight")
    @Expose
    public String weight;
    @SerializedName("weightGoal")
    @Expose
    public String weightGoal;
    /**
     * Start of the lastPartnerUpdate_ group, with one field per key suffix, each holding that
     * key's value as text; a suffix the JSON carries with no matching field here is ignored by
     * Gson.
     */
    @SerializedName("lastPartnerUpdate_BodyMedia_SLP")
    @Expose
    public String lastPartnerUpdateBodyMediaSLP;
    @SerializedName("lastPartnerUpdate_BodyMedia_STEPS")
    @Expose
    public String lastPartnerUpdateBodyMediaSTEPS;
    @SerializedName("lastPartnerUpdate_FitBit_CAL_INTAKE")
    @Expose
    public String lastPartnerUpdateFitBitCALINTAKE;
    @SerializedName("lastPartnerUpdate_FitBit_SLP")
    @Expose
    public String lastPartnerUpdateFitBitSLP;
    @SerializedName("lastPartnerUpdate_FitBit_STEPS")
    @Expose
    public String lastPartnerUpdateFitBitSTEPS;
    @SerializedName("lastPartnerUpdate_FitBit_WT")
    @Expose
    public String lastPartnerUpdateFitBitWT;
    @SerializedName("lastPartnerUpdate_Garmin_STEPS")
    @Expose
    public String lastPartnerUpdateGarminSTEPS;
    @SerializedName("lastPartnerUpdate_Misfit_SLP")
    @Expose
    public String lastPartnerUpdateMisfitSLP;
    @SerializedName("lastPartnerUpdate_Misfit_STEPS")
    @Expose
    public String lastPartnerUpdateMisfitSTEPS;
    @SerializedName("lastPartnerUpdate_MyFitnessPal_CAL_INTAKE")
    @Expose
    public String lastPartnerUpdateMyFitnessPalCALINTAKE;
    @SerializedName("lastPartnerUpdate_PLAN_INJECTION_STORY")
    @Expose
    public String lastPartnerUpdatePLANINJECTIONSTORY;
    @SerializedName("lastPartnerUpdate_UP_SLP")
    @Expose
    public String lastPartnerUpdateUPSLP;
    @SerializedName("lastPartnerUpdate_UP_STEPS")
    @Expose
    public String lastPartnerUpdateUPSTEPS;
    @SerializedName("lastPartnerUpdate_USER_CACHE_CAL_INTAKE")
    @Expose
    public String lastPartnerUpdateUSERCACHECALINTAKE;
    @SerializedName("lastPartnerUpdate_USER_CACHE_STEPS")
    @Expose
    public String lastPartnerUpdateUSERCACHESTEPS;
    @SerializedName("lastPartnerUpdate_USER_CACHE_WT")
    @Expose
    public String lastPartnerUpdateUSERCACHEWT;
    @SerializedName("lastPartnerUpdate_Withings_STEPS")
    @Expose
    public String lastPartnerUpdateWithingsSTEPS;
    @SerializedName("lastPartnerUpdate_Withings_WT")
    @Expose
    public String lastPartnerUpdateWithingsWT;
    @SerializedName("retry_partner_timestamp_FitBit_CAL_INTAKE")
    @Expose
    public String retryPartnerTimestampFitBitCALINTAKE;
    @SerializedName("retry_partner_timestamp_FitBit_SLP")
    @Expose
    public String retryPartnerTimestampFitBitSLP;
    @SerializedName("retry_partner_timestamp_FitBit_STEPS")
    @Expose
    public String retryPartnerTimestampFitBitSTEPS;
    @SerializedName("retry_partner_timestamp_FitBit_WT")
    @Expose
    public String retryPartnerTimestampFitBitWT;
    @SerializedName("retry_partner_timestamp_Misfit_SLP")
    @Expose
    public String retryPartnerTimestampMisfitSLP;
    @SerializedName("retry_partner_timestamp_Misfit_STEPS")
    @Expose
    public String retryPartnerTimestampMisfitSTEPS;
    @SerializedName("retry_partner_timestamp_MyFitnessPal_CAL_INTAKE")
    @Expose
    public String retryPartnerTimestampMyFitnessPalCALINTAKE;
    @SerializedName("retry_partner_timestamp_UP_SLP")
    @Expose
    public String retryPartnerTimestampUPSLP;
    @SerializedName("retry_partner_timestamp_UP_STEPS")
    @Expose
    public String retryPartnerTimestampUPSTEPS;
    @SerializedName("retry_partner_timestamp_Withings_STEPS")
    @Expose
    public String retryPartnerTimestampWithingsSTEPS;
    @SerializedName("retry_partner_timestamp_Withings_WT")
    @Expose
    public String retryPartnerTimestampWithingsWT;
    @SerializedName("favoriteGoalUniqueID")
    @Expose
    public String favoriteGoalUniqueID;
    @SerializedName("gender")
    @Expose
    public String gender;
    /**
     * The only non-String field: Gson fills List<Object> with its default types, so a JSON array
     * [3, 7] becomes the Doubles 3.0 and 7.0, not Integers, and when the key is missing the list
     * stays null rather than empty, so check for null before iterating.
     */
    @SerializedName("childrenAges")
    @Expose
    public List<Object> childrenAges = null;
    @SerializedName("coachAvailabilityQuestion")
    @Expose
    public String coachAvailabilityQuestion;
    @SerializedName("coachExperienceQuestion")
    @Expose
    public String coachExperienceQuestion;
    @SerializedName("coachLeadershipQuestion")
    @Expose
    public String coachLeadershipQuestion;
    /**
     * Held as text as sent; a value of 0 arrives as "0", which stays distinct from the null left
     * by a missing key.
     */
    @SerializedName("vo2Max")
    @Expose
    public String vo2Max;
    @SerializedName("shirtSize")
    @Expose
    public String shirtSize;
    @SerializedName("profession")
    @Expose
    public String profession;
    @SerializedName("odometer")
    @Expose
    public String odometer;
    @SerializedName("fitnessHistory")
    @Expose
    public String fitnessHistory;
    @SerializedName("coach_bio")
    @Expose
    public String coachBio;
    @SerializedName("fitRank")
    @Expose
    public String fitRank;
    /**
     * A JSON null and a missing key both leave this field null, and Gson omits null fields when
     * writing unless it is configured to serialize nulls.
     */
    @SerializedName("hasResetInitialPassword")
    @Expose
    public String hasResetInitialPassword;
    @SerializedName("termsAndConditionsSignedDate")
    @Expose
    public String termsAndConditionsSignedDate;
    @SerializedName("enableDemoWorkouts")
    @Expose
    public String enableDemoWorkouts;
    @SerializedName("allowActivityMonitorAutoPair")
    @Expose
    public String allowActivityMonitorAutoPair;
    @SerializedName("activityMonitor")
    @Expose
    public String activityMonitor;
    @SerializedName("height")
    @Expose
    public String height;
    @SerializedName("heartRateSitting")
    @Expose
    public String heartRateSitting;
    @SerializedName("heartRateMax")
    @Expose
    public String heartRateMax;
    @SerializedName("lactateThreshold")
    @Expose
    public String lactateThreshold;
    @SerializedName("joinedBecause")
    @Expose
    public String joinedBecause;
    @SerializedName("hobbies")
    @Expose
    public String hobbies;
}
