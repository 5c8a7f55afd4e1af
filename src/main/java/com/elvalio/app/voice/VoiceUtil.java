/*
 * Static helpers that append clip names to a VoiceMessage so that numbers, durations, distances,
 * speeds, paces, heart rates and calorie counts are spoken as sequences of short words. Values are
 * spoken through voiceAlertAddIntegerComponentToMessage or voiceAlertAddTimeComponentToMessage:
 * floats say their whole part through the integer routine and then their decimals, and durations
 * split into hours, minutes and seconds that each go through
 * voiceAlertAddTimeSingleComponentToMessage. No state is kept between calls and the helpers only
 * append, so the message must already have been started with begin(). Several helpers take a
 * logMessage flag and append nothing when it is false.
 */
package com.elvalio.app.voice;

import android.content.Context;

import java.math.BigDecimal;

import com.elvalio.app.R;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.targetzones.TargetHeartZone;

public class VoiceUtil {

    private final static String TAG = "VoiceUtil";

    /**
     * Appends "From X To Y BPM" only when logMessage is true and reports whether it did. Going up,
     * the range runs from maxHR down to minHR; otherwise from minHR up to maxHR. Numbers use the
     * compact form without Hundred: minHR 120, maxHR 140, goingUp true gives From, 1, 40, To, 1,
     * 20, BPM.
     */
    public static boolean voiceAlertAddEnteredZoneToMessage(VoiceMessage voiceMessage,
															int minHR,
															int maxHR,
															int maxDeviceHR, // @TODO do we need this?
															boolean goingUp,
															boolean logMessage) {
		if (logMessage) {
			voiceMessage.addClipComponent(VoiceMessage.FROM);
			voiceAlertAddIntegerComponentToMessage(voiceMessage, (goingUp)?maxHR:minHR, false);

			voiceMessage.addClipComponent(VoiceMessage.TO);
			voiceAlertAddIntegerComponentToMessage(voiceMessage, (goingUp)?minHR:maxHR, false);
			voiceMessage.addClipComponent(VoiceMessage.BPM);

			return true;
		}

		return false;
	}

	/**
	 * Same range phrase as voiceAlertAddEnteredZoneToMessage, but the bounds come from the zone
	 * and BPM follows each number, not just the last one.
	 */
	public static boolean voiceAlertAddEnteredZonePercentageToMessage(VoiceMessage voiceMessage,
															TargetHeartZone thisTargetHeartZone,
															int maxDeviceHR, // @TODO do we need this?
															boolean goingUp,
															boolean logMessage) {
		if (logMessage) {
			// The zone bounds are cast to int before they are spoken, so any fractional part is
			// dropped.
			int minHR = (int) thisTargetHeartZone.getMinBPM();
			int maxHR = (int) thisTargetHeartZone.getMaxBPM();

			voiceMessage.addClipComponent(VoiceMessage.FROM);
			voiceAlertAddIntegerComponentToMessage(voiceMessage, (goingUp) ?maxHR : minHR, false);
			voiceMessage.addClipComponent(VoiceMessage.BPM);

			voiceMessage.addClipComponent(VoiceMessage.TO);
			voiceAlertAddIntegerComponentToMessage(voiceMessage, (goingUp)?minHR:maxHR, false);
			voiceMessage.addClipComponent(VoiceMessage.BPM);

			return true;
		}
		return false;
	}

    /**
     * Includes the word Hundred because includeSeconds is passed as true: 250 gives Calories, 2,
     * Hundred, 50 and 1000 gives Calories, 1, Thousand.
     */
    public static void voiceAlertAddCaloriesComponentToMessage(VoiceMessage voiceMessage, int numCalories, boolean logMessage) {
        if (!logMessage)
            return;

        voiceMessage.addClipComponent(VoiceMessage.CALORIES);
        VoiceUtil.voiceAlertAddIntegerComponentToMessage(voiceMessage, numCalories, true);
    }

	/**
	 * The whole part is compact and one decimal digit follows: 4.5 gives CaloriesPerMinute, 4,
	 * Point, 5, while 4.0 has no Point.
	 */
	public static void voiceAlertAddCaloriesPerMinuteComponentToMessage(VoiceMessage voiceMessage, float caloriesPerMinute, boolean logMessage){

		if (!logMessage) {
			return;
		}

		voiceMessage.addClipComponent(VoiceMessage.CALORIES_PER_MINUTE);
		VoiceUtil.voiceAlertAddFloatComponentToMessage(voiceMessage, caloriesPerMinute, false, 1);
	}

