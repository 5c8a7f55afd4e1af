package com.elvalio.kit.workout;

import android.location.Location;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.targetzones.TargetHeartZone;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetPowerZone;
import com.elvalio.kit.targetzones.TargetPowerZoneSet;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.util.UnitsUtil;
import io.reactivex.ObservableOnSubscribe;
import java.util.Locale;

/**
 * Turns raw workout values into display strings. The placeholders "-", "--" and "-- - --" stand
 * for no data. The unit and weight getters dereference profile, so it must be set before they are
 * called.
 */
public class Workout implements WorkoutPresenter, JsonStreamer.JsonStreamable, ObservableOnSubscribe<Workout> {

	int elapsedSeconds;

	/** float  Total calories burned during the workout. */
	float calories;

	/** float  The total kilojoules
	 *  Set together with 'calories' based on how much recorded information or type of workout.
	 */
	float kilojoules;

	/** float The current watts  */
	float watts;

	/** Sum of <watts> instantaneous watt readings during workout, used by average watts calcs.  */
	float totalWatts;

	/** Numeric counter of <wattsReadCount> instantaneous watt readings, used by average watts calcs.
	 */
	float wattsReadCount;

	/** float  Max watt value for workout. */
	float maxWatts;

	float minWatts;

	/**
	 * Altitudes are stored in feet. The getters convert to meters for metric profiles, e.g. 1000
	 * ft gives about 304.8 m.
	 */
	float altitudeStart;

	float altitudeEnd;

	/** boolean  Has the Workout entered the recording state.  Default is false. */
	boolean isRecording;

	/** Profile instance reference for weight (W/Kg calculations) and unit of measure settings.  */
	protected Profile profile;

	/** float  Stored w/kg workout value.  Used ONLY if not recording and is
	 * 	otherwise calculated while recording.
	 */
	float wattsPerKg;

	/** float  Stored w/kg max value.  Used ONLY if not recording and is
	 * 	otherwise calculated while recording.
	 */
	float maxWattsPerKg;

	/** The target heart rate zone settings. */
	TargetHeartZoneSet heartZoneSet;

	TargetPowerZoneSet powerZoneSet;

	/** The most recent location fix. */
	Location currentCoordinate;

	/** Average resistance amount over time.  **/
	float avgResistance;

	/** float  Current resistance value. */
	float currResistance;

	/** float  Max resistance value for workout. */
	float maxResistance;

	float totalResistance;


	float resistanceReadCount;

	/** @see WorkoutPresenter.getDescriptionCurrentZone */
	@Override
	public String getDescriptionCurrentZone() {
		String result = "-";
		if (!isRecording()) {
			return result;
		}
		// Reached only while recording. With no matching zone the text is always relative to the
		// lowest zone, with a "<" prefix. heartZoneSet must be non-null here.
		TargetHeartZone zone = getZoneSettingForCurrentBPM();
		if (zone != null) {
			result = String.format("%s", zone.getDesc());
		} else {
			TargetHeartZone preZone = heartZoneSet.getTargetHeartZone(0); // 0 is the lowest index.
			if (preZone != null) {
				result = String.format("< %s", preZone.getDesc());
			}
		}
		return result;
	}

	/** @see WorkoutPresenter.getNumberCurrentZone */
	@Override
	public String getNumberCurrentZone() {
		String result = "-";
		if (!isRecording()) {
			return result;
		}
		TargetHeartZone zone = getZoneSettingForCurrentBPM();
		if (zone != null) {
			result = String.format("%s", zone.getName());
		} else {
			TargetHeartZone preZone = heartZoneSet.getTargetHeartZone(0); // 0 is the lowest index.
			if (preZone != null) {
				result = String.format("< %s", preZone.getName());
			}
		}
		return result;
	}

	/** @see WorkoutPresenter.getRangeCurrentZone */
	@Override
	public String getRangeCurrentZone() {
		if (!isRecording()) {
			return "-- - --";
		}

		String result = "-";
		TargetHeartZone zone = getZoneSettingForCurrentBPM();
		if (zone != null) {
			result = String.format("%s", zone.getDesc());
		} else {
			TargetHeartZone preZone = heartZoneSet.getTargetHeartZone(0); // 0 is the lowest index.
			if (preZone != null) {
				result = String.format("< %s", preZone.getDesc());
			}
		}
		return result;
	}

