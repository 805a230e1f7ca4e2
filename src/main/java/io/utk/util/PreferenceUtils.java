/*
 * Thin wrappers over the default shared preferences. The save methods commit synchronously and
 * ignore the result. The saveInBackground ones use apply, which updates memory at once but writes
 * to disk later. The readers fall back to defaults when a key is missing.
 */
package io.utk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default shared preferences, the store that the settings screen uses too.
 */
public class PreferenceUtils
{
    private static SharedPreferences prefs(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void save(Context context, String key, String value)
    {
        // commit blocks the calling thread until the file is written.
        prefs(context).edit().putString(key, value).commit();
    }

    public static void save(Context context, String key, boolean value)
    {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static void save(Context context, String key, int value)
    {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static void saveInBackground(Context context, String key, int value)
    {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void saveInBackground(Context context, String key, String value)
    {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getSavedBoolean(Context context, String key)
    {
        return getSavedBoolean(context, key, false);
    }

    public static boolean getSavedBoolean(Context context, String key, boolean defaultValue)
    {
        return prefs(context).getBoolean(key, defaultValue);
    }

    /**
     * A list preference stores its value as a String: such a value is read as a number.
     */
    public static int getSavedInt(Context context, String key, int defaultValue)
    {
        // getAll is used instead of getInt because getInt throws ClassCastException on a String
        // value. A value of any other type gives the default. Example: " 5 " gives 5, while "abc"
        // gives the default.
        final Object value = prefs(context).getAll().get(key);
        if (value instanceof Integer)
        {
            return (Integer) value;
        }
        if (value instanceof String && NumberUtils.isInteger((String) value))
        {
            return Integer.parseInt(((String) value).trim());
        }
        return defaultValue;
    }

    /**
     * "" when nothing is saved under the key.
     */
    public static String getSavedString(Context context, String key)
    {
        return prefs(context).getString(key, "");
    }
}
