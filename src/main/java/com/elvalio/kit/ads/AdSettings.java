/*
 * Keeps ad settings in one shared-preferences file through a lazily created singleton: campaign
 * name, campaign start and check-back dates, per-tier frequencies and two counters. Each setter
 * writes one key and commits at once, and each getter reads that key, falling back to the matching
 * field only when the key is absent. The constructor writes defaults when no campaign is stored,
 * so a fresh install or a cleared file starts from known values. checkAdSettingsForAutoSync starts
 * a SyncManager run once the stored check-back date has been reached, and AdSettingsSync writes
 * server values back through the setters.
 */
package com.elvalio.kit.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.weblocker.SyncManager;

import java.util.Date;

public class AdSettings 
{
	private static final String TAG = "AdSettings";
	/**
	 * Created by getInstance and reset to null by clear, so the next getInstance builds a fresh
	 * instance.
	 */
	private static AdSettings adSettings = null;

	private SharedPreferences sp;
	private Context context;
	
	/**
	 * Every ad key below lives in this file, so clear() also wipes anything else stored in it.
	 */
	public static final String ACCOUNT_PREFS = "digifit_account_file";
	
	private static final String AD_WORKOUT_VIEWCOUNT = "workoutViewCount";
	private static final String AD_DISPLAYCOUNT = "adDisplayCount";
	private static final String AD_CAMPAIGN = "adCampaign";
	private static final String AD_CAMPAIGN_STARTDATE = "adCampaignStartDate";
	private static final String AD_CAMPAIGN_CHECKBACKDATE = "adCampaignCheckBackDate";
	private static final String AD_FREQUENCY_FREE = "adFrequencyFree";
	private static final String AD_FREQUENCY_UPGRADED = "adFrequencyUpgraded";
	private static final String AD_FREQUENCY_PRO = "adFrequencyPro";
	

	/**
	 * Returned by the getters only when the matching preference key is absent.
	 */
	private int workoutViewCount;
	private int adDisplayCount;
	private String adCampaign;
	private String adCampaignStartDate;
	private String checkBackDate;
	private int adFrequencyFree;
	private int adFrequencyUpgraded;
	private int adFrequencyPro;

	
	private AdSettings(Context context)
	{
		
		// Preferences open from the context as passed, but only the application context is kept
		// beyond the constructor.
		sp = context.getSharedPreferences(ACCOUNT_PREFS,Context.MODE_PRIVATE);
		this.context = context.getApplicationContext();
		
		// A missing campaign key is taken to mean nothing is stored yet, so all six defaults are
		// written; once a campaign is stored, later constructions skip this.
		if (getAdCampaign() == null)
			setDefaults();
	}
	/**
	 * Only the first call builds the instance; contexts passed on later calls are ignored.
	 */
	public static AdSettings getInstance(Context context)
	{
		
		if (adSettings == null)
			adSettings = new AdSettings(context);
		return adSettings;
	
	}
	
	/**
	 * Check to see if it is time to check for updated AdFrequency related items
	 */
	public void checkAdSettingsForAutoSync()
	{
		
		ElvalioAccount account = ElvalioAccount.getInstance(context);
		if (account.getAccountId() != null)
		{
			Date checkBackDate = null;
			
			// With no stored check-back date, or one that does not parse to a date, the method
			// ends without syncing.
			if (getCheckBackDate() != null)
				checkBackDate = DateUtil.dateFromString(getCheckBackDate(), "yyyy-MM-dd'T'HH:mm:ss");
			
			if (checkBackDate != null)
			{
				double diffToCheckBack = DateUtil.timeIntervalSinceDate(new Date(), checkBackDate);
				// A sync starts only when the interval from the check-back date to now is
				// zero or positive.
				if (diffToCheckBack >= 0)
				{
					SyncManager sm = new SyncManager(context);
					// automatic cloud sync
					sm.configure(3);
					sm.beginSyncing(null);
				}
			}
		}
	}
	
	/**
	 * Commits an emptied file, removing every key and not only the ad keys, then drops the
	 * singleton so the next getInstance rewrites the defaults; once the singleton is null, further
	 * calls do nothing.
	 */
	public void clear()
	{
		if (adSettings != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			spe.clear();
			spe.commit();
			adSettings = null;
		}
	}
	