	/** @see WorkoutPresenter.getCurrentZoneColor */
	@Override
	public int getCurrentZoneColor() {
		int result;
		int zoneIndex = getZoneIndexForCurrentBPM();
		if (zoneIndex >= 0) {
			result = ColorUtil.getChartZoneFillColor(zoneIndex);
		} else {

			// Reached only when the current BPM lies in no zone. Below gets color slot -1 and
			// above gets slot 5. With no zones applying, the theme's contrast text color is used.
			if (getLowestBPMRangeSettingIfBPMIsBelow() != null) { //belowZone
				result = ColorUtil.getChartZoneFillColor(-1);
			} else if (getHighestBPMRangeSettingIfBPMIsAbove() != null) {//aboveZone
				result = ColorUtil.getChartZoneFillColor(5);
			} else {
				result = FDTheme.getColor(FDTheme.isDarkTheme() ? R.color.elvalio_white : R.color.elvalio_black);
			}
		}

		return result;
	}

	/** Color of the HR zone for the given BPM value. */
	public int getZoneColor(int averageBPM) {
		int result;
		int zoneIndex = getPreZoneNumberForBPM(averageBPM);
		if (zoneIndex >= 0) {
			result = ColorUtil.getChartZoneFillColor(zoneIndex);
		} else {
			if (getLowestBPMRangeSettingIfBPMIsBelow() != null) { //belowZone
				result = ColorUtil.getChartZoneFillColor(-1);
			} else if (getHighestBPMRangeSettingIfBPMIsAbove() != null) {//aboveZone
				result = ColorUtil.getChartZoneFillColor(5);
			} else {
				result = FDTheme.getColor(FDTheme.isDarkTheme() ? R.color.elvalio_white : R.color.elvalio_black);
			}
		}

		return result;
	}

	/**
	 * Get the description of the current HR zone, or "--" if there is none.
	 */
	public String getCurrentZoneName() {
		TargetHeartZone zone = getZoneSettingForCurrentBPM();
		return zone != null ? zone.getDesc() : "--";
	}

	/**
	 * Get the current HR zone number or below/above for
	 * indicating our current HR is below/above all the zones
	 */
	public String getCurrentZoneNumber() {
		TargetHeartZone zone = getZoneSettingForCurrentBPM();
		if (zone != null) {
			return zone.getZoneNumber();
		} else if (getLowestBPMRangeSettingIfBPMIsBelow() != null) { //belowZone
			return "Below";
		} else if (getHighestBPMRangeSettingIfBPMIsAbove() != null) {//aboveZone
			return "Above";
		}
		// Empty when neither a zone, below nor above applies.
		return "";
	}

	/**
	 * The current HR zone range like 110 - 150
	 * @return The current HR zone range like 110 - 150
	 */
	public String getCurrentZoneRange() {
		String result;
		TargetHeartZone zone = getZoneSettingForCurrentBPM();
		if (zone != null) {
			int lowerBPMLimit = getZoneBPMRangeLow(zone);
			int upperBPMLimit = getZoneBPMRangeHigh(zone);
			// Locale.US keeps ASCII digits, e.g. "110 - 150". Below all zones it shows the nearest
			// zone's lower limit, as "< 110". Above all zones it shows that zone's upper limit, as
			// "> 180".
			result = String.format(Locale.US, "%d - %d", lowerBPMLimit, upperBPMLimit);
		} else {
			TargetHeartZone belowZone = getLowestBPMRangeSettingIfBPMIsBelow();

			if (belowZone != null) {
				int upperBPMLimit = getZoneBPMRangeLow(belowZone);
				result = String.format(Locale.US, "< %d", upperBPMLimit);
			} else {
				TargetHeartZone aboveZone = getHighestBPMRangeSettingIfBPMIsAbove();
				if (aboveZone != null) {
					int lowerBPMLimit = getZoneBPMRangeHigh(aboveZone);
					result = String.format(Locale.US, "> %d", lowerBPMLimit);
				} else {
					result = "-- - --";
				}
			}
		}

		return result;
	}

