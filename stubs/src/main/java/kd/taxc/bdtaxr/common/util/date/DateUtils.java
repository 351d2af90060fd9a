// Stand-in for the base tax module's DateUtils: parsing, formatting and month arithmetic of dates.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static final String YYYYMM = "yyyyMM";
    public static final String YYYYMMDD_CHINESE = "yyyy年MM月dd日";

    public static Date getDayLast(Date date) {
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    /** "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"; blank gives null. */
    public static Date stringToDate(String text) {
        return stringToDate2(text, text != null && text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
    }

    public static Date stringToDate2(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** A null date gives "". */
    public static String format(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static Date getFirstDateOfMonth(Date date) {
        Calendar c = startOfDay(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date getLastDateOfMonth(Date date) {
        Calendar c = startOfDay(date);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    public static Date addMonth(Date date, int months) {
        Calendar c = calendar(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    /** "month", "quarter" or "year", by the number of months the period spans. */
    public static String getTaxLimit(Date start, Date end) {
        Calendar s = calendar(start);
        Calendar e = calendar(end);
        int months = (e.get(Calendar.YEAR) - s.get(Calendar.YEAR)) * 12 + e.get(Calendar.MONTH) - s.get(Calendar.MONTH) + 1;
        return months <= 1 ? "month" : months <= 3 ? "quarter" : "year";
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    private static Calendar startOfDay(Date date) {
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
