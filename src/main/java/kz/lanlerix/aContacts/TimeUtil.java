/*
 * Reads the 12/24-hour and date-format preferences into static fields and formats epoch
 * milliseconds with them. initTimeSettings must run before dtStr(long) or dtStrDate, which rely on
 * the static sdf and DT_FORMAT it sets. age counts the whole years from a date up to now.
 */
package kz.lanlerix.aContacts;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class TimeUtil {
    public static final String fmt24 = "HH:mm";
    public static final String fmt12 = "h:mm a";
    public static String DT_FORMAT;
    public static Boolean is12HH;
    public static SimpleDateFormat sdf;

    public static void initTimeSettings(Context context) {
        // 12/24 hour and date formats are taken from the app preferences
        SharedPreferences sp = context.getSharedPreferences("kz.lanlerix.aContacts_preferences", Context.MODE_PRIVATE);
        // A missing preference defaults to 12-hour time.
        is12HH = sp.getBoolean("datetime12hh_pref", true);
        DT_FORMAT = sp.getString("date_format_pref", ContactsPrefs.dtFormatList[0]);
        StringBuilder shortTimeFormat = new StringBuilder();
        if (is12HH) {
            shortTimeFormat.append(fmt12);
        } else {
            shortTimeFormat.append(fmt24);
        }
        // In 12-hour mode the pattern becomes "h:mm a" followed by a space and the chosen date
        // format.
        shortTimeFormat.append(" ").append(DT_FORMAT);

        sdf = new SimpleDateFormat(shortTimeFormat.toString());
    }

    public static String dtStr(long dt) {
        return sdf.format(new Date(dt));
    }

    public static String dtStrDate(long dt) {
        // Builds a new formatter on each call from the date part alone.
        return new SimpleDateFormat(DT_FORMAT).format(new Date(dt));
    }

    public static String dtStr(long dt, SimpleDateFormat sdf) {
        return sdf.format(new Date(dt));
    }

    /**
     * One year is taken off when this year's month and day fall before the birth month and day.
     * With a birthday on the 15th of the sixth month and today the 10th of that month, 34 years
     * later, the result is 33.
     */
    public static int age(long dt) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dt);
        Calendar calCurrent = Calendar.getInstance();
        calCurrent.setTimeInMillis(System.currentTimeMillis());

        int age = calCurrent.get(Calendar.YEAR) - cal.get(Calendar.YEAR);

        if (calCurrent.get(Calendar.MONTH) < cal.get(Calendar.MONTH)) {
            age--;
        } else if (calCurrent.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
                calCurrent.get(Calendar.DAY_OF_MONTH) < cal.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        return age;
    }
}