	/** @return The current color of the power zone defined by the riders watt zones. */
	public int getCurrentPowerZoneColor() {
		int result;
		// Without power zones the theme's contrast color is returned before any lookup runs,
		// because the lookups dereference powerZoneSet.
		if (powerZoneSet == null) {
			result = FDTheme.isDarkTheme() ? FDTheme.getColor(R.color.elvalio_white) : FDTheme.getColor(R.color.elvalio_black);
			return result;
		}

		int zoneIndex = getZoneIndexForCurrentWatts();
		if (zoneIndex >= 0) {
			result = ColorUtil.getChartZoneFillColor(zoneIndex);
		} else {
			// The power fallbacks use color slots 0 and 6, while the heart-rate versions use -1
			// and 5.
			if (getLowestWattsRangeSettingIfWattsIsBelow() != null)  {//below
				result = ColorUtil.getChartZoneFillColor(0);
			} else if (getHighestWattsRangeSettingIfWattsIsAbove() != null) {//above
				result = ColorUtil.getChartZoneFillColor(6);
			} else {
				result = FDTheme.isDarkTheme() ? FDTheme.getColor(R.color.elvalio_white) : FDTheme.getColor(R.color.elvalio_black);
			}
		}

		return result;
	}

	/** @see WorkoutPresenter.getPowerZoneColor */
	@Override
	public int getPowerZoneColor(int watts) {
		int result;
		if (powerZoneSet == null) {
			result = FDTheme.isDarkTheme() ? FDTheme.getColor(R.color.elvalio_white) : FDTheme.getColor(R.color.elvalio_black);
			return result;
		}

		int zoneIndex = getZoneIndexForWatts(watts);
		if (zoneIndex >= 0) {
			result = ColorUtil.getChartZoneFillColor(zoneIndex);
		} else {
			if (getLowestWattsRangeSettingIfWattsIsBelow() != null)  {//below
				result = ColorUtil.getChartZoneFillColor(0);
			} else if (getHighestWattsRangeSettingIfWattsIsAbove() != null) {//above
				result = ColorUtil.getChartZoneFillColor(6);
			} else {
				result = FDTheme.isDarkTheme() ? FDTheme.getColor(R.color.elvalio_white) : FDTheme.getColor(R.color.elvalio_black);
			}
		}

		return result;
	}

	/**
	 * Returns the zone with the smallest lower limit still above the current watts, e.g. zones
	 * 100-150 and 151-200 at 80 W give the 100-150 zone. It is non-null whenever any zone starts
	 * above the reading, even while the reading sits inside a lower zone. So callers ask only
	 * after the in-zone lookup returns -1. powerZoneSet must be non-null.
	 */
	public TargetPowerZone getLowestWattsRangeSettingIfWattsIsBelow() {
		TargetPowerZone result = null;
		TargetPowerZoneSet localSet = this.powerZoneSet;
		int watts = (int)this.getWattsValue();
		int belowZoneWatts = Integer.MAX_VALUE;

		int zoneCs = localSet.getNum();

		for(int i = 0; i < zoneCs; i++) {
			TargetPowerZone zone = localSet.getTargetPowerZone(i);
			int lower = getZoneWattsRangeLow(zone);

			if (watts < lower && lower < belowZoneWatts) {
				belowZoneWatts = lower;
				result = zone;
			}
		}

		return result;
	}

	/**
	 * Mirrors the lookup above: it returns the zone with the largest upper limit under the current
	 * watts. Starting from 0 means a zone whose upper limit is 0 or less is never picked. It is
	 * also non-null while the reading is inside a higher zone, so it only has meaning after the
	 * in-zone lookup fails.
	 */
	public TargetPowerZone getHighestWattsRangeSettingIfWattsIsAbove() {
		TargetPowerZone result = null;
		TargetPowerZoneSet localSet = this.powerZoneSet;
		int watts = (int)this.getWattsValue();
		int aboveZoneWatts = 0;

		int zoneCs = localSet.getNum();

		for(int i = 0; i < zoneCs; i++) {
			TargetPowerZone zone = localSet.getTargetPowerZone(i);
			int upper = getZoneWattsRangeHigh(zone);

			if (watts > upper && upper > aboveZoneWatts) {
				aboveZoneWatts = upper;
				result = zone;
			}
		}

		return result;
	}