	/**
	 * The rate is compact, so 152 is spoken as Heartrate, 1, 50, 2.
	 */
	public static void voiceAlertAddHeartrateComponentToMessage(VoiceMessage voiceMessage, int thisHeartRate, boolean logMessage){

		if (!logMessage) {
			return;
		}

		voiceMessage.addClipComponent(VoiceMessage.HEARTRATE);

		VoiceUtil.voiceAlertAddIntegerComponentToMessage(voiceMessage, thisHeartRate, false);
	}


	/**
	 * Speaks total calories, then optional calories per minute, then optional current heart rate,
	 * with a "_silence_" clip after each of the first two parts. logMessage is checked once here
	 * and passed on as true, so the inner helpers always append.
	 */
	public static void voiceAlertAddFullHeartStatsComponentToMessage(
			VoiceMessage voiceMessage,
			int numCalories,
			int maxDeviceHR,
			int thisHeartRate,
			float caloriesPerMinute,
			boolean includeCPM,
			boolean includeCurrentHeartRate,
			boolean logMessage) {

		if (!logMessage) {
			return;
		}

		VoiceUtil.voiceAlertAddCaloriesComponentToMessage(voiceMessage, numCalories, logMessage);
		voiceMessage.addClipComponent("_silence_");

		if (includeCPM == true) {
			VoiceUtil.voiceAlertAddCaloriesPerMinuteComponentToMessage(voiceMessage, caloriesPerMinute, logMessage);
			voiceMessage.addClipComponent("_silence_");
		}

		if (includeCurrentHeartRate == true) {
			VoiceUtil.voiceAlertAddHeartrateComponentToMessage(voiceMessage, thisHeartRate, logMessage);
		}
	}

	/**
	 * Follows "Average Pace" with the pace in seconds read clock-style without unit words: 330
	 * gives 5, 30 and 300 gives 5, Oh, Oh.
	 */
	public static void voiceAlertAddAvgPaceComponentToMessage(VoiceMessage message, int pace, float thedistance, boolean useMetric) {
		message.addClipComponent(VoiceMessage.AVERAGE);
		message.addClipComponent(VoiceMessage.PACE);

        DebugLog.i(TAG, "voiceAlertAddAvgPaceComponentToMessage: " + pace);

        VoiceUtil.voiceAlertAddTimeComponentToMessage(message, pace, true, false);
	}

	public static void voiceAlertAddCurrentPaceComponentToMessage(VoiceMessage message, int pace, float thedistance, boolean useMetric) {
		message.addClipComponent(VoiceMessage.CURRENT);
		message.addClipComponent(VoiceMessage.PACE);

		DebugLog.i(TAG, "voiceAlertAddCurrentPaceComponentToMessage: " + pace);

		VoiceUtil.voiceAlertAddTimeComponentToMessage(message, pace, true, false);
	}

	/**
	 * One decimal digit; the Hundred flag is true, so 123.4 gives Current, Speed, 1, Hundred, 20,
	 * 3, Point, 4.
	 */
	public static void voiceAlertAddCurrentSpeedComponentToMessage(VoiceMessage message, float currentSpeed){
        message.addClipComponent(VoiceMessage.CURRENT);
		message.addClipComponent(VoiceMessage.SPEED);
        VoiceUtil.voiceAlertAddFloatComponentToMessage(message, currentSpeed, true, 1);
    }

	public static void voiceAlertAddAvgSpeedComponentToMessage(VoiceMessage message, float avgSpeed){
        message.addClipComponent(VoiceMessage.AVERAGE);
		message.addClipComponent(VoiceMessage.SPEED);
        VoiceUtil.voiceAlertAddFloatComponentToMessage(message, avgSpeed, true, 1);
    }

    /**
     * Includes Hundred: 205 gives Watts, 2, Hundred, 5.
     */
    public static void voiceAlertAddWattsComponentToMessage(VoiceMessage message, int numWatts){
        message.addClipComponent(VoiceMessage.WATTS);
        VoiceUtil.voiceAlertAddIntegerComponentToMessage(message, numWatts, true);
	}

	/**
	 * Speaks the distance to two decimal digits, then miles when the profile's unit of measure is
	 * standard and kilometers otherwise.
	 */
	public static void voiceAlertAddDistanceComponentToMessage(Context ctx, VoiceMessage message, float numberOfDistanceUnits) {
		VoiceUtil.voiceAlertAddFloatComponentToMessage(message, numberOfDistanceUnits, true, 2);

		if (Profile.getInstance(ctx).isUnitOfMeasureStandard()) {
			// Singular only when the value is exactly 1; 0.5 and 1.5 both take the plural.
			if ((numberOfDistanceUnits == 1)) {
				message.addClipComponent(VoiceMessage.MILE);
			} else {
				message.addClipComponent(VoiceMessage.MILES);
			}
		} else {
			if ((numberOfDistanceUnits == 1)) {
				message.addClipComponent(VoiceMessage.KILOMETER);
			} else {
				message.addClipComponent(VoiceMessage.KILOMETERS);
			}
		}
	}

