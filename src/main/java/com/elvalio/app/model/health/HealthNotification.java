/*
 * Turns a map of string health measures and a timestamp into short notification text. A statistics
 * lead is built from the steps and calorie values. The hour of the timestamp then chooses a
 * morning, afternoon or evening cheer table, and the step count chooses a band within that table.
 * One phrase is picked at random from that band. The summary path works the same way, but it only
 * answers for morning hours and can return the plain statistics with no cheer. The class also
 * holds one notification's entry id, timestamp, zone name, text and measures as fields set by the
 * constructor.
 */
package com.elvalio.app.model.health;

import com.elvalio.kit.development.DebugLog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class HealthNotification {


    /**
     * Package-private fields, so code in this package can read them directly; none of the static
     * message builders use them.
     */
    String healthEntryId;
    Date timestamp;
    String timeZone;
    String message;
    Map<String, String> measures;

    /**
     * Stores each argument as given, with no null checks or parsing; the measures map is kept by
     * reference.
     */
    public HealthNotification(String hEntryId, Date healthTimestamp, String timeZoneName, String text, Map<String, String> someMeasures ) {
        healthEntryId = hEntryId;
        timestamp = healthTimestamp;
        timeZone = timeZoneName;
        message = text;
        measures = someMeasures;
    }

    /**
     * Format patterns for the statistics lead. The argument order passed at each call site matches
     * the labels, so a pattern edit must keep the placeholder count and order in step with the
     * call.
     */
    static private final String FDHealthNotificationMessagePrefix = "%d Steps • %d Total Cal • %d Active Cal";
    static private final String FDHealthNotificationMessagePrefixStepsOnly = "%d Steps";
    static private final String FDSummaryNotificationMessageSuffix = "Yesterday: %d Steps • %d Active Cal • %d Total Cal.";
    static private final String FDSummaryNotificationMessageSuffixStepsOnly = "Yesterday: %d Steps.";

    static final private String TAG = "HealthNotification";

    /**
     * Throws NumberFormatException if "steps" is missing or not an integer. Float.parseFloat
     * throws NullPointerException for a missing calorie key. It returns null outside 07:00–22:59,
     * so callers must handle null. Example: steps "4200", calories "1850.7", caloriesFairlyActive
     * "312.4" at 09:30 gives "4200 Steps • 1850 Total Cal • 312 Active Cal " plus a random
     * morning6000 phrase.
     */
    static public String getHealthMessage(Date timestampOfItem, Map<String, String> measures) throws NumberFormatException {

        int stepsValue = Integer.parseInt(measures.get("steps"));
        float calories = Float.parseFloat(measures.get("calories"));
        // The cast truncates toward zero, so 1850.7 becomes 1850 and 0.9 becomes 0.
        int caloriesValue = (int) calories;

        float caloriesFairlyActive = Float.parseFloat(measures.get("caloriesFairlyActive"));
        int caloriesFairlyActiveValue = (int) caloriesFairlyActive;

        String messageLead;
        // The choice hinges only on total calories after truncation. With calories "0.6" and
        // active calories "200", the lead falls back to steps only.
        if (caloriesValue > 0) {
            messageLead = String.format(Locale.US, FDHealthNotificationMessagePrefix, stepsValue, caloriesValue, caloriesFairlyActiveValue);
        }
        else {
            messageLead = String.format(Locale.US, FDHealthNotificationMessagePrefixStepsOnly, stepsValue);
        }

        // The hour is read in the JVM default time zone, not in the timeZone field, so the same
        // Date can land in a different band on another device.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(timestampOfItem);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Hours 0–6 only log here, then fall through to the out-of-range log and return null.
        if (hour < 7) {
            DebugLog.i(TAG, "early morning out of range");
        } else if (hour >= 7 && hour <= 11) {
            DebugLog.i(TAG, "morning notification");
            return String.format("%s %s", messageLead, morningMessageForStepsValue(stepsValue));
        } else if (hour > 11 && hour <= 19) {
            DebugLog.i(TAG, "afternoon notification");
            return String.format("%s %s", messageLead, afternoonMessageForStepsValue(stepsValue));
        } else if (hour <= 22) {
            DebugLog.i(TAG, "evening notification");
            return String.format("%s %s", messageLead, eveningMessageForStepsValue(stepsValue));
        }
        DebugLog.i(TAG, "error: current timestamp is out of range!");
        return null;
    }

    /**
     * Builds the next-morning summary of yesterday. It parses the same way as getHealthMessage and
     * has the same exception behaviour. It answers only for hours 7–11 and returns null otherwise.
     * Example: steps 8500, calories 2100, active 400 at 08:00 gives a random summary10000 phrase,
     * then "Yesterday: 8500 Steps • 400 Active Cal • 2100 Total Cal."
     */
    static public String getSummaryMessage(Date timestampOfItem, Map<String, String> measures) throws NumberFormatException {

        int stepsValue = Integer.parseInt(measures.get("steps"));
        float calories = Float.parseFloat(measures.get("calories"));
        int caloriesValue = (int) calories;

        float caloriesFairlyActive = Float.parseFloat(measures.get("caloriesFairlyActive"));
        int caloriesFairlyActiveValue = (int) caloriesFairlyActive;

        String messageLead;
        if (caloriesValue > 0) {
            // Active calories come before total calories here, the reverse of the health lead, to
            // match the suffix pattern.
            messageLead = String.format(Locale.US, FDSummaryNotificationMessageSuffix, stepsValue, caloriesFairlyActiveValue, caloriesValue);
        }
        else {
            messageLead = String.format(Locale.US, FDSummaryNotificationMessageSuffixStepsOnly, stepsValue);
        }

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(timestampOfItem);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour >= 7 && hour <= 11) {
            DebugLog.i(TAG, "morning summary notification");
            String message = summaryMessageForStepsValue(stepsValue);
            // With under 3000 steps the cheer is null and only the statistics are returned.
            // Example: 2500 steps gives just "Yesterday: 2500 Steps • …".
            return (message != null) ? String.format("%s %s", message, messageLead) : messageLead;
        } else {
            DebugLog.i(TAG, "error: current timestamp is out of range!");
        }
        return null;
    }


    /**
     * Phrase tables, one per time of day and step band; each must stay non-empty, because
     * Random.nextInt throws IllegalArgumentException for a bound of zero.
     */
    static private String[] morning1000 = { "Starting the day - Let's do this!", "Starting the day - keep moving!", "Light a fire and start moving.",
            "No excuses, you can do it.", "Get moving, stretch those legs.", "Yesterday did you say Tomorrow?",
            "Coffee, steps. That kind of day.", "Today's the day!" };
    static private String[] morning3000 = { "Nice start. Keep it up!", "Rocking - keep it going!", "Oh yes – you are on your way!",
            "Light a fire, get those steps in!", "Way to go." };
    static private String[] morning6000 = { "Good stuff, going strong.", "Nice job, one foot in front of the other.", "Nice work, keep it going.",
            "Great stuff, going strong.", "On your way. Stay strong.", "You got this!", "You are paying your step dues, nice!",
            "Look at you go!", "Keep it up, you got this.", "New horizons ahead." };
    static private String[] morning8000 = { "Nice work, keep it going", "Great stuff, going strong", "Working hard. Nice.",
            "Stay strong. On your way.", "Paying your step dues!", "Nicely done.", "Good work, you got this.",
            "Groovy baby. Make it count.", "Badda bing, badda boom." };
    static private String[] morning10000 = { "Almost to 10K - break that barrier!", "Almost to 10K - make it happen!", "Moving machine.", "Rocking it.",
            "I ain't going to lie. Nice work!", "Kick it in high gear!", "A few minute walk might put you over the top!",
            "Making the most of your step day!" };
    static private String[] morning12000 = { "Warrior, stay strong", "Beautiful job!", "Hooo YA!", "Whoop there it is.",
            "That’s what we are talking about.", "Nicely done.", "Kudos to you.", "Awesome possum!", "Today is clearly leg day!",
            "Strong is beautiful. Well done.", "Look at you go. Excellent!", "Way to go!" };
    static private String[] morningMax = { "Crushing it, great job.", "Winning!", "You are the bomb!",
            "Wham bam nailed it!", "Bonkers! Wow.", "You sure stepped it up!", "Yabba dabba doo!" };

    static private String[] afternoon1000 = { "Time to move!", "Get those steps in before it gets too late.", "Ready to walk?" };
    static private String[] afternoon3000 = { "One foot in front of the other.", "Good time to add a few more?", "Wow, you are amazing!",
            "Today's the day!", "Groovy. Make it count.", "New horizons ahead." };
    static private String[] afternoon6000 = { "Keep going, every step helps.", "Steady and strong. Keep adding when you can.", "Awaken your inner athlete!",
            "Time for a walking meeting?", "Look at you go", "Keep it up, you got this." };
    static private String[] afternoon8000 = { "Nice work, moving towards 10K.", "Way to move. Keep going, finish strong!", "Just keep moving, almost there!",
            "Time for a walking meeting?", "Keep it up, you got this.", "Look at you go!" };
    static private String[] afternoon10000 = { "Almost to 10K - you can do it!", "Almost to 10K - not much more, keep rolling!", "Just keep moving, almost there!",
            "Time for a walking meeting?", "Keep it up, you got this.", "Look at you go!", "You make it look easy!" };
    static private String[] afternoon12000 = { "Great work. You are a Warrior.", "Beautiful job! Way to finish strong.", "Holy Moly you nailed it.",
            "YIPPEE – check that off the list.", "Way to go!" };
    static private String[] afternoonMax = { "Smashing day, fantastic.", "Way to Rock the Casbah!", "Holy Moly – you kicked butt.", "Cuckoo for cocoa puffs – you go!",
            "Tony the Tiger says you’re GRRRREAT!", "You sure stepped it up!" };

    static private String[] evening1000 = { "Time is running out for a good day!", "Get those steps in before it gets too late.", "Time to move.",
            "Time to stretch.", "Take a quick walk around.", "Movement helps get the blood flowing!" };
    static private String[] evening3000 = { "One foot in front of the other. You need a break anyway!", "Add a few more?", "New horizons ahead.",
            "Steps = calories. Burning a few more never hurt!" };
    static private String[] evening6000 = { "Every step adds up.", "Daily movement - great for burning calories.", "Is today a goal day?" };
    static private String[] evening8000 = { "Finish strong.", "Getting up there!", "Go for Great!",
            "Go for a walk while making a call, it could get you over the top!", "New horizons ahead, not much more." };
    static private String[] evening10000 = { "Almost to 10K - you know you got this!", "10K - you can almost touch it!", "Get those steps in before it gets too late.",
            "Smashing day, fantastic. Finish strong.", "Easy peezy!" };
    static private String[] evening12000 = { "Strong. Congrats, nice job.", "Warrior strong. Way to go, impressive!", "Whoop there it is.", "That’s what I am talking about",
            "Applause.", "Getting stronger every day!", "Great job. Sleep well. Tomorrow is another day.", "Look at you go, excellent job!", "Way to go!" };
    static private String[] eveningMax = { "Woop woop! Wonderful job.", "You are doing fantastic. Way to go!", "I'm as exhausted as you are! Well done.",
            "Phew. Nice work, knew you had it in you.", "Do you crush all your goals like this? Kudos!", "You sure stepped it up!" };

    /**
     * Summary tables use their own bands: 3000–6999, 7000–9999 and 10000 or more.
     */
    static private String[] summary7000 = { "Nice Job.", "Woop woop!", "Wonderful job.", "Way to go.", "Every step counts." };
    static private String[] summary10000 = { "Almost cracked 10K!", "Nice Job.", "Woop woop!", "Wonderful job.", "Way to go.", "Excellent. Nicely done.",
            "All that and a bag of chips.", "All that and a bag of Fritos.", "Awesome sauce.", "Bomb diggity.", "You da bomb.",
            "Way to kick it in the pants.", "Dialed. Nicely done." };
    static private String[] summaryMax = { "Great job.", "Sweet.", "Awesome.", "Amazing.", "Hardcore.", "Step Party!", "Off the hook.", "Like a trooper. Well done.",
            "Redonculous. You rock." };

    /**
     * Bands are upper-inclusive: 0–1000, 1001–3000, 3001–6000, 6001–8000, 8001–10000, 10001–12000,
     * then above 12000. Negative counts fall into the first band. Example: 10000 steps picks
     * morning10000, while 10001 picks morning12000.
     */
    static private String morningMessageForStepsValue(int stepsValue) {
        String[] selectionArray;
        try {
            if (stepsValue <= 1000) {
                selectionArray = morning1000;
            } else if (stepsValue <= 3000) {
                selectionArray = morning3000;
            } else if (stepsValue <= 6000) {
                selectionArray = morning6000;
            } else if (stepsValue <= 8000) {
                selectionArray = morning8000;
            } else if (stepsValue <= 10000) {
                selectionArray = morning10000;
            } else if (stepsValue <= 12000) {
                selectionArray = morning12000;
            } else {
                selectionArray = morningMax;
            }
        }catch (NumberFormatException e) {
            DebugLog.e(TAG,"number format exception: " + e);
            return "";
        }
        int arrayLength = selectionArray.length;
        // nextInt(n) returns 0 to n-1, so every phrase in the band is equally likely and the index
        // is always in range.
        return selectionArray[new Random().nextInt(arrayLength)];
    }

    /**
     * Same band edges as the morning selector, drawing from the afternoon tables; 7500 steps at
     * 14:00 picks afternoon8000.
     */
    static private String afternoonMessageForStepsValue(int stepsValue) {
        String[] selectionArray;
        try {
            if (stepsValue <= 1000) {
                selectionArray = afternoon1000;
            } else if (stepsValue <= 3000) {
                selectionArray = afternoon3000;
            } else if (stepsValue <= 6000) {
                selectionArray = afternoon6000;
            } else if (stepsValue <= 8000) {
                selectionArray = afternoon8000;
            } else if (stepsValue <= 10000) {
                selectionArray = afternoon10000;
            } else if (stepsValue <= 12000) {
                selectionArray = afternoon12000;
            } else {
                selectionArray = afternoonMax;
            }
        }catch (NumberFormatException e) {
            DebugLog.e(TAG,"number format exception: " + e);
            return "";
        }
        int arrayLength = selectionArray.length;
        // A fresh Random is created on each call, so repeated calls can return the same phrase
        // twice in a row.
        return selectionArray[new Random().nextInt(arrayLength)];
    }

    /**
     * Same band edges again, over the evening tables, used for hours 20–22.
     */
    static private String eveningMessageForStepsValue(int stepsValue) {
        String[] selectionArray;
        try {
            if (stepsValue <= 1000) {
                selectionArray = evening1000;
            } else if (stepsValue <= 3000) {
                selectionArray = evening3000;
            } else if (stepsValue <= 6000) {
                selectionArray = evening6000;
            } else if (stepsValue <= 8000) {
                selectionArray = evening8000;
            } else if (stepsValue <= 10000) {
                selectionArray = evening10000;
            } else if (stepsValue <= 12000) {
                selectionArray = evening12000;
            } else {
                selectionArray = eveningMax;
            }
        }catch (NumberFormatException e) {
            DebugLog.e(TAG,"number format exception: " + e);
            return "";
        }
        int arrayLength = selectionArray.length;
        // The index comes from the length of the chosen evening table, so tables of different
        // sizes need no other change here.
        return selectionArray[new Random().nextInt(arrayLength)];
    }

    /**
     * Returns null for fewer than 3000 steps, and otherwise one random phrase from the matching
     * summary band.
     */
    static private String summaryMessageForStepsValue(int stepsValue) {
        if (stepsValue < 3000) {
            // too few steps for a cheer; caller uses the plain summary
            return null;
        }
        String[] selectionArray;
        try {
            // Bounds here are exclusive, unlike the other selectors: exactly 7000 steps picks
            // summary10000, and exactly 10000 picks summaryMax.
            if (stepsValue < 7000) {
                selectionArray = summary7000;
            } else if (stepsValue < 10000) {
                selectionArray = summary10000;
            } else {
                selectionArray = summaryMax;
            }
        }catch (NumberFormatException e) {
            DebugLog.e(TAG,"number format exception: " + e);
            return "";
        }
        int arrayLength = selectionArray.length;
        // The phrase goes before the "Yesterday:" statistics in the caller, so it reads as the
        // opening of the summary.
        return selectionArray[new Random().nextInt(arrayLength)];
    }
}