	/** Return the current power zone index based on the watts value. */
	public int getZoneIndexForCurrentWatts() {
		int result = -1;    // Using -1 to MATCH HR equiv.
		TargetPowerZoneSet e = this.powerZoneSet;

		int num = e.getNum();
		// The first matching zone wins, so on a shared boundary the earlier index is returned.
		// powerZoneSet must be non-null, and -1 means no zone holds the reading.
		for (int i = 0; i < num; i++) {
			if (isWattsInZone(e.getTargetPowerZone(i), (int)getWattsValue())) {
				result = i;
				break;
			}
		}

		return result;
	}

	/** Return the current power zone index based on the param watts value. */
	public int getZoneIndexForWatts(int watts) {
		int result = -1;    // Using -1 to MATCH HR equiv.
		TargetPowerZoneSet e = this.powerZoneSet;

		int num = e.getNum();
		for (int i = 0; i < num; i++) {
			if (isWattsInZone(e.getTargetPowerZone(i), watts)) {
				result = i;
				break;
			}
		}

		return result;
	}

	/**
	 * Both limits are inclusive and truncated to int, so a max of 150.9 admits 150 but not 151. A
	 * reading equal to one zone's max and the next zone's min matches both.
	 */
	public boolean isWattsInZone(TargetPowerZone zone, int watts) {
		int lower = getZoneWattsRangeLow(zone);
		int upper = getZoneWattsRangeHigh(zone);
		return (watts >= lower && watts <= upper);
	}

	/**
	 * Returns the lower watts limit for the given power zone.
	 *
	 * @param wattZone 	The {@link TargetPowerZone}
	 * @return	The int lower limit to the zone settings watts.
	 */
	public int getZoneWattsRangeLow(TargetPowerZone wattZone) {
		int result = (int)wattZone.getMinWatts();
		return result;
	}

	/**
	 * Returns the upper watts limit for the given power zone.
	 *
	 * @param wattZone 	The {@link TargetPowerZone}
	 * @return	The int upper limit to the zone settings watts.
	 */
	public int getZoneWattsRangeHigh(TargetPowerZone wattZone) {
		int result = (int)wattZone.getMaxWatts();
		return result;
	}

	/** Get the current power zone instance based on the current watt value. */
	public TargetPowerZone getZoneSettingForCurrentWatts() {
		TargetPowerZoneSet localSet = this.powerZoneSet;
		return (localSet != null) ? localSet.getTargetPowerZoneForWatts(watts) : null;
	}

	/**
	 * @return The current power zone description, "-" when not recording, or null without power zones.
	 */
	public String getDescriptionCurrentPowerZone() {
		if (!isRecording) {
			return "-";
		}
		String result = null;
		if (powerZoneSet != null) {
			result = "-";
			TargetPowerZone zone = getZoneSettingForCurrentWatts();
			if (zone != null) {
				result = String.format("%s", zone.getDesc());
			} else {
				//No matching zone: report relative to the lowest (0th index) zone.
				TargetPowerZone preZone = powerZoneSet.getTargetPowerZone(0);
				if (preZone != null) {
					result = String.format("< %s", preZone.getDesc());
				}
			}
		}
		return result;
	}

	/** @return The current power zone number like Z1, Z2 ... */
	public String getNumberCurrentPowerZone() {
		if (!isRecording) {
			return "-";
		}
		String result = "-";
		if (powerZoneSet != null) {
			TargetPowerZone zone = getZoneSettingForCurrentWatts();
			if (zone != null) {
				// Only the last character of the zone number is kept, e.g. "Zone 3" becomes "Z3".
				// The zone number must be non-empty.
				result = String.format("Z%s", zone.getZoneNumber().charAt(zone.getZoneNumber().length() - 1));
			} else {
				//No matching zone: report relative to the lowest (0th index) zone.
				TargetPowerZone preZone = powerZoneSet.getTargetPowerZone(0);
				if (preZone != null) {
					result = String.format("< Z%s", preZone.getZoneNumber().charAt(preZone.getZoneNumber().length() - 1));
				}
			}
		}
		return result;
	}

