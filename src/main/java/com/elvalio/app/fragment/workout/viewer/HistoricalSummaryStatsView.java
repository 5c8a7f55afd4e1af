/*
 * Builds a read-only summary screen for one finished workout: a header with date, weekday, time
 * and workout-type icon, a grid of metric cells, and a button that opens the workout's share page
 * in a browser. The host hands over the WorkoutPresenter through setDataModel. onCreateView binds
 * the views and, if a presenter is already set, runs the three setup methods; refresh runs the
 * same three again later. setupSummaryStatsTable first collects label-to-value and label-to-icon
 * entries into two insertion-ordered maps, then turns each entry into an icon-plus-text cell,
 * packing two cells per row in portrait and four in landscape. Membership status decides whether
 * heart-rate and power cells get zone colors and whether percent-of-max values are shown.
 */
package com.elvalio.app.fragment.workout.viewer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutPresenter;

import java.text.DateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * HistoricalSummaryStatsView shows the summary statistics of a completed workout in a table.
 */

public class HistoricalSummaryStatsView extends Fragment implements WorkoutFragment {

    @SuppressWarnings("unused")
    private static final String TAG = "WorkoutSummaryStatsView";
    /**
     * Sizes are passed to TextView.setTextSize(float), which reads them as scaled pixels (sp); the
     * data size is only the start size before auto-sizing takes over.
     */
    private final int TEXT_SIZE_HEADER = 16;
    private final int TEXT_SIZE_DATA = 48;
    /**
     * Both typefaces are the plain default face, so the build check that picks between them
     * changes nothing visible today.
     */
    private static final Typeface TEXT_STYLE = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
    private static final Typeface SPINNING_TEXT_STYLE = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
    private WorkoutPresenter workout;

	/**
	 * Stored by setSeriesType; nothing in this class reads it back.
	 */
	private int seriesType;
	private boolean isUserStar;
    /**
     * Upper bound on cells per row, matching the landscape layout; portrait rows use only the
     * first two columns of each views row.
     */
    private static final int COLS = 4; 
    /**
     * Static, so it is shared by every instance and rewritten on each table build; it holds the
     * entry count rounded up to an even number.
     */
    private static int ROWS;
	/**
	 * Zone fill colors ordered from zone 5 down to zone -1, fetched once when the class loads.
	 */
	private static final int[] TEXT_COLOR =  {ColorUtil.getChartZoneFillColor(5),ColorUtil.getChartZoneFillColor(4),ColorUtil.getChartZoneFillColor(3),ColorUtil.getChartZoneFillColor(2),ColorUtil.getChartZoneFillColor(1),ColorUtil.getChartZoneFillColor(0),ColorUtil.getChartZoneFillColor(-1)};
	
	/**
	 * Kept only so the WorkoutFragment contract is met; no method here calls it.
	 */
	private WorkoutView.WorkoutViewListener        listener;
    ScrollView 										scrollView;
	ImageView										headerImage;
	TextView										headerDate, headerTime;
	ImageView 										webButtonImage;
	TextView 										webButtonText;
	
	TableLayout 									table;

	public HistoricalSummaryStatsView() {
        // Requires empty public constructor
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, as Fragment requires; the fragment manager
        // adds the view itself.
        View v = inflater.inflate(R.layout.workout_historical_summarystats, container, false);
        
        scrollView = (ScrollView) v.findViewById(R.id.summarystats_scrollview);
        webButtonImage = (ImageView) v.findViewById(R.id.view_web_button_image);
		webButtonText = (TextView) v.findViewById(R.id.view_web_button_text);
		headerDate = (TextView) v.findViewById(R.id.summarystats_header_date);
		headerTime = (TextView) v.findViewById(R.id.summarystats_header_time);
		headerImage = (ImageView) v.findViewById(R.id.summarystats_header_image);
        
        table = (TableLayout) v.findViewById(R.id.summarystats_table);
        // Legacy or premium members see zone-colored heart-rate and power values and real
        // percent-of-max figures; others see default colors and a double dash.
        isUserStar = MembershipAccess.isLegacyOrPremiumMember(ElvalioApplication.get());

        // The presenter may arrive after the view is built; in that case the screen stays empty
        // until refresh is called.
        if (workout != null) {
        	setupHeaderAndButtons();
        	setupSummaryStatsTable();
        	setWebButtonClickListener();
        }
        
        return v;
    }
    