    /**
     * Speaks the whole part through the integer routine with the given Hundred flag, then Point
     * and up to decimalPlaces digits; values above 2 behave like 2. Example 2.05 with two places:
     * 2, Point, Zero, 5.
     */
    public static void voiceAlertAddFloatComponentToMessage(VoiceMessage message, float numberOfUnits, boolean includeWholeNumberSeconds, int decimalPlaces) {

        // The cast truncates toward zero, so a negative value has a negative fraction and gets no
        // decimals; its whole part appends nothing either.
        int wholeNumber = (int)numberOfUnits;

        voiceAlertAddIntegerComponentToMessage(message, wholeNumber, includeWholeNumberSeconds);

        // now at the decimal units
        float theRemainder = numberOfUnits - (float)wholeNumber;

        if (theRemainder > 0.0) {
            message.addClipComponent(VoiceMessage.POINT);

            // Digits are truncated, not rounded: a fraction of 0.25 gives 2, then 5.
            int hundredths = new BigDecimal(Float.toString(numberOfUnits)).subtract(BigDecimal.valueOf(wholeNumber)).movePointRight(2).intValue();
            // Hundredths come from the float's shortest decimal string instead of float
            // arithmetic, because 2.3f minus 2 times 100 in float lands just under 30 and would
            // truncate to 29. The tens of this count are the first decimal and the units the
            // second.
            int firstDecimalIntValue = hundredths / 10;
            int secondDecimalIntValue = hundredths % 10;

            if (decimalPlaces > 0) {
                // The first decimal uses the ZERO word clip when it is 0, while the second is
                // appended as its digit string even when 0: 2.3 with two places gives 2, Point, 3,
                // 0.
                if (firstDecimalIntValue == 0) {
                    message.addClipComponent(VoiceMessage.ZERO);
                } else {
                    message.addClipComponent(Integer.toString(firstDecimalIntValue));
                }
            }

            if (decimalPlaces > 1) {
                // say second place decimal number
                message.addClipComponent(Integer.toString(secondDecimalIntValue));
            }
        }
    }


    /**
     * Speaks a non-negative value from its thousands, hundreds, tens and ones. With includeSeconds
     * false, hundreds are compact (115 is 1, 15 and 105 is 1, Oh, 5); when it is true, or once
     * thousands were spoken, Hundred is added (105 is 1, Hundred, 5). Round hundreds always say
     * Hundred and stop, so 300 is 3, Hundred.
     */
    public static void voiceAlertAddIntegerComponentToMessage(VoiceMessage message, int integerIntValue, boolean includeSeconds) {

        int thousandVoiceFactor = 1000;
        int hundredVoiceFactor = 100;

        // The thousands count is not capped, so 25000 speaks 25 as one clip before Thousand.
        // Integer division keeps every count at the input's sign, so a negative value leaves all
        // counts at zero or below and appends nothing.
        int numThousands = integerIntValue / thousandVoiceFactor;
        int numThousandsMinusRemainder = numThousands * thousandVoiceFactor;
        int numHundreds = (integerIntValue - numThousandsMinusRemainder) / hundredVoiceFactor;
        int numHundredsMinusRemainder = numHundreds * hundredVoiceFactor;
        int numHundredsTotal = numThousandsMinusRemainder + numHundredsMinusRemainder;
        int numTens = (integerIntValue - numHundredsTotal)/10;
        int remainder = integerIntValue % 100;
        int numRemainder = remainder % 10;
        boolean hundredPrecision = false;

        if (integerIntValue == 0) {
            message.addClipComponent(VoiceMessage.ZERO);
            return;
        }

        // Last two digits 00 mark a round hundred, which ends right after Hundred: 1200 gives 1,
        // Thousand, 2, Hundred.
        if (integerIntValue >= hundredVoiceFactor) {
            if (remainder == 0) {
                hundredPrecision = true;
            }
        }

        // Thousands
        boolean addedThousands = false;

        if (numThousands > 0) {

            String numString = Integer.toString(numThousandsMinusRemainder);

            String thousandsString = Integer.toString(numThousands);
            message.addClipComponent(thousandsString);
            message.addClipComponent(VoiceMessage.THOUSAND);
            addedThousands = true;
        }

        // Hundreds
        if (numHundreds > 0) {
            message.addClipComponent(Integer.toString(numHundreds));

            // After a thousands part Hundred is needed so that 1250 reads 1, Thousand, 2, Hundred,
            // 50.
            if (includeSeconds == true || hundredPrecision == true || addedThousands == true) {
                message.addClipComponent(VoiceMessage.HUNDRED);

                if (hundredPrecision == true) {
                    return;
                }
            }
        }

        // Tens
        if (numTens > 0) {
            // A tens digit of 1 speaks the whole teen as one clip, so 13 becomes "13", and the
            // ones step below skips it.
            if (numTens == 1) {
                message.addClipComponent(Integer.toString(numTens*10 + numRemainder));
            } else {
                message.addClipComponent(Integer.toString(numTens*10));
            }
        } else {
            // A zero tens digit in a compact three-digit number is read as Oh, so 105 gives 1, Oh,
            // 5; after Hundred or Thousand it is left out, so 1005 gives 1, Thousand, 5.
            if ((integerIntValue > 100) && (includeSeconds != true) && (addedThousands != true) && (numRemainder > 0)) {
                message.addClipComponent(VoiceMessage.OH);
            }
        }

        //Ones
        if (numRemainder > 0 && numTens != 1) {
            message.addClipComponent(Integer.toString(numRemainder));
        }
    }


