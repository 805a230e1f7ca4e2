/*
 * Converts between an Android Bundle and the job library's PersistableBundleCompat in both
 * directions. Only String, Integer and Long values are copied into the compat bundle; other types
 * are logged and skipped. toBundle has no type information, so it recovers each value's type by
 * reading it with two different defaults.
 */
package io.utk.util;

import android.os.Bundle;

import com.evernote.android.job.util.support.PersistableBundleCompat;

import hugo.weaving.DebugLog;

public class BundleUtils
{
    @DebugLog
    public static PersistableBundleCompat toPersistableBundleCompat(Bundle bundle)
    {
        PersistableBundleCompat compat = new PersistableBundleCompat();
        for (final String key : bundle.keySet())
        {
            try
            {
                final Object value = bundle.get(key);
                if (value instanceof String)
                {
                    compat.putString(key, (String) value);
                }
                else if (value instanceof Integer)
                {
                    compat.putInt(key, (Integer) value);
                }
                else if (value instanceof Long)
                {
                    compat.putLong(key, (Long) value);
                }
                else
                {
                    // A null value also reaches this branch, where getClass throws; the catch
                    // below then logs the key as failed.
                    final String className = value.getClass().getCanonicalName();
                    LogUtils.log(BundleUtils.class, "Can't add invalid type " + className);
                }
            }
            catch (final Exception e)
            {
                LogUtils.log(BundleUtils.class, "Failed to add/map " + key);
            }
        }
        return compat;
    }

    /**
     * Integer and Long entries are read back with their original types; every other value is read
     * back as a String with an empty default.
     */
    @DebugLog
    public static Bundle toBundle(PersistableBundleCompat bundleCompat)
    {
        Bundle bundle = new Bundle();
        for (final String key : bundleCompat.keySet())
        {
            // If both reads agree despite the defaults 0 and 1, the stored value was returned
            // rather than a default. For example, an int 5 reads as 5 both times, while a non-int
            // entry reads as 0 and then 1 and falls through.
            if (bundleCompat.getInt(key, 0) == bundleCompat.getInt(key, 1))
            {
                bundle.putInt(key, bundleCompat.getInt(key, 0));
            }
            else if (bundleCompat.getLong(key, 0L) == bundleCompat.getLong(key, 1L))
            {
                bundle.putLong(key, bundleCompat.getLong(key, 0L));
            }
            else
            {
                bundle.putString(key, bundleCompat.getString(key, ""));
            }
        }
        return bundle;
    }
}