	/** @return The current power zone range description. */
	public String getRangeCurrentPowerZone() {
		if (!isRecording) {
			return "-- - --";
		}
		String result = "-- - --";
		if (powerZoneSet != null) {
			result = "-";
			TargetPowerZone zone = getZoneSettingForCurrentWatts();
			if (zone != null) {
				result = String.format("%s", zone.getRangeDesc());
			} else {
				//No matching zone: report relative to the lowest (0th index) zone.
				TargetPowerZone preZone = powerZoneSet.getTargetPowerZone(0);
				if (preZone != null) {
					result = String.format("< %s", preZone.getRangeDesc());
				}
			}
		}
		return result;
	}

	/** @see WorkoutPresenter#getKilojoules() */
	@Override
	public String getKilojoules() {
		float kj = getKilojoulesValue();
		if (kj < 0) {
			return "--";
		}
		return "" + (int)kj;
	}

	/**
	 * This getter has side effects. When power was recorded it rewrites kilojoules from average
	 * power and elapsed time, e.g. 200 W average over 3600 s gives 200 * 3600 * 0.001 = 720 kJ.
	 * Without heart data it then also overwrites calories, 720 / 1.046 giving about 688. With no
	 * power it returns the stored value when not recording. While recording it derives kJ from
	 * calories at 4.184 each, e.g. 500 gives 2092.
	 */
	@Override
	public float getKilojoulesValue() {
		if (totalWatts > 0) {
			kilojoules = getAvgWattsValue() * elapsedSeconds * 0.001f;

			if (!hasHeartData()) {
				// Without heart data, calories are derived from the power readings.
				calories = kilojoules / 1.046f;
			}

			return kilojoules;
		}
		if (!isRecording) {
			return kilojoules;
		}
		kilojoules = calories > 0 ? calories * 4.184f : 0.0f;
		return kilojoules;
	}


	/** @see WorkoutPresenter#getWatts() */
	@Override
	public String getWatts() {
		float watts = getWattsValue();
		if (watts < 0) {
			return "--";
		}
		return "" + (int)watts;
	}

	@Override
	public float getWattsValue() {
		return watts;
	}


	/** @see WorkoutPresenter#getTotalWatts() */
	@Override
	public String getTotalWatts() {
		float total = getTotalWattsValue();
		if (total < 0) {
			return "--";
		}
		return "" + (int)total;
	}

	@Override
	public float getTotalWattsValue() {
		return totalWatts;
	}

	@Override
	public String getAvgWatts() {
		float avg = getAvgWattsValue();
		if (avg <= 0) {
			return "--";
		}
		return "" + (int)avg;
	}

	@Override
	public float getAvgWattsValue() {
		// Guards against division by zero before the first reading. The 0 shows as "--" in
		// getAvgWatts.
		return wattsReadCount > 0 ? totalWatts / wattsReadCount : 0;
	}

	/** @see WorkoutPresenter#getMaxWatts() */
	@Override
	public String getMaxWatts() {
		float max = getMaxWattsValue();
		if (max <= 0) {
			return "--";
		}
		return "" + (int)max;
	}

	/** @see WorkoutPresenter#getResistance() */
	@Override
	public String getResistance() {
		float resistance = getResistanceValue();
		if (resistance <= 0) {
			return "--";
		}
		return "" + (int)resistance;
	}

	@Override
	public float getResistanceValue() {
		return currResistance;
	}

	/** @see WorkoutPresenter#getAvgResistance() */
	@Override
	public String getAvgResistance() {
		return "" + getAvgResistanceValue();
	}

	@Override
	public int getAvgResistanceValue() {
		// The cast truncates, e.g. a total of 95 over 10 readings gives 9, not 9.5.
		int average = (int)(resistanceReadCount > 0 ? totalResistance / resistanceReadCount : 0);
		return average;
	}

