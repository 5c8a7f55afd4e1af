package com.elvalio.kit.partners;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the authorization response. Each field name in Partners must equal the JSON key,
 * case included, since no SerializedName overrides them.
 */
public class AuthorizedPartners {

	public class Partner {
		public boolean authorized;
		public boolean preferred;
		public boolean auto_share;
		public Object details;

	}

	public class Partners {
		public Partner Strava;
		public Partner RunKeeper;
		public Partner Facebook;
		public Partner Digifit;
		public Partner FitnessShop;
		public Partner ExactTarget;
		public Partner MyFitnessPal;
		public Partner dailymile;
		public Partner Manual;
		public Partner DigifitStripe;
		public Partner DigifitVolusion;
		public Partner Nike;
		public Partner Withings;
		public Partner ihealth;
		public Partner Zeo;
		public Partner UP;
		public Partner Misfit;
		public Partner Trainingpeaks;
		public Partner Garmin;
		public Partner AppleHealth;
		public Partner GoogleFit;
		public Partner FitBit;
	}
	@SerializedName("partners")
	private List<Partners> partners;

	/**
	 * These must equal the server's JSON keys exactly, which are the providerName the partner is
	 * linked under. The sync lowercases each one to find the local partner, so "Fitbit" maps to
	 * "fitbit" and "TrainingPeaks" maps to "trainingpeaks".
	 */
	public static String sharePartners[] = {
			"dailymile",
			"Digifit",
			"ExactTarget",
			"Facebook",
			"Fitbit",
			"FitnessShop",
			"Manual",
			"MyFitnessPal",
			"Nike",
			"RunKeeper",
			"Strava",
			"DigifitStripe",
			"DigifitVolusion",
			"Withings",
			"ihealth",
			"Zeo",
			"UP",
			"Misfit",
			"TrainingPeaks",
			"Garmin",
			"AppleHealth",
			"GoogleFit"
	};

	public List<Partners> getPartners() {
		return partners;
	}

}
