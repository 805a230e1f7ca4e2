/*
 * Thin wrappers over android.util.Log. The Class overloads turn the class into its simple name as
 * the tag and pass on to the String overloads, which do the writing.
 */
package io.utk.util;

import android.util.Log;

/**
 * Logging under the caller's class name (or a given tag); logv logs at verbose level.
 */
public class LogUtils
{
    public static void log(Class<?> cls, String message)
    {
        log(tag(cls), message, null);
    }

    public static void log(Class<?> cls, String message, Throwable throwable)
    {
        log(tag(cls), message, throwable);
    }

    public static void logv(Class<?> cls, String message)
    {
        logv(tag(cls), message);
    }

    public static void log(String tag, String message)
    {
        log(tag, message, null);
    }

    public static void log(String tag, String message, Throwable throwable)
    {
        // String.valueOf turns a null message into "null", so Log is never handed a null message.
        Log.d(tag, String.valueOf(message), throwable);
    }

    public static void logv(String tag, String message)
    {
        Log.v(tag, String.valueOf(message));
    }

    private static String tag(Class<?> cls)
    {
        // A null class falls back to the tag "UTK".
        return cls == null ? "UTK" : cls.getSimpleName();
    }
}