	/**
	 * First-run values are campaign "NONE", start and check-back dates both set to now, and
	 * frequencies free 1, upgraded 3, pro 0.
	 */
	private void setDefaults()
	{
		DebugLog.i(TAG,"Setting AdSettings Defaults");
		setAdCampaign("NONE");
		setAdCampaignStartDate(DateUtil.formatDate(new Date()));
		setCheckBackDate(DateUtil.formatDate(new Date()));
		setAdFrequencyFree(1);
		setAdFrequencyUpgraded(3);
		setAdFrequencyPro(0);
				
	}
	/************************************************************
	 * Accessors
	 ***********************************************************/
	public int getWorkoutViewCount() {
		// A stored -1 cannot be told apart from a missing key because -1 is the read default, so
		// it also falls back to the field; each int getter works the same way.
		if (getIntValueForKey(AD_WORKOUT_VIEWCOUNT) == -1)
			return workoutViewCount;
		else
			return getIntValueForKey(AD_WORKOUT_VIEWCOUNT);
	}
	public void setWorkoutViewCount(int workoutViewCount) {
		setIntValueForKey(AD_WORKOUT_VIEWCOUNT,workoutViewCount);
	}
	public int getAdDisplayCount() {
		if (getIntValueForKey(AD_DISPLAYCOUNT) == -1)
			return adDisplayCount;
		else
			return getIntValueForKey(AD_DISPLAYCOUNT);
	}
	public void setAdDisplayCount(int adDisplayCount) {
		setIntValueForKey(AD_DISPLAYCOUNT,adDisplayCount);
		
	}
	public String getAdCampaign() {
		// Null is the missing-key marker for the string getters.
		if (getStringValueForKey(AD_CAMPAIGN) == null)
			return adCampaign;
		else
			return getStringValueForKey(AD_CAMPAIGN);
	}
	public void setAdCampaign(String adCampaign) {
		setStringValueForKey(AD_CAMPAIGN,adCampaign);
	}
	public String getAdCampaignStartDate() {
		if (getStringValueForKey(AD_CAMPAIGN_STARTDATE) == null)
			return adCampaignStartDate;
		else
			return getStringValueForKey(AD_CAMPAIGN_STARTDATE);
	}
	public void setAdCampaignStartDate(String adCampaignStartDate) {
		setStringValueForKey(AD_CAMPAIGN_STARTDATE,adCampaignStartDate);
	}
	public String getCheckBackDate() {
		if (getStringValueForKey(AD_CAMPAIGN_CHECKBACKDATE) == null)
			return checkBackDate;
		else
			return getStringValueForKey(AD_CAMPAIGN_CHECKBACKDATE);
	}
	public void setCheckBackDate(String checkBackDate) {
		setStringValueForKey(AD_CAMPAIGN_CHECKBACKDATE,checkBackDate);
	}
	public int getAdFrequencyFree() {
		if (getIntValueForKey(AD_FREQUENCY_FREE) == -1)
			return adFrequencyFree;
		else
			return getIntValueForKey(AD_FREQUENCY_FREE);
	}
	public void setAdFrequencyFree(int adFrequencyFree) {
		setIntValueForKey(AD_FREQUENCY_FREE,adFrequencyFree);
	}
	public int getAdFrequencyUpgraded() {
		if (getIntValueForKey(AD_FREQUENCY_UPGRADED) == -1)
			return adFrequencyUpgraded;
		else
			return getIntValueForKey(AD_FREQUENCY_UPGRADED);
	}
	public void setAdFrequencyUpgraded(int adFrequencyUpgraded) {
		setIntValueForKey(AD_FREQUENCY_UPGRADED,adFrequencyUpgraded);
	}
	public int getAdFrequencyPro() {
		if (getIntValueForKey(AD_FREQUENCY_PRO) == -1)
			return adFrequencyPro;
		else
			return getIntValueForKey(AD_FREQUENCY_PRO);
	}
	public void setAdFrequencyPro(int adFrequencyPro) {
		setIntValueForKey(AD_FREQUENCY_PRO,adFrequencyPro);
	}
	
	/**
	 * Every value is read through its getter, so each line shows either the stored value or its
	 * fallback.
	 */
	@Override
	public String toString()
	{
		String string = "";
				
		string += "workoutViewCount: " + getWorkoutViewCount();
		string += "\nadDisplayCount: " + getAdDisplayCount();
		string += "\nadFrequencyFree: " + getAdFrequencyFree();
		string += "\nadFrequencyUpgraded: " + getAdFrequencyUpgraded();
		string += "\nadFrequencyPro: " + getAdFrequencyPro();
		string += "\nadCampaign: " + getAdCampaign();
		string += "\nadCampaignStartDate: " + getAdCampaignStartDate();
		string += "\ncheckBackDate: " + getCheckBackDate();
		
		
		return string;
	}
	
	/*****************************************************
	 * Shared Preferences
	 ****************************************************/
	private int getIntValueForKey(String key)
	{
		// -1 is the absent-key marker that the int getters test for.
		return sp.getInt(key, -1);

	}
	
	private void setIntValueForKey(String key,int value)
	{
		SharedPreferences.Editor prefsEditor = sp.edit();
		prefsEditor.putInt(key, value);
		// commit writes synchronously, blocking the calling thread until the file is saved.
		prefsEditor.commit();
	}
	
	private String getStringValueForKey(String key)
	{
		return sp.getString(key, null);
	}
	
	private void setStringValueForKey(String key, String value)
	{
		SharedPreferences.Editor prefsEditor = sp.edit();
		prefsEditor.putString(key, value);
		prefsEditor.commit();
	}
}
