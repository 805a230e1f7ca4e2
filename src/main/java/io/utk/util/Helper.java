/*
 * Shared static helpers used across screens. They show error text or server HTML in dialogs, check
 * and clean user input, map URL path segments to content type numbers, and move the soft keyboard.
 * They also cover clipboard and account lookups and build the app's user agent string. The dialog
 * helpers first check for a live Activity and otherwise fall back to logging or a toast. They also
 * catch BadTokenException, because a window can go away between that check and show. Most helpers
 * accept null input and return an empty or neutral value instead of throwing.
 */
package io.utk.util;

import com.wrapp.floatlabelededittext.FloatLabeledEditText;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.BaseFragment;
import io.utk.ui.fragment.WebViewFragment;

/**
 * Small jobs that the whole app shares: error dialogs, input checks, keyboard, clipboard and
 * device facts.
 */
public class Helper
{
    /**
     * Characters that no file system on the device accepts in a name, plus control characters.
     */
    private static final Pattern ILLEGAL_FILE_NAME_CHARS = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");

    /**
     * Matches anything shaped like an opening or closing tag, that is a letter or slash right
     * after "<". So "a < b" stays plain text, while "<b>x</b>" is rendered as HTML.
     */
    private static final Pattern HTML_TAG = Pattern.compile("<[a-zA-Z/][^>]*>");

    /**
     * URL path names of the content types, by type number (1 map ... 7 blog). Index 0 is unused.
     */
    static final String[] CONTENT_TYPE_NAMES = {null, "maps", "mods", "seeds", "servers", "skins", "texturepacks", "blogs"};

    public static void showErrorAlert(Context context, String message)
    {
        // Sends no throwable and no stack trace.
        showErrorAlert(context, message, null, false);
    }

