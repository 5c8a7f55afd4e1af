/*
 * Keeps the app's single in-memory list of SharePartner objects, built once by setupPartners when
 * the singleton is first requested. Other code, such as AuthorizedPartnersSync, finds a partner
 * with partnerWithPartnerId and updates it in place, so the list and its objects are shared state.
 * activePartners and linkedPartners build fresh filtered lists from it on each call, reading each
 * partner's current flags.
 */
package com.elvalio.kit.partners;

import android.content.Context;

import com.elvalio.app.R;

import java.util.ArrayList;
import java.util.Iterator;

public class SharePartners {

	/**
	 * Public and lazily created by getInstance; the first context passed decides nothing else, as
	 * the constructor does not keep it.
	 */
	public static SharePartners instance = null;

	public static SharePartners getInstance(Context context) {
		if (instance == null) {
			instance = new SharePartners(context);
		}
		return instance;
	}
	
	/**
	 * Initialised at declaration, which runs before the constructor body, so setupPartners can
	 * already add to it.
	 */
	private ArrayList<SharePartner> sharePartners = new ArrayList<SharePartner>();

	public ArrayList<SharePartner> getSharePartners() {
		// Returns the live list, not a copy, so changes made by callers affect later lookups and
		// filters.
		return sharePartners;
	}

	public SharePartners(Context context) {
		setupPartners();
	}

	/**
	 * Each block adds a partner only when its id is not yet present, so repeat calls add nothing
	 * twice; the order of the blocks is the order of the list.
	 */
	void setupPartners() {
		if (partnerWithPartnerId(SharePartner.kGoogleFitPartnerId) == null) {
			SharePartner p = new SharePartner("Google Fit", SharePartner.kGoogleFitPartnerId);
			p.setApiName("GoogleFit");
			p.setImageResource(R.drawable.partners_account_google_fit_login);
			sharePartners.add(p);
		}

		if (partnerWithPartnerId(SharePartner.kTrainingPeaksPartnerId) == null) {
			SharePartner p = new SharePartner("Training Peaks", SharePartner.kTrainingPeaksPartnerId);
			p.setApiName("TrainingPeaks");
			p.setImageResource(R.drawable.partners_account_trainingpeaks_login);
			sharePartners.add(p);
		}
		
		if (partnerWithPartnerId(SharePartner.kGarminPartnerId) == null) {
			SharePartner p = new SharePartner("Garmin", SharePartner.kGarminPartnerId);
			p.setApiName("Garmin");
			p.setImageResource(R.drawable.partners_account_garmin_login);
			sharePartners.add(p);
		}
		if (partnerWithPartnerId(SharePartner.kStravaPartnerId) == null) {
			SharePartner p = new SharePartner("Strava", SharePartner.kStravaPartnerId);
			p.setApiName("Strava");
			p.setImageResource(R.drawable.partners_account_strava_login);
			sharePartners.add(p);
		}
		
		if (partnerWithPartnerId(SharePartner.kRunKeeperPartnerId) == null) {
			SharePartner p = new SharePartner("RunKeeper", SharePartner.kRunKeeperPartnerId);
			p.setApiName("RunKeeper");
			p.setInfoURL("https://my.partnerapp.example/promos?utm_source=android&app_name=androidapp&link=runkeeper");
			// Of the partners built here, only this one can share workouts, so it is the only one
			// activePartners can return, and only after setActive(true).
			p.setCanShareWorkout(true);
			p.setImageResource(R.drawable.partners_account_runkeeper_login);
			sharePartners.add(p);
		}

		if (partnerWithPartnerId(SharePartner.kFitbitPartnerId) == null) {
			SharePartner p = new SharePartner("Fitbit", SharePartner.kFitbitPartnerId);
			p.setApiName("Fitbit");
			// Only this partner gets a signup URL here, so hasSignupURL is true for it alone among
			// these entries.
			p.setSignupURL("https://www.fitbit.com/signup");
			p.setImageResource(R.drawable.partners_account_fitbit_login);
			sharePartners.add(p);
		}
		
		if (partnerWithPartnerId(SharePartner.kMyFitnessPalPartnerId) == null) {
			SharePartner p = new SharePartner(
					"MyFitnessPal", SharePartner.kMyFitnessPalPartnerId);
			p.setApiName("MyFitnessPal");
			p.setImageResource(R.drawable.partners_account_my_fitness_pal_login);
			sharePartners.add(p);
		}

		if (partnerWithPartnerId(SharePartner.kStravaPartnerId) == null) {
			SharePartner p = new SharePartner(
					"Strava", SharePartner.kStravaPartnerId);
			p.setApiName("Strava");
			p.setInfoURL("https://my.partnerapp.example/promos?utm_source=android&app_name=androidapp&link=strava");
			p.setImageResource(R.drawable.partners_account_strava_login);
			sharePartners.add(p);
		}
	}
	
	/**
	 * Re-running setup keeps every existing entry and its in-memory flags; only ids missing from
	 * the list are added back.
	 */
	void clear() {
		setupPartners();
	}
	
	
	/**
	 * Linear scan returning the first match; the comparison is case-sensitive, so callers must
	 * pass lowercase ids, and a null id finds nothing and returns null.
	 */
	public SharePartner partnerWithPartnerId(String id) {
		Iterator<SharePartner> iter = sharePartners.iterator();
		
		while (iter.hasNext()) {
			SharePartner p = iter.next();
			if (p.getPartnerId().equals(id)) {
				return p;
			}
		}
		return null;
	}
	
	public ArrayList<SharePartner> activePartners() {
		
		ArrayList<SharePartner> partners = new ArrayList<SharePartner>();
		
		Iterator<SharePartner> iter = sharePartners.iterator();
		while (iter.hasNext()) {
			SharePartner p = iter.next();
			// A partner needs both flags; an active partner that cannot share workouts is left
			// out.
			if (p.isActive() && p.isCanShareWorkout()) {
				partners.add(p);
			}
		}
		
		return partners;
	}


    /**
     * Only the kGarminPartnerId and kFitbitPartnerId entries are considered, and each one's linked
     * state is read from the preferences file on every call.
     */
    public ArrayList<SharePartner> linkedPartners() {
        ArrayList<SharePartner> partners = new ArrayList<SharePartner>();

        Iterator<SharePartner> iter = sharePartners.iterator();

        while(iter.hasNext()){
            SharePartner p = iter.next();
            if((p.getPartnerId().equals(SharePartner.kGarminPartnerId) || p.getPartnerId().equals(SharePartner.kFitbitPartnerId)) && p.isLinked() ) partners.add(p);
        }
        return partners;
    }

}