	@Override
	public String getAvgResistanceResult() {
		return "" + (int)avgResistance;
	}

	@Override
	public float getAvgResistanceResultValue() {
		return avgResistance;
	}

	@Override
	public String getMaxResistance() {
		int max = Math.round(getMaxResistanceValue());
		if (max <= 0) {
			return "--";
		}
		return "" + max;
	}

	@Override
	public int getMaxResistanceValue() {
		return (int)maxResistance;
	}

	@Override
	public float getMaxWattsValue() {
		// Negative maxima are clamped to 0, so getMaxWatts shows "--" until a positive reading
		// arrives.
		return Math.max(maxWatts, 0.0f);
	}

	public float getMinWattsValue() {
		return minWatts < 0 ? 0 : minWatts;
	}

	/**
	 *  String value of watt per kilo calc based on the profile weight
	 *  and the avg watt read value to date.
	 */
	@Override
	public String getWattsPerKg() {
		float wKg = getWattsPerKgValue();
		if (wKg <= 0.0f) {
			return "--";
		}
		// Two decimals with a dot separator, e.g. 2.5 becomes "2.50".
		return String.format(Locale.US, "%1.02f", wKg);
	}

	/**
	 *  Float number value of watt per kilo calc based on the profile weight
	 *  and the avg watt read value to date.
	 */
	@Override
	public float getWattsPerKgValue() {
		float result = 0.0f;
		// Weight is held in pounds, so multiplying by 2.2 gives watts per kilogram: 200 W average
		// at 176 lb gives 200 * 2.2 / 176 = 2.5. A zero weight yields 0, which getWattsPerKg shows
		// as "--". Outside recording the stored value is returned unchanged.
		if (isRecording) {
			float avgWatts = getAvgWattsValue();
			float profileLb = profile.getWeightInLbs();
			if (profileLb > 0.0f) {
				result = (avgWatts * 2.2f) / profileLb;
			}
		} else {
			result = wattsPerKg;
		}
		return result;
	}

	@Override
	public float getMaxWattsPerKgValue() {
		float result = 0.0f;
		// Same pound-to-kilogram conversion applied to the clamped maximum, e.g. 400 W at 176 lb
		// gives 5.0.
		if (isRecording) {
			float maxWatts = getMaxWattsValue();
			float profileLb = profile.getWeightInLbs();
			if (profileLb > 0.0f) {
				result = (maxWatts * 2.2f) / profileLb;
			}
		} else {
			result = maxWattsPerKg;
		}
		return result;
	}

	/** @see WorkoutPresenter#getMilesTitle() */
	@Override
	public String getMilesTitle() {
		if (!profile.isUnitOfMeasureStandard()) {
			return "km";
		}
		return "mi";
	}

	/** @see WorkoutPresenter#getMPHTitle() */
	@Override
	public String getMPHTitle() {
		if (!profile.isUnitOfMeasureStandard()) {
			return "kph";
		}
		return "mph";
	}

	/** @see WorkoutPresenter#getOdometerTitle() */
	@Override
	public String getOdometerTitle() {
		if (!profile.isUnitOfMeasureStandard()) {
			return "total km";
		}
		return "total mi";
	}

	/** @see WorkoutPresenter#getTotalMilesTitle() */
	@Override
	public String getTotalMilesTitle() {
		if (!profile.isUnitOfMeasureStandard()) {
			return "Total Km";
		}
		return "Total Miles";
	}

	/** @see WorkoutPresenter#getAvgMPHTitle() */
	@Override
	public String getAvgMPHTitle() {
		if (!profile.isUnitOfMeasureStandard()) {
			return "avg kph";
		}

		return "avg mph";
	}

	/** @see WorkoutPresenter#getFootPodElapsedTimeForLastMileSplitTitle() */
	@Override
	public String getFootPodElapsedTimeForLastMileSplitTitle() {
		profile.isUnitOfMeasureStandard();
		String title = "cur";

		return title;
	}

