package com.elvalio.kit.workout;
import android.location.Location;
import com.elvalio.app.model.workout.routine.Ghost;
import com.elvalio.app.model.workout.routine.Routine;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.routines.ActiveRoutine;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetPowerZoneSet;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.UnitsUtil;
import io.reactivex.ObservableOnSubscribe;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Workout implements WorkoutPresenter, JsonStreamer.JsonStreamable, ObservableOnSubscribe<Workout> {

	private String workoutKey;
	Date startTime;

	String workoutId;
	String dateUTC;
	private WorkoutTypeDef workoutTypeDef;
	int workoutType;
	int elapsedSeconds;
	int totalDurationSeconds;
	int elapsedSecondsForReadingInterval;
	private WorkoutType.WorkoutLocation workoutLocation;
	ArrayList<String> aryTags;
	int timeInOtherZones;
	int timeInAboveZones;
	int timeInBelowZones;
	WorkoutNotes notes;
	int weatherTemperature;
	Date syncTransactionDate;
	Date lastChangeDate;
	float maxBPM;
	float minBPM;
	float bpmReadCount;
	float currRPM;
	float maxRPM;
	float numRpmReadings;        // Count of RPM readings
	float totalRPM;
	float maxWatts;
	float totalWatts;
	int currStepsPerMinute;
	int maxStepsPerMinute;
	int steps;
	float totalBeats;
	float calories;
	float altitudeCurrent;
	float altitudeMin;
	float altitudeMax;
	TargetHeartZoneSet heartZoneSet;
	TargetPowerZoneSet powerZoneSet;
	private ActiveRoutine activeRoutine;
	private Ghost ghostSnapShots;
	AssessmentResults assessmentResults;
	Location currentCoordinate;
	boolean isManualEntry;
    protected Profile profile;

	/**
	 * One valid snapshot in the net-gain calculation. fAvgElevation is replaced by the window
	 * average only when isWaypoint is set.
	 */
	class ElevationRecord {
		float fDistance;
		float fElevation;
		float fDuration;
		float fAvgElevation;
		boolean isWaypoint;
		int nAveragedPoints;
	}

	/**
	 * Stored altitudes are in feet and are converted to meters when the profile is not standard.
	 */
	public float getAltitudeCurrentValue() { return profile.isUnitOfMeasureStandard() ? altitudeCurrent : UnitsUtil.feetToMeters(altitudeCurrent); }
	public float getAltitudeMaxValue() { return profile.isUnitOfMeasureStandard() ? altitudeMax : UnitsUtil.feetToMeters(altitudeMax); }
	public float getAltitudeMinValue() {
			return profile.isUnitOfMeasureStandard() ? altitudeMin : UnitsUtil.feetToMeters(altitudeMin); }
	/**
	 * Compares the stored values, so the result does not depend on the display units.
	 */
	public boolean didAltitudeChangeDuringWorkout() { return altitudeMin != altitudeMax; }
	public float getAltitudeAvgValue() {
			float value;
			float sum = 0;
			int cnt = 0;
			int nSize = snapshotArray.size();
			for( int i=0; i!= nSize; ++i ) {
					value = snapshotArray.get(i).getAltitudeInUnits(profile.isUnitOfMeasureStandard());
					// -999999.0f marks a snapshot with no altitude. It is left out of the average
					// and returned when no snapshot has one.
					if( -999999.0f !=value) {
							sum += value;
							cnt += 1;
					}
			}
			return (cnt>0) ? sum / cnt : -999999.0f;
	}
	public String getAltitudeStart() {
		float value = getAltitudeStartValue();
			return value != -999999.0f ? Integer.toString((int)value) : "--";
	}
	public String getAltitudeEnd() {
		float value = getAltitudeEndValue();
			return value != -999999.0f ? Integer.toString((int)value) : "--";
	}
		public String getAltitudeCurrent() {
		float value = getAltitudeCurrentValue();
			return value != -999999.0f ? Integer.toString((int)value) : "--";
	}
	public String getAltitudeMax() {
		float value = getAltitudeMaxValue();
			return value != -999999.0f ? Integer.toString((int)value) : "--";
	}
	public String getAltitudeMin() {
		float value = getAltitudeMinValue();
			return value != -999999.0f ? Integer.toString((int)value) : "--";
	}
	public String getAltitudeAvg() {
		float value = getAltitudeAvgValue();
			return value != -999999.0f ? Integer.toString((int)value) : "--";
	}
	public String getAltitudeAscent() {float fGain = 0;
			WSnapshot snapshotFirstWayPoint = null;
			WSnapshot snapshotLastWayPoint = null;
			int nSize = snapshotArray.size();

			for(int i=0; i<nSize; ++i) {
					WSnapshot snapshot = snapshotArray.get(i);
					if (snapshot.getAltitudeInUnits(profile.isUnitOfMeasureStandard()) != -999999.0f) {
							if (snapshotFirstWayPoint != null) {
									float fDelta = snapshot.miles - snapshotFirstWayPoint.miles;
									// Gain is counted only once the distance has advanced at least
									// 0.25 miles from the anchor, and it compares only the anchor
									// with the current sample. Anchor 100 at 0.0 mi and sample 130
									// at 0.3 mi adds 30, whatever lies between.
									if (fDelta >= 0.25f) {
											fGain += Math.max(0, snapshot.getAltitudeInUnits(profile.isUnitOfMeasureStandard()) - snapshotFirstWayPoint.getAltitudeInUnits(profile.isUnitOfMeasureStandard()));
											snapshotFirstWayPoint = snapshotLastWayPoint = snapshot;
									} else {
											snapshotLastWayPoint = snapshot;
									}
							} else {
									snapshotFirstWayPoint = snapshotLastWayPoint = snapshot;
							}
					}
			}
			// Counts the trailing stretch that never reached 0.25 miles, from the last anchor to
			// the last valid sample.
			if (snapshotFirstWayPoint != snapshotLastWayPoint && snapshotFirstWayPoint != null && snapshotLastWayPoint != null) {
					fGain += Math.max(0, snapshotLastWayPoint.getAltitudeInUnits(profile.isUnitOfMeasureStandard()) - snapshotFirstWayPoint.getAltitudeInUnits(profile.isUnitOfMeasureStandard()));
			}
			return String.format("%1.0f",fGain);
	}

	public String getAltitudeDescent() {
			float fLoss = 0;
			WSnapshot snapshotFirstWayPoint = null;
			WSnapshot snapshotLastWayPoint = null;
			int nSize = snapshotArray.size();
			for(int i=0; i<nSize; ++i) {
					WSnapshot snapshot = snapshotArray.get(i);
					if (snapshot.getAltitudeInUnits(profile.isUnitOfMeasureStandard()) != -999999.0f ) {
							if (snapshotFirstWayPoint != null) {
									float fDelta = snapshot.miles - snapshotFirstWayPoint.miles;
									// Same segmenting as the ascent, counting only drops.
									if (fDelta >= 0.25f) {
											fLoss += Math.max(0, snapshotFirstWayPoint.getAltitudeInUnits(profile.isUnitOfMeasureStandard()) - snapshot.getAltitudeInUnits(profile.isUnitOfMeasureStandard()));
											snapshotFirstWayPoint = snapshotLastWayPoint = snapshot;
									} else {
											snapshotLastWayPoint = snapshot;
									}
							} else {
									snapshotFirstWayPoint = snapshotLastWayPoint = snapshot;
							}
					}
			}
			if (snapshotFirstWayPoint != snapshotLastWayPoint && snapshotFirstWayPoint != null && snapshotLastWayPoint != null) {
					fLoss += Math.max(0, snapshotFirstWayPoint.getAltitudeInUnits(profile.isUnitOfMeasureStandard()) - snapshotLastWayPoint.getAltitudeInUnits(profile.isUnitOfMeasureStandard()));
			}
			return String.format("%1.0f",fLoss);
	}


	/**
	 * Needs both an ActiveRoutine and a routine inside it.
	 */
	public boolean isStructuredWorkout() { return activeRoutine != null && activeRoutine.getWorkoutRoutine() != null; }

	public ActiveRoutine getActiveRoutine() {return activeRoutine;}

	/**
	 * The ActiveRoutine takes the current workoutTypeDef, so set the workout type before the
	 * routine.
	 */
	public void setWorkoutRoutine(Routine routine) {
			if (routine == null) {
					activeRoutine = null;
			} else {
					activeRoutine = new ActiveRoutine(routine, workoutTypeDef);
			}
	}

	public Ghost getGhostSnapShots() { return ghostSnapShots; }

	public void setGhostSnapShots(Ghost ghost) {
			ghostSnapShots = ghost;
	}


	/**
	 * Returns total climb (true) or total drop (false) in the profile's altitude units, rounded to
	 * a whole number. Samples with no time, distance or altitude are skipped, and an empty or
	 * all-invalid list gives "0".
	 */
	public String calcNetAltitudeGain(boolean isAscendedData) {



			// Half of the 0.25-mile waypoint spacing: elevations within 0.125 miles on either side
			// of a waypoint are averaged, and waypoints must be more than 0.25 miles apart.
			final float netGainAvgAltitudeWindowSize = 0.25f / 2;

			float fRetVal = 0;
			float fLastAvg = 0;

			boolean isStandard = profile.isUnitOfMeasureStandard();

			int nSize = snapshotArray.size();

			// Sized for every snapshot but only the first nCount entries are filled; the rest stay
			// null, so every loop is bounded by nCount.
			ElevationRecord[] data = new ElevationRecord[nSize];
			// Starting far below zero makes the first valid sample at any non-negative distance a
			// waypoint.
			float fDist = -100;

			int nCount = 0;
			for (int i = 0; i < nSize; i++) {
					WSnapshot s = snapshotArray.get(i);
					float fTime = s.getElapsedSeconds();
					float fDistance = s.getMiles();
					float fAltitude = s.getAltitudeInUnits(isStandard);

					// If no valid alt or time or dist records, skip
					if (!(fTime > -100 && fDistance > -99.99f && fAltitude != -999999.0f)) {
							continue;
					}

					data[nCount] = new ElevationRecord();
					data[nCount].fDistance = fDistance;
					data[nCount].fDuration = fTime;
					data[nCount].fElevation = fAltitude;
					data[nCount].isWaypoint = false;
					data[nCount].nAveragedPoints = 0;
					data[nCount].fAvgElevation = fAltitude;

					// Compares against the raw snapshot index, so the final snapshot becomes a
					// waypoint only if it is itself valid and lies more than 0.125 miles past the
					// previous waypoint.
					boolean isHit = (data.length - 1 == i && fDistance - fDist > netGainAvgAltitudeWindowSize);
					isHit = isHit || fDistance > fDist + 2 * netGainAvgAltitudeWindowSize;

					if (isHit) {
							data[nCount].isWaypoint = true;
							fDist = fDistance;
					}
					nCount++;
			}

			if (nCount > 0) {

				for (int i = 0; i < nCount; i++) {

					if (data[i].isWaypoint) {

						float fSpot = data[i].fDistance;

						int nPts = 0;
						data[i].fAvgElevation = 0;
						// Walks outward from the waypoint and stops at the first sample outside
						// the window, which assumes distances never decrease. The waypoint itself
						// is always counted, so nPts is at least 1 and the division below is safe.
						for (int j = i; j >= 0; j--) {
							if (Math.abs(fSpot - data[j].fDistance) < netGainAvgAltitudeWindowSize) {
								data[i].fAvgElevation += data[j].fElevation;
								nPts++;
							} else {
								break;
							}
						}
						for (int j = i + 1; j < nCount; j++) {
							if (Math.abs(fSpot - data[j].fDistance) < netGainAvgAltitudeWindowSize) {
								data[i].fAvgElevation += data[j].fElevation;
								nPts++;
							} else {
								break;
							}
						}
						data[i].nAveragedPoints = nPts;
						data[i].fAvgElevation = data[i].fAvgElevation / nPts;
					}
				}

				// data[0] is the first valid sample and therefore a waypoint, so the sum starts
				// from its averaged elevation.
				fLastAvg = data[0].fAvgElevation;
				for (int i = 1; i < nCount; i++) {
					if (data[i].isWaypoint) {
						float fNextAvg = data[i].fAvgElevation;

						// Adds only the rise (or only the drop) between consecutive waypoint
						// averages. For averages 100, 120, 110, 130 the ascent is 20 + 20 = 40 and
						// the descent is 10.
						fRetVal += Math.max(0, isAscendedData ? fNextAvg - fLastAvg : fLastAvg - fNextAvg);

						fLastAvg = fNextAvg;
					}
				}
			}

			DebugLog.i("WorkoutObject", "calcNetAltitudeGain(): Is Ascended Data: " + isAscendedData + " & Value: " + String.format("%1.0f", fRetVal));
			return String.format("%1.0f",fRetVal);

	}

	/**
	 * These labels are the same for both unit systems; only the units title below switches.
	 */
	public String getAltitudeStartTitle(){ return profile.isUnitOfMeasureStandard() ? "elev start" : "elev start"; }
	public String getAltitudeEndTitle(){ return profile.isUnitOfMeasureStandard() ? "elev end" : "elev end"; }
	public String getAltitudeCurrentTitle(){ return profile.isUnitOfMeasureStandard() ? "elev" : "elev"; }
	public String getAltitudeMaxTitle(){ return profile.isUnitOfMeasureStandard() ? "elev high" : "elev high"; }
	public String getAltitudeMinTitle(){ return profile.isUnitOfMeasureStandard() ? "elev low" : "elev low"; }
	public String getAltitudeAvgTitle(){ return profile.isUnitOfMeasureStandard() ? "elev avg" : "elev avg"; }
    public String getAltitudeUnitsTitle(){ return profile.isUnitOfMeasureStandard() ? "feet" : "meters";}


	public AssessmentResults getAssessmentResults() { return assessmentResults; }

	ArrayList<WSnapshot> snapshotArray;

	public void setSnapshotArray( ArrayList<WSnapshot> snapshotArray_ ) {
			snapshotArray = snapshotArray_;
	}

	ArrayList<WSplit> splitsArray;

	public ArrayList<WSplit> getPSTSplitsArray() {
			if (getRoutineDef() != null && getRoutineDef().getName().equals("PST Assessment")) {
					ArrayList<WSplit> retVal = new ArrayList<WSplit>();
					// totalSeconds is cumulative, so each split's length is its difference from
					// the previous split. Totals 120, 240, 300 give lengths 120, 120, 60, and only
					// the first two are kept.
					for( int i = 0; i < splitsArray.size(); i++ ) {
							int secondsForSplit = splitsArray.get(i).getTotalSeconds();
							if (i > 0) {
									secondsForSplit = splitsArray.get(i).getTotalSeconds() - splitsArray.get(i-1).getTotalSeconds();
							}

							if( secondsForSplit == 2 * 60 ) {		 // 2 minutes
									retVal.add( splitsArray.get( i ) );
							}
					}
					return retVal;
			}

			// For any other routine, the stored list itself is returned.
			return splitsArray;
	}

	public ArrayList<WSplit> getSplitsArray() {
			return splitsArray;
	}

	public void setSplitsArray( ArrayList<WSplit> splitsArray_ ) {
			splitsArray = splitsArray_;
	}


	/**
	 * Falls back to formatting startTime when no UTC string was set.
	 */
	public String getDateUTC() { return dateUTC == null ? DateUtil.formatDateUTC(startTime) : dateUTC; }
	public void setDateUTC( String dateUTC_ ) { dateUTC = dateUTC_; }

	public String getWorkoutId() {
			return workoutId;
	}

	public void setWorkoutId( String workoutId_ ) { workoutId = workoutId_; }

	public void setWorkoutType(int workoutType_) { workoutType = workoutType_; }
	/**
	 * A null definition clears workoutTypeDef but keeps the previous numeric workoutType.
	 */
	public void setWorkoutType(WorkoutTypeDef workoutTypeDef_) {
		workoutTypeDef = workoutTypeDef_;
		if(workoutTypeDef_ != null ) {
			workoutType = workoutTypeDef_.getWorkoutType();
		}
	}

	public WorkoutType.WorkoutLocation getWorkoutLocation() {
			return workoutLocation;
	}

	public boolean isLocationIndoors() {
			return workoutLocation == WorkoutType.WorkoutLocation.WORKOUT_LOCATION_INDOORS;
	}

	public boolean supportsOutdoor(){
			// Without a type definition, outdoor support is reported as false.
			if (workoutTypeDef==null) {
					return false ;
			}
			return workoutTypeDef.supportsOutdoor;
	}

	public void setWorkoutLocation( WorkoutType.WorkoutLocation workoutLocation_ ) {
			workoutLocation = workoutLocation_;
	}

	public ArrayList<String> getTags() {
			return aryTags;
	}

	public void setTags( ArrayList<String> aryTags_ ) {
			aryTags = aryTags_;
	}

	/**
	 * The tag list is created on first use, so getTags can return null until a tag is added or the
	 * list is set.
	 */
	public void addTag( String tag ) {
			if( aryTags == null ) {
					aryTags = new ArrayList<>();
			}
			aryTags.add( tag );
	}

	/**
	 * Replaces the list rather than emptying it, so a list already returned by getTags keeps its
	 * tags.
	 */
	public void clearTags() { aryTags = new ArrayList<>(); }

	public boolean hasTags() {
			return aryTags == null ? false : aryTags.size() > 0;
	}

	public Date getSyncTransactionDate() { return syncTransactionDate; }
	public void setSyncTransactionDate(Date syncTransactionDate) { this.syncTransactionDate = syncTransactionDate; }

	public Date getLastChangeDate() { return lastChangeDate; }
	public void setLastChangeDate(Date lastChangeDate) { this.lastChangeDate = lastChangeDate; }


	public float getMaxBPM() {
			return maxBPM;
	}

	public String getMaxBPMString() {
			// Truncates the fractional part of the stored float.
			return "" + (int)maxBPM;
	}

	public void setMaxBPM(float maxBPM_) { maxBPM = maxBPM_; }

	public float getMinBPM() {
			return minBPM;
	}

	public String getMinBPMString() {
			return "" + (int)minBPM;
	}

	public void setMinBPM(float _minBPM) {
			minBPM = _minBPM;
	}

	public float getTotalBeats() {
			return totalBeats;
	}

	public void setTotalBeats( float totalBeats_ ) { totalBeats = totalBeats_; }

	
	public void setCalories( float calories_ ) { calories = calories_; }

	
	public float getBpmReadCount() { return bpmReadCount; }
	public void setBpmReadCount( float bpmReadCount_ ) { bpmReadCount = bpmReadCount_; }

	
	public void setCurrRPM( float currRPM_ ) { currRPM = currRPM_; }
	public void setMaxRPM( float maxRPM_ ) { maxRPM = maxRPM_; }
	
	public float getTotalRPM() { return totalRPM; }
	public void setTotalRPM( float totalRPM_ ) { totalRPM = totalRPM_; }
	
	
	public void setMaxWatts( float maxWatts_ ) { maxWatts = maxWatts_; }
	
	public void setTotalWatts( float totalWatts_ ) { totalWatts = totalWatts_; }
	
	
	public int getStepsValue() { return steps; }
	public int getStepsPerMinuteValue() { return currStepsPerMinute; }
	/**
	 * Uses the reading interval, not total elapsed time, and truncates. 1500 steps over 600
	 * seconds gives 150.
	 */
	public int getAvgStepsPerMinuteValue() {
			float steps = getStepsValue();
			float time = elapsedSecondsForReadingInterval;
			return (steps > 0 && time > 0) ? (int) (steps / (time / 60.0f)) : 0;
	}
	public int getMaxStepsPerMinuteValue() { return maxStepsPerMinute; }

	public String getSteps() { return String.format(Locale.US,"%d", getStepsValue()); }
	/**
	 * Zero is shown as "--" here, while the average and maximum show "0".
	 */
	public String getStepsPerMinute() {
		int nSpm = getStepsPerMinuteValue();
		return (nSpm > 0) ? String.format(Locale.US,"%d", nSpm) : "--";
	}
	
	public String getAvgStepsPerMinute(){
		int nAvg = getAvgStepsPerMinuteValue();
		
		String nValue = String.format(Locale.US,"%d", nAvg);
		return nValue;
	}
	
	public String getMaxStepsPerMinute(){
		int nMax = getMaxStepsPerMinuteValue();
		
		String nValue = String.format(Locale.US,"%d", nMax);
		
		return nValue;
	}

	public int getStridesValue() 
	{ 
		// Two steps per stride, rounded down. 1501 steps give 750 strides, and fewer than 2 steps
		// give 0.
		return (steps >= 2) ? steps / 2 : 0; 
	}
	public int getStridesPerMinuteValue() { 
		float strides = getStridesValue();
		float time = elapsedSecondsForReadingInterval;
		return (strides > 0 && time > 0) ? (int) (strides / (time / 60.0f)) : 0;
	}
	
	public String getStrides()
	{
		int nVal = getStridesValue();
		String nValue = String.format(Locale.US,"%d", nVal); 
		return nValue;
	}
	public String getStridesPerMinute()
	{
		int nVal = getStridesPerMinuteValue();
		String nValue = String.format(Locale.US,"%d", nVal); 
		return nValue;
	}
	
	public float getNumRpmReadings() { return numRpmReadings; }
	public void setNumRpmReadings( float numRpmReadings_ ) { numRpmReadings = numRpmReadings_; }

	
	public Location getCurrentCoordinate() { return currentCoordinate; }
	public void setCurrentCoordinate( Location currentCoordinate_ ) { currentCoordinate = currentCoordinate_; }

	public int getElapsedSeconds() {
			return elapsedSeconds;
	}
	public void setElapsedSeconds( int elapsedSeconds_ ) { elapsedSeconds = elapsedSeconds_; }

	public int getTotalDurationSeconds() { return totalDurationSeconds; }
	public void setTotalDurationSeconds( int duration_ ) { totalDurationSeconds = duration_; }

	public int getElapsedSecondsForReadingInterval() {
			return elapsedSecondsForReadingInterval;
	}

	public void setElapsedSecondsForReadingInterval( int elapsedSeconds_ ) { elapsedSecondsForReadingInterval = elapsedSeconds_; }

	public int getTimeInOtherZones() { return timeInOtherZones; }
	public void setTimeInOtherZones( int time_ ) { timeInOtherZones = time_; }

	public int getTimeInAboveZones() { return timeInAboveZones; }
	public void setTimeInAboveZones( int time_ ) { timeInAboveZones = time_; }
	
	public int getTimeInBelowZones() { return timeInBelowZones; }
	public void setTimeInBelowZones( int time_ ) { timeInBelowZones = time_; }
	
	public TargetHeartZoneSet getTargetHeartZoneSet() { return heartZoneSet; }
	public void setTargetHeartZoneSet( TargetHeartZoneSet _heartZoneSet) { heartZoneSet = _heartZoneSet; }

	public TargetPowerZoneSet getTargetPowerZoneSet() { return powerZoneSet; }
	public void setTargetPowerZoneSet( TargetPowerZoneSet _powerZoneSet) { powerZoneSet = _powerZoneSet; }
	
	public WorkoutNotes getNotes() { return notes; }
	public void setNotes( WorkoutNotes notes_ ) { notes = notes_; }

	public float getWeatherTemperature() { return weatherTemperature; }

	public String getWorkoutKey() { return workoutKey; }

	public boolean isManualEntry() { return isManualEntry; }

	public void setIsManualEntry( boolean value ) { isManualEntry = value; }
}