	/**
	 * Maps a numeral clip, "1" to "19" or a tens value "20" to "90", to its app string resource;
	 * any other input, including the ZERO word and word clips, returns an empty string. A null
	 * argument throws NullPointerException from the string switch.
	 */
	public static String convertSoundBasedNumbers(Context context, String numbers) {

    	switch (numbers) {
			case VoiceMessage.ONE:
				return context.getString(R.string.one);
			case VoiceMessage.TWO:
				return context.getString(R.string.two);
			case VoiceMessage.THREE:
				return context.getString(R.string.three);
			case VoiceMessage.FOUR:
				return context.getString(R.string.four);
			case VoiceMessage.FIVE:
				return context.getString(R.string.five);
			case VoiceMessage.SIX:
				return context.getString(R.string.six);
			case VoiceMessage.SEVEN:
				return context.getString(R.string.seven);
			case VoiceMessage.EIGHT:
				return context.getString(R.string.eight);
			case VoiceMessage.NINE:
				return context.getString(R.string.nine);
			case VoiceMessage.TEN:
				return context.getString(R.string.ten);
			case VoiceMessage.ELEVEN:
				return context.getString(R.string.eleven);
			case VoiceMessage.TWELVE:
				return context.getString(R.string.twelve);
			case VoiceMessage.THIRTEEN:
				return context.getString(R.string.thirteen);
			case VoiceMessage.FOURTEEN:
				return context.getString(R.string.fourteen);
			case VoiceMessage.FIFTEEN:
				return context.getString(R.string.fifteen);
			case VoiceMessage.SIXTEEN:
				return context.getString(R.string.sixteen);
			case VoiceMessage.SEVENTEEN:
				return context.getString(R.string.seventeen);
			case VoiceMessage.EIGHTEEN:
				return context.getString(R.string.eighteen);
			case VoiceMessage.NINETEEN:
				return context.getString(R.string.nineteen);
			case VoiceMessage.TWENTY:
				return context.getString(R.string.twenty);
			case VoiceMessage.THIRTY:
				return context.getString(R.string.thirty);
			case VoiceMessage.FOURTY:
				return context.getString(R.string.forty);
			case VoiceMessage.FIFTY:
				return context.getString(R.string.fifty);
			case VoiceMessage.SIXTY:
				return context.getString(R.string.sixty);
			case VoiceMessage.SEVENTY:
				return context.getString(R.string.seventy);
			case VoiceMessage.EIGHTY:
				return context.getString(R.string.eighty);
			case VoiceMessage.NINETY:
				return context.getString(R.string.ninety);
			default:
				return "";
		}
	}


