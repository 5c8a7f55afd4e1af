/*
 * Lets the user create or edit a heart-rate zone set with five named zones, whose limits are six
 * whole-number bounds: the minimum of zones 1 to 5 plus the maximum of zone 5. onCreate reads the
 * zone-set id from the intent extras, collects the fields into two lists, fills them through
 * loadZoneSet and then applies the edit state through onEditModeChanged. The action-bar item with
 * id 1 toggles between editing and saving. Saving runs saveZones, which checks the title, its
 * uniqueness, the number format and the order of the bounds, then creates a new set or updates the
 * stored one and closes the screen. The flags editMode, isNewZoneSet and isDefaultZoneSet and the
 * field zoneId are shared by all these steps.
 */
package com.elvalio.app.activity.targetzones;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.targetzones.TargetHeartZone;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.ColorUtil;

import java.util.ArrayList;
import java.util.Locale;

public class HeartZoneEditorActivity extends BaseActivity {
	private static final String TAG = "HeartZoneEditorActivity";
	public static final String HEART_ZONE_EDITOR_ACTIVITY_BUNDLE_ID = "heart_zone_editor_activity_bundle_id";
	
	/**
	 * editMode enables the fields and hides the default button. isDefaultZoneSet makes every
	 * attempt to edit fail. isNewZoneSet chooses between the create and update paths in
	 * loadZoneSet and saveZones, and sets the first menu label.
	 */
	boolean editMode, isDefaultZoneSet, isNewZoneSet;
	
	/**
	 * Stays null for a new set until saveZones copies in the id of the set it creates. It is used
	 * for the default-set check and to exclude this set from the duplicate-title check.
	 */
	private String zoneId;
	
	private EditText title, zone1min, zone2min, zone3min, zone4min, zone5min, zone5max, zone1Title, zone2Title, zone3Title, zone4Title, zone5Title;
	
	private Button defaultButton;
	
