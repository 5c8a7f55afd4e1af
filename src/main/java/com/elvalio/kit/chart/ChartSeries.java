package com.elvalio.kit.chart;

import android.graphics.Color;

import java.util.ArrayList;

public class ChartSeries {

	/**
	 * Value holder for one plotted sample. The constructor sets only xAxis, yAxis and color, so
	 * the upper, lower and smooth values stay 0 until assigned.
	 */
	public static class ChartDataPoint
	{
		/** The x-axis value given in absolute units, such as seconds for time-unit oriented series or meters for a course-elevation series */
		public float xAxis;
		/** The y-axis value for the specified x value, such as heart rate value or altitude. */
		public float yAxis;
		/** Upper value for the y-axis. */
		public float yAxisUpper;
		/** Lower value for the y-axis. */
		public float yAxisLower;
		/** Optional smoothed y-axis value. */
		public float yAxisSmooth;
		/** The optional point color. */
		public int color = 0;
		/** Color of upper bar area. */
		public int colorUpper = 0;
		/** Color of lower bar area. */
		public int colorLower = 0;

        private static ChartDataPoint dataPt;

        /**
         * Passes color 0, which as an Android color int is fully transparent.
         */
        public static ChartDataPoint createWithX(float xAxis, float yAxis)
        {
            return new ChartDataPoint(xAxis, yAxis, 0);
        }

        public static ChartDataPoint createWithX(float xAxis, float yAxis, int color)
        {
            return new ChartDataPoint(xAxis, yAxis, color);
        }

        public ChartDataPoint(float xAxis, float yAxis, int color)
        {
            this.xAxis = xAxis;
            this.yAxis = yAxis;
            this.color = color;
        }
	}

	/** Basic info structure for defining a single series within a chart. */
	public static class ChartSeriesInfo
	{
		/* Style of line drawing approach, each with slightly different look */
		public static final int CHARTSERIES_DRAWINGSTYLE_LINE 	= 0;
		public static final int CHARTSERIES_DRAWINGSTYLE_DOTS 	= 1;
		
		/* Style for plotting the series */
		public static final int CHARTSERIES_PLOTTINGSTYLE_LINE 			= 0;
		/**
		 * The plotting styles share the values 0 and 1 with the drawing styles above, so a
		 * constant from the wrong set still compiles and runs.
		 */
		public static final int CHARTSERIES_PLOTTINGSTYLE_VERTICALBAR 	= 1;
		public static final int CHARTSERIES_PLOTTINGSTYLE_FIXEDBAND 	= 2;

		/** String Id of the series such as a UUID, typically a sport id for run, bike etc. */
		public String setId;
        /** If this ChartSeries should be considered "Primary" within its Chart */
        public boolean isPrimary;

		/** Line color used when plotting this series */
		public int lineColor;
		/** Legend color to be used when drawing legend */
		public int legendColor;

		/** The minmum y-axis value for this series */
		public float yMin = 0;
		/** The maximum y-axis value for this series */
		public float yMax = 0;
		/** The default minmum y-axis value for this series */
		public float yMinDefault;
		/** The default maximum y-axis value for this series */
		public float yMaxDefault;
		/** Absolute minimum y-axis value to force as limit. */
		public float yMinLimit = 0f;
		/** Absolute maximum y-axis value to force as limit. */
		public float yMaxLimit = 10000000f;  // default to absurd limit
		/** Minimum boundary range for the y-axis, in percent. */
		public float yMinGridPercent = 0;
		/** Maximum boundary range for the y-axis, in percent. */
		public float yMaxGridPercent = 100;
		/** The minmum y-axis starting value for this series */
		public float yMinStart;
		/** The maximum y-axis starting value for this series */
		public float yMaxStart;
        /** Y-axis pivot point */
        public float yPivot;
		/** Width of the line for plotting; default is 1 */
		public int lineWidth = 1;
		/** Array of optional ordered Zones for this series */
		public ArrayList<ChartZone> zones = new ArrayList<ChartZone>();
        /** Y-axis value delta between each recommended label per grid line */
        public float labelUnitIncrement;
		/* Whether to show an animated icon on the trend-line */
		public boolean animatedIconOnTrendLine = false;
		/** Style of line plotting; see PLOTTINGSTYLE_... defines for available options */
		public int plottingStyle = CHARTSERIES_PLOTTINGSTYLE_LINE;
		/** Color to use when drawing the labels */
		public int labelColor = Color.WHITE;
		/** Color to use when drawing marker labels */
		public int labelColorMarker = Color.WHITE;
		/** If true, do not show Y-Axis labels for this ChartSeries */
		public boolean suppressYAxisLabels = false;
		/** If true, do not show X-Axis labels for this ChartSeries */
		public boolean suppressXAxisLabels = false;
		/** If true, do not show highest value label for ChartSeries */
		public boolean suppressHighestLabel = false;
		/** The minimum number of pixels that must exist between adjacent points in order to add the next point */
		public int minimumPixelsBetweenPoints = 1;
		/** If True, indicates that the unit increment for the y-axis labels should be based on time */
		public boolean isLabelUnitTimeBased = false;