    @Override
    public void onAttach(Context activity) {
		 super.onAttach(activity);
    }
    
    @Override
	public void onResume() {
		super.onResume();
    }
    
    @Override
	public void onPause() {
		super.onPause();
    }
    
    @Override
	public void onDestroy () {
		super.onDestroy();
    }

    /**
     * Requires onCreateView to have bound the views and setDataModel to have set the presenter,
     * otherwise the first view or presenter access throws.
     */
    public void setupHeaderAndButtons()
    {
    	scrollView.setVerticalScrollBarEnabled(false);
    	headerDate.setText(workout.getDate());
    	// Pattern EEEE gives the full weekday name; the time uses the device locale's short style,
    	// and both are joined into one line.
    	String dayOfWeek = DateUtil.formatDate(workout.getTime(), "EEEE");
    	String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(workout.getTime());
    	headerTime.setText(dayOfWeek + ", " + time);
    	// Resolves the workout type's icon by its drawable name at runtime, so the type definition
    	// only needs to store a resource name, not an id.
    	int resId = getActivity().getResources().getIdentifier(workout.getWorkoutTypeDef().getIconName(), "drawable", getActivity().getPackageName());
    	headerImage.setImageResource(resId);
    	webButtonText.setText(R.string.view_online);
    	webButtonImage.setImageResource(R.drawable.elvalio_appicon);
    }
    
