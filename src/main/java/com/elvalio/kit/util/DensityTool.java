/*
 * Converts sizes between pixels and density-independent units using the context's display density,
 * and measures the default display to size views as a fraction of the screen. The screen helpers
 * query WindowManager each call and fall back to fixed dimensions when the service is unavailable.
 * isSmallScreen combines both by converting the measured pixels to dp before comparing.
 */
package com.elvalio.kit.util;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.elvalio.app.app.ElvalioApplication;

public class DensityTool
{
    @SuppressWarnings("unused")
	private static final String TAG = "DensityTool";

    /**
     * Does not access remote resource, accepts reference to calling context Activity
     * @param context    ei. Activity-context
     * @param pixels    Usually the width in pixels of a UI object
     * @return          Density adjusted UI object size
     */
    // uses display metrics
    public static int adjustToDensity(Context context, float pixels)
	{
        // Math.round gives nearest-integer rounding, e.g. 10.5 px at density 2.0 gives 21.
        return Math.round(pixels * context.getResources().getDisplayMetrics().density);
    }

    public static int pixelsToDip(Context context, float pixels)
	{
        // Adding 0.5 before the int cast rounds positive values to nearest: 1080 px at density 3.0
        // gives 360.
        return (int) ((pixels / context.getResources().getDisplayMetrics().density) + 0.5f);
	}
    
    public static int dipToPixels(Context context, float dipValue)
	{
        return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	/**
	 * percent is a fraction, not 0 to 100: 0.5 on a 1080-wide display gives 540 px; 1440 is used
	 * when no WindowManager is returned.
	 */
	public static int pixelsForPercentWidthOfScreen(Context context, float percent)
	{
		int displayWidth = 1440;

		WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (window!=null) {
			Display display = window.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			displayWidth = size.x;
		}

		return (int)(displayWidth * percent);
	}
	
	public static int pixelsForPercentHeightOfScreen(Context context, float percent)
	{
		// Fallback height used when the window service is unavailable.
		int displayHeight = 2560;

		WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (window!=null) {
			Display display = window.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			displayHeight = size.y;
		}

		return (int)(displayHeight * percent);
	}


	//Uses a density independent measure for small screens
	public static boolean isSmallScreen() {
		// Stays false when no WindowManager is available.
		boolean result = false;

		WindowManager window = (WindowManager) ElvalioApplication.get().getSystemService(Context.WINDOW_SERVICE);
		if (window!=null) {
			Display display = window.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int screenWidth = pixelsToDip(ElvalioApplication.get(), size.x);
			int screenHeight = pixelsToDip(ElvalioApplication.get(), size.y);

			// Either dimension below 600 dp counts as small: a 1080×1920 screen at density 3.0 is
			// 360×640 dp, so it is small.
			if (screenWidth < 600 || screenHeight < 600)
				result = true;
		}

		return result;
	}

}
