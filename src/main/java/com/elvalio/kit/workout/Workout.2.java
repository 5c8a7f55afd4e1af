package com.elvalio.kit.workout;

import android.content.Context;

import com.elvalio.app.R;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetPowerZone;
import com.elvalio.kit.targetzones.TargetPowerZoneSet;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.UnitsUtil;
import io.reactivex.ObservableOnSubscribe;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class Workout  implements WorkoutPresenter, JsonStreamer.JsonStreamable, ObservableOnSubscribe<Workout> {
	float altitudeMax;
	float altitudeMin;
	float currBPM;
	float currMPH;
	float currRPM;
	float distance;
	int elapsedSeconds;
	int elapsedSecondsForReadingInterval;
	TargetHeartZoneSet heartZoneSet;
	float maxBPM;
	float maxWatts;
	float maxspeed;
	WorkoutNotes notes;
	TargetPowerZoneSet powerZoneSet;
	protected Profile profile;
	int remainingIntervalSeconds;
	ArrayList<WSnapshot> snapshotArray;
	int totalDurationSeconds;
	float watts;
	private Context mContext;

	@Override
	public String getMaxSpeedResults() {
		String mxSpeedResults = "";
		int snapShotSize = getSnapshotCount();
		if(snapShotSize > 0){
			float fSpeeds[] = new float[snapShotSize];
			
			for(int i=0;i<snapShotSize;++i){
				// Each snapshot converts its own speed to the profile's unit, so the averaged
				// values below share one unit.
				float currSpeed = snapshotArray.get(i).getBikeSpeed(Profile.getInstance(mContext).isUnitOfMeasureStandard());
				fSpeeds[i] = currSpeed;
			}
			
			// average of the (up to) nine highest speeds
			Arrays.sort(fSpeeds);
			// Math.max keeps the start index at zero or above. With four snapshots the range is
			// 0..4 and all four are averaged.
			fSpeeds = Arrays.copyOfRange(fSpeeds, Math.max(0, snapShotSize-9), snapShotSize);
			
			float speedSum = 0;
			for(float speed: fSpeeds)
			{
				speedSum +=speed;
			}
			speedSum = speedSum / (float)fSpeeds.length;
			
			mxSpeedResults = String.format(Locale.getDefault(),"%1.1f", speedSum);
		} else {
			mxSpeedResults = String.format(Locale.getDefault(),"%1.1f", 0.0);
		}
		
		return mxSpeedResults;
	}

	@Override
	public String getMaxPaceResults() {
		String mxPaceResults = "";
		int snapShotSize = getSnapshotCount();
		if(snapShotSize > 0){
			// Pace is in minutes per unit, so lower is faster. Starting at 60 ignores paces of 60
			// or more, as well as zeros. If none qualifies, the result is "60:00".
			float mnPace = 60f;
			int mnPaceIndex = 0;
			
			for(int i=0;i<snapShotSize;++i){
				float currPace = snapshotArray.get(i).getPace(Profile.getInstance(mContext).isUnitOfMeasureStandard());
				if(currPace < mnPace && currPace > 0){
					mnPaceIndex = i;
					mnPace = currPace;
				}
			}
			
			// Smoothing around the best pace runs only when at least three samples precede it.
			// Otherwise the single best pace is reported.
			if(mnPaceIndex > 3){
				int startSnapShotIndex = mnPaceIndex - 3;
				// The end index is exclusive and capped at the list size, so the window never
				// reads past the last snapshot.
				int endSnapShotIndex = mnPaceIndex + 3 > snapshotArray.size() ? snapshotArray.size() : mnPaceIndex + 3;
				float mnPaceSum = 0;
				for(int i=startSnapShotIndex;i<endSnapShotIndex;++i){
					float currPace = snapshotArray.get(i).getPace(Profile.getInstance(mContext).isUnitOfMeasureStandard());
					mnPaceSum  += currPace;
				}
				
				mnPace = mnPaceSum / 7f;
			}
			
			// The whole part is minutes and the fraction becomes truncated seconds: 7.5 gives
			// "7:30".
			int min = (int)mnPace;
			float secondsPercent = mnPace - min;
			int secs = (int)(secondsPercent * 60f);
			mxPaceResults = String.format("%01d:%02d",min,secs);
		} else {
			mxPaceResults = String.format("-:-");
		}
		return mxPaceResults;
	}

	@Override
	public String getMaxCadenceResults() {
		String mxCadenceResults = "";
		int snapShotSize = getSnapshotCount();

		float mxCadence = 0f;
		if(snapShotSize > 0){
			int mxCadenceIndex = 0;
			for(int i=0;i<snapShotSize;++i){
				float currRPM = snapshotArray.get(i).getCurrRPM();
				if(currRPM > mxCadence){
					mxCadence = currRPM;
					mxCadenceIndex = i;
				}
			}
			
			// A peak in the first five samples is reported raw. Later peaks are smoothed over
			// neighbours up to four away.
			if(mxCadenceIndex > 4){
				int startCadenceIndex = mxCadenceIndex - 4;
				int endCadenceIndex = mxCadenceIndex + 4 < snapshotArray.size() ? mxCadenceIndex + 4 : snapshotArray.size();
				float mxCadenceSum = 0;
				for(int i=startCadenceIndex;i<endCadenceIndex;++i){
					mxCadenceSum += snapshotArray.get(i).getCurrRPM();
				}
				mxCadence = mxCadenceSum/9f;
			}
		}
		
		// Cadence is truncated to a whole number, not rounded.
		mxCadenceResults = String.format(Locale.getDefault(),"%d", (int)mxCadence);
		return mxCadenceResults;
	}

	@Override
	public String getMaxPowerResults() {
		String maxPowerResults = "";
		int snapShotSize = getSnapshotCount();

		float mxPower = 0f;
		if(snapShotSize > 0){
			int mxPowerIndex = 0;
			for(int i=0;i<snapShotSize;++i){
				float currWatts = snapshotArray.get(i).getCurrWatts();
				if(currWatts > mxPower){
					mxPower = currWatts;
					mxPowerIndex = i;
				}
			}

			// A peak at index 0 is reported raw. Otherwise neighbour watts are added: 200, 300 and
			// 250 average to 250.
			if(mxPowerIndex > 0){
				float wattSum = snapshotArray.get(mxPowerIndex - 1).getCurrWatts();
				wattSum += snapshotArray.get(mxPowerIndex).getCurrWatts();
				// The following neighbour is added only if the peak is not the last snapshot.
				if(snapshotArray.size() > mxPowerIndex + 1) {
					wattSum += snapshotArray.get(mxPowerIndex + 1).getCurrWatts();
				}
				mxPower = wattSum / 3f;
			}
		}

		maxPowerResults = String.format(Locale.getDefault(),"%d", (int)mxPower);
		return maxPowerResults;
	}

	public String getRemainingIntervalSecondString(){
		String remainingSecs = "--:--";
		if(remainingIntervalSeconds > 0){
			remainingSecs = StringUtil.formatSeconds(remainingIntervalSeconds, false,false);
		}
		return remainingSecs;
	}
	
	public void setRemainingIntervalSeconds(int remainingIntervalSecondsIN){
		remainingIntervalSeconds = remainingIntervalSecondsIN;
	}

	@Override
	public String getFinalSnapshotTime() {
		String finalTime = "--:--";
		
		if(snapshotArray.size() > 0){
			WSnapshot finalSnapshot = snapshotArray.get(snapshotArray.size()-1);
			int finalTimeSeconds = finalSnapshot.getElapsedSeconds();
			// A final snapshot with zero seconds keeps the "--:--" placeholder.
			if(finalTimeSeconds > 0){
				finalTime = StringUtil.formatSeconds(finalTimeSeconds, false, false);
			}
		} else {
			// With no snapshots, the live elapsed time is shown instead.
			finalTime = getElapsedTime();
		}
		
		return finalTime;
	}

	@Override
	public String getRemainingTime(){
		// Going past the planned duration shows 00:00 rather than a negative time.
		long remaining = this.totalDurationSeconds - this.elapsedSeconds;
		if(remaining < 0){
			remaining = 0;
		}
		return StringUtil.formatSeconds((int) remaining, false,false);
	}
	/** GETS BPM PERCENTAGE OF MAX BPM SET FOR CURRENT WORKOUT */
	@Override
	public String getBPMPercent(){
		float bpmPercent = 0f;

		// With no heart zone set, or a max of zero or less, the percentage stays at 0%.
		if(heartZoneSet != null){
			float hzMaxBPMValue = heartZoneSet.getMaxBPM();
			DebugLog.i("WorkoutObject", "current heart zone set max bpm is: "+hzMaxBPMValue);
			if(hzMaxBPMValue > 0){
				// 150 bpm against a max of 180 gives 83.3, shown as "83%".
				bpmPercent = (currBPM/hzMaxBPMValue)*100f;
			}
		}

		if(bpmPercent < 0){
			return "-";
		}

		return String.format("%1.0f%%", bpmPercent);
	}

	/** GETS POWER PERCENTAGE OF THE MAX WATTS OF POWER ZONE 2 FOR CURRENT WORKOUT */
	@Override
	public String getFTPPercent(){
		float ftpPercent = 0f;

		if(powerZoneSet != null){
			// Zone 2 of the power zone set is assumed to be a TargetPowerZone; the cast fails
			// otherwise.
			float hzMaxWattsValue = ((TargetPowerZone) powerZoneSet.getTargetZone(2)).getMaxWatts();
			DebugLog.i("WorkoutObject", "current heart zone set max bpm is: "+hzMaxWattsValue);
			if(hzMaxWattsValue > 0){
				// 200 W against a zone-2 max of 210 W gives 200/210*105 = 100%.
				ftpPercent = (watts/hzMaxWattsValue)*105f;
			}
		}

		if(ftpPercent < 0){
			return "-";
		}

		return String.format("%1.0f%%", ftpPercent);
	}

	/** OUT OF A SCALE OF 0-100 */
	public int getCurrentBPMPercentValue(){
		float bpmPercent = 0f;

		if(heartZoneSet != null){
			float hzMaxBPMValue = heartZoneSet.getMaxBPM();
			DebugLog.i("WorkoutObject", "current heart zone set max bpm is: "+hzMaxBPMValue);
			if(hzMaxBPMValue > 0){
				bpmPercent = (currBPM/hzMaxBPMValue)*100f;
			}
		}

		if(bpmPercent < 0){
			return 0;
		}

		// Math.ceil rounds up, so 83.1 becomes 84.
		return (int)Math.ceil(bpmPercent);
	}

	public int getAverageBPMPercentValue(){
		float bpmPercent = 0f;
		if(heartZoneSet != null){
			float hzMaxBPMValue = heartZoneSet.getMaxBPM();
			DebugLog.i("WorkoutObject", "current heart zone set max bpm is: "+hzMaxBPMValue);
			if(hzMaxBPMValue > 0){
				bpmPercent = (getAvgBPM()/hzMaxBPMValue)*100f;
			}
		}

		if(bpmPercent < 0){
			return 0;
		}

		return (int) Math.ceil(bpmPercent);
	}

	@Override
	public float getTotalDistanceValueInStandard(){
		float distanceRet = distance;
		// A distance edited in the notes overrides the recorded one. notes must be non-null here.
		if(notes.isDistanceEdited()){
			distanceRet = notes.getDistanceEdited(true);
		}
		return distanceRet;
	}

	@Override
	public float getTotalDistanceValueInMetric() {
			float distanceRet = UnitsUtil.milesToKilometers(distance);
			if (notes.isDistanceEdited()) {
					distanceRet = notes.getDistanceEdited(false);
			}
			return distanceRet;
	}

	@Override
	public float getTotalDistanceValue(){
		// The distance field holds miles. Metric display converts it on read.
		float distanceRet = profile.isUnitOfMeasureStandard() ? distance : UnitsUtil.milesToKilometers(distance);
		if(notes.isDistanceEdited()){
			distanceRet = notes.getDistanceEdited(profile.isUnitOfMeasureStandard());
		}

		// A value of -1 is treated as no distance and reported as 0.
		if(distanceRet == -1f){
			distanceRet = 0;
		}

		return distanceRet;
	}
	
	@Override
	public void setTotalDistanceValue(float distanceValue){
		distance = distanceValue;
	}

	@Override
	public String getTotalDistance(){
		String distanceStr;
		float distanceF = this.getTotalDistanceValue();
		// Zero shows as "-.--". From 100 up, one decimal is used instead of two.
		if(distanceF == 0){
			distanceStr = "-.--";
		} else {
			if(distanceF >= 100){
				distanceStr = String.format("%3.1f", distanceF);
			} else {
				distanceStr = String.format("%3.2f", distanceF);
			}
		}
		return distanceStr;
	}
	
	@Override
	public String getTotalDistanceTitle(){
		return (profile.isUnitOfMeasureStandard())? "mi" : "km";
	}

	/** CURRENT SPEED (PACE FOR RUN/WALK/HIKE WORKOUTS) */
	@Override
	public String getSpeed(){
		String speedStr;
		if(getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()){
			speedStr = getFootPodSpeed();
		} else {
			speedStr = getMPH();
		}
		return speedStr;
	}

	@Override
	public float getSpeedValue(){
		float speed;
		if(getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()){
			speed = getFootPodSpeedValue();
		} else {
			speed = getMPHValue();
		}
		return speed;
	}

	public float getSpeedValueForceSpeed(){
		float speed;
		if(getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()){
			float mph = getFootPodSpeedValue();
			// In run/walk/hike mode the foot pod value is a pace in minutes. Zero is excluded
			// because it would divide by zero.
			if(mph <= 0 || mph >= 300){
				speed = 0;
			} else {
				// Minutes per unit become units per hour: a pace of 8 gives 7.5.
				speed = 60f / mph;
			}
		} else {
			speed = getMPHValue();
		}
		return speed;
	}

	public String getSpeedForceSpeed(){
		float speedForceSpeedF = getSpeedValueForceSpeed();
		String speed = String.format(Locale.getDefault(),"%1.1f",speedForceSpeedF);
		return speed;
	}

	public String getSpeedForcePace(){
		float speedForcePaceF = getSpeedValueForcePace();

		if(speedForcePaceF <= 0){
			return "--:--";
		}

		int paceMin = (int)speedForcePaceF;
		float sec = speedForcePaceF-paceMin;
		sec = sec * 60;
		int paceSecs = (int)sec;
		String speedForcePace = String.format("%01d:%02d",paceMin, paceSecs);
		return speedForcePace;
	}

	public float getSpeedValueForcePace(){
		float speedForcePace;
		if(getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()){
			speedForcePace = getFootPodSpeedValue();
		} else {
			float mph = getMPHValue();
			if(profile.isUnitOfMeasureStandard()){
				speedForcePace = UnitsUtil.mphToMinutesPerMile(mph);
			} else {
				// getMPHValue already returns kph in metric, so it is turned back into mph before
				// conversion.
				speedForcePace = UnitsUtil.mphToMinutesPerKilometer(UnitsUtil.kilometersToMiles(mph));
			}
		}
		return speedForcePace;
	}

	@Override
	public String getSpeedTitle(){
		String speedTitle;
		if(getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()){
			speedTitle = getFootPodSpeedTitle();
		} else {
			speedTitle = getMPHTitle();
		}
		return speedTitle;
	}

	@Override
	public String getAvgSpeed(){
		String avgSpeed;
		if(getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()){
			avgSpeed = getFootPodAvgSpeed();
		} else {
			avgSpeed = getAvgMPH();
		}
		return avgSpeed;
	}

	@Override
	public float getAvgSpeedValue(){
		float speed;
		if(getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()){
			speed = getFootPodAvgSpeedValue();
		} else {
			speed = getAvgMPHValue();
		}
		return speed;
	}

	public float getAvgSpeedValueForceSpeed(){
		float speed;
		speed = getAvgMPHValue();
		return speed;
	}

	public String getAvgSpeedForceSpeed(){
		float avgSpeedForceSpeedF = getAvgSpeedValueForceSpeed();
		String avgSpeed = String.format(Locale.getDefault(), "%1.1f", avgSpeedForceSpeedF);
		return avgSpeed;
	}

	@Override
	public String getAvgSpeedTitle(){
		String avgSpeedTitle;
		if(getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()){
			avgSpeedTitle = getFootPodAvgSpeedTitle();
		} else {
			avgSpeedTitle = getAvgMPHTitle();
		}
		return avgSpeedTitle;
	}


	private float getFootPodSpeedValue(){
		// getAdjustedPace reads currMPH as minutes per mile and converts it to minutes per km for
		// metric.
		float mphInStandard = getAdjustedPace(currMPH, profile.isUnitOfMeasureStandard());
		// Paces above 60 are reported as 0, which the string form shows as "--:--".
		if(mphInStandard > 60){
			mphInStandard = 0;
		}
		return mphInStandard;
	}
	
	private String getFootPodSpeed(){
		float mphInStandard = getFootPodSpeedValue();
		String mphStr;
		if(mphInStandard <= 0){
			mphStr = "--:--";
		} else {
			int paceMin = (int) mphInStandard;
			float sec = mphInStandard - paceMin;
			sec = sec * 60;
			int paceSecs = (int) sec;
			mphStr = String.format("%01d:%02d", paceMin, paceSecs);
		}
		return mphStr;
	}
	
	/** AVERAGE PACE IN MINUTES PER MILE, OR PER KILOMETER IN METRIC */
	private float getFootPodAvgSpeedValue(){
		float mph = 0;
		if(distance > 0.0){
			// The reading-interval seconds are preferred when positive. Otherwise the whole
			// elapsed time is used. 30 minutes over 3 mi gives 10 minutes per mile.
			float minsElapsed = ((elapsedSecondsForReadingInterval <= 0) ? elapsedSeconds :  elapsedSecondsForReadingInterval) / 60f;
			float fpDistance = profile.isUnitOfMeasureStandard() ? (float)distance : UnitsUtil.milesToKilometers((float) distance);
			mph = minsElapsed/fpDistance;
			DebugLog.i("WorkoutObject","minsElapsed = "+minsElapsed+".. Distance = "+fpDistance +"... speed = "+mph);
			if(mph > 60){
				mph = 0;
			}
		}
		return mph;
	}
	
	private String getFootPodAvgSpeed(){
		float paceMinF = 0f;
		int paceMin = 0;
		float sec;
		int paceSecs = 0;
		if(distance > 0.0){
			paceMinF = getFootPodAvgSpeedValue();
			paceMin = (int) paceMinF;
			sec = paceMinF - paceMin;
			sec = sec * 60;
			paceSecs = (int) sec;
		}
		return String.format("%01d:%02d", paceMin,paceSecs);
	}

	public String getMPH(){
		float mph = getMPHValue();

		if(mph <= 0.0f){
			return "0.0";
		}

		return String.format("%1.1f", mph);
	}

	private float getMPHValue(){
		float mph = currMPH;
		// Readings between 0 and 1 are dropped to 0. Zero and negative values pass through to the
		// -1 check.
		if(mph < 1.0 && mph > 0){
			mph = 0f;
		}
		if(!profile.isUnitOfMeasureStandard()) {
			mph = UnitsUtil.mphToKph(mph);
		}
		return mph != -1f ? mph : 0;
	}

	private String getAvgMPH(){
		return String.format("%3.1f", getAvgMPHValue());
	}

	public float getAvgMPHInStandardUnitsValue(){
		float distanceTemp =  distance;
		float hours;
		float mph = 0f;
		if(distanceTemp > 0){
			// Only the reading-interval seconds are used here, so the result is 0 until that
			// interval is set.
			hours = elapsedSecondsForReadingInterval/60f/60f;
			mph = 0f;
			if(hours > 0){
				mph = distanceTemp / hours;
			}
		}

		if(mph < 1 && mph > 0){
			mph = 0f;
		}

		return mph;
	}

	/** SPEED IS IN MPH UNLESS IN METRIC IN WHICH CASE IT IS KPH */
	private float getAvgMPHValue(){
		float distanceTemp =  distance;
		float minutes;
		float hours;
		float mph = 0f;
		if(distanceTemp > 0){
			int secsElapsed = (elapsedSecondsForReadingInterval <= 0) ? elapsedSeconds :  elapsedSecondsForReadingInterval;
			minutes = secsElapsed/60f;
			// mphToKph scales miles to kilometres by the same factor. 10 mi over 3600 s gives 10
			// mph.
			distanceTemp = profile.isUnitOfMeasureStandard() ? distanceTemp : UnitsUtil.mphToKph(distanceTemp);
			hours = minutes/60f;
			mph = 0f;
			if(hours > 0){
				mph = distanceTemp / hours;
			}
			getMPHValue();
			if(mph < 1 && mph > 0){
				mph = 0f;
			}
		}

		return mph;
	}
	
	private float getAdjustedPace(float pace, boolean isUOMStandard){
		// Paces over 60 minutes are zeroed before any unit conversion.
		if(pace > 60){
			pace = 0;
		}
		return isUOMStandard ? pace : UnitsUtil.minPerMileToMinPerKilometer(pace);
	}
	
	@Override
	public String getAvgMPHForSummary(){
		float distanceTemp =  distance;
		float minutes;
		float hours;
		float mph = 0f;
		if(distanceTemp > 0){
			// The summary always uses the whole elapsed time, never the reading interval.
			minutes = elapsedSeconds/60f;
			distanceTemp = profile.isUnitOfMeasureStandard() ? distanceTemp : UnitsUtil.milesToKilometers(distanceTemp);
			hours = minutes/60f;
			mph = 0f;
			if(hours > 0){
				mph = distanceTemp / hours;
			}
		}

		if(mph < 1 && mph > 0){
			mph = 0f;
		}
		
		return String.format("%1.1f", mph);
	}

	@Override
	public float getMaxSpeedValue(){
		float maxSpeedValue;
		if(isBikeSpin()){
			maxSpeedValue = getMaxMPHValue();
		} else {
			maxSpeedValue = 0;
		}
		return maxSpeedValue;
	}
	
	@Override
	public String getMaxSpeedTitle(){
		// Non-bike workouts return a null title, so callers must handle null.
		return isBikeSpin() ? getMaxMPHTitle() : null;
	}

	@Override
	public String getMaxMPH(){
		return String.format("%1.1f", getMaxMPHValue());
	}

	@Override
	public float getMaxMPHValue(){
		float mph = maxspeed;
		if(mph < 1 && mph > 0f){
			mph = 0f;
		}

		if(!profile.isUnitOfMeasureStandard()){
			mph = UnitsUtil.mphToKph(mph);
		}
		return mph;
	}

	@Override
	public float getMaxMPHValueInStandard(){
		float mph = maxspeed;
		if(mph < 1 && mph > 0f){
			mph = 0f;
		}
		return mph;
	}

	@Override
	public boolean isHRMUsedAndWorking(){
		return hasHeartData();
	}

	@Override
	public boolean isGPSUsedForSpeedAndDistance(){
		return hasGPSData();
	}
	
	@Override
	public boolean hasHeartData(){
		boolean hasHeartRate = false;
		int snapshotSize = snapshotArray.size();
		for(int i=0;i<snapshotSize;++i){
			WSnapshot snapshot = snapshotArray.get(i);
			if(snapshot.getCurrBPM() > 0){
				hasHeartRate = true;
				break;
			}
		}
		return hasHeartRate;
	}
	
	@Override
	public boolean hasGPSData(){
		boolean hasGPS = false;
		// -1 marks an unset start position
		double startLat = -1;
		double startLon = -1;
		int snapshotSize = snapshotArray.size();
		for(int i=0;i<snapshotSize;++i){
			WSnapshot snapshot = snapshotArray.get(i);

			double lat = snapshot.getLatitude();
			double lon = snapshot.getLongitude();
			
			// -1 and -91 are invalid latitudes
			if(lat == -1 || lat == -91){
				continue;
			}
			
			// outdoors, only a position that differs from the first valid one counts
			if(!isLocationIndoors()) {
				// The first valid fix only records the start position. A later fix must differ
				// from it before GPS counts as present.
				if (startLat == -1 || startLon == -1) {
					startLat = lat;
					startLon = lon;
					continue;
				}
				if (lat == startLat && lon == startLon) {
					continue;
				}
			}

			hasGPS = true;
			break;
		}
		return hasGPS;
	}

	@Override
	public boolean hasElevationData(){
		// A flat track, where min equals max, reports no elevation even when GPS is present.
		boolean hasElevationData = hasGPSData() && (altitudeMin != altitudeMax);
		return hasElevationData;
	}

	@Override
	public boolean hasCadenceData(){
		boolean hasCadence = false;
		int snapshotSize = snapshotArray.size();
		for(int i=0;i<snapshotSize;++i){
			WSnapshot snapshot = snapshotArray.get(i);
			if(snapshot.getCurrRPM() > 0){
				hasCadence = true;
				break;
			}
		}
		return hasCadence;
	}

	@Override
	public boolean hasSpeedData(){
		boolean hasSpeed = false;
		int snapshotSize = snapshotArray.size();
		for(int i=0;i<snapshotSize;++i){
			WSnapshot snapshot = snapshotArray.get(i);
			if(snapshot.getCurrMPH() > 0){
				hasSpeed = true;
				break;
			}
		}
		return hasSpeed;
	}
	
	@Override
	public boolean hasDistanceData(){
		boolean hasDistance = false;
		int snapshotSize = snapshotArray.size();
		for(int i=0;i<snapshotSize;++i){
			WSnapshot snapshot = snapshotArray.get(i);
			if(snapshot.getMiles() > 0){
				hasDistance = true;
				break;
			}
		}
		return hasDistance;
	}

	@Override
	public boolean hasPowerData(){
		boolean hasPower = false;
		int snapshotSize = snapshotArray.size();
		// Only the first 100 snapshots are scanned, so power that first appears later is not
		// detected.
		if(snapshotSize > 100){
			snapshotSize = 100;
		}
		for(int i=0;i<snapshotSize;++i){
			WSnapshot snapshot = snapshotArray.get(i);
			if(snapshot.getCurrWatts() > 0){
				hasPower = true;
				break;
			}
		}
		return hasPower;
	}

	public String getCurrentLapNumber(){
		int splitsSize = getSplitsArray().size() + 1; //SPLITS ARRAY HAS TO BE INCREMENTED BY 1 TO GET CURRENT FOR INTERVALS
		return String.format(mContext.getString(R.string.lap_no),splitsSize);
	}

	public String getPreviousLapNumber(){
		int splitsSize = getSplitsArray().size();
		return String.format(mContext.getString(R.string.lap_no),splitsSize);
	}

	@Override
	public int getNumMileSplits() {
		int splits = 0;
		int snapshotSize = snapshotArray.size();
		if(snapshotSize > 0) {
				WSnapshot snapshotPrev = snapshotArray.get(0);
				float splitValue = 0;
				// Standard splits fall every mile and metric splits every kilometre. Snapshot
				// miles are always compared in miles.
				if (profile.isUnitOfMeasureStandard()) {
						splitValue = 1f;
				} else {
						// one kilometer in miles
						splitValue = 0.6213712f;
				}
				for (int i = 0; i < snapshotSize; ++i) {
						WSnapshot snapshotCurr = snapshotArray.get(i);
						float snapshotDistance = snapshotCurr.miles;
						float distanceSincePrevSnapshot = snapshotDistance - snapshotPrev.miles;
						// The last snapshot always closes a split, so any trailing partial
						// distance counts as one. At 0, 1.0, 1.7 and 2.1 mi this gives 2 splits. A
						// single snapshot gives 1. A jump of two or more units counts once.
						if (distanceSincePrevSnapshot >= splitValue || i == snapshotSize - 1) {
								++splits;
								snapshotPrev = snapshotCurr;
						}
				}
		}
		return splits;
	}

}