    /**
     * Two phases: build the label-to-value and label-to-icon maps from the presenter, then render
     * one cell per map entry. A null icon leaves the cell without an image, which is how the
     * second metric of a pair (max after avg) sits beside its partner without repeating the icon.
     */
    public void setupSummaryStatsTable(){
    	// Clearing first lets refresh rebuild the grid from scratch instead of stacking new rows
    	// under the old ones.
    	table.removeAllViews();
		// LinkedHashMap keeps insertion order, which becomes the on-screen order; because labels
		// are keys, putting the same label twice keeps its first position but replaces its value.
		Map<String, String> dataMap = new LinkedHashMap<>(); 
		Map<String, Integer> iconMap = new LinkedHashMap<>(); 
		
		// Distance always gets a cell: it shows a value with the location icon only when the
		// number is positive and the text is not the -.-- placeholder; otherwise the cell keeps
		// the unit label but empty text, which later blanks it.
		if (workout.getTotalDistanceValue() > 0) {
			if (workout.getTotalDistance().equals("-.--")){
				if (Profile.getInstance(getActivity()).isUnitOfMeasureStandard()){
					dataMap.put(getString(R.string.mi), "");
					iconMap.put(getString(R.string.mi), null);
				}
				else{
					dataMap.put(getString(R.string.km), "");
					iconMap.put(getString(R.string.km), null);
				}
			}
			else{
				if (Profile.getInstance(getActivity()).isUnitOfMeasureStandard()){
					dataMap.put(getString(R.string.mi), workout.getTotalDistance());
					iconMap.put(getString(R.string.mi), R.drawable.widget_location_icon_orange);

				}
				else{
					dataMap.put(getString(R.string.km), workout.getTotalDistance());
					iconMap.put(getString(R.string.km), R.drawable.widget_location_icon_orange);
				}
			}
		}
		else{
			if (Profile.getInstance(getActivity()).isUnitOfMeasureStandard()){
				dataMap.put(getString(R.string.mi), "");
				iconMap.put(getString(R.string.mi), null);
			}
			else{
				dataMap.put(getString(R.string.km), "");
				iconMap.put(getString(R.string.km), null);
			}
		}
		
		// Duration always takes the second slot; with no elapsed time it renders as an empty cell.
		if (workout.getElapsedTimeValue() > 0) {
			dataMap.put(getString(R.string.duration), workout.getElapsedTime());
			iconMap.put(getString(R.string.duration), R.drawable.widget_stopwatch_icon_green);
		}
		else{
			dataMap.put(getString(R.string.duration), "");
			iconMap.put(getString(R.string.duration), null);
		}

		// If this is a run or walk workout, the average speed metric is considered an average pace (min/mile) rather than an average speed (mph).
		// In addition, the max speed metric is considered a max pace rather than max speed.
		if (workout.getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()) {
			if (workout.getAvgSpeedValue() > 0) {
				if (Profile.getInstance(getActivity()).isUnitOfMeasureStandard()) {
					dataMap.put(getString(R.string.avg_per_mi), workout.getAvgSpeed());
					iconMap.put(getString(R.string.avg_per_mi), R.drawable.white_icons_speed);
				} else {
					dataMap.put(getString(R.string.avg_per_km), workout.getAvgSpeed());
					iconMap.put(getString(R.string.avg_per_km), R.drawable.white_icons_speed);
				}
			} else {
				// With no average pace, indoor workouts show the na string, while outdoor ones get
				// an empty value that later blanks the cell.
				if (workout.isLocationIndoors()) {
					if (Profile.getInstance(getActivity()).isUnitOfMeasureStandard()) {
						dataMap.put(getString(R.string.avg_per_mi), getString(R.string.na));
						iconMap.put(getString(R.string.avg_per_mi), R.drawable.white_icons_speed);

					} else {
						dataMap.put(getString(R.string.avg_per_km), getString(R.string.na));
						iconMap.put(getString(R.string.avg_per_km), R.drawable.white_icons_speed);
					}
				} else {
					if (Profile.getInstance(getActivity()).isUnitOfMeasureStandard()) {
						dataMap.put(getString(R.string.avg_per_mi), "");
						iconMap.put(getString(R.string.avg_per_mi), R.drawable.white_icons_speed);
					} else {
						dataMap.put(getString(R.string.avg_per_km), "");
						iconMap.put(getString(R.string.avg_per_km), R.drawable.white_icons_speed);
					}
				}
			}
			// Max pace reads getMaxMPHValue only to decide if there is a value; the text shown
			// comes from getMaxPaceResults.
			if (workout.getMaxMPHValue() > 0) {
				if (Profile.getInstance(getActivity()).isUnitOfMeasureStandard()) {
					dataMap.put(getString(R.string.max_per_mi), workout.getMaxPaceResults());
					iconMap.put(getString(R.string.max_per_mi), null);
				} else {
					dataMap.put(getString(R.string.max_per_km), workout.getMaxPaceResults());
					iconMap.put(getString(R.string.max_per_km), null);
				}
			} else {
				if (Profile.getInstance(getActivity()).isUnitOfMeasureStandard()) {
					dataMap.put(getString(R.string.max_per_mi), "");
					iconMap.put(getString(R.string.max_per_mi), null);
				} else {
					dataMap.put(getString(R.string.max_per_km), "");
					iconMap.put(getString(R.string.max_per_km), null);
				}
			}
		} else if (workout.getWorkoutTypeDef().isWorkoutTypeDefinitionSpeedAndDistanceTrackable() && workout.getAvgSpeedValue() > 0){
			if (Profile.getInstance(getActivity()).isUnitOfMeasureStandard()) {
				dataMap.put(getString(R.string.avg_mph), workout.getAvgSpeed());
				iconMap.put(getString(R.string.avg_mph), R.drawable.white_icons_speed);
			} else {
				dataMap.put(getString(R.string.avg_kph), workout.getAvgSpeed());
				iconMap.put(getString(R.string.avg_kph), R.drawable.white_icons_speed);
			}
			if (workout.getMaxMPHValue() > 0) {
				if (Profile.getInstance(getActivity()).isUnitOfMeasureStandard()) {
					dataMap.put(getString(R.string.max_mph), workout.getMaxSpeedResults());
					iconMap.put(getString(R.string.max_mph), null);
				} else {
					dataMap.put(getString(R.string.max_kph), workout.getMaxSpeedResults());
					iconMap.put(getString(R.string.max_kph), null);
				}
			} else {
				if (Profile.getInstance(getActivity()).isUnitOfMeasureStandard()) {
					dataMap.put(getString(R.string.max_mph), "");
					iconMap.put(getString(R.string.max_mph), null);
				} else {
					dataMap.put(getString(R.string.max_kph), "");
					iconMap.put(getString(R.string.max_kph), null);
				}
			}
		}

		// Max BPM is only listed when an average exists; a zero max still reserves an empty cell
		// so the avg/max pair stays together.
		if (workout.getAvgBPM() > 0){
			// Rounded to a whole number so the rendering loop can parse it back with
			// Integer.parseInt for zone coloring.
			dataMap.put(getString(R.string.avg_bpm), ""+Math.round(workout.getAvgBPM()));
			iconMap.put(getString(R.string.avg_bpm), R.drawable.icon_heart);
			if (workout.getMaxBPM() > 0){
				dataMap.put(getString(R.string.max_bpm_), ""+Math.round(workout.getMaxBPM()));
				iconMap.put(getString(R.string.max_bpm_), null);
			}
			else{
				dataMap.put(getString(R.string.max_bpm_), "");
				iconMap.put(getString(R.string.max_bpm_), null);
			}
		}	

		// Percent-of-max cells follow the same gating as the BPM cells; non-members get a
		// placeholder dash instead of the computed figure.
		if (workout.getAvgBPM() > 0){
			if (isUserStar){
				dataMap.put(getString(R.string.mhr_avg), ""+getMHRValue(Math.round(workout.getAvgBPM())));
			}
			else{
				dataMap.put(getString(R.string.mhr_avg), getString(R.string.dash_double));
			}
			iconMap.put(getString(R.string.mhr_avg), R.drawable.icon_heart);
			if (workout.getMaxBPM() > 0){
				if (isUserStar){
					dataMap.put(getString(R.string.mhr_max), ""+getMHRValue(Math.round(workout.getMaxBPM())));
				}
				else{
					dataMap.put(getString(R.string.mhr_max), getString(R.string.dash_double));
				}
				iconMap.put(getString(R.string.mhr_max), null);
			}
			else{
				dataMap.put(getString(R.string.mhr_max), "");
				iconMap.put(getString(R.string.mhr_max), null);
			}
		}	
		
		if (workout.getAvgWattsValue() > 0){
			// Stored as a rounded integer string so the coloring step can parse it into a power
			// zone lookup.
			dataMap.put(getString(R.string.avg_watts), Integer.toString(Math.round(workout.getAvgWattsValue())));
			iconMap.put(getString(R.string.avg_watts), R.drawable.white_icons_power);
			if (workout.getMaxWattsValue() > 0){
				dataMap.put(getString(R.string.max_watts), workout.getMaxPowerResults());
				iconMap.put(getString(R.string.max_watts), null);
				
			}
			else{
				dataMap.put(getString(R.string.max_watts), "");
				iconMap.put(getString(R.string.max_watts), null);
			}
		}
		
		// These two labels are literal strings rather than resources, so they are not translated.
		if (workout.getWattsPerKgValue() > 0){
			dataMap.put("watts/kg", workout.getWattsPerKg());
			iconMap.put("watts/kg", R.drawable.white_icons_power);
			if (workout.getKilojoulesValue() > 0){
				dataMap.put("KJ", Integer.toString(Math.round(workout.getKilojoulesValue())));
				iconMap.put("KJ", null);
				
			}
			else{
				dataMap.put("KJ", "");
				iconMap.put("KJ", null);
			}
		}
		
		// Calories are compared as text, so only the exact string 0 suppresses the calorie group.
		if (!workout.getCalories().equals("0")){
			if (workout.hasHeartData() || workout.isManualEntry()){
				dataMap.put(getString(R.string.cals), (workout.getCalories()));
				iconMap.put(getString(R.string.cals), R.drawable.settings_fuel_and_nutrition);
			}
			else{
				dataMap.put(getString(R.string.cals), (workout.getCalories()));
				iconMap.put(getString(R.string.cals), R.drawable.settings_fuel_and_nutrition);
			}

			if (!workout.getAverageCaloriesPerMinute().equals("0")){
				dataMap.put(getString(R.string.avg_cpm), workout.getAverageCaloriesPerMinute());
				iconMap.put(getString(R.string.avg_cpm), null);
			}

			// A zero fat figure triggers evaluateCalories on the presenter, and the value is read
			// again afterwards, so the fat rows appear only if that evaluation yields a positive
			// amount.
			if (workout.getFatCalories() == 0){
				workout.evaluateCalories();
			}
			if (workout.getFatCalories() > 0){
				dataMap.put(getString(R.string.fatcal), String.format(Locale.US, "%1.0f", workout.getFatCalories()));
				iconMap.put(getString(R.string.fatcal), R.drawable.settings_fuel_and_nutrition);
				// Fat share is fat/total*100 and carb share is the remainder. Example: 120 fat
				// calories of 400 gives 30 and (1-0.3)*100 = 70, shown as 30·70 under a label
				// joined with the same middle dot.
				dataMap.put(getString(R.string.fat_pct) + " " +"\u00b7" + " " + getString(R.string.carb_pct), String.format(Locale.US, "%1.0f", workout.getFatCalories() * 100 / workout.getCaloriesValue()) + "\u00b7" + String.format(Locale.US, "%1.0f", (1 - workout.getFatCalories() / workout.getCaloriesValue()) * 100));
				iconMap.put(getString(R.string.fat_pct) + " " +"\u00b7" + " " + getString(R.string.carb_pct), null);
			}
			
		}
		
		// Cadence and steps are alternatives: step cells are only considered when there is no
		// positive average RPM.
		if (workout.getAvgRPMValue() > 0){
			dataMap.put(getString(R.string.avg_rpm), Integer.toString(Math.round(workout.getAvgRPMValue())));
			iconMap.put(getString(R.string.avg_rpm), R.drawable.white_icons_cadence);
			if (workout.getMaxRPMValue() > 0){
				dataMap.put(getString(R.string.max_rpm), workout.getMaxCadenceResults());
				iconMap.put(getString(R.string.max_rpm), null);
			}
			else{
				dataMap.put(getString(R.string.max_rpm), "");
				iconMap.put(getString(R.string.max_rpm), null);
			}
		}
		else{
			if (workout.getStepsValue() > 0){
				dataMap.put(getString(R.string.steps), workout.getSteps());
				iconMap.put(getString(R.string.steps), R.drawable.white_icons_steps);
			}
			if (workout.getAvgStepsPerMinuteValue() > 0){
				dataMap.put(getString(R.string.steps_per_minute), workout.getAvgStepsPerMinute());
				iconMap.put(getString(R.string.steps_per_minute), R.drawable.white_icons_steps);
			}
		}
		
		// Max resistance is added whenever average resistance is positive, with no separate check
		// of its own value.
		if (workout.getAvgResistanceValue() > 0){
			dataMap.put(getString(R.string.avg_res), workout.getAvgResistance());
			iconMap.put(getString(R.string.avg_res), R.drawable.white_icons_resistance);
			dataMap.put(getString(R.string.max_res), workout.getMaxResistance());
			iconMap.put(getString(R.string.max_res), null);
		}
		
		// Elevation cells need elevation data and an outdoor workout; descent is put before
		// ascent, so it is listed first.
		if (workout.hasElevationData() && !workout.isLocationIndoors()){
			boolean isStandard = Profile.getInstance(getActivity()).isUnitOfMeasureStandard();
			// The sentinel is defined in feet; in metric mode it is converted with the same
			// feet-to-meters helper so it matches an altitude value stored in meters.
			float SENTINEL_VALUE = -999999;
			if (!isStandard){
		   		float metricE = SENTINEL_VALUE;
		   		SENTINEL_VALUE = UnitsUtil.feetToMeters(metricE);
		   	}
		   	
			if (workout.getAltitudeMaxValue() != SENTINEL_VALUE){
				dataMap.put(getString(R.string.descent), workout.getAltitudeDescent());
				iconMap.put(getString(R.string.descent), R.drawable.elevation_blue);
			}
			
			if (workout.getAltitudeMaxValue() != SENTINEL_VALUE){
				dataMap.put(getString(R.string.ascent), workout.getAltitudeAscent());
				iconMap.put(getString(R.string.ascent), null);
			}	
		}		

        // If the table already contains children, exit without redrawing.
		if (table.getChildCount() > 0)
		{
			return;
		}
		// Otherwise, populate the summary data table for the given workout.  Create rows, columns, TextView and ImageView objects 
		// based upon the collected data entries.
		else
		{
			// Account for an odd number of rows in the workout summary, as two grid columns occupy a single row.
			if (dataMap.size() % 2 > 0)
			{
				// Rounding an odd count up to even guarantees room for every row index used below.
				// Example: 7 entries gives ROWS = 8.
				ROWS = dataMap.size() + 1;
			}
			else
			{
				ROWS = dataMap.size();
			}
			// Sized ROWS by COLS, and because outerIndex advances by 2 per finished row, rows land
			// at indexes 0, 2, 4 and so on. Example: 5 entries in portrait fill rows 0, 2 and 4 of
			// a 6-slot array.
			View[][] views = new View[ROWS][COLS];
			
			// Create array of TableRow objects
			TableRow rows[] = new TableRow[ROWS];
			
			float scaledDensity = getResources().getDisplayMetrics().density;
			
			// Orientation is read from the current configuration each time the table is built, so
			// a rotation that recreates the view also changes how many cells share a row.
			int orientation = getActivity().getResources().getConfiguration().orientation;

			boolean landscape = false;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				landscape = true;
			}
			
			int outerIndex = 0;
			int innerIndex = 0;
			// k is the 1-based position of the current entry; comparing it to the map size detects
			// the last entry so a partly filled final row is still added.
			int k = 1;
			int textColorTemp;
			
			for (Map.Entry<String, String> entry : dataMap.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				// Create a new row object within the workout summary stats table 
				if (innerIndex == 0){
					// A row object is only created at the start of a row; later cells in the same
					// row reuse it.
					rows[outerIndex] = new TableRow(getActivity());
				}
				views[outerIndex][innerIndex] = new LinearLayout(getActivity());
				((LinearLayout)views[outerIndex][innerIndex]).setOrientation(LinearLayout.HORIZONTAL);
				
				// Odd columns get a 12dp left padding instead of 8dp, putting a little more space
				// between neighboring cells.
				if (innerIndex % 2 != 0) {
					((LinearLayout) views[outerIndex][innerIndex]).setPadding(DensityTool.dipToPixels(getActivity(), 12), DensityTool.dipToPixels(getActivity(), 20), DensityTool.dipToPixels(getActivity(), 8), 0);
				}
				else {
					((LinearLayout) views[outerIndex][innerIndex]).setPadding(DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 20), DensityTool.dipToPixels(getActivity(), 8), 0);
				}
				((LinearLayout)views[outerIndex][innerIndex]).setWeightSum(5);				

				// Create an ImageView object with which to display an image of the data component
				ImageView iconImage = new ImageView(getActivity());
				
				// Entries whose icon is null get no image but keep the same one-fifth slot, so
				// values still line up with the cells that have icons.
				if (iconMap.get(key) != null) {
					int iconResId = iconMap.get(key);
					iconImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), iconResId));
					// Tints depend on the icon: green for speed and cadence, blue for steps and
					// resistance, yellow for power; other icons keep their own colors.
					if (iconResId == R.drawable.white_icons_speed || iconResId == R.drawable.white_icons_cadence){
						iconImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_green));
					}
					else if (iconResId == R.drawable.white_icons_steps) {
						iconImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_blue));
					}
					else if (iconResId == R.drawable.white_icons_power) {
						iconImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_yellow));
					}
					else if (iconResId == R.drawable.white_icons_resistance) {
						iconImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_blue));
					}
				}
				else {
					iconImage.setImageDrawable(null);
				}
				// In that build every icon is recolored with SRC_IN to black or white depending on
				// the daylight setting, replacing the per-metric tint above.
				if (AppBuild.isISpinBuild()) {
					iconImage.setColorFilter(FDTheme.getColor((Profile.getInstance(ElvalioApplication.get()).isDaylightEnabled())?R.color.elvalio_black:R.color.spinning_white), PorterDuff.Mode.SRC_IN);
				}
				// Fixed height, one fifth of the cell width and a top margin for the image view
				LinearLayout.LayoutParams params=
			    new LinearLayout.LayoutParams
			   (0, DensityTool.dipToPixels(getActivity(),34));
				// Zero width with weight 1 of the cell's weight sum 5 gives the icon one fifth of
				// the cell; the text block below takes the other four fifths.
				params.weight = 1;
				params.topMargin = DensityTool.dipToPixels(getActivity(), 5);
				iconImage.setLayoutParams(params);

				((LinearLayout)views[outerIndex][innerIndex]).addView(iconImage);

				LinearLayout textLayout = new LinearLayout(getActivity());
				LinearLayout.LayoutParams layoutParams2 =
					    new LinearLayout.LayoutParams
					   (0, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams2.weight = 4;
				textLayout.setOrientation(LinearLayout.VERTICAL);
				textLayout.setLayoutParams(layoutParams2);

				// Create a TextView object with which to display the data component
				TextView dataText = new TextView(getActivity());
				LinearLayout.LayoutParams params2=
				    new LinearLayout.LayoutParams
				   (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				dataText.setLayoutParams(params2);
				dataText.setIncludeFontPadding(false);
				dataText.setMaxLines(1);
				dataText.setLines(1);
				dataText.setTypeface(AppBuild.isISpinBuild() ? SPINNING_TEXT_STYLE : TEXT_STYLE);
				dataText.setGravity(Gravity.TOP | Gravity.END);
				// The fixed size is only the start value; the auto-size setup below shrinks or
				// grows the text between 16 and 50 sp in 2 sp steps so it fits the single line.
				dataText.setTextSize(TEXT_SIZE_DATA);
				TextViewCompat.setAutoSizeTextTypeWithDefaults(dataText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
				TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(dataText, 16, 50, 2, TypedValue.COMPLEX_UNIT_SP);
				dataText.setText(value);
				dataText.setTextColor(FDTheme.getTextColor());
				
				//Config text view
				TextView dataDescriptor = new TextView(getActivity());
				// The label reuses the value's layout params; both stretch across the text column
				// and align to the top right.
				dataDescriptor.setLayoutParams(params2);
				dataDescriptor.setIncludeFontPadding(false);
				dataDescriptor.setTypeface(AppBuild.isISpinBuild() ? SPINNING_TEXT_STYLE : TEXT_STYLE);
				dataDescriptor.setTextSize(TEXT_SIZE_HEADER);
				dataDescriptor.setGravity(Gravity.TOP | Gravity.END);
				//Setting the duration caption to blank
				dataDescriptor.setTextColor(FDTheme.getTextColor());
				// The duration cell shows its value with no caption beneath it.
				if (!key.equals(getString(R.string.duration))){
					dataDescriptor.setText(key);
				}

				try {
					// Because && binds tighter than ||, the null check only guards the last label;
					// the other three labels enter the block without it.
					if (key.equals(getString(R.string.avg_bpm)) || key.equals(getString(R.string.max_bpm_)) || key.equals(getString(R.string.mhr_avg)) || key.equals(getString(R.string.mhr_max)) && value != null){
						textColorTemp = FDTheme.getTextColor();
						if (key.equals(getString(R.string.avg_bpm)) || key.equals(getString(R.string.mhr_avg))){
							// Both the average BPM and its percent-of-max cell are colored by the
							// zone of the average BPM text, so the pair shares one color.
							String bpmText = dataMap.get(getString(R.string.avg_bpm));
							// Zones below 6 map to the chart fill color for members; anything else
							// leaves the default text color chosen above.
							int zoneNumber = workout.getZoneNumberForBPM(Integer.parseInt(bpmText));
							if (zoneNumber < 6  && isUserStar){
								textColorTemp = (ColorUtil.getChartZoneFillColor(zoneNumber));
							}


						}
						else{
							// An empty max BPM text makes parseInt throw; the catch below then
							// leaves the cell in the default color it already has.
							String bpmText = dataMap.get(getString(R.string.max_bpm_));
							int zoneNumber = workout.getZoneNumberForBPM(Integer.parseInt(bpmText));
							if (zoneNumber < 6 && isUserStar){
								textColorTemp = (ColorUtil.getChartZoneFillColor(zoneNumber));
							}
						}

						dataDescriptor.setTextColor(textColorTemp);
						dataText.setTextColor(textColorTemp);

					}
				}
				catch (NumberFormatException e) {
					DebugLog.e(TAG, "error parsing int for avg bpm coloring");
				}

				try {
					if (key.equals(getString(R.string.avg_watts)) || key.equals(getString(R.string.max_watts))) {
						textColorTemp = FDTheme.getTextColor();
						// Empty values skip the lookup; non-numeric text such as a formatted max
						// power value throws and is caught below, keeping the default color.
						if (!value.isEmpty() && isUserStar) {
							textColorTemp = (workout.getPowerZoneColor(Integer.parseInt(value)));
						}
						dataDescriptor.setTextColor(textColorTemp);
						dataText.setTextColor(textColorTemp);
					}
				}
				catch (NumberFormatException e) {
					DebugLog.e(TAG, "error parsing int for avg watts coloring");
				}

				
				textLayout.addView(dataText);
				textLayout.addView(dataDescriptor);
				
				// An empty value blanks both the number and its label, so placeholder entries
				// render as blank cells that still hold their grid position.
				if (value != null && value.isEmpty()){
					dataDescriptor.setText("");
					dataText.setText("");
				}
				
				((LinearLayout)views[outerIndex][innerIndex]).addView(textLayout);
				// Any cell whose label contains the calories string becomes tappable and opens the
				// calorie-estimate explanation.
				if (key.contains(getString(R.string.calories_))){
					setCalorieClickListener(views[outerIndex][innerIndex]);
				}
				
				rows[outerIndex].addView(views[outerIndex][innerIndex]);		

				// Add the row to the table once it is full (two cells in portrait, four in landscape)
				// or after the last entry.
				if (!landscape && (innerIndex == 1 || k == dataMap.size())){
					table.addView(rows[outerIndex]);
					outerIndex += 2;
					innerIndex = 0;
				}
				else if (landscape && (innerIndex == 3 || k == dataMap.size())){
					table.addView(rows[outerIndex]);
					outerIndex += 2;
					innerIndex = 0;
				}
				else{
					innerIndex++;
				}
				k++;
			}
		}
    }
    
    /**
     * Expresses a BPM value as a percent of the heart zone set's max BPM. Example: 150 against a
     * max of 190 gives 78.9, formatted as 79%. With no zone set the result stays 0 and 0% is
     * returned; a negative result returns a single dash. The format uses the default locale.
     */
    private String getMHRValue(int value) {

		float maxHeartRate = 0;
		TargetHeartZoneSet heartZoneSet = this.workout.getTargetHeartZoneSet();
		float result = 0;
		
		if (heartZoneSet != null){
			maxHeartRate = heartZoneSet.getMaxBPM();
			DebugLog.i(TAG, "current heart zone set max bpm is: " + maxHeartRate);
			// value is an int and maxHeartRate a float, so the division is done in floating point
			// and the fraction survives before scaling by 100.
			result = value / maxHeartRate * 100;
		}
		
		if (result < 0){
			return "-";
		}
	
		return String.format("%1.0f%%", result);
    }
    
    /**
     * The dialog text is the calorie estimate message followed by a blank line and an
     * encouragement line, with the message also used as the title.
     */
    void setCalorieClickListener(View view){
		
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				String messageText = getActivity().getString(R.string.calorie_estimates);
				String encouragementText = getActivity().getString(R.string.calorie_estimates_encouragement);
				String infoMessage = String.format("%s\n\n%s", messageText, encouragementText);

				AlertUtil.show(
						getActivity(),
						getString(R.string.calorie_estimates),
						infoMessage,
						null
				);
			}
		});
	}
    
    /**
     * One listener is shared by the text and the image so either part of the button opens the
     * page.
     */
    public void setWebButtonClickListener(){
		View.OnClickListener listener=
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {

					// Tracking parameters are appended with a ?, which assumes the share URL has
					// no query string of its own.
					String url = String.format("%s?utm_source=androidapp&utm_campaign=inapp-links&utm_content=viewonline", workout.getShareUrl());
					// The analytics event is recorded before the browser intent starts, so it is
					// logged even if no activity can handle the link.
					AppAnalyticsManager.getInstance().trackEvent("ButtonClick", "viewOnline", "", 0);
					Intent viewOnline = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					getActivity().startActivity(viewOnline);
				}
			};
			
		webButtonText.setOnClickListener(listener);
		webButtonImage.setOnClickListener(listener);
	}

	/**
	 * A finished workout has no live state to pause, so this callback does nothing.
	 */
	@Override public void onPaused(boolean paused) {}

	/**
	 * Repeats the setup sequence from onCreateView; it needs the views to be bound and a presenter
	 * to be set, otherwise it throws on first access.
	 */
	@Override
	public void refresh()
	{
		DebugLog.i(TAG, "refreshWidgets()");
		setupHeaderAndButtons();
	    setupSummaryStatsTable();
	    setWebButtonClickListener(); 
	}

	@Override
	public void setListener(WorkoutView.WorkoutViewListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setDataModel(WorkoutPresenter dataModel)
	{
		this.workout = dataModel;
	}

	@Override
	public void setSeriesType(int type)
	{
		seriesType = type;
	}
	
	/**
	 * Live snapshots do not apply to a completed workout and are ignored.
	 */
	@Override
	public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean isSnapshotFinished, boolean paintGlance) {
		return;
	}

	@Override
	public void onSelected(boolean selected, boolean isRestore) {
		return;
	}

	/**
	 * Theme colors are read from FDTheme while the table is built, so this callback has no effect
	 * until the next refresh.
	 */
	@Override
	public void setDaylightMode(boolean daylightGraphicsOn) { return; }

	/**
	 * Ignored; setupSummaryStatsTable reads orientation from the resource configuration instead.
	 */
	@Override
	public void setOrientation(int orientation) {
		return;
	}
   
    
} //end HistoricalSummaryStatsView
