package com.fendenex.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Utility class to generate Date Strings and format them
 */

public class DateTimeUtils {
    /**
     * The X pattern letter parses an ISO 8601 zone, either "Z" or a numeric offset.
     */
    public static final String ISO_8601_YEAR_TO_SECONDS_TZ = "yyyy-MM-dd'T'HH:mm:ssX";
    public static final String ISO_8601_YEAR_TO_MILLISECONDS_TZ = "yyyy-MM-dd'T'HH:mm:ss.SSSX";

    /**
     * Dates as the station shows them, for example "31-Jan-12 8:30 AM UTC".
     */
    private static final String NIAGARA_DISPLAY_DATE_FORMAT = "dd-MMM-yy h:mm a z";
    private static final String GUI_DISPLAY_DATE_TO_SECONDS_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String SUPPORTED_ISO_8601_DATE_FORMATS[] = {
            ISO_8601_YEAR_TO_SECONDS_TZ,
            ISO_8601_YEAR_TO_MILLISECONDS_TZ
    };

    /**
     * @brief converts the @c Date into ISO 8601 format. For example "2012-01-31T08:30:00Z"
     * @param date the Date data object
     * @return the timestamp string
     */

    public synchronized static String getIso8601TimeStamp(Date date) {

        // A null date yields null rather than a string.
        String iso8601String = null;

        if (date != null) {
            iso8601String = getIso8601TimeStamp(date.getTime());
        }

        return iso8601String;
    }

    /**
     * @brief converts the number of milliseconds into ISO 8601 format string. For example "2012-01-31T08:30:00Z"
     * @param milliseconds the numbers of millis since 1970 January 1 start of epoch
     * @return the timestamp string
     */

    public synchronized static String getIso8601TimeStamp(long milliseconds) {
        final TimeZone tz = TimeZone.getTimeZone("UTC");
        // The literal 'Z' is correct only because the zone below is UTC. Milliseconds are dropped,
        // so 1500 gives "1970-01-01T00:00:01Z".
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        formatter.setTimeZone(tz);

        return formatter.format(new Date(milliseconds));
    }

    /**
     * @brief get the time in minutes, seconds format
     * @param milliseconds a time quantity in milliseconds
     * @return the formatted time string
     */

    public static String getTimeInMinsSecs(final long milliseconds) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        // Seconds left over after whole minutes, so 125000 ms gives "2 min, 5 sec". Sub-second
        // parts are truncated.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds));

        return String.format("%d min, %d sec", minutes, seconds);
    }

    /**
     * @brief creates an instance of the @c Date based on the passed String in ISO 8601 format. For example "2012-01-31T08:30:00Z"
     * @param iso8601String the ISO 8601 date string
     * @return the date instance or null if invalid String
     */

    public synchronized static Date getDateFromIso8601String(String iso8601String) {
        Date result = null;

        final TimeZone tz = TimeZone.getTimeZone("UTC");

        if(iso8601String != null) {
            // Every format is tried in order. A later successful parse replaces an earlier result,
            // and a failed one keeps it. Null input or no match gives null.
            for (String format : SUPPORTED_ISO_8601_DATE_FORMATS) {
                final SimpleDateFormat formatter = new SimpleDateFormat(format);
                formatter.setTimeZone(tz);
                try {
                    result = formatter.parse(iso8601String);
                } catch (ParseException e) {
                    // keep any result from a previously matching format
                }
            }
        }

        return result;
    }

    /**
     * @brief formats a time as the GUI shows it to the second, in the server's time zone. For example "2012-01-31 08:30:00"
     * @param milliseconds the numbers of millis since 1970 January 1 start of epoch
     * @return the formatted date string
     */
    public static String getGuiDisplayDateToSeconds(long milliseconds) {
        return new SimpleDateFormat(GUI_DISPLAY_DATE_TO_SECONDS_FORMAT, Locale.US).format(new Date(milliseconds));
    }

    /**
     * @brief formats a date as the station shows it, to the minute. For example "31-Jan-12 8:30 AM UTC"
     * @param date the Date data object
     * @return the formatted date string, or null for a null date
     */
    public static String getNiagaraDisplayDate(Date date) {
        return date == null ? null : new SimpleDateFormat(NIAGARA_DISPLAY_DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * @brief parses a date as the station shows it. For example "31-Jan-12 8:30 AM UTC"
     * @param displayDate the date string
     * @return the date, or null if the string is null or not in that form
     */
    public static Date getDateFromNiagaraDisplayDate(String displayDate) {
        Date result = null;
        if (displayDate != null) {
            try {
                result = new SimpleDateFormat(NIAGARA_DISPLAY_DATE_FORMAT, Locale.US).parse(displayDate);
            } catch (ParseException e) {
                // not a station display date
            }
        }
        return result;
    }
}
