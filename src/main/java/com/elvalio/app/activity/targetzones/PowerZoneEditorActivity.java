/*
 * Shows a five-zone power (watts) zone set and lets the user create one or edit an existing one.
 * onCreate reads the intent extra to decide between a new set, which opens in edit mode, and a
 * stored set, which opens read-only. It then binds the fields into ordered lists and calls
 * loadZoneSet and onEditModeChanged. The flags editMode, isNewZoneSet and isDefaultZoneSet decide
 * which fields are enabled, which menu label shows and whether Back asks to save. Saving runs
 * onSaveButton then saveZones, which validates the input, writes to TargetPowerZoneSetList and
 * finishes the activity when it succeeds.
 */
package com.elvalio.app.activity.targetzones;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.targetzones.TargetPowerZone;
import com.elvalio.kit.targetzones.TargetPowerZoneSet;
import com.elvalio.kit.targetzones.TargetPowerZoneSetList;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.ColorUtil;

import java.util.ArrayList;
import java.util.Locale;

public class PowerZoneEditorActivity extends BaseActivity {

    private static final String TAG = "PowerZoneEditorActivity";

    /**
     * Intent extra key holding the id of the zone set to open; when absent or null, the screen
     * starts a new set.
     */
    public static final String POWER_ZONE_EDITOR_ACTIVITY_BUNDLE_ID = "power_zone_editor_activity_bundle_id";


    // *****************************
    // Member Variables
    // *****************************

    // UI
    private EditText zone1Title;
    private EditText zone1min;
    private EditText zone2Title;
    private EditText zone2min;
    private EditText zone3Title;
    private EditText zone3min;
    private EditText zone4Title;
    private EditText zone4min;
    private EditText zone5Title;
    private EditText zone5min;
    private EditText zone5max;
    private EditText title;
    private Button defaultButton;
    private Button calculatePowerZonesButton;


    /**
     * Six shared zone edges in ascending zone order: zone 1 to 5 minimums, then the zone 5
     * maximum. Zone n's upper value is zone n+1's minimum, so five zones need only six fields.
     * isOrdered, the integer check in saveZones and the enable loop all rely on this list.
     */
    private ArrayList<EditText> zoneBoundsArray = new ArrayList<>();

    /**
     * The five zone name fields, in zone order; index i is zone i+1, matching
     * getTargetPowerZone(i) in loadZoneSet.
     */
    private ArrayList<EditText> zoneTitlesArray = new ArrayList<>();

    /**
     * Holds the average-watts input and the calculate button; shown only while editing.
     */
    private ConstraintLayout assessmentInputLayout;

    private EditText assessmentInput;

    /**
     * True while the fields accept input. It also decides whether Back prompts to save and what
     * the menu item does.
     */
    boolean editMode;

    /**
     * True until a save succeeds. loadZoneSet uses it to fill in starter values, saveZones to
     * create rather than update, and the menu to label its item Save rather than Edit.
     */
    boolean isNewZoneSet;

    /**
     * Id of the set being shown; null for a new set until saveZones assigns the created set's id.
     */
    private String zoneId;
    /**
     * Set for the two built-in zone set ids; onEditModeChanged refuses edit mode for these.
     */
    boolean isDefaultZoneSet;

