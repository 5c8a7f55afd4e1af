/*
 * Checks a day/month/year string such as "31/12/1999" in two stages. First the regular expression
 * fixes the shape and ranges: day 1 to 31, month 1 to 12, year 1900 to 2099, with leading zeros
 * optional on day and month. Then validate rejects day 31 in 30-day months and any day past the
 * end of February, using the Gregorian leap-year rule. Each validate call replaces the matcher
 * field.
 */
package com.elvalio.app.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateValidator {

    /**
     * Group 1 is the day, group 2 the month and group 3 the four-digit year; group 4 only captures
     * the century digits 19 or 20.
     */
    private static final String DATE_PATTERN =
            "(0?[1-9]|[12][0-9]|3[01])/(0?[1-9]|1[012])/((19|20)\\d\\d)";

    private Pattern pattern;
    private Matcher matcher;

    public DateValidator() {
        pattern = Pattern.compile(DATE_PATTERN);
    }


    /**
     * Validate date format with regular expression
     *
     * @param date date address for validation
     * @return true valid date fromat, false invalid date format
     *
     * Check DATE_PATTERN for accepted formats for date
     */
    public boolean validate(final String date) {
        matcher = pattern.matcher(date);

        if (matcher.matches()) {
            // reset rewinds the matcher after matches() and find() searches again from the start,
            // so the groups below come from that search of the already fully matched string.
            matcher.reset();
            if (matcher.find()) {
                String day = matcher.group(1);
                String month = matcher.group(2);
                int year = Integer.parseInt(matcher.group(3));

                // Day and month are compared as text, so padded and unpadded months are both
                // listed; "31/04/2021" and "31/4/2021" both fail.
                if (day.equals("31") &&
                        (month.equals("4") || month.equals("6") || month.equals("9") || month.equals("11") || month.equals("04")
                                || month.equals("06") || month.equals("09"))) {
                    return false; // only 1,3,5,7,8,10,12 has 31 days
                } else if (month.equals("2") || month.equals("02")) {
                    //leap year
                    if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
                        // In leap years, February accepts day 29, so "29/02/2024"
                        // passes.
                        if (day.equals("30") || day.equals("31")) {
                            return false;
                        } else {
                            return true;
                        }
                    } else {
                        // Non-leap February: 2100 is divisible by 100 but not by 400, so
                        // "29/02/2100" is rejected, while "29/02/2000" passes above.
                        if (day.equals("29") || day.equals("30") || day.equals("31")) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
