/*
 * Builds non-cancellable horizontal progress dialogs and closes them again. make only configures a
 * dialog, show builds and displays one, and cancel is the matching close. cancel tolerates null or
 * already closed dialogs, so any cleanup path can call it.
 */
package io.utk.util;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

/**
 * Progress dialogs that cannot be cancelled by the user and can show a bar (callers hand them to
 * Ion, which sets the progress).
 */
public class ProgressDialogUtils
{
    /**
     * A dialog with the message, not shown yet; indeterminate until the caller sets progress.
     */
    public static ProgressDialog make(Context context, String message)
    {
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(true);
        // Neither back nor a touch outside closes the dialog, so only the code can end it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(message);
        return dialog;
    }

    public static ProgressDialog make(Context context, @StringRes int message)
    {
        return make(context, context.getString(message));
    }

    public static ProgressDialog show(Context context, String message)
    {
        final ProgressDialog dialog = make(context, message);
        dialog.show();
        return dialog;
    }

    public static ProgressDialog show(Context context, @StringRes int message)
    {
        return show(context, context.getString(message));
    }

    /**
     * Cancels the dialog if it is showing; null and dialogs of a closed window are ignored.
     */
    public static void cancel(@Nullable ProgressDialog dialog)
    {
        if (dialog == null || !dialog.isShowing())
        {
            return;
        }
        try
        {
            // cancel rather than dismiss, so a cancel listener set by the caller also runs before
            // the dialog goes away.
            dialog.cancel();
        }
        catch (final IllegalArgumentException e)
        {
            LogUtils.log(ProgressDialogUtils.class, "Dialog was no longer attached", e);
        }
    }
}
