/*
 * Builds a share URL for every content type from 1 to 7, with names that are empty, null, numeric
 * or full of URL delimiters. Each URL is parsed with Android's Uri, and the test checks that its
 * path still gives back the same type and id.
 */
package io.utk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A share link must take UTKActivity.onNewIntent's content branch: host app-site.example, then
 * (checked in this order) not a 3-segment "reset" link, not "user/&lt;id&gt;", not one segment, and
 * segments 0 and 1 giving the type (Helper.getContentTypeFromString) and a long id.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest
{
    @Test
    public void shareUrlsParseBackToTypeAndIdTheWayTheDeepLinkHandlerReadsThem()
    {
        // Unescaped, "a/b?c#d" would split the path or start a query or fragment; "123" and "top"
        // look like an id or another word; null and "" stand for no name.
        final String[] names = {"My Map", "a/b?c#d", "", null, "Über cool!! skin", "123", "top"};
        for (int type = 1; type <= 7; type++)
        {
            for (final String name : names)
            {
                // Ids above 2,147,483,647 show that the id stays a long and is not cut down to an
                // int.
                final long id = 9_000_000_000L + type;
                final String url = ShareUtils.getShareUrl(type, id, name);
                final Uri uri = Uri.parse(url);

                assertTrue(url, uri.getScheme().equals("https"));
                assertTrue(url, uri.getHost().equalsIgnoreCase("app-site.example"));
                final List<String> segments = uri.getPathSegments();
                assertTrue(url, segments.size() >= 2);
                assertNotEquals(url, "reset", segments.get(0));
                assertNotEquals(url, "user", segments.get(0));
                assertTrue(url, NumberUtils.isLong(segments.get(1)));
                assertEquals(url, type, Helper.getContentTypeFromString(segments.get(0)));
                assertEquals(url, id, Long.parseLong(segments.get(1)));
                // At most one segment may follow the id, so the name adds no more than one
                // segment.
                assertTrue(url, segments.size() <= 3);
            }
        }
    }
}