	/** @see WorkoutPresenter#getFootPodAvgSpeedForLastMileSplitTitle() */
	@Override
	public String getFootPodAvgSpeedForLastMileSplitTitle() {
		boolean isStandard = profile.isUnitOfMeasureStandard();
		String title = (isStandard) ? "cur /mi" : "cur /km";

		return title;
	}

	/** @see WorkoutPresenter#getFootPodDistanceForLastMileSplitTitle() */
	@Override
	public String getFootPodDistanceForLastMileSplitTitle() {
		profile.isUnitOfMeasureStandard();
		String title = "cur";

		return title;
	}

	@Override
	public String getBikerElapsedTimeForLastMileSplitTitle() {
		profile.isUnitOfMeasureStandard();
		String title = "cur";

		return title;
	}

	@Override
	public String getBikerDistanceForLastMileSplitTitle() {
		profile.isUnitOfMeasureStandard();
		String title = "cur";

		return title;
	}

	/** @see WorkoutPresenter#getBikerAvgSpeedForLastMileSplitTitle() */
	@Override
	public String getBikerAvgSpeedForLastMileSplitTitle() {
		boolean isStandard = profile.isUnitOfMeasureStandard();
		String title = (isStandard) ? "cur avg mph" : "cur avg kph";
		
		return title;
	}

	/** @see {@linkplain WorkoutPresenter#getBikerDistanceTitle()} for details. */
	@Override
	public String getBikerDistanceTitle() {
		return getMilesTitle();
	}

	@Override
	public String getMaxMPHTitle() {
		if (!profile.isUnitOfMeasureStandard()) {
			return "max kph";
		}

		return "max mph";
	}

	@Override
	public String getFootPodDistanceTitle() {
		if (!profile.isUnitOfMeasureStandard()) {
			return "km";
		}
		return "mi";
	}

	/** @see WorkoutPresenter#getFootPodSpeedTitle() */
	@Override
	public String getFootPodSpeedTitle() {
		if (!profile.isUnitOfMeasureStandard()) {
			return "/km";
		}
		return "/mi";
	}


	@Override
	public String getFootPodAvgSpeedTitle() {
		if (!profile.isUnitOfMeasureStandard()) {
			return "avg /km";
		}

		return "avg /mi";
	}

	/** @return The compass direction of the current bearing, or "N/A" if there is none. */
	public String getCourseDirection() {
		String result = "N/A";
		// Without hasBearing a Location reports a bearing of 0, which would read as a direction,
		// so "N/A" is shown instead.
		if (currentCoordinate != null && currentCoordinate.hasBearing()) {
			result = getDirectionFromDegrees(currentCoordinate.getBearing());
		}
		return result;
	}

	/** @return The location quality level as a percentage string. */
	public String getLocationSensorQualityLevel() {
		return String.valueOf(getLocationSensorQualityLevelValue() + " %");
	}

	public int getLocationSensorQualityLevelValue() {
		int percentAccuracy;
		if (currentCoordinate != null) {
			// Accuracy is in meters. From 0 to 20 m counts as full quality, and between 20 and 100
			// m the value falls linearly, e.g. 60 m gives (100 - 60) / 80 * 100 = 50. Negative
			// accuracy, 100 m or more, or no fix all give 0.
			if (currentCoordinate.getAccuracy() >= 0 && currentCoordinate.getAccuracy() <= 20) {
				percentAccuracy = 100;
			} else if (currentCoordinate.getAccuracy() > 20 && currentCoordinate.getAccuracy() < 100) {
				// Scale accuracy between 20 and 100 meters linearly to a percentage.
				percentAccuracy = (int) ((100 - currentCoordinate.getAccuracy()) / 80 * 100);
			} else {
				percentAccuracy = 0;
			}
		} else {
			percentAccuracy = 0;
		}
		return percentAccuracy;
	}

	@Override
	public float getAltitudeStartValue() {
		return !profile.isUnitOfMeasureStandard()
				? UnitsUtil.feetToMeters(altitudeStart)
				: altitudeStart;
	}

	@Override
	public float getAltitudeEndValue() {
		return !profile.isUnitOfMeasureStandard()
				? UnitsUtil.feetToMeters(altitudeEnd)
				: altitudeEnd;
	}

}
