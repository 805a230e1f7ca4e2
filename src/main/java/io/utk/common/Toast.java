/*
 * Forwards to android.widget.Toast without showing anything, so callers still call show on the
 * toast returned.
 */
package io.utk.common;

import android.content.Context;

import androidx.annotation.StringRes;

/**
 * The app's entry point for toasts; the constants let callers name a duration with this import
 * alone.
 */
public final class Toast {
    public static final int LENGTH_SHORT = android.widget.Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = android.widget.Toast.LENGTH_LONG;

    private Toast() {
    }

    public static android.widget.Toast makeText(Context context, CharSequence text, int duration) {
        return android.widget.Toast.makeText(context, text, duration);
    }

    /**
     * The platform resolves the string resource, so an id that names no string throws
     * Resources.NotFoundException.
     */
    public static android.widget.Toast makeText(Context context, @StringRes int resId, int duration) {
        return android.widget.Toast.makeText(context, resId, duration);
    }
}
