package com.elvalio.app.view;

import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutPresenter;

/**
 * Interface for all workout view classes.
 */
public interface WorkoutFragment
{
	/*--------------------------------------------------------------------------
	 * Constants - view types.
	 *------------------------------------------------------------------------*/
	/** Stats grid */
	public static final int VIEWTYPE_STATS = 1;
    /** Heart rate chart */
    public static final int VIEWTYPE_BPM_CHART = 2;
	/** Pace chart */
	public static final int VIEWTYPE_PACE_CHART = 3;
	/** Speed chart */
	public static final int VIEWTYPE_SPEED_CHART = 4;
	/** Elevation chart */
	public static final int VIEWTYPE_ELEVATION_CHART = 5;
	/** Map view */
	public static final int VIEWTYPE_MAP = 6;
	/** Summary stats */
	public static final int VIEWTYPE_SUMMARYSTATS = 7;
	/** Time in zones */
	public static final int VIEWTYPE_TIMEINZONES = 8;
	/** Splits */
	public static final int VIEWTYPE_SPLITS = 9;
	/** Video */
	public static final int VIEWTYPE_VIDEO = 10;
	/** Browser */
	public static final int VIEWTYPE_BROWSER = 11;
	/** Workout notes */
	public static final int VIEWTYPE_NOTES = 12;
	/** Laps */
	public static final int VIEWTYPE_LAP = 13;
	/** Workout pictures */
	public static final int VIEWTYPE_PICTURE = 14;
	/** Recovery */
	public static final int VIEWTYPE_RECOVERY = 15;
	/** Assessment */
	public static final int VIEWTYPE_ASSESSMENT = 16;
	/** Workout results */
	public static final int VIEWTYPE_RESULTS_WORKOUT = 17;
	/** Summary results */
	public static final int VIEWTYPE_RESULTS_SUMMARY = 18;
	/** Best results */
	public static final int VIEWTYPE_RESULTS_BEST = 19;
	/** Advertising */
	public static final int VIEWTYPE_AD = 20;
	/** Compass */
	public static final int VIEWTYPE_COMPASS = 21;
    /** Cadence chart */
    public static final int VIEWTYPE_CADENCE_CHART = 22;
    /** Power chart */
    public static final int VIEWTYPE_POWER_CHART = 23;
    /** Live Tracking **/
    public static final int VIEWTYPE_LIVE_TRACKING = 24;
    /** Advanced charts upgrade view **/
    public static final int VIEWTYPE_ADVANCED_CHARTS_UPGRADE_VIEW = 25;


	/*--------------------------------------------------------------------------
	 * Methods
	 *------------------------------------------------------------------------*/

	/**
	 * Sets the active listener interface.
	 * @param listener - the listener interface to use.
	 */
	public void setListener( final WorkoutView.WorkoutViewListener listener );

	/**
	 * Sets the data model.
	 * @param dataModel - the data model.
	 */
	public void setDataModel( final WorkoutPresenter dataModel );

	/**
	 * Refresh method.
	 */
	public void refresh(); 

	/**
	 * Paused method.
	 */
	public void onPaused( final boolean isWorkoutPaused );

	/**
	 * Passes active workout info to the snapshot views.
	 * @param snapshotData - latest workout snapshot.
	 */
	abstract void onActiveWorkoutSnapshot( WSnapshot snapshotData, final boolean isSnapshotFinished, boolean paintGlance );

	/**
	 * Sets the portrait/landscape presentation.
	 * @param orientation - the orientation.
	 */
	public void setOrientation( final int orientation );

	/**
	 * Sets the selected state.
	 * @param newSelectionState - whether the view is selected or not.
	 * @param isRestore - whether the selection is being restored.
	 */
	public void onSelected( final boolean newSelectionState, boolean isRestore );

	/**
	 * Toggles daylight outdoors mode.
	 * @param daylightGraphicsOn - true turns daylight graphics on.
	 */
	public void setDaylightMode( final boolean daylightGraphicsOn );
	
	/**
	 * Sets the chart series type.
	 * @param seriesType - the series type.
	 */
	public void setSeriesType( final int seriesType );
}
