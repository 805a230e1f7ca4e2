/*
 * Keeps a launch count and the time of the first counted launch in its own preferences file,
 * separate from the default one. init updates both on every start and shows the prompt once the
 * count and the elapsed time both reach their thresholds. The prompt's buttons then either reset
 * the pair or set the done flag, which stops all further counting.
 */
package io.utk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user, once the app has been started often enough over a few days, to rate it in the
 * store. "Later" starts the count again; "Rate" and "No, thanks" end the asking.
 */
public class RateUtils
{
    static final String PREFS = "util_rate";
    static final String KEY_LAUNCHES = "launches";
    static final String KEY_FIRST_LAUNCH = "first_launch";
    static final String KEY_DONE = "done";

    static final int LAUNCHES_UNTIL_PROMPT = 7;
    static final long DAYS_UNTIL_PROMPT = 3;

    /**
     * Counts this start and shows the prompt when it is due. Call once per start of the activity.
     */
    public static void init(final Activity activity)
    {
        if (activity == null)
        {
            return;
        }
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONE, false))
        {
            return;
        }
        final long now = System.currentTimeMillis();
        // On the first counted start no time is stored yet, so now is used and written. Later
        // starts keep that first time.
        final long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, now);
        final int launches = prefs.getInt(KEY_LAUNCHES, 0) + 1;
        // Written before the threshold check, so every start is counted even when no dialog
        // appears.
        prefs.edit().putInt(KEY_LAUNCHES, launches).putLong(KEY_FIRST_LAUNCH, firstLaunch).apply();

        // Both thresholds must hold. A 7th start on day 1 shows nothing, but a start with at least
        // 7 counted and 3 days (259,200,000 ms) passed does.
        if (launches >= LAUNCHES_UNTIL_PROMPT && now - firstLaunch >= DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000)
        {
            showPrompt(activity, prefs);
        }
    }

    private static void showPrompt(final Activity activity, final SharedPreferences prefs)
    {
        // No dialog is shown for an activity that is already finishing, since it could no longer
        // hold the window.
        if (activity.isFinishing())
        {
            return;
        }
        // Closing the dialog without a button writes nothing, so the count stays past the
        // threshold and the prompt comes again on the next start.
        new AlertDialog.Builder(activity)
                .setTitle(io.utk.android.R.string.util_rate_title)
                .setMessage(io.utk.android.R.string.util_rate_body)
                .setPositiveButton(io.utk.android.R.string.util_rate_now, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The flag is set before the store is opened, so the asking ends even when
                        // no app can open the page.
                        prefs.edit().putBoolean(KEY_DONE, true).apply();
                        openStorePage(activity);
                    }
                })
                .setNeutralButton(io.utk.android.R.string.util_rate_later, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        prefs.edit().putInt(KEY_LAUNCHES, 0).putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).apply();
                    }
                })
                .setNegativeButton(io.utk.android.R.string.util_rate_never, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        prefs.edit().putBoolean(KEY_DONE, true).apply();
                    }
                })
                .show();
    }

    private static void openStorePage(Activity activity)
    {
        final String packageName = activity.getPackageName();
        try
        {
            // The store app's own scheme is tried first. If no app handles it, the web page is
            // tried in a browser, and if nothing handles either, only a log line is written.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        }
        catch (final ActivityNotFoundException e)
        {
            try
            {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
            catch (final ActivityNotFoundException e2)
            {
                LogUtils.log(RateUtils.class, "No app to open the store page", e2);
            }
        }
    }
}
