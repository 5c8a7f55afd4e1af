/*
 * Maps workout type codes and heart-rate zone numbers to packed ARGB colour ints, and supplies
 * fixed colours for charts, widgets and maps. Zone fill colours come from theme resources through
 * FDTheme, and a build check switches them to a second resource set. Zone label colours and the
 * fixed getters are built directly with Color.rgb. No state is kept; each method computes its
 * value on every call.
 */
package com.elvalio.kit.util;

import android.graphics.Color;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.kit.app.AppBuild;

public class ColorUtil
{
	/**
	 * Scales only the alpha channel and keeps red, green and blue; a fully opaque colour with
	 * factor 0.5 gets alpha round(127.5) = 128.
	 */
	public static int adjustAlpha(int color, float factor) 
	{
	    final int alpha = Math.round(Color.alpha(color) * factor);
	    final int red = Color.red(color);
	    final int green = Color.green(color);
	    final int blue = Color.blue(color);

	    return Color.argb(alpha, red, green, blue);
	}    
	
	/**
	 * Each listed type code returns a pale tint when isStartworkout is true and a saturated colour
	 * otherwise. Any other code returns the same grey regardless of the flag, so the initial
	 * 0x000000 is always replaced.
	 */
	public static int getColorForWorkoutType(int workoutType, boolean isStartworkout)
	{	
		int color = 0x000000;

		switch (workoutType)
		{
		case 1:
			color = isStartworkout ? Color.rgb(229, 161, 164) : Color.rgb(168, 29, 36);
			break;

		case 128:
			color = isStartworkout ? Color.rgb(161, 179, 229) : Color.rgb(32, 78, 203);
			break;    		

		case 2:
			color = isStartworkout ? Color.rgb(161, 229, 197) : Color.rgb(0, 184, 98);
			break;    		


		case 256:
			color = isStartworkout ? Color.rgb(161, 229, 225) : Color.rgb(0, 168, 157);
	    	break;

		case 512:
			color = isStartworkout ? Color.rgb(229, 207, 161) : Color.rgb(252, 181, 38);
			break;    		

		case 1024:
			color = isStartworkout ? Color.rgb(229, 187, 161) : Color.rgb(255, 110, 20);
			break;

		default:
			color = Color.rgb(150, 150, 150);
			break;    		
		}

		return color;
	}
	
	/**
	 * The build check runs before the switch, so in that build none of the colours below are used.
	 * Zones -1 to 5 each have a theme colour, and any other value gets the dark red resource.
	 */
	public static int getChartZoneFillColor(int zone)
	{
		// Lets use our spinning colors for ISpinner if thats what we're building
		if(AppBuild.isISpinBuild())
		{
			return spinningZoneColor(zone);
		}
		
		int color = 0;

		switch(zone)
		{				
			case 0: //Desk job
				color = FDTheme.getColor(R.color.elvalio_blue);
				break;
			
			case 1: //fat burn
				color = FDTheme.getColor(R.color.elvalio_teal);
				break;
				
			case 2: //aerobic
				color = FDTheme.getColor(R.color.elvalio_green);
				break;
				
			case 3: //threshold
				color = FDTheme.getColor(R.color.elvalio_yellow);
				break;
				
			case 4: //performance
				color = FDTheme.getColor(R.color.elvalio_orange);
				break;
				
			case 5: //peak
				color = FDTheme.getColor(R.color.elvalio_red);
				break;
				
			case -1: //underperform
				color = FDTheme.getColor(R.color.elvalio_light_blue);
				break;

			default: //unknown
				color = FDTheme.getColor(R.color.elvalio_dark_red);
				break;
			
		}
				
		return color;
	}
	
	/**
	 * Same zone numbering as getChartZoneFillColor, resolved against the spinning colour
	 * resources, with unknown zones shown in grey.
	 */
	private static int spinningZoneColor(int zone)
	{
		int color = 0;

		switch(zone)
		{				
			case 0: //Desk job
				color = FDTheme.getColor(R.color.spinning_blue);
				break;
			
			case 1: //fat burn
				color = FDTheme.getColor(R.color.spinning_green);
				break;
				
			case 2: //aerobic
				color = FDTheme.getColor(R.color.spinning_yellow);
				break;
				
			case 3: //threshold
				color = FDTheme.getColor(R.color.spinning_orange);
				break;
				
			case 4: //performance
				color = FDTheme.getColor(R.color.spinning_red);
				break;
				
			case 5: //peak
				color = FDTheme.getColor(R.color.spinning_pink);
				break;
				
			case -1: //underperform
				color = FDTheme.getColor(R.color.spinning_light_blue);
				break;
	
			default: //unknown
				color = FDTheme.getColor(R.color.spinning_grey);
				break;
			
		}
				
		return color;
	}
	
	/**
	 * Uses fixed RGB values instead of theme resources, so these colours do not follow FDTheme;
	 * zones 0 and -1 share one colour and unknown zones get white.
	 */
	public static int getChartZoneLabelColor(int zone)
	{
		int color = 0;
		
		switch(zone)
		{				
			case 0: //resting
				color = Color.rgb(32, 69, 91);
				break;
			
			case 1: //fat burn
				color = Color.rgb(1, 88, 82);
				break;
				
			case 2: //aerobic
				color = Color.rgb(0, 96, 52);
				break;
				
			case 3: //threshold
				color = Color.rgb(106, 72, 3);
				break;
				
			case 4: //performance
				color = Color.rgb(124, 38, 3);
				break;
				
			case 5: //peak
				color = Color.rgb(109, 0, 4);
				break;
				
			case -1: //underperform
				color = Color.rgb(32, 69, 91);
				break;

			default: //unknown
				color = Color.WHITE;
				break;
			
		}
				
		return color;
	}
	
	/**
	 * The fixed colour getters build a new opaque int from Color.rgb on each call, so changing a
	 * value here changes it for every caller.
	 */
	public static int getDigifitOrange()
	{
		return Color.rgb(204, 153, 51);
	}
	
	public static int getDigifitBlue()
	{
		return Color.rgb(51, 102, 153);
	}

	public static int getDigifitDarkBlue()
	{
		return Color.rgb(51, 102, 204);
	}

	public static int getDigifitDarkGray()
	{
		return Color.rgb(25, 25, 25);
	}
	
	public static int getDigifitLightGray()
	{
		return Color.rgb(204, 204, 204);
	}
	
	public static int getWidgetColorRed()
	{
		return Color.rgb(200, 45, 51);
	}
	
	public static int getWidgetColorBlue()
	{
		return Color.rgb(5, 83, 204);
	}
	
	public static int getWidgetColorOrange()
	{
		return Color.rgb(255, 145, 12);
	}
	
	public static int getWidgetColorGreen()
	{
		return Color.rgb(47, 177, 48);
	}
	
	public static int getMapStartLapMarkerColor()
	{
		return  Color.rgb(51, 102, 65);
	}
	
	public static int getMapMileMarkerColor()
	{
		return  Color.rgb(51, 102, 153);
	}

	public static int getMapRouteColor()
	{
		return  Color.rgb(200, 145, 12);
	}

	
}
