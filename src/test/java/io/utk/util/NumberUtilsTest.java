/*
 * Checks NumberUtils' parsing and formatting helpers: server timestamps to milliseconds, short
 * labels for counts and byte sizes, and whole-number checks, each with its value for bad input.
 */
package io.utk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumberUtilsTest
{
    @Test
    public void parsesServerTimestampsAndGivesZeroForEmptyOrBadInput()
    {
        // A day is 86,400,000 ms and 01:02:03 is 3,723,000 ms, so the parsed time must come out
        // with no zone offset.
        assertEquals(86_400_000L + 3_723_000L, NumberUtils.getMillisecondsFromTimestamp("1970-01-02 01:02:03"));
        // Empty, null and unparseable text all give 0 rather than an exception.
        assertEquals(0, NumberUtils.getMillisecondsFromTimestamp(""));
        assertEquals(0, NumberUtils.getMillisecondsFromTimestamp(null));
        assertEquals(0, NumberUtils.getMillisecondsFromTimestamp("yesterday"));
    }

    @Test
    public void formatsCountsAndByteCounts()
    {
        assertEquals("999", NumberUtils.getHumanReadableCount(999));
        // Counts of a thousand and up get one decimal and a k or M suffix: 1234 gives 1.2k.
        assertEquals("1.2k", NumberUtils.getHumanReadableCount(1234));
        assertEquals("2.5M", NumberUtils.getHumanReadableCount(2_500_000));
        assertEquals("512 B", NumberUtils.getHumanReadableByteCount(512, true));
        // true divides by 1000 with units like MB, false by 1024 with units like KiB; below one
        // unit, plain bytes are shown, as with 512 B.
        assertEquals("1.5 MB", NumberUtils.getHumanReadableByteCount(1_500_000, true));
        assertEquals("1.0 KiB", NumberUtils.getHumanReadableByteCount(1024, false));
    }

    @Test
    public void checksWholeNumbers()
    {
        // isInteger trims spaces and refuses decimals; it also refuses 3,000,000,000, which is
        // beyond int range but which isLong accepts.
        assertTrue(NumberUtils.isInteger(" 42 "));
        assertFalse(NumberUtils.isInteger(null));
        assertFalse(NumberUtils.isInteger("4.2"));
        assertFalse(NumberUtils.isInteger("3000000000"));
        assertTrue(NumberUtils.isLong("3000000000"));
        assertFalse(NumberUtils.isLong("abc"));
        // Text that is not a number parses as 0.
        assertEquals(0, NumberUtils.parseInt("ten"));
        assertTrue(NumberUtils.isPower2(64));
        assertFalse(NumberUtils.isPower2(48));
        // 0 does not count as a power of two.
        assertFalse(NumberUtils.isPower2(0));
    }
}
