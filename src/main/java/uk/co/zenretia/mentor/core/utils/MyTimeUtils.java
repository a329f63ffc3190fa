/*
 * Turns epoch milliseconds into text in two ways: a UTC timestamp with millisecond precision, and
 * a phrase relative to the current time.
 */
package uk.co.zenretia.mentor.core.utils;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time formats: the UTC ISO-8601 timestamps of xAPI statements, and "time ago" texts.
 */
public class MyTimeUtils {
    public static String getGMTTimeString(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        // The literal 'Z' in the pattern is correct only because the zone is set to UTC here.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    public static String getTimeAgoString(long millis) {
        return DateUtils.getRelativeTimeSpanString(
                millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