	/**
	 * Holds the bounds in the order zone 1 min through zone 5 min, then zone 5 max, so zone n
	 * spans bound n to bound n+1.
	 */
	private ArrayList<EditText> zoneBoundsArray = new ArrayList<EditText>();
	private ArrayList<EditText> zoneTitlesArray = new ArrayList<EditText>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.zone_activity);

        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());

        /// Action Bar
		if(getSupportActionBar() != null){
			getSupportActionBar().setTitle(R.string.zone_set);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		//Find out if we are in edit mode or if we are creating a new zone
		Bundle extras = getIntent().getExtras();
		// A missing extra or id means a new set, which opens directly in edit mode.
		if (extras == null || extras.getString(HEART_ZONE_EDITOR_ACTIVITY_BUNDLE_ID) == null) {
			DebugLog.i(TAG, "Bundle is empty, Creating new zone set.");
			
			//Keep track of if we are creating a new zone set or editing an existing one
			editMode = true;
			isNewZoneSet = true;
		} else {
			if (extras.getString(HEART_ZONE_EDITOR_ACTIVITY_BUNDLE_ID) == null){
				finish();
				return;
			}
			DebugLog.i(TAG, "Loading zone set from storage.");
			editMode = false;
			isNewZoneSet = false;
			
	        zoneId = extras.getString(HEART_ZONE_EDITOR_ACTIVITY_BUNDLE_ID);
	        DebugLog.i(TAG,"Zone ID Passed in: " + zoneId);
	        // These two fixed ids mark read-only default sets; onEditModeChanged refuses to edit
	        // them.
	        if (zoneId.equals("digifit_default_zones")  || zoneId.equals("SPINNING1")) {
	        	isDefaultZoneSet = true;
	        	DebugLog.i(TAG, "Loading Elvalio Default Zones");
	        }
		}
	
        //Set the image to be spinning or default
        if(AppBuild.isISpinBuild()) {
        	findViewById(R.id.zone_activity_background_layout).setBackgroundResource(R.drawable.zone_background_spinning);
        }

        //Find all of the zone edit text boxes
		title = (EditText) findViewById(R.id.zone_activity_title_text);
		// Each assignment inside add stores the view in its own field and in the list, so the list
		// order follows the six bounds.
		zoneBoundsArray.add(zone1min = (EditText) findViewById(R.id.zone_activity_zone_1_min));
		zoneBoundsArray.add(zone2min = (EditText) findViewById(R.id.zone_activity_zone_2_min));
		zoneBoundsArray.add(zone3min = (EditText) findViewById(R.id.zone_activity_zone_3_min));
		zoneBoundsArray.add(zone4min = (EditText) findViewById(R.id.zone_activity_zone_4_min));
		zoneBoundsArray.add(zone5min = (EditText) findViewById(R.id.zone_activity_zone_5_min));
		zoneBoundsArray.add(zone5max = (EditText) findViewById(R.id.zone_activity_zone_5_max));
		
		zoneTitlesArray.add(zone1Title = (EditText) findViewById(R.id.zone_activity_zone_1_title));
		zoneTitlesArray.add(zone2Title = (EditText) findViewById(R.id.zone_activity_zone_2_title));
		zoneTitlesArray.add(zone3Title = (EditText) findViewById(R.id.zone_activity_zone_3_title));
		zoneTitlesArray.add(zone4Title = (EditText) findViewById(R.id.zone_activity_zone_4_title));
		zoneTitlesArray.add(zone5Title = (EditText) findViewById(R.id.zone_activity_zone_5_title));

		//Set up the default button
		defaultButton = ((Button) findViewById(R.id.zone_activity_default_button));
		// If this set is already the profile default, the button only shows a check mark and gets
		// no listener. For a new set zoneId is null, so equals is false and the listener is
		// attached.
		if(Profile.getInstance(getApplicationContext()).getDefaultHeartRateZoneSetId().equals(zoneId)){
			defaultButton.setText("\u2713"+getString(R.string._default));//aka Checkmark
		} else {
			defaultButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDefaultButton();
				}
			});
		}
		
		//Load the stored set of heart rate values
		loadZoneSet();
		
		 //Update the UI
		onEditModeChanged();
	}

    @Override
    public void onResume() {
        super.onResume();
        AppAnalyticsManager.getInstance().trackPageView("/customHeartRateZonesEditor");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the startTrackingActivity call in onCreate, using the same simple class name.
        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
    }
 	
    @Override
	public void onBackPressed() {
    	//If the user is editing a zone allow them to Save, Discard or Cancel changes
		if(editMode){
			// While editing, back offers OK to save, Discard to close without saving, and Cancel
			// to stay on the screen. Outside edit mode the screen simply closes.
			AlertDialog.Builder builder = new AlertDialog.Builder(HeartZoneEditorActivity.this);
			builder.setTitle(R.string.save_changes);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
							// onSaveButton closes the screen only when validation passes;
							// otherwise its error alert shows and the activity stays open.
							onSaveButton();
						}
					});
			builder.setNeutralButton(R.string.discard,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
							HeartZoneEditorActivity.this.finish();
						}
					});
			builder.setNegativeButton(R.string.cancel_negative_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
			builder.show();
		} else {
			HeartZoneEditorActivity.this.finish();
		}
	};
		
	/** Creates the Action Bar */
	@Override
    public boolean onCreateOptionsMenu(Menu menu){
		// The label is chosen once, when the menu is created, from isNewZoneSet.
		// onOptionsItemSelected relabels the same item, id 1, as the mode toggles.
		if(isNewZoneSet) {
			menu.add(Menu.NONE, 1, 0, getString(R.string.save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		} else {
			menu.add(Menu.NONE, 1, 0, getString(R.string.edit)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
        return super.onCreateOptionsMenu(menu);
    }

	/** Handles Action Bar Item Clicks */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow goes through onBackPressed so that unsaved edits still get the save dialog.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return false;
		}
		
		if(item.getItemId()==1){
			// In edit mode the item saves, and a successful save has already called finish.
			// Otherwise editMode is set to true, and onEditModeChanged may reset it and return
			// false for a default set, which leaves the label as Edit.
			if(editMode){
				if(onSaveButton()){
					item.setTitle(R.string.edit);
					editMode = false;
					onEditModeChanged();
				}
			} else {
				editMode = true;
				if(onEditModeChanged()){
					item.setTitle(R.string.save);
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	//Updates the UI based on the edit/save toggle
	boolean onEditModeChanged() {
		// For a default set editing is refused: the flag is reset, the keyboard hidden and the
		// fields left as they were, so they stay disabled.
		if(editMode && isDefaultZoneSet){
			AlertUtil.show(HeartZoneEditorActivity.this, getString(R.string.cannot_edit_default_zones), getString(R.string.these_zones_are_set_by_your_max_heart_rate),null);
			editMode = false;
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			return false;
		}
		for (EditText zoneRange : zoneBoundsArray) {
			zoneRange.setEnabled(editMode);
		}
		
		for (EditText zoneRange : zoneTitlesArray) {
			zoneRange.setEnabled(editMode);
		}
		
		title.setEnabled(editMode);
		
		// INVISIBLE hides the button while keeping its layout space, so the fields do not shift
		// when the mode changes.
		defaultButton.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
		
		if(!editMode){
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		
		return true;
	}
	
	//Loads the current set of zones, or creates a new one
	void loadZoneSet() {
		// A new set gets placeholder bounds from 100 to 150 in steps of 10, shown as "100" and so
		// on through titleForNumber. Each title is the zone_ string followed by its number,
		// starting at 1.
		if (isNewZoneSet) {
			zone1min.setText(titleForNumber(100.0f));
			zone2min.setText(titleForNumber(110.0f));
			zone3min.setText(titleForNumber(120.0f));
			zone4min.setText(titleForNumber(130.0f));
			zone5min.setText(titleForNumber(140.0f));
			zone5max.setText(titleForNumber(150.0f));
			title.setText(R.string.my_new_zones);
			for (int i = 0; i < zoneTitlesArray.size(); ++i) {
				zoneTitlesArray.get(i).setText(getString(R.string.zone_) + (i + 1));
			}
		} else {
			TargetHeartZoneSetList zoneSetList = TargetHeartZoneSetList.getInstance(this);
			TargetHeartZoneSet zoneSet = zoneSetList.getZoneSetById(zoneId);
			
			// Reads zones 0 to 4, so a non-empty set must hold at least five. Only zone 5's
			// maximum is shown, because saving uses each next zone's minimum as the upper value of
			// the zone below it.
			if(zoneSet.getNum() > 0){
				for (int i = 0; i < zoneTitlesArray.size(); i++) {
					String zoneTitle = zoneSet.getTargetHeartZone(i).getDesc();
					zoneTitlesArray.get(i).setText(zoneTitle);
				}
	
				zone1min.setText(titleForNumber(zoneSet.getTargetHeartZone(0).getMinBPM()));
				zone2min.setText(titleForNumber(zoneSet.getTargetHeartZone(1).getMinBPM()));
				zone3min.setText(titleForNumber(zoneSet.getTargetHeartZone(2).getMinBPM()));
				zone4min.setText(titleForNumber(zoneSet.getTargetHeartZone(3).getMinBPM()));
				zone5min.setText(titleForNumber(zoneSet.getTargetHeartZone(4).getMinBPM()));
				zone5max.setText(titleForNumber(zoneSet.getTargetHeartZone(4).getMaxBPM()));
				title.setText(zoneSet.getName());
			}
		}
	}
	
	void onDefaultButton() {
		DebugLog.i(TAG,"onDefaultButton");
		// Acts only when this set is not yet the default. The listener stays attached, but further
		// clicks change nothing.
		if(!Profile.getInstance().getDefaultHeartRateZoneSetId().equals(zoneId)){
			AlertUtil.show(HeartZoneEditorActivity.this, getString(R.string.set_default),getString(R.string.this_zone_set_has_been_set_as_default), null);
			defaultButton.setText("\u2713"+getString(R.string._default));//Checkmark in the button
			Profile.getInstance().setDefaultHeartRateZoneSetId(zoneId);
		}
	}
	
	/**
	 * Returns true only after a successful save, with finish already called.
	 */
	boolean onSaveButton() {
		DebugLog.i(TAG,"onSaveButton");
		if (saveZones()) {
			isNewZoneSet = false;
			HeartZoneEditorActivity.this.finish();
			return true;
		}
		return false;
	}

	boolean saveZones() {
		// The page view is logged with the raw title before any check, so failed attempts are
		// tracked too.
		AppAnalyticsManager.getInstance().trackPageView(String.format("/Customized_Saved_<%s>",title.getText().toString()));
		
		if (title.getText() == null || title.getText().toString().equals("")){
			AlertUtil.show(HeartZoneEditorActivity.this, getString(R.string.error),getString(R.string.please_enter_a_title),null);
			return false;
		}

		TargetHeartZoneSetList zoneSetList = TargetHeartZoneSetList.getInstance(getApplicationContext());

		// A set with the same exact, case-sensitive name and a different id blocks saving. The set
		// being edited is skipped, so keeping its own name is allowed. The log line filters out
		// "PD" sets, but the duplicate check does not.
		for (TargetHeartZoneSet zone : zoneSetList.getZoneSets()) {
			if (!"PD".equals(zone.getStatus())) {
				DebugLog.i(TAG,"Current Title: " + title.getText().toString() + " and  title: " + zone.getName());
			}
			if (zone.getName().equals(title.getText().toString()) && !zone.getId().equals(zoneId)) {
				AlertUtil.show(HeartZoneEditorActivity.this, getString(R.string.error),	getString(R.string.you_already_have_a_zone_set_with_this_title_etc),null);
				return false;
			}
		}
		
		// Verify every bound is a whole number
		for (EditText zoneBound : zoneBoundsArray) {
			try {
				// parseInt rejects empty text, decimals such as "120.5" and any non-digit text. It
				// accepts signed values such as "-5". The first failure shows an alert and stops
				// the save.
				Integer.parseInt(zoneBound.getText().toString());
			} catch (NumberFormatException nfe) {
				AlertUtil.show(HeartZoneEditorActivity.this, getString(R.string.error), getString(R.string.number_formatting_problem_try_changing) + zoneBound.getText().toString(), null);
				return false;
			}
		}
		
		// Verify the zones are in order
		if (!isOrdered()) {
			AlertUtil.show(HeartZoneEditorActivity.this, getString(R.string.error),getString(R.string.bpms_must_be_in_numerical_order), null);
			return false;
		}
		
		//For a new set of zones
		if (isNewZoneSet) {
			// zone set
			TargetHeartZoneSet zoneSet = zoneSetList.createZoneSetWithId(null);
			zoneSet.setStatus("PUpload");
			zoneSet.setName(title.getText().toString());
			zoneSet.setDataSource(10);
			zoneId = zoneSet.getId();

			// zones
			zoneSet.addZoneToZoneSet(zoneSet, zone1Title.getText().toString(),zone1Title.getText().toString(), 2, getAsFloat(zone1min), getAsFloat(zone2min), ColorUtil.getChartZoneFillColor(1), "Zone 1");
			zoneSet.addZoneToZoneSet(zoneSet, zone2Title.getText().toString(),zone2Title.getText().toString(), 2, getAsFloat(zone2min), getAsFloat(zone3min), ColorUtil.getChartZoneFillColor(2), "Zone 2");
			zoneSet.addZoneToZoneSet(zoneSet, zone3Title.getText().toString(),zone3Title.getText().toString(), 2, getAsFloat(zone3min), getAsFloat(zone4min), ColorUtil.getChartZoneFillColor(3), "Zone 3");
			zoneSet.addZoneToZoneSet(zoneSet, zone4Title.getText().toString(),zone4Title.getText().toString(), 2, getAsFloat(zone4min), getAsFloat(zone5min), ColorUtil.getChartZoneFillColor(4), "Zone 4");
			zoneSet.addZoneToZoneSet(zoneSet, zone5Title.getText().toString(),zone5Title.getText().toString(), 2, getAsFloat(zone5min), getAsFloat(zone5max), ColorUtil.getChartZoneFillColor(5), "Zone 5");

			// Add zone set to zone list
			zoneSetList.addZoneSet(zoneSet);

			// A newly created set always becomes the profile default.
			Profile.getInstance().setDefaultHeartRateZoneSetId(zoneId);
		} else {//For Editing an existing set of zones
			// Existing zone objects are changed in place at indices 0 to 4 using the same bound
			// pairing as a new set, and the list is then persisted through
			// TargetHeartZoneSetList.save.
			TargetHeartZoneSet zoneSet = zoneSetList.getZoneSetById(zoneId);
			
			zoneSet.setName(title.getText().toString());
			
			TargetHeartZone zone = zoneSet.getTargetHeartZone(0);
			zone.setLowerValue(getAsFloat(zone1min));
			zone.setUpperValue(getAsFloat(zone2min));
			zone.setDesc(zone1Title.getText().toString());
			zone.setTileDesc(zone1Title.getText().toString());

			zone = zoneSet.getTargetHeartZone(1);
			zone.setLowerValue(getAsFloat(zone2min));
			zone.setUpperValue(getAsFloat(zone3min));
			zone.setDesc(zone2Title.getText().toString());
			zone.setTileDesc(zone2Title.getText().toString());
			
			zone = zoneSet.getTargetHeartZone(2);
			zone.setLowerValue(getAsFloat(zone3min));
			zone.setUpperValue(getAsFloat(zone4min));
			zone.setDesc(zone3Title.getText().toString());
			zone.setTileDesc(zone3Title.getText().toString());
			
			zone = zoneSet.getTargetHeartZone(3);
			zone.setLowerValue(getAsFloat(zone4min));
			zone.setUpperValue(getAsFloat(zone5min));
			zone.setDesc(zone4Title.getText().toString());
			zone.setTileDesc(zone4Title.getText().toString());
			
			zone = zoneSet.getTargetHeartZone(4);
			zone.setLowerValue(getAsFloat(zone5min));
			zone.setUpperValue(getAsFloat(zone5max));
			zone.setDesc(zone5Title.getText().toString());
			zone.setTileDesc(zone5Title.getText().toString());
			
			zoneSet.setStatus("PUpload");
			
			TargetHeartZoneSetList.save(HeartZoneEditorActivity.this);
		}
		return true;
	}

	// verify that the zones are in order
	boolean isOrdered() {
		// Checks the bounds from the top down; each must be at least the one before it.
		return getAsFloat(zone5max) >= getAsFloat(zone5min) && getAsFloat(zone5min) >= getAsFloat(zone4min) && getAsFloat(zone4min) >= getAsFloat(zone3min) && getAsFloat(zone3min) >= getAsFloat(zone2min) && getAsFloat(zone2min) >= getAsFloat(zone1min);
	}
	
	//Gets the value as a float from one of the text boxes
	float getAsFloat(EditText zoneBound){
		String value = zoneBound.getText().toString();
		// The text is parsed as an int and widened to float. On failure it logs, alerts and
		// returns 0. saveZones and isOrdered run only after every bound has parsed, so this
		// fallback is not reached from there.
		int floatValue = 0;
		try {
		floatValue = Integer.parseInt(value);
		} catch (NumberFormatException nfe){
			DebugLog.e(TAG,"Error on: " + value);
			AlertUtil.show(HeartZoneEditorActivity.this, 
						   getString(R.string.error),
						   getString(R.string.number_formatting_problem_try_changing) + zoneBound.getText().toString(),
						   null);
		}
		return floatValue;
	}
	
	//Returns the float as a string
	String titleForNumber(float number) {
		// Formats with zero decimals, rounding half up, and a fixed locale, so 150.0f gives "150"
		// and 72.6f gives "73" in any device locale.
		return String.format(Locale.US, "%1.0f", number);
	}
	

}