    /**
     * Shows the message in a dialog. A message holding HTML tags is shown as HTML with working
     * links. The throwable is logged; its stack trace is appended when showStackTrace is set. A
     * missing or finishing Activity gets no dialog, only the log line (and a toast for a plain
     * Context, which cannot show dialogs).
     */
    public static void showErrorAlert(Context context, String message, @Nullable Throwable throwable, boolean showStackTrace)
    {
        // The message is logged first, so every call leaves a record even when no dialog can be
        // shown.
        LogUtils.log(Helper.class, "Error: " + message, throwable);
        if (context == null)
        {
            return;
        }
        if (!(context instanceof Activity))
        {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            return;
        }
        final Activity activity = (Activity) context;
        if (activity.isFinishing())
        {
            return;
        }

        final SpannableStringBuilder text = new SpannableStringBuilder();
        final String safeMessage = message == null ? "" : message;
        // Plain text is appended as it is, so characters like "&" are not read as HTML entities
        // unless a tag is present.
        if (HTML_TAG.matcher(safeMessage).find())
        {
            text.append(HtmlCompat.fromHtml(safeMessage, HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
        else
        {
            text.append(safeMessage);
        }
        if (showStackTrace && throwable != null)
        {
            // Log.getStackTraceString gives the full trace text, causes included, under the
            // message after a blank line.
            text.append("\n\n").append(Log.getStackTraceString(throwable));
        }

        try
        {
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.util_error_title)
                    .setMessage(text)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            // The message view exists only after show(), so links are made clickable afterwards;
            // without LinkMovementMethod, links from the HTML would not respond to taps.
            final TextView messageView = dialog.findViewById(android.R.id.message);
            if (messageView != null)
            {
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        catch (final WindowManager.BadTokenException e)
        {
            // This is thrown when the activity's window is already gone, even though the activity
            // was not finishing at the earlier check.
            LogUtils.log(Helper.class, "Could not show the error dialog", e);
        }
    }

    /**
     * Shows an HTML page that the server sent instead of the expected answer, with relative links
     * resolved against the URL that was asked for.
     */
    public static void showErrorPage(Context context, String url, String html)
    {
        // Without a live activity the HTML is only logged.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing())
        {
            LogUtils.log(Helper.class, "Error page from " + url + ": " + html);
            return;
        }
        final WebView webView = new WebView(context);
        // The requested URL serves as the base, so relative links and images in the page resolve
        // against it; the page itself is passed as data, not fetched again.
        webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
        try
        {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.util_error_title)
                    .setView(webView)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        catch (final WindowManager.BadTokenException e)
        {
            LogUtils.log(Helper.class, "Could not show the error page", e);
        }
    }

    /**
     * The array's values as strings, in order; an empty list for a missing array.
     */
    public static ArrayList<String> jsonArrayToArrayList(@Nullable JSONArray array)
    {
        final ArrayList<String> list = new ArrayList<>();
        if (array == null)
        {
            return list;
        }
        for (int i = 0; i < array.length(); i++)
        {
            // optString turns numbers and booleans into their text, so a mixed array still yields
            // one string per element, in index order.
            list.add(array.optString(i));
        }
        return list;
    }

    public static boolean isEmpty(EditText editText)
    {
        // Text that holds only whitespace also counts as empty.
        return editText == null || editText.getText() == null || editText.getText().toString().trim().isEmpty();
    }

    public static boolean isEmpty(FloatLabeledEditText floatLabeledEditText)
    {
        return floatLabeledEditText == null || isEmpty(floatLabeledEditText.getEditText());
    }

    public static boolean isEmpty(TextInputLayout inputLayout)
    {
        return inputLayout == null || isEmpty(inputLayout.getEditText());
    }

    /**
     * True when the text has min to max characters, both included. The text is not trimmed.
     */
    public static boolean checkLength(String text, int min, int max)
    {
        // Example: "abc" with the range 3 to 5 passes, and " ab" also has 3 characters because its
        // leading space counts.
        return text != null && text.length() >= min && text.length() <= max;
    }

    /**
     * Makes a typed name usable as a file name by dropping the characters that file systems
     * refuse. Cleaning a cleaned name changes nothing.
     */
    public static String clean(String name)
    {
        if (name == null)
        {
            return "";
        }
        // Illegal characters are removed, not replaced: "a/b:c" becomes "abc".
        return ILLEGAL_FILE_NAME_CHARS.matcher(name).replaceAll("");
    }

    /**
     * The content type number of a URL path segment ("maps" or "map" is 1 ... "blogs" or "blog"
     * is 7), 0 for anything else.
     */
    public static int getContentTypeFromString(String segment)
    {
        if (TextUtils.isEmpty(segment))
        {
            return 0;
        }
        final String name = segment.toLowerCase(Locale.ROOT);
        // Types start at 1 because index 0 holds no name.
        for (int type = 1; type < CONTENT_TYPE_NAMES.length; type++)
        {
            final String plural = CONTENT_TYPE_NAMES[type];
            // The singular is the plural minus its last letter, so "skin" gives 5 and
            // "texturepack" gives 6; "Maps" matches too, thanks to the lower-casing above.
            if (name.equals(plural) || name.equals(plural.substring(0, plural.length() - 1)))
            {
                return type;
            }
        }
        return 0;
    }

    /**
     * Opens a password reset link of the app's site in the app.
     */
    public static void loadPasswordResetUrl(UTKActivity activity, String url)
    {
        activity.switchFragments(WebViewFragment.newInstance(url, BaseFragment.DEFAULT_COLOR));
    }

    public static boolean isValidEmail(CharSequence email)
    {
        // Empty or null input is rejected before the pattern runs.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void hideKeyboard(Activity activity)
    {
        if (activity == null)
        {
            return;
        }
        // Without a focused view, the decor view's token still names the window, so the keyboard
        // is hidden anyway.
        View view = activity.getCurrentFocus();
        if (view == null)
        {
            view = activity.getWindow().getDecorView();
        }
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the view (the EditText of a TextInputLayout) and opens the soft keyboard for it.
     */
    public static void showKeyboard(View view)
    {
        if (view == null)
        {
            return;
        }
        View target = view;
        // A TextInputLayout does not take text itself, so its EditText receives the focus; a
        // layout without one is used as it is.
        if (view instanceof TextInputLayout && ((TextInputLayout) view).getEditText() != null)
        {
            target = ((TextInputLayout) view).getEditText();
        }
        // The view needs focus before showSoftInput, which otherwise does nothing.
        target.requestFocus();
        final InputMethodManager imm = (InputMethodManager) target.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * The device's Android id, which stays the same for this app on this device.
     */
    public static String getDeviceId(Context context)
    {
        final String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null answer becomes the empty string, so callers never get null.
        return id == null ? "" : id;
    }

    /**
     * Hands back the text of a string resource that holds hidden (Base64) text as it is: nothing is
     * decoded. The resources that are read here are empty placeholders.
     */
    public static String decodeBase64ResourceString(Context context, @StringRes int resId)
    {
        return context.getString(resId);
    }

    public static int compare(long lhs, long rhs)
    {
        return Long.compare(lhs, rhs);
    }

    public static void copyToClipboard(Context context, String label, String text)
    {
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null)
        {
            // The label describes the clip to the system; only the text is what gets pasted.
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }

    /**
     * Removes the later copies of equal items, keeping the first of each in its place.
     */
    public static <T> void removeDuplicates(List<T> list)
    {
        if (list == null)
        {
            return;
        }
        // LinkedHashSet keeps the first copy of each equal item, judged by equals and hashCode, in
        // insertion order. The list is then refilled in place, so callers keep their reference,
        // which means the list must support clear and addAll.
        final LinkedHashSet<T> unique = new LinkedHashSet<>(list);
        list.clear();
        list.addAll(unique);
    }

    /**
     * "UTK-Android/&lt;version name&gt; (&lt;version code&gt;; Android &lt;release&gt;; &lt;model&gt;)".
     */
    public static String getUTKUserAgent(Context context)
    {
        String versionName = "unknown";
        int versionCode = 0;
        try
        {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            LogUtils.log(Helper.class, "Own package not found", e);
        }
        // When the app's own package cannot be found, the defaults give "UTK-Android/unknown (0;
        // ...)", with the release and model still filled in.
        return "UTK-Android/" + versionName + " (" + versionCode + "; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public static void tintMenuItem(MenuItem item, int color)
    {
        final Drawable icon = item == null ? null : item.getIcon();
        if (icon == null)
        {
            return;
        }
        // mutate gives this icon its own state, so the tint does not spread to other users of the
        // same drawable; wrap makes tinting work on older platform versions.
        final Drawable tinted = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(tinted, color);
        item.setIcon(tinted);
    }

    /**
     * The e-mail address of the first device account that has one, null when there is none (or
     * the accounts may not be read).
     */
    @Nullable
    public static String getPrimaryEmail(Context context)
    {
        try
        {
            // Accounts are checked in the order AccountManager returns them, and the first name
            // that passes isValidEmail wins.
            for (final Account account : AccountManager.get(context).getAccounts())
            {
                if (isValidEmail(account.name))
                {
                    return account.name;
                }
            }
        }
        catch (final SecurityException e)
        {
            LogUtils.log(Helper.class, "Accounts may not be read", e);
        }
        return null;
    }

    /**
     * Mixes two colours channel by channel, alpha included: ratio 1 gives color1, 0 gives color2.
     */
    public static int blendColors(int color1, int color2, float ratio)
    {
        // Example: black 0xFF000000 and white 0xFFFFFFFF with ratio 0.25 give red, green and blue
        // of 0*0.25+255*0.75 = 191.25, rounded to 191, while alpha stays 255.
        final float inverse = 1f - ratio;
        final float a = Color.alpha(color1) * ratio + Color.alpha(color2) * inverse;
        final float r = Color.red(color1) * ratio + Color.red(color2) * inverse;
        final float g = Color.green(color1) * ratio + Color.green(color2) * inverse;
        final float b = Color.blue(color1) * ratio + Color.blue(color2) * inverse;
        return Color.argb(Math.round(a), Math.round(r), Math.round(g), Math.round(b));
    }
}
