/*
 * Helpers that prepare Android views: ripple touch feedback from the theme, text from a
 * TextInputLayout, HTML shown in TextViews with clickable links, change animations for layouts,
 * and one colour cycle for both pull-to-refresh widgets. The UTKActivity version of
 * setTextViewHTML replaces each web link with a span that routes the tap back into the activity.
 * The tap goes either as a deep-link intent or as a WebViewFragment, so the link opens inside the
 * app.
 */
package io.utk.util;

import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import android.animation.LayoutTransition;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputLayout;

import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.WebViewFragment;

/**
 * View helpers: touch feedback, HTML text, layout animations and refresh colours.
 */
public class ViewUtils
{
    /** The app's own site, whose links UTKActivity opens as deep links. */
    private static final String APP_SITE = "app-site.example";

    /**
     * Colours of the pull-to-refresh wheel, in turn.
     */
    static final int[] REFRESH_COLORS = {
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
    };

    /**
     * Gives the view the theme's ripple touch feedback: as background when it has none, else as
     * foreground (Android 6 and later). Image buttons get the borderless ripple. Hands back the
     * same view.
     */
    public static View ripple(View view)
    {
        if (view == null)
        {
            return null;
        }
        // The borderless ripple may draw beyond the view's bounds, which suits icon buttons
        // without a frame.
        final int attr = view instanceof ImageButton
                ? android.R.attr.selectableItemBackgroundBorderless
                : android.R.attr.selectableItemBackground;
        // The attribute is resolved against the view's own context, so the view's theme chooses
        // the drawable.
        final TypedArray a = view.getContext().obtainStyledAttributes(new int[]{attr});
        try
        {
            // An existing background is kept. Below Android 6 such views get no ripple, since
            // setForeground exists only from API 23.
            if (view.getBackground() == null)
            {
                view.setBackground(a.getDrawable(0));
            }
            else if (Build.VERSION.SDK_INT >= 23)
            {
                view.setForeground(a.getDrawable(0));
            }
        }
        finally
        {
            // A TypedArray must be recycled after use. The finally block does this even if setting
            // the drawable throws.
            a.recycle();
        }
        // The ripple only reacts to touches on clickable views.
        view.setClickable(true);
        return view;
    }

    /**
     * The text of the layout's EditText, "" when it has none.
     */
    public static String getTextString(TextInputLayout inputLayout)
    {
        // getEditText returns null until an EditText is attached to the layout.
        if (inputLayout == null || inputLayout.getEditText() == null || inputLayout.getEditText().getText() == null)
        {
            return "";
        }
        return inputLayout.getEditText().getText().toString();
    }

    /**
     * Shows the HTML in the TextView with clickable links (null shows nothing).
     */
    public static void setTextViewHTML(TextView textView, String html)
    {
        textView.setText(HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Without LinkMovementMethod the link spans would be drawn but would not react to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows the HTML in the TextView with links that open in the app: the app's own site as a deep link, other
     * web pages in a WebViewFragment of that colour.
     */
    public static void setTextViewHTML(final UTKActivity activity, final int color, TextView textView, String html)
    {
        final SpannableStringBuilder text = new SpannableStringBuilder(HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Each URLSpan that HtmlCompat built from an anchor is replaced in place by a span that
        // opens inside the app.
        for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class))
        {
            final Uri uri = Uri.parse(span.getURL());
            // Links with other schemes, such as mailto or tel, keep their URLSpan and its default
            // handling.
            if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))
            {
                continue;
            }
            // The new span takes the old span's start, end and flags, so it covers exactly the
            // same text.
            text.setSpan(new ClickableSpan()
            {
                @Override
                public void onClick(View widget)
                {
                    // The host is compared without case. Only the exact host counts as the app's
                    // own site, not its subdomains.
                    if (APP_SITE.equalsIgnoreCase(uri.getHost()))
                    {
                        // Handing the intent to onNewIntent reuses the activity's deep-link
                        // handling without starting a new activity.
                        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, uri));
                    }
                    else
                    {
                        activity.switchFragments(WebViewFragment.newInstance(uri.toString(), color));
                    }
                }
            }, text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span));
            // Removing the old URLSpan leaves the new span as the only link over that text.
            text.removeSpan(span);
        }
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Animates children appearing, disappearing and changing size in the group.
     */
    public static void enableLayoutTransitions(ViewGroup viewGroup)
    {
        if (viewGroup == null)
        {
            return;
        }
        final LayoutTransition transition = new LayoutTransition();
        // CHANGING is off by default in LayoutTransition. Enabling it also animates size changes
        // of children that stay in place.
        transition.enableTransitionType(LayoutTransition.CHANGING);
        viewGroup.setLayoutTransition(transition);
    }

    /**
     * Both refresh widgets take REFRESH_COLORS, so their wheels cycle through the same colours.
     */
    public static void initSwipeRefreshLayoutColors(SwipeRefreshLayout swipeRefreshLayout)
    {
        swipeRefreshLayout.setColorSchemeResources(REFRESH_COLORS);
    }

    public static void initSwipyRefreshLayoutColors(SwipyRefreshLayout swipyRefreshLayout)
    {
        swipyRefreshLayout.setColorSchemeResources(REFRESH_COLORS);
    }
}
