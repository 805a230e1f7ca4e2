/*
 * Looks up installed packages through the PackageManager. It reports whether a package is
 * installed, its version code, and whether its signing certificates match known fingerprints, and
 * it starts its launcher activity. Every lookup goes through getPackageInfo, which turns a missing
 * package or a null context into null. The callers read that null as not installed, as version 0
 * or, for signatures, as valid. Fingerprints come from string array resources and are compared
 * with the SHA-256 digests that sha256 makes.
 */
package io.utk.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import androidx.annotation.ArrayRes;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import io.utk.android.R;

/**
 * Facts about installed apps (this one, the game and its launchers) and launching them.
 */
public class AppUtils
{
    /**
     * Package names used by the installed and signature checks below.
     */
    public static final String PACKAGE_MINECRAFT_PE = "com.mojang.minecraftpe";
    public static final String PACKAGE_BLOCKLAUNCHER_FREE = "net.zhuoweizhang.mcpelauncher";
    public static final String PACKAGE_BLOCKLAUNCHER_PRO = "net.zhuoweizhang.mcpelauncher.pro";
    public static final String PACKAGE_MCPE_MASTER = "com.groundhog.mcpemaster";
    public static final String PACKAGE_YOUTUBE = "com.google.android.youtube";

    public static boolean isInstalled(Context context, String packageName)
    {
        return getPackageInfo(context, packageName, 0) != null;
    }

    /**
     * The installed version code of the package, 0 when it is not installed.
     */
    public static int getVersionCode(Context context, String packageName)
    {
        final PackageInfo info = getPackageInfo(context, packageName, 0);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Starts the package's launcher activity; does nothing when it has none.
     */
    public static void open(Context context, String packageName)
    {
        if (context == null)
        {
            return;
        }
        // This is null when the package is missing or has no launcher activity.
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null)
        {
            LogUtils.log(AppUtils.class, "No launcher activity for " + packageName);
            return;
        }
        // Starting an activity from a context that is not an activity needs a new task, or
        // startActivity throws.
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // If no activity answers the intent, the failure is only logged, never thrown to the
        // caller.
        try
        {
            context.startActivity(intent);
        }
        catch (final ActivityNotFoundException e)
        {
            LogUtils.log(AppUtils.class, "Could not open " + packageName, e);
        }
    }

    public static boolean isMinecraftPEInstalled(Context context)
    {
        return isInstalled(context, PACKAGE_MINECRAFT_PE);
    }

    /**
     * True when the free or the pro launcher is installed.
     */
    public static boolean isBlockLauncherInstalled(Context context)
    {
        return isInstalled(context, PACKAGE_BLOCKLAUNCHER_FREE) || isInstalled(context, PACKAGE_BLOCKLAUNCHER_PRO);
    }

    public static boolean isMCPEMasterInstalled(Context context)
    {
        return isInstalled(context, PACKAGE_MCPE_MASTER);
    }

    public static boolean isYouTubeInstalled(Context context)
    {
        return isInstalled(context, PACKAGE_YOUTUBE);
    }

    /**
     * Whether this app is signed with one of the certificates in R.array.util_certificates_utk.
     */
    public static boolean isUTKValid(Context context)
    {
        return isSignedWith(context, context.getPackageName(), R.array.util_certificates_utk);
    }

    public static boolean isMinecraftValid(Context context)
    {
        return isSignedWith(context, PACKAGE_MINECRAFT_PE, R.array.util_certificates_minecraft);
    }

    public static boolean isBlockLauncherFreeValid(Context context)
    {
        // Both launcher editions share one fingerprint list.
        return isSignedWith(context, PACKAGE_BLOCKLAUNCHER_FREE, R.array.util_certificates_blocklauncher);
    }

    public static boolean isBlockLauncherProValid(Context context)
    {
        return isSignedWith(context, PACKAGE_BLOCKLAUNCHER_PRO, R.array.util_certificates_blocklauncher);
    }

    /**
     * A package that is not installed counts as valid (nothing false is there); an installed one
     * is valid when every signing certificate's SHA-256 fingerprint is in the array (hex, colons
     * and case ignored). An empty array makes every installed package invalid.
     */
    static boolean isSignedWith(Context context, String packageName, @ArrayRes int fingerprints)
    {
        // GET_SIGNATURES fills info.signatures with the certificates that the package was signed
        // with.
        final PackageInfo info = getPackageInfo(context, packageName, PackageManager.GET_SIGNATURES);
        if (info == null)
        {
            return true;
        }
        // An installed package with no certificates cannot be matched, so it is invalid.
        if (info.signatures == null || info.signatures.length == 0)
        {
            return false;
        }
        // Every certificate must match some entry, and the loop fails on the first certificate
        // that matches none. Each entry loses its colons and surrounding spaces and is compared
        // without case, so "AB:CD" matches "abcd".
        final String[] known = context.getResources().getStringArray(fingerprints);
        for (final Signature signature : info.signatures)
        {
            final String fingerprint = sha256(signature.toByteArray());
            boolean found = false;
            for (final String k : known)
            {
                if (k.replace(":", "").trim().equalsIgnoreCase(fingerprint))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                return false;
            }
        }
        return true;
    }

    private static String sha256(byte[] bytes)
    {
        try
        {
            final StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64
            // characters without separators; for example, byte -1 gives "ff".
            for (final byte b : MessageDigest.getInstance("SHA-256").digest(bytes))
            {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        }
        catch (final NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-256, so this is not expected, and it is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static PackageInfo getPackageInfo(Context context, String packageName, int flags)
    {
        if (context == null)
        {
            return null;
        }
        try
        {
            // NameNotFoundException means the package is not installed, and it is turned into null
            // for the callers.
            return context.getPackageManager().getPackageInfo(packageName, flags);
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }
}
