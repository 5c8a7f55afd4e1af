package com.elvalio.kit.util;

/**
 * Set of Utilities to handle unit conversions, convenience methods and re-usable representations of
 * speed and pace.
 *
 */
public class UnitsUtil {

    /**
     * Feet / Inch Conversions
     */
    public static float feetToInches(float feet) {
        return feet * 12.0f;
    }

    public static float inchesToFeet(float inches) {
        return inches / 12.0f;
    }
    
    
    /**
     * Feet / Meters Conversions
     */
    public static float feetToMeters(float feet) {
        return (float) (feet * 0.304800);
    }

    public static float metersToFeet(float meters) {
        return (float) (meters * 3.28083990);
    }
    
    
    /**
     * Inches / Meters Conversions
     */
    public static float inchesToMeters(float inches) {
        return inches * 0.0254f;
    }

    public static float metersToInches(float meters) {
        return (float) (meters * 39.3700787);
    }
    
    
    /**
     * Inches / Centimeters Conversions
     */
    public static float inchesToCentimeters(float inches) {
        return inches * 2.54f;
    }

    public static float centimetersToInches(float centimeters) {
        return (float) (centimeters * 0.393700787);
    }
    
    
    /**
     * Pounds / Kilograms Conversions
     */
    public static float poundsToKilograms(float pounds) {
        return (float) (pounds * 0.45359237);
    }

    public static float kilogramsToPounds(float kilograms) {
        return kilograms * 2.2046225f;
    }
    
    
    /**
     * Miles / Meters Conversions
     */
    public static float milesToMeters(float miles) {
        return (float) (miles * 1609.344);
    }

    public static float metersToMiles(float meters) {
        return (float) (meters * 0.000621);
    }
    
    
    /**
     * Miles / Kilometers Conversions
     */
    public static float milesToKilometers(float miles) {
        return (float) (miles * 1.609344);
    }

    public static float kilometersToMiles(float kilometers) {
        return (float) (kilometers * 0.621371192);
    }
    
    /**
     * Kilometers / Meters Conversions
     */
    public static float kilometersToMeters(float kilometers) {
        return kilometers * 1000;
    }

    public static float minPerMileToMinPerKilometer(float minPerMile) {
        // Dividing by miles per kilometre shortens the pace, so 8 min/mile becomes about 4.97
        // min/km.
        return minPerMile * (1 / 1.609344f);
    }
    
    
    /**
     * MPH / KPH Conversion
     */
    public static float mphToKph(float mph) {
        return mph * 1.609344f;
    }
    
    
    /**
     * KPH / Meters per second conversion
     */
    public static float kphToMeterPerSec(float kph) {
        // 0.277778 is 1000 / 3600, so 36 kph gives 10 m/s.
        return kph * 0.277778f;
    }
    
    
    /**
     * Meters per Second to miles per hour conversion.
     */
    public static float metersPerSecondToMPH(float metersPerSecond) {
        return metersPerSecond * 2.23693630f;
    }
    
    /**
     * Convert miles per hour to minutes per kilometer
     */
    public static float mphToMinutesPerKilometer(float mph) {
    	// 37.282272 is 60 / 1.609344, so 10 mph gives about 3.73 min/km. A zero or negative speed
    	// returns 0 instead of being divided by.
    	return mph > 0 ? 37.282272f / mph : 0;
    }

    /**
     * Convert miles per hour to minutes per mile
     */
    public static float mphToMinutesPerMile(float mph) {
    	// 10 mph gives 6 min/mile. A zero or negative speed returns 0.
    	return mph > 0 ? 60/* minutes */ / mph : 0;
    }

    
    /**
     * Shortens a count with a power-of-1000 suffix, truncating rather than rounding: 1500 gives
     * "1K" and 2,500,000 gives "2M". Counts below 1000, negatives included, print as the plain
     * number.
     */
    public static String getShortStringForCount(long count) {
        if (count < 1000)
        {
            return String.format("%d", (int) count);
        }
        else
        {
            double value = count;
            double log = Math.log(value);
            double base = 1000;

            // power of 1000 that the count reaches
            int exponent = (int) (log / Math.log(base));

            // Exponent 1 maps to 'K'. Long's maximum stays below 1000^7, so 'E' is the last letter
            // that can be reached.
            final String unit = "" + "KMGTPE".charAt(exponent - 1);

            return String.format("%d%s", (int) (value / Math.pow(base, exponent)), unit);
        }
    }
}
