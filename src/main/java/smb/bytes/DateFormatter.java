package smb.bytes;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as "yyyy-MM-dd HH:mm:ss", and times of day after the phone's 12/24-hour setting.
 */
public class DateFormatter {
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** Returns null for text that is not in the pattern. */
    public static Date parse(String text) {
        try {
            // A new formatter on each call, so no SimpleDateFormat is shared between threads.
            // parse(String) reads from the start and ignores trailing text.
            return new SimpleDateFormat(PATTERN, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String format(Date date) {
        return new SimpleDateFormat(PATTERN, Locale.US).format(date);
    }

    /** The date in the pattern, its time after the phone's setting. */
    public static String format(Context context, Date date) {
        Calendar c = Calendar.getInstance();
        // The date and the hour and minute all come from the default time zone.
        c.setTime(date);
        return new SimpleDateFormat("yyyy-MM-dd ", Locale.US).format(date)
                + format(context, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** "13:05" on a 24-hour phone, "1:05 PM" on a 12-hour one. */
    public static String format(Context context, int hour, int minute) {
        if (android.text.format.DateFormat.is24HourFormat(context)) {
            // Both parts are zero-padded: 7 and 5 give "07:05".
            return String.format(Locale.US, "%02d:%02d", hour, minute);
        }
        // 0 and 12 both show as 12: hour 0 gives "12:05 AM", and hour 12 gives "12:05 PM".
        int h = hour % 12 == 0 ? 12 : hour % 12;
        return String.format(Locale.US, "%d:%02d %s", h, minute, hour < 12 ? "AM" : "PM");
    }

    public static String formatTime(Context context, int hour, int minute) {
        // Same as format(context, hour, minute).
        return format(context, hour, minute);
    }
}
