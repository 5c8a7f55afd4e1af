/*
 * Snaps a float to a multiple of a step size, upward or strictly downward.
 */
package com.elvalio.kit.util;

public class MathUtil
{
	public static float roundUpToNearest(float val, float factor)
	{
		// ceil of the ratio times factor: 7 with factor 5 gives 10, and 10 stays 10.
		int val2 = (int) Math.ceil(val / factor);
		return val2 * factor;
	}

	public static float roundDownToNearest(float val, float factor)
	{
		int val2 = (int) Math.floor(val / factor);
		float rounded = val2 * factor;
		// An exact multiple is pushed one step lower, so the result is always strictly below val:
		// 7 gives 5, 10 gives 5 for factor 5.
		if (rounded == val)
			rounded -= factor;

		return rounded;
	}
}
