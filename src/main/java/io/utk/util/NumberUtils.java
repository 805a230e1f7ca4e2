/*
 * Stateless helpers for parsing and formatting numbers and times; the only shared state is the one
 * Random used by randInt. The lenient parsers return a default instead of throwing, so raw text
 * can be passed in without a try block.
 */
package io.utk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Number parsing and formatting shared by the whole app.
 */
public class NumberUtils
{
    private static final Random RANDOM = new Random();

    /**
     * The service sends times as "yyyy-MM-dd HH:mm:ss" in UTC. An empty or unreadable value gives 0.
     */
    public static long getMillisecondsFromTimestamp(String timestamp)
    {
        if (timestamp == null || timestamp.trim().isEmpty())
        {
            return 0;
        }
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Parsing in UTC gives epoch milliseconds that do not depend on the device's time zone.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try
        {
            return format.parse(timestamp.trim()).getTime();
        }
        catch (ParseException e)
        {
            LogUtils.log(NumberUtils.class, "Unreadable timestamp: " + timestamp);
            return 0;
        }
    }

    /**
     * 999 stays "999", 1234 becomes "1.2k", 2500000 "2.5M".
     */
    public static String getHumanReadableCount(long count)
    {
        if (count < 1000)
        {
            return String.valueOf(count);
        }
        // exp counts whole steps of a thousand. For 1234, log(1234)/log(1000) is about 1.03, so
        // exp is 1, 1.234 prints as "1.2", and charAt(0) gives 'k'. Values below 1000, negatives
        // included, already took the early return.
        final int exp = (int) (Math.log(count) / Math.log(1000));
        return String.format(Locale.US, "%.1f%c", count / Math.pow(1000, exp), "kMGTPE".charAt(exp - 1));
    }

    public static String getHumanReadableCount(int count)
    {
        return getHumanReadableCount((long) count);
    }

    /**
     * si: units of 1000 (kB, MB), else of 1024 (KiB, MiB).
     */
    public static String getHumanReadableByteCount(long bytes, boolean si)
    {
        final int unit = si ? 1000 : 1024;
        if (bytes < unit)
        {
            return bytes + " B";
        }
        // The same steps with the chosen unit: 1536 in binary units gives exp 1, the value 1.5 and
        // the prefix "Ki", so "1.5 KiB".
        final int exp = (int) (Math.log(bytes) / Math.log(unit));
        final String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    public static boolean isInteger(String s)
    {
        try
        {
            Integer.parseInt(s.trim());
            return true;
        }
        catch (NumberFormatException | NullPointerException e)
        {
            return false;
        }
    }

    public static boolean isLong(String s)
    {
        try
        {
            Long.parseLong(s.trim());
            return true;
        }
        catch (NumberFormatException | NullPointerException e)
        {
            return false;
        }
    }

    public static boolean isPower2(int n)
    {
        // n & (n - 1) clears the lowest set bit, so it is 0 only when exactly one bit is set: 8 &
        // 7 is 0, while 12 & 11 is 8.
        return n > 0 && (n & (n - 1)) == 0;
    }

    /**
     * A random number between min and max, both included.
     */
    public static int randInt(int min, int max)
    {
        // max must not be below min, since nextInt needs a positive bound. randInt(1, 6) calls
        // nextInt(6) for 0..5 and adds 1.
        return RANDOM.nextInt(max - min + 1) + min;
    }

    /**
     * Lenient: anything that is no whole number gives 0.
     */
    public static int parseInt(String s)
    {
        return isInteger(s) ? Integer.parseInt(s.trim()) : 0;
    }
}
