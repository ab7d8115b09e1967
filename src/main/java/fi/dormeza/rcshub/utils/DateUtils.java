package fi.dormeza.rcshub.utils;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date helpers for message headers. Not android.text.format.DateUtils.
 */
public class DateUtils {

    /**
     * ISO 8601 / RFC 3339 date-time as in CPIM and IMDN "DateTime" headers, for example
     * "2014-03-21T10:15:30Z", "2014-03-21T10:15:30.250+02:00" or "2014-03-21T10:15:30+0200".
     * Without a zone the time is UTC.
     */
    private static final Pattern DATE_TIME = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})[Tt ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?"
            + "\\s*(?:([Zz])|([+-])(\\d{2}):?(\\d{2})?)?");

    /**
     * Returns the epoch milliseconds of a date-time header value. Surrounding white space (also
     * a trailing CR) is ignored. Throws IllegalArgumentException for any other text.
     */
    public static long decodeDate(String date) {
        if (date == null) {
            throw new IllegalArgumentException("No date");
        }
        Matcher m = DATE_TIME.matcher(date.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Bad date: " + date);
        }
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                Integer.parseInt(m.group(5)), (m.group(6) != null) ? Integer.parseInt(m.group(6)) : 0);
        long time = c.getTimeInMillis();
        if (m.group(7) != null) {
            // Fraction of a second: only the first three digits count
            String ms = (m.group(7) + "00").substring(0, 3);
            time += Integer.parseInt(ms);
        }
        if (m.group(9) != null) {
            int offset = Integer.parseInt(m.group(10)) * 60
                    + ((m.group(11) != null) ? Integer.parseInt(m.group(11)) : 0);
            if ("+".equals(m.group(9))) {
                time -= offset * 60000L;
            } else {
                time += offset * 60000L;
            }
        }
        return time;
    }
}
