/*
 * Text helpers for null-safe emptiness checks, parsing of floats written with a comma or dot
 * separator, HTML-entity escaping and unescaping, email shape checks, clock-style durations,
 * loading raw HTML resources as plain text, and temperatures in the user's unit. Each method works
 * only on its arguments except formatTemperature, which reads the unit setting from Profile.
 */
package com.elvalio.kit.util;

import android.content.Context;
import android.text.Html;

import com.facebook.FacebookSdk;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	private static final String TAG = "StringUtil";

    public static String[] units = { "KB", "MB", "b", "t"};

	public static final String CHECKMARK = "\u2713";
	public static final String COPYRIGHT = "\u00A9";
	public static final String REGISTERED = "\u00AE";
	public static final String TRADEMARK = "\u2122";

	/**
	 * Treats null and "" as empty; whitespace-only text counts as non-empty.
	 */
	public static boolean isStringEmpty(String text) {
        if (text == null) {
            return true;
        }
        
        return text.isEmpty();
    }
    
    /**
     * Returns 0 for empty or unparseable input. With both separators, commas are taken as
     * thousands separators: "1,234.5" gives 1234.5; a comma alone is taken as the decimal point:
     * "3,5" gives 3.5.
     */
    public static float stringToFloat(String s) {
        float result = 0f;
        if (!isStringEmpty(s)) {
            try {
            	if (s.contains(",") && s.contains("."))
            		result = Float.parseFloat(s.replace(",", ""));
            	else if (s.contains(","))
            		result = Float.parseFloat(s.replace(",", "."));
            	else
            		result = Float.parseFloat(s);
            	
            } catch (NumberFormatException nfe) {
                DebugLog.e(TAG, "NumberFormatException: " + nfe);
                DebugLog.e(TAG, "Caught crash exception on string: " + s);
            }
        }
        return result;    
    }
    
    /**
     * Escapes & first so that the ampersands added by later replacements are not escaped again;
     * tabs and newlines are removed, and decodeStringForJSON does not restore them.
     */
    public static String encodeStringForJSON(String input) {
        String inputString = input;
        if (inputString!=null) {
            inputString = inputString.replace("&", "&amp;");
            inputString = inputString.replace("<", "&lt;");
            inputString = inputString.replace(">", "&gt;");
            inputString = inputString.replace("'", "&apos;");
            inputString = inputString.replace("\"", "&quot;");
            inputString = inputString.replace("\t","");
            inputString = inputString.replace("\n","");
        }
        return inputString;
    }

    /**
     * Reverses the five entity replacements of encodeStringForJSON; null passes through unchanged.
     */
    public static String decodeStringForJSON(String input) {
        String inputString = input;

        if (inputString!=null) {
            inputString = inputString.replace("&amp;", "&");
            inputString = inputString.replace("&lt;", "<");
            inputString = inputString.replace("&gt;", ">");
            inputString = inputString.replace("&apos;", "'");
            inputString = inputString.replace("&quot;", "\"");
        }
        return inputString;
    }
    
    public static boolean validateEmail(String email) {
        if(email == null || email.length() == 0 || email.contains(" ")){
            return false;
        }
        Pattern p = Pattern.compile("^.+@.+(\\.[^\\.]+)+$");
        Matcher m = p.matcher(email);
        return m.matches();
    }
    
    /**
     * Always prints hours: 3725 seconds gives "1:02:05".
     */
    public static String formatSeconds(int timeInSeconds) {
        int hours = timeInSeconds / 3600;
        int minutes = timeInSeconds / 60 % 60;
        int seconds = timeInSeconds % 60;

        return String.format("%01d:%02d:%02d", hours, minutes, seconds);
    }
    
    public static String formatSeconds(int timeInSeconds, boolean headingZeroHidden) {
        int hours = timeInSeconds / 3600;
        int minutes = timeInSeconds / 60 % 60;
        int seconds = timeInSeconds % 60;
        // Under an hour, or with headingZeroHidden, hours are dropped rather than folded into
        // minutes: 3725 seconds gives "2:05".
        if (hours < 1 || headingZeroHidden)
            return String.format("%01d:%02d", minutes, seconds);
        else
            return String.format("%01d:%02d:%02d", hours, minutes, seconds);
    }

	public static String formatSeconds(int timeInSeconds, boolean headingZeroHidden, boolean minutesZeroHidden) {
		int minutes = timeInSeconds / 60;
		int hours;
		String formattedString;

		// Under a minute, or with minutesZeroHidden, only seconds are shown after "0:": 75 seconds
		// with the flag gives "0:15".
		if (minutes < 1 || minutesZeroHidden)
			formattedString = String.format("0:%02d", timeInSeconds % 60);
		else {
			hours = timeInSeconds / 3600;
			if (hours < 1 || headingZeroHidden)
				formattedString = String.format("%01d:%02d", minutes % 60, timeInSeconds % 60);
			else
				formattedString = String.format("%01d:%02d:%02d", hours, minutes % 60, timeInSeconds % 60);
		}

		return formattedString;
	}

    /**
     * Lines are joined without separators, then Html.fromHtml turns the markup into plain text.
     */
    public static String loadHtmlText(Context context, int id) {
        InputStream inputStream = context.getResources().openRawResource(id);
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        String html = "";
        try {
            for (String read = in.readLine(); read != null; read = in.readLine()) {
            	DebugLog.d("LoadHtmlText", read);
                html += read;
            }
            inputStream.close();
            in.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return Html.fromHtml(html).toString();
    }

    /**
     * text must be non-empty; an empty string throws ArrayIndexOutOfBoundsException at chars[0].
     */
    public static String upperCaseFirstCharacter(String text){
        char[] chars = text.toCharArray();
        chars[0] = Character.toUpperCase(chars[0]);
        return new String(chars);
    }

	/**
	 * The input is taken as Fahrenheit; for the non-standard unit it is converted, so 212 gives
	 * "100°C". The %1.0f format rounds to a whole degree.
	 */
	public static String formatTemperature(float temperature) {
		if (Profile.getInstance(FacebookSdk.getApplicationContext()).isUnitOfMeasureStandard()) {
			return String.format(Locale.getDefault(), "%1.0f\u00B0F", temperature);
		} else {
			float tempCelcius = (temperature - 32) / 1.8f;
			return String.format(Locale.getDefault(), "%1.0f\u00B0C", tempCelcius);
		}
	}
}
