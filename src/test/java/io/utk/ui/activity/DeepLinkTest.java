/*
 * Feeds the main activity view intents for links of the app's site and checks which screen each
 * one opens, then checks how the web page screen's WebViewClient routes the links it is asked to
 * load. Each link is delivered with onNewIntent to an activity that has already started, and the
 * top fragment is inspected afterwards. List and content screens load their data asynchronously,
 * so their text is awaited rather than read at once.
 */
package io.utk.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.features.contentlist.BrowseContentByTagFragment;
import io.utk.ui.features.contentlist.BrowseContentFragment;
import io.utk.ui.features.user.UserContentTabs;
import io.utk.ui.features.user.UserListFragment;
import io.utk.ui.fragment.ContentViewFragmentStatic;
import io.utk.ui.fragment.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /** Opens a link of the app's site as the system hands it over, and gives the screen it shows. */
    private static Fragment open(UTKActivity activity, String url) {
        // Calling onNewIntent directly delivers the link the way it reaches an activity that is
        // already running, and idling then lets the screen change happen.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        AppRunner.idle();
        return AppRunner.top(activity);
    }

    private static String webUrl(Fragment fragment) {
        // Robolectric's shadow records the last URL given to the WebView, which is how the test
        // sees which page opened.
        return shadowOf((WebView) fragment.requireView().findViewById(R.id.fragment_webview_webview)).getLastLoadedUrl();
    }

    /** Each link form of the app's site opens its screen; any other path and other hosts open the web page. */
    @Test
    public void eachLinkOpensItsScreen() {
        UTKActivity activity = AppRunner.start();
        String site = "https://app-site.example";

        // Every link below is opened on the same activity, so each check looks only at the newest
        // top fragment.
        Fragment f = open(activity, site + "/mods");
        assertTrue(f instanceof BrowseContentFragment);
        assertTrue(AppRunner.waitForText(f.requireView(), "1. More Ores"));
        f = open(activity, site + "/skins/top");
        assertTrue(f instanceof BrowseContentFragment);
        assertTrue(AppRunner.waitForText(f.requireView(), "1. Knight"));
        f = open(activity, site + "/maps/101");
        assertTrue(f instanceof ContentViewFragmentStatic);
        assertTrue(AppRunner.waitForText(f.requireView(), "Sky Castle"));
        f = open(activity, site + "/maps/list/2/survival/1");
        assertTrue(f instanceof BrowseContentByTagFragment);
        // The tag-list screen is a pager, and this link opens it on its second tab, index 1.
        assertEquals(1, ((ViewPager) f.requireView().findViewById(R.id.pager)).getCurrentItem());
        assertTrue(AppRunner.waitForText(f.requireView(), "1. Parkour Valley"));
        f = open(activity, site + "/user/4/bob");
        assertTrue(f instanceof UserContentTabs);
        // The tab screen's fragment tag carries the user id from the link, 4 here.
        assertEquals("UserContentTabs:4", f.getTag());
        f = open(activity, site + "/@carol");
        assertTrue(f instanceof UserListFragment);
        assertTrue(AppRunner.waitForText(f.requireView(), "carol"));
        // A path with no screen of its own, like this one, opens in the web page with the URL
        // unchanged.
        f = open(activity, site + "/reset/5/f00d");
        assertTrue(f instanceof WebViewFragment);
        assertEquals(site + "/reset/5/f00d", webUrl(f));
        f = open(activity, site + "/help/faq");
        assertTrue(f instanceof WebViewFragment);
        assertEquals(site + "/help/faq", webUrl(f));
        f = open(activity, site + "/news/2020");
        assertTrue(f instanceof WebViewFragment);
        assertEquals(site + "/news/2020", webUrl(f));
        // A link on another host opens in the web page even though its path has the same form as
        // the map link above.
        f = open(activity, "https://other.example/maps/101");
        assertTrue(f instanceof WebViewFragment);
        assertEquals("https://other.example/maps/101", webUrl(f));
    }

    /** The web page opens the app's own links in the app (content, or another page of the site) and others in itself. */
    @Test
    public void theWebPageHandsTheAppsOwnLinksBack() {
        UTKActivity activity = AppRunner.start();
        Fragment page = open(activity, "https://app-site.example/help");
        WebView webView = page.requireView().findViewById(R.id.fragment_webview_webview);

        // Returning false leaves the load to the WebView itself, so the top fragment stays the
        // same page.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example/"));
        assertEquals(page, AppRunner.top(activity));

        // Returning true means the app took the link; a link to another page of the site opens a
        // new web page screen with that URL.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://app-site.example/help/rules"));
        AppRunner.idle();
        assertEquals("https://app-site.example/help/rules", webUrl(AppRunner.top(activity)));

        // A content link of the site opens the content screen instead of a web page.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://app-site.example/mods/201"));
        AppRunner.idle();
        assertTrue(AppRunner.top(activity) instanceof ContentViewFragmentStatic);
        assertTrue(AppRunner.waitForText(AppRunner.top(activity).requireView(), "More Ores"));
    }
}