	/**
	 * Speaks a duration in seconds in one of two styles. With includeSeconds false each non-zero
	 * part gets its unit word: 125 gives 2, Minutes, And, 5, Seconds. With it true the reading is
	 * clock-like with no unit words: 330 gives 5, 30 and 305 gives 5, Oh, 5. verbose true leaves
	 * the seconds part out entirely.
	 */
	public static void voiceAlertAddTimeComponentToMessage(VoiceMessage message, int time, boolean includeSeconds, boolean verbose) {

		// A time of 0 appends Oh, Oh in clock style and nothing in the unit-word style.
		int hours = time / 3600;
		int minutes = (time / 60) % 60;
		int seconds = time % 60;

		int theNumber = 0;
		int theModNumber = 0;

		if (hours > 0) {
			theNumber = hours;
			theModNumber = theNumber % 100;
			int remainderOfhundreds = theModNumber % 10;
			int numberOfTens = theNumber/10;
			voiceAlertAddTimeSingleComponentToMessage(message, numberOfTens, remainderOfhundreds, false);
			if (!includeSeconds) {
				if (hours == 1) {
					message.addClipComponent(VoiceMessage.HOUR);
				} else if (hours > 1) {
					message.addClipComponent(VoiceMessage.HOURS);
				}
			}
		}

		// In clock style, minutes are also spoken when zero if both hours and seconds are present,
		// so 1:00:05 keeps the middle "Oh".
		if (minutes > 0 || (includeSeconds && hours > 0 && seconds > 0)) {
			theNumber = minutes;
			theModNumber = theNumber % 100;
			int remainderOfhundreds = theModNumber % 10;
			int numberOfTens = theModNumber/10;
			voiceAlertAddTimeSingleComponentToMessage(message, numberOfTens, remainderOfhundreds, (includeSeconds && hours>0 && (minutes!=0 || seconds != 0)));
			if (!includeSeconds) {
				if (minutes == 1) {
					message.addClipComponent(VoiceMessage.MINUTE);
				} else {
					message.addClipComponent(VoiceMessage.MINUTES);
				}
			}
		}

		if (seconds > 0 && !verbose) {
			theNumber = seconds;
			theModNumber = theNumber % 100;
			int remainderOfhundreds = theModNumber % 10;
			int numberOfTens = theModNumber/10;
			// And joins seconds to an earlier part only in the unit-word style, so 3605 gives 1,
			// Hour, And, 5, Seconds.
			if ((minutes > 0 || (hours > 0 && seconds > 0)) && !includeSeconds) {
				message.addClipComponent(VoiceMessage.AND);
			}
			// The Oh padding applies only after a minutes or hours part, so 45 seconds alone in
			// clock style is just 40, 5.
			voiceAlertAddTimeSingleComponentToMessage(message, numberOfTens, remainderOfhundreds, ((hours>0 || minutes > 0) && seconds!=0  && includeSeconds));
			if (!includeSeconds) {
				if (seconds == 1) {
					message.addClipComponent(VoiceMessage.SECOND);
				} else {
					message.addClipComponent(VoiceMessage.SECONDS);
				}
			}
		} else if (!verbose && includeSeconds) {
			// clock-style reading: zero seconds is spoken as "oh oh"
			message.addClipComponent(VoiceMessage.OH);
			message.addClipComponent(VoiceMessage.OH);
		}
	}


    /**
     * Speaks a two-digit value from its tens and ones digits. A tens digit of 1 speaks the teen as
     * one clip and clears the ones digit so it is not said again; a zero tens digit with
     * includeSeconds adds a leading Oh (0 and 7 give Oh, 7); two zero digits give a single Oh.
     */
    public static void voiceAlertAddTimeSingleComponentToMessage(VoiceMessage message, int firstDigit, int secondDigit, boolean includeSeconds) {

        if (firstDigit > 0) {
            if (firstDigit == 1) {
                message.addClipComponent(Integer.toString(firstDigit*10 + secondDigit));
                secondDigit = 0;
            } else {
                message.addClipComponent(Integer.toString(firstDigit * 10));
            }
        } else {
            if ((secondDigit > 0) && (includeSeconds)) {
                message.addClipComponent(VoiceMessage.OH);
            }
        }

        if (firstDigit == 0 && secondDigit == 0) {
            message.addClipComponent(VoiceMessage.OH);
        } else if (secondDigit > 0 && firstDigit != 1) {
            message.addClipComponent(Integer.toString(secondDigit));
        }

	}

	public static void voiceAlertAddTargetZoneIntervalBegunToMessage(VoiceMessage message) {

	}

	public static void voiceAlertAddPrepareToEnterTargetZoneToMessage(VoiceMessage message){

	}

	public static void voiceAlertAddTargetZoneIntervalGracePeriodOverToMessage(VoiceMessage message) {
		return;
	}

	public static void voiceAlertAddEnteredTargetZoneToMessage(VoiceMessage message) {

	}

	public static void voiceAlertAddLeftTargetZoneToMessage(VoiceMessage message) {
	}

}