    // *****************************
    // Activity Overrides
    // *****************************

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.zone_activity);

        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.zone_set);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Bundle bundle = getIntent().getExtras();

        // A missing bundle and a bundle without the key both lead to a new, editable set.
        if(bundle == null || bundle.getString(POWER_ZONE_EDITOR_ACTIVITY_BUNDLE_ID) == null) {
            DebugLog.i(TAG, "Bundle is empty, Creating new zone set.");
            editMode = true;
            isNewZoneSet = true;

        } else if (bundle.getString(POWER_ZONE_EDITOR_ACTIVITY_BUNDLE_ID) != null) {
            if(bundle.getString(POWER_ZONE_EDITOR_ACTIVITY_BUNDLE_ID) == null) {
                finish();
                return;
            }

            DebugLog.i(TAG, "Loading zone set from storage.");
            editMode = false;
            isNewZoneSet = false;

            //Get it from the bundle:
            zoneId = bundle.getString(POWER_ZONE_EDITOR_ACTIVITY_BUNDLE_ID);
            DebugLog.i(TAG, "Zone ID Passed in: " + zoneId);

            // Only these two ids count as built-in sets; any other id is treated as user-editable.
            if( zoneId.equals( "default_power_zone") || zoneId.equals( "SPINNING_POWER") ){
                isDefaultZoneSet = true;

                DebugLog.i(TAG, "Loading Acme Default Zones");
            }

        }

        if (AppBuild.isISpinBuild()) {
            View layout = findViewById(R.id.zone_activity_background_layout);
            layout.setBackgroundResource(R.drawable.zone_background_spinning);
        }

        this.title = findViewById(R.id.zone_activity_title_text);
        // Each assignment both stores the field and appends it, so insertion order here fixes the
        // order used in zoneBoundsArray.
        this.zoneBoundsArray.add(this.zone1min = findViewById(R.id.zone_activity_zone_1_min));
        this.zoneBoundsArray.add(this.zone2min = findViewById(R.id.zone_activity_zone_2_min));
        this.zoneBoundsArray.add(this.zone3min = findViewById(R.id.zone_activity_zone_3_min));
        this.zoneBoundsArray.add(this.zone4min = findViewById(R.id.zone_activity_zone_4_min));
        this.zoneBoundsArray.add(this.zone5min = findViewById(R.id.zone_activity_zone_5_min));
        this.zoneBoundsArray.add(this.zone5max = findViewById(R.id.zone_activity_zone_5_max));

        this.zoneTitlesArray.add(this.zone1Title = findViewById(R.id.zone_activity_zone_1_title));
        this.zoneTitlesArray.add(this.zone2Title = findViewById(R.id.zone_activity_zone_2_title));
        this.zoneTitlesArray.add(this.zone3Title = findViewById(R.id.zone_activity_zone_3_title));
        this.zoneTitlesArray.add(this.zone4Title = findViewById(R.id.zone_activity_zone_4_title));
        this.zoneTitlesArray.add(this.zone5Title = findViewById(R.id.zone_activity_zone_5_title));

        this.defaultButton = findViewById(R.id.zone_activity_default_button);

        this.assessmentInputLayout = findViewById(R.id.zone_activity_power_zone_custom_input_layout);

        this.assessmentInput = findViewById(R.id.zone_activity_power_zone_custom_input);

        this.calculatePowerZonesButton = findViewById(R.id.zone_activity_power_zone_calculate_button);

        this.calculatePowerZonesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCalculatePowerZones();
            }
        });

        TextView zone1Min     = findViewById(R.id.zone_activity_zone_1_min_title);
        zone1Min.setText(getString(R.string.watts));

        TextView zone2Min     = findViewById(R.id.zone_activity_zone_2_min_title);
        zone2Min.setText(getString(R.string.watts));

        TextView zone3Min     = findViewById(R.id.zone_activity_zone_3_min_title);
        zone3Min.setText(getString(R.string.watts));

        TextView zone4Min     = findViewById(R.id.zone_activity_zone_4_min_title);
        zone4Min.setText(getString(R.string.watts));

        TextView zone5Min     = findViewById(R.id.zone_activity_zone_5_min_title);
        zone5Min.setText(getString(R.string.watts));

        TextView zone5Max     = findViewById(R.id.zone_activity_zone_5_max_title);
        zone5Max.setText(getString(R.string.watts));

        // Load up all of the info

        for (EditText text : this.zoneBoundsArray) {
            // Caps each bound at four characters, so a typed value tops out at 9999. Values set
            // from code, such as a calculated maximum, are not limited by the filter.
            text.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
        }

        final Profile profile = Profile.getInstance(getApplicationContext());

        // For a new set zoneId is null, and String.equals(null) is false, so a new set always gets
        // the click listener. Once the shown set is already the default, the button shows a check
        // mark and gets no listener.
        if (profile.getDefaultPowerRateZoneSetId() .equals(zoneId))
        {
            this.defaultButton.setText("\u2713" + getString(R.string._default));
        }
        else {

            this.defaultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onDefaultButton();
                }
            });
        }

        // Must run after all fields are bound, because loadZoneSet writes into them by reference.
        loadZoneSet();

        // Applies the initial editMode to the fields. For a built-in set editMode is false here,
        // so the refusal alert does not appear on open.
        onEditModeChanged();
    }

    @Override
    public void onResume() {

        super.onResume();

        AppAnalyticsManager.getInstance().trackPageView("/customPowerZonesEditor");
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
    }

    @Override
    public void onBackPressed() {

        // Only edit mode prompts. OK saves and finishes only if validation passes; a failed save
        // leaves the screen open with its error alert. Discard finishes without saving, and Cancel
        // just closes the dialog.
        if (this.editMode) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.save_changes);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    onSaveButton();
                }
            });
            builder.setNeutralButton(R.string.discard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            });
            builder.setNegativeButton(R.string.cancel_negative_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        else {
            finish();
        }
    }


    // *****************************
    // Menu
    // *****************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The single item shares the id Menu.FIRST in both cases; onOptionsItemSelected switches
        // between Save and Edit behaviour by editMode, not by label.
        if (this.isNewZoneSet) {
            menu.add(0, Menu.FIRST, 0, getString(R.string.save))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        else {
            menu.add(0, Menu.FIRST, 0, getString(R.string.edit))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {

        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();

            // Returns false after handling Up, so the base class does not handle it as well.
            return false;
        }
        else if (item.getItemId() == Menu.FIRST) {
            if (this.editMode) {
                // On success the activity finishes. A rejected save stays in edit mode.
                if (onSaveButton()) {
                    item.setTitle(R.string.edit);

                    this.editMode = false;

                    onEditModeChanged();
                }
            }
            else {
                // editMode is set before onEditModeChanged runs, so that method can veto it. For a
                // built-in set it resets editMode to false and returns false, and the label stays
                // Edit.
                this.editMode = true;

                if (onEditModeChanged()) {
                    item.setTitle(R.string.save);
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }


    // *****************************
    // Button Handlers
    // *****************************

    private void onCalculatePowerZones() {
        DebugLog.i(TAG, "onCalculatePowerZones");

        // An empty field is caught here with its own message. Other non-integer text reaches
        // getAsFloat, which shows a format alert and yields 0.
        String avg = this.assessmentInput.getText().toString();

        if(avg.equals(""))
        {
            AlertUtil.show(this, getString(R.string.error), "Average Watts Field Empty", null);
            return;
        }

        // Zone minimums are fixed fractions of the average: 60%, 85%, 105% and 120%, plus a
        // maximum 1000 above zone 5's minimum. For an average of 200 the fields become 0, 120,
        // 170, 210, 240 and 1240. "%1.0f" rounds, so an average of 199 gives 119, 169, 209, 239
        // and 1239. These fields are only filled in; nothing is saved until saveZones runs.
        float average = getAsFloat(this.assessmentInput);
        this.zone1min.setText("0");
        this.zone2min.setText(String.format(Locale.US, "%1.0f", average * 0.6));
        this.zone3min.setText(String.format(Locale.US, "%1.0f", average * 0.85));
        this.zone4min.setText(String.format(Locale.US, "%1.0f", average * 1.05));
        this.zone5min.setText(String.format(Locale.US, "%1.0f", average * 1.2));
        this.zone5max.setText(String.format(Locale.US, "%1.0f", (average * 1.2) + 1000));
        // Hides the keyboard that was open for the average input, so the filled-in zones are
        // visible.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(this.assessmentInput.getWindowToken(), 0);
        }
    }

    /**
     * Applies editMode to every input, the default button and the calculate panel. It returns
     * false only when it refused edit mode for a built-in set; in that case it changes nothing
     * else and only shows an alert.
     */
    boolean onEditModeChanged() {

        if (this.editMode && this.isDefaultZoneSet) {
            AlertUtil.show(this, getString(R.string.cannot_edit_default_zones), getString(R.string.these_zones_are_set_by_your_max_heart_rate), null);
            this.editMode = false;
            // Keeps the keyboard hidden, since the screen stays read-only.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            return false;
        }

        for (EditText text : this.zoneBoundsArray) {
            text.setEnabled(this.editMode);
        }
        for (EditText text : this.zoneTitlesArray) {
            text.setEnabled(this.editMode);
        }

        this.title.setEnabled(this.editMode);

        // Default and the calculate panel are never visible together. INVISIBLE rather than GONE
        // keeps their space in the layout.
        this.defaultButton.setVisibility(this.editMode ? View.INVISIBLE : View.VISIBLE);

        this.assessmentInputLayout.setVisibility( this.editMode ? View.VISIBLE : View.INVISIBLE );

        // Only leaving edit mode hides the keyboard; entering it does not force the keyboard open.
        if (!this.editMode) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        return true;
    }

    void loadZoneSet() {
        // A new set starts with the same edges an average of 200 would give, except the top edge
        // is 1000, and with the names Zone 1 to Zone 5.
        if (this.isNewZoneSet) {
            // Set up the default new zones
            this.zone1min.setText(titleForNumber(0));
            this.zone2min.setText(titleForNumber(120));
            this.zone3min.setText(titleForNumber(170));
            this.zone4min.setText(titleForNumber(210));
            this.zone5min.setText(titleForNumber(240));
            this.zone5max.setText(titleForNumber(1000));

            title.setText(R.string.my_new_zones);

            for (int i = 0; i < zoneTitlesArray.size(); i++) {

                zoneTitlesArray.get(i).setText(getString(R.string.zone_) + (i+1));
            }

        }
        else {

            // Reads the stored set by the id from the intent. Zone names are read for indexes 0 to
            // 4, the length of zoneTitlesArray, and edges for zones 0 to 4, so this branch reads
            // five zones whenever getNum() is above zero.
            TargetPowerZoneSet z_t = TargetPowerZoneSetList.getInstance(this).getZoneSetById(zoneId);
            // When the set has no zones, the fields keep whatever the layout gives them.
            if(z_t.getNum() > 0)
            {

                for(int i = 0; i < zoneTitlesArray.size(); i++)
                {

                    String desc = z_t.getTargetPowerZone(i).getDesc();

                    zoneTitlesArray.get(i).setText(desc);
                }

                zone1min.setText(titleForNumber(z_t.getTargetPowerZone(0).getMinWatts()));
                zone2min.setText(titleForNumber(z_t.getTargetPowerZone(1).getMinWatts()));
                zone3min.setText(titleForNumber(z_t.getTargetPowerZone(2).getMinWatts()));
                zone4min.setText(titleForNumber(z_t.getTargetPowerZone(3).getMinWatts()));
                zone5min.setText(titleForNumber(z_t.getTargetPowerZone(4).getMinWatts()));
                // Only the last zone's maximum is shown. The other maximums are implied by the
                // next zone's minimum, so a stored upper value that differs from that minimum is
                // not displayed.
                zone5max.setText(titleForNumber(z_t.getTargetPowerZone(4).getMaxWatts()));

                title.setText(z_t.getName());
            }

        }
    }

    /**
     * Reached only when the shown set was not already the default at startup. The check here also
     * stops a second tap from showing the alert again after this set has become the default.
     */
    void onDefaultButton() {
        DebugLog.i(TAG, "onDefaultButton");
        if (!Profile.getInstance().getDefaultPowerRateZoneSetId() .equals(zoneId))
        {
            AlertUtil.show(this, getString(R.string.set_default), getString(R.string.this_zone_set_has_been_set_as_default), null);

            this.defaultButton.setText("\u2713" + getString(R.string._default));
            Profile.getInstance().setDefaultPowerRateZoneSetId(zoneId);
        }
    }

    /**
     * Returns true only after saveZones succeeds, and then always finishes; on false the screen
     * stays as it was so the user can correct the input.
     */
    boolean onSaveButton() {
        DebugLog.i(TAG, "onSaveButton");
        if (saveZones()) {
            this.isNewZoneSet = false;
            finish();
            return true;
        }

        return false;
    }

    /**
     * Checks run in a fixed order and stop at the first failure with its own alert: non-empty
     * title, title not used by another set, every bound an integer, bounds in order. The analytics
     * page view is sent before any check, so it is recorded even when the save is rejected.
     */
    boolean saveZones() {
        AppAnalyticsManager.getInstance().trackPageView(String.format("/Customized_Saved_<%s>", this.title.getText().toString()));
        if(this.title.getText() == null || title.getText().toString().equals("")) {
            AlertUtil.show(this, getString(R.string.error), getString(R.string.please_enter_a_title), null);
            return false;
        }

        TargetPowerZoneSetList z_list = TargetPowerZoneSetList.getInstance(getApplicationContext());

        // Each set is checked against the title, whatever its status; "PD" only controls the debug
        // log.
        for(TargetPowerZoneSet zStep : z_list.getZoneSets()) {

            // "PD" marks a zone set pending deletion
            if( !"PD".equals(zStep.getStatus()) ){
                DebugLog.i(TAG, "Current Title: " + this.title.getText().toString() + " and  title: " + zStep.getName() );
            }

            // Skipping the set with the same id lets an existing set be saved under its own
            // unchanged name. For a new set zoneId is still null here, so any set with the same
            // name blocks the save.
            if(zStep.getName().equals(this.title.getText().toString()) && ! zStep.getId().equals(zoneId )) {
                AlertUtil.show(this,getString(R.string.error), getString(R.string.you_already_have_a_zone_set_with_this_title_etc), null);
                return false;
            }
        }

        // Every bound must be a whole number
        for (EditText zoneBound : this.zoneBoundsArray) {
            // This loop only validates. Doing it before isOrdered and the save steps means
            // getAsFloat cannot fall back to 0 later and write a zero bound.
            try {
                Integer.parseInt(zoneBound.getText().toString());
            } catch (NumberFormatException nfe) {
                AlertUtil.show(this, getString(R.string.error), getString(R.string.number_formatting_problem_try_changing) + zoneBound.getText().toString(), null);
                return false;
            }
        }

        if (!isOrdered()) {
            AlertUtil.show(this, getString(R.string.error), getString(R.string.bpms_must_be_in_numerical_order), null);
            return false;
        }

        if (this.isNewZoneSet) {
            // Passing null to createZoneSetWithId yields a set whose id is copied into zoneId.
            // From then on this screen refers to the new set by that id.
            TargetPowerZoneSet t_newZoneSet = z_list.createZoneSetWithId(null);
            t_newZoneSet.setStatus( "PUpload" );
            t_newZoneSet.setName(this.title.getText().toString());
            t_newZoneSet.setDataSource(10);

            zoneId = t_newZoneSet.getId();

            // Each zone spans from its own minimum field to the next zone's minimum field; zone 5
            // ends at zone5max. The description and tile text both take the zone's title.
            t_newZoneSet.addZoneToZoneSet(t_newZoneSet, this.zone1Title .getText().toString(), this.zone1Title .getText().toString(), 2, getAsFloat(zone1min), getAsFloat(zone2min), ColorUtil.getChartZoneFillColor(1), "Zone 1");
            t_newZoneSet.addZoneToZoneSet(t_newZoneSet, this.zone2Title .getText().toString(), this.zone2Title .getText().toString(), 2, getAsFloat(zone2min), getAsFloat(zone3min), ColorUtil.getChartZoneFillColor(2), "Zone 2");
            t_newZoneSet.addZoneToZoneSet(t_newZoneSet, this.zone3Title .getText().toString(), this.zone3Title .getText().toString(), 2, getAsFloat(zone3min), getAsFloat(zone4min), ColorUtil.getChartZoneFillColor(3), "Zone 3");
            t_newZoneSet.addZoneToZoneSet(t_newZoneSet, this.zone4Title .getText().toString(), this.zone4Title .getText().toString(), 2, getAsFloat(zone4min), getAsFloat(zone5min), ColorUtil.getChartZoneFillColor(4), "Zone 4");
            t_newZoneSet.addZoneToZoneSet(t_newZoneSet, this.zone5Title .getText().toString(), this.zone5Title .getText().toString(), 2, getAsFloat(zone5min), getAsFloat(zone5max), ColorUtil.getChartZoneFillColor(5), "Zone 5");

            z_list.addZoneSet(t_newZoneSet);

            // A newly created set always becomes the profile's default power zone set, with no
            // confirmation step.
            Profile.getInstance().setDefaultPowerRateZoneSetId(zoneId);

        }
        else {
            // Edits the stored zone objects in place through getTargetPowerZone(0..4). It writes
            // the same lower and upper edges as the create branch, then marks the set with status
            // "PUpload" and persists the list.
            TargetPowerZoneSet t_zoneSet = z_list.getZoneSetById(zoneId);

            t_zoneSet.setName(this.title.getText().toString());

            TargetPowerZone zone1 = t_zoneSet.getTargetPowerZone(0);
            zone1.setLowerValue(getAsFloat(this.zone1min));
            zone1.setUpperValue(getAsFloat(this.zone2min));
            zone1.setDesc(this.zone1Title .getText().toString());
            zone1.setTileDesc(this.zone1Title .getText().toString());

            TargetPowerZone zone2 = t_zoneSet.getTargetPowerZone(1);
            zone2.setLowerValue(getAsFloat(this.zone2min));
            zone2.setUpperValue(getAsFloat(this.zone3min));
            zone2.setDesc(this.zone2Title .getText().toString());
            zone2.setTileDesc(this.zone2Title .getText().toString());

            TargetPowerZone zone3 = t_zoneSet.getTargetPowerZone(2);
            zone3.setLowerValue(getAsFloat(this.zone3min));
            zone3.setUpperValue(getAsFloat(this.zone4min));
            zone3.setDesc(this.zone3Title .getText().toString());
            zone3.setTileDesc(this.zone3Title .getText().toString());

            TargetPowerZone zone4 = t_zoneSet.getTargetPowerZone(3);
            zone4.setLowerValue(getAsFloat(this.zone4min));
            zone4.setUpperValue(getAsFloat(this.zone5min));
            zone4.setDesc(this.zone4Title .getText().toString());
            zone4.setTileDesc(this.zone4Title .getText().toString());

            TargetPowerZone zone5 = t_zoneSet.getTargetPowerZone(4);
            zone5.setLowerValue(getAsFloat(this.zone5min));
            zone5.setUpperValue(getAsFloat(this.zone5max));
            zone5.setDesc(this.zone5Title .getText().toString());
            zone5.setTileDesc(this.zone5Title .getText().toString());

            t_zoneSet.setStatus( "PUpload" );


            TargetPowerZoneSetList.save(this);
        }

        return true;
    }


    // *****************************
    // Helper Methods
    // *****************************

    boolean isOrdered() {
        // Edges must be non-decreasing from zone5max down to zone1min; equal neighbours pass. For
        // example, 0, 120, 120, 210, 240, 1000 is accepted, while 0, 170, 120, … is not. Each
        // comparison parses the fields again; this only runs after saveZones has checked that
        // every bound is an integer.
        return  getAsFloat(this.zone5max) >= getAsFloat(this.zone5min) &&
                getAsFloat(this.zone5min) >= getAsFloat(this.zone4min) &&
                getAsFloat(this.zone4min) >= getAsFloat(this.zone3min) &&
                getAsFloat(this.zone3min) >= getAsFloat(this.zone2min) &&
                getAsFloat(this.zone2min) >= getAsFloat(this.zone1min);
    }

    /**
     * Parses the field as an integer and returns it widened to float, so "150.5" is rejected
     * rather than read as 150.5. On failure it logs, shows a format alert and returns 0; callers
     * get 0 for that field and carry on.
     */
    float getAsFloat(EditText field) {
        String v = field.getText().toString();
        int ret = 0;
        try {
            ret = Integer.parseInt(v);
        } catch (NumberFormatException nfe) {
            DebugLog.e(TAG, "Error on: " + v);
            AlertUtil.show(this, getString(R.string.error), getString(R.string.number_formatting_problem_try_changing) + field.getText().toString(), null);
        }
        return ret;
    }

    /**
     * Formats a watt value with no decimal places in the US locale, rounding half up, so 169.5
     * becomes "170" and 120.0 becomes "120".
     */
    String titleForNumber(float n) {
        return String.format( Locale.US, "%1.0f", n);
    }

}