		/**
		 * Range of the series' y-axis. Both bounds default to 0, so this is 0 until they are set,
		 * and callers dividing by it must allow for that. Example: yMin 60 and yMax 180 give 120.
		 */
		public float getSpan()
		{
			return yMax - yMin;
		}
		public int getMinimumPixelsBetweenPoints() {
			return minimumPixelsBetweenPoints;
		}

		public void setMinimumPixelsBetweenPoints(int minimumPixelsBetweenPoints) {
			this.minimumPixelsBetweenPoints = minimumPixelsBetweenPoints;
		}

		/** Public method to clear all zones from this series */
		public void clearZones()
		{
			// Replaces the list rather than clearing it, so a caller still holding the old list
			// keeps the old zones.
			zones = new ArrayList<ChartSeries.ChartZone>();
		}

		/** Public method to append the given zone to this series, specifying the boundaries */
		public void addZone(String zoneName, float yMin, float yMax, int color, int textColor)
		{
			ChartZone newZone = ChartZone.createZone(zoneName, yMin, yMax, color, textColor);
			// Zones are kept in call order with no sorting or overlap check, and getZoneByValue
			// relies on that order.
			zones.add(newZone);
		}
		
		/** Public method to return the quantity of zones for this series */
		public int getNumZones()
		{
			return zones.size();
		}
		
		/** Public method to return the indicated ChartZone */
		public ChartZone getZone(int zoneIndex)
		{
			// Out-of-range indexes give null rather than throwing, as does any index when there
			// are no zones.
			if (zoneIndex < 0 || zoneIndex >= getNumZones())
				return null;
			else
				return zones.get(zoneIndex);
		}
		
		/** Public method to return the ChartZone based upon the specified value */
		public ChartZone getZoneByValue(int value)
		{
			// This stays null when there are no zones, so the method then returns null. A value
			// below every zone also gets the last zone, not the first.
			ChartZone iteratedZone = null;
			
			// Bounds are inclusive and the first match wins. With zones 100–120 and 120–140, a
			// value of 120 gets the first zone.
			for (int i = 0; i < getNumZones(); i++)
			{
				iteratedZone = zones.get(i);
				
				if (value >= iteratedZone.yMin && value <= iteratedZone.yMax)
					return iteratedZone;
			}

			// default to last iterated zone, useful when given value is outside the available zones
			
			return iteratedZone;
		}

		public boolean isSuppressXAxisLabels() {
			return suppressXAxisLabels;
		}

		public void setSuppressXAxisLabels(boolean suppressXAxisLabels) {
			this.suppressXAxisLabels = suppressXAxisLabels;
		}

		public boolean isSuppressYAxisLabels() {
			return suppressYAxisLabels;
		}

		public void setSuppressYAxisLabels(boolean suppressYAxisLabels) {
			this.suppressYAxisLabels = suppressYAxisLabels;
		}
	}

	/* Basic Zone structure for a chart series; such as target heart rate zones or fitness levels */
	public static class ChartZone
	{
		public String description;
		public float yMin;
		public float yMax;
		public int color;
		public int labelColor;

		public static ChartZone createZone(String description, float yMin, float yMax, int color, int labelColor)
		{
			final ChartZone zone = new ChartZone();
			zone.description = description;
			zone.yMin = yMin;
			zone.yMax = yMax;
			zone.color = color;
			zone.labelColor = labelColor;
			return zone;
		}
	}

	/* Basic Zone structure for a chart structure where each zone applies to a value on the x-axis; such as power or pace zones per course segment */
	public static class ChartIntervalZone extends ChartZone
	{
		public float xMin;
		public float xMax;
		
		/** Convenience method for creating a ChartIntervalZone which accepts xStart and xEnd values in seconds. */
		public static ChartIntervalZone create(float yMin, float yMax, float xStart, float xEnd, int color)
		{
			// xMin and xMax end up in minutes, so 90 s becomes 1.5; compare them against
			// minute-based x values. description and labelColor stay null and 0.
			ChartIntervalZone zone = new ChartIntervalZone();
			zone.yMin = yMin;
			zone.yMax = yMax;
			
			// convert seconds to minutes
			zone.xMin = xStart/60;
			zone.xMax = xEnd/60;
			
			zone.color = color;
			return zone;
		}

	}

}
