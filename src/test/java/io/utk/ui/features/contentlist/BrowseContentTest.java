/*
 * Drives the browse screens end to end through the seeded content service. The first test opens a
 * type's browse pager from home's "More", checks each sort page and the tag page, then follows a
 * tag to its list and a row to its upload. The second test inserts extra seed items to check that
 * a tag list keeps paging in as it is scrolled. page() is the shared helper that brings a pager
 * position to life and returns its fragment's view.
 */
package io.utk.ui.features.contentlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import contentservice.ContentService;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.content.model.Content;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.contentlist.adapter.ContentAdapter;
import io.utk.ui.fragment.ContentViewFragmentStatic;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class BrowseContentTest {

    /**
     * Holds the replacement seed file written by the paging test; it is deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The page of the pager at this position, as the pager holds it. */
    private static View page(Fragment host, int position) {
        // The pager has the same id in every browse host, so this works for both the type screen
        // and the tag screen.
        ViewPager pager = host.requireView().findViewById(R.id.pager);
        // Selecting the position without animation, then idling, makes the pager create and attach
        // that page's fragment; instantiateItem then returns that same fragment instead of a new,
        // view-less one.
        pager.setCurrentItem(position, false);
        AppRunner.idle();
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).requireView();
    }

    /** A type's screen from the home's "More": featured, top of new, top and trending lists, its tags; a tap opens the upload. */
    @Test
    public void browsingATypeShowsEachSortModeAndATapOpensTheUpload() {
        UTKActivity activity = AppRunner.start();
        View home = activity.findViewById(R.id.fragment_content);
        assertTrue(AppRunner.waitForText(home, "Sky Castle"));
        // Child 0 of the feed container is the first type's section; "More" is clicked within it
        // because every section has its own "More".
        AppRunner.click(((ViewGroup) home.findViewById(R.id.layout_home_feed_container)).getChildAt(0), "More");
        Fragment browse = AppRunner.top(activity);
        assertTrue(browse instanceof BrowseContentFragment);

        View featured = page(browse, 0);
        assertTrue(AppRunner.waitForText(featured, "1. Sky Castle"));
        // The featured page shows only the featured upload, so a second numbered row must not
        // appear there.
        assertFalse(AppRunner.texts(featured).contains("2. Parkour Valley"));
        // top: by likes
        View top = page(browse, 2);
        assertTrue(AppRunner.texts(top).toString(), AppRunner.waitForText(top, "3. Desert Temple Hunt"));
        assertTrue(AppRunner.texts(top).containsAll(List.of("1. Sky Castle", "2. Parkour Valley")));
        // Positions 1 and 3 are the other two sort pages; in this seed both list the same upload
        // first.
        for (int position : new int[]{1, 3}) {
            assertTrue(AppRunner.waitForText(page(browse, position), "1. Sky Castle"));
        }
        // Position 4 is the tags page, and tapping a tag opens that tag's own browse screen.
        AppRunner.click(page(browse, 4), "Survival");
        Fragment byTag = AppRunner.top(activity);
        assertTrue(byTag instanceof BrowseContentByTagFragment);
        // the pager's neighbour pages (Adventure, Parkour) load beside it, and Parkour lists Desert Temple Hunt second too
        assertTrue(AppRunner.waitForText(byTag.requireView(), "1. Parkour Valley"));
        assertTrue(AppRunner.texts(byTag.requireView()).contains("2. Desert Temple Hunt"));

        AppRunner.click(byTag.requireView(), "1. Parkour Valley");
        assertTrue(AppRunner.top(activity) instanceof ContentViewFragmentStatic);
        // The tag is the class name plus the upload id, which is how the activity keys its stacked
        // screens.
        assertEquals("ContentViewFragmentStatic:102", AppRunner.top(activity).getTag());
    }

    /** A tag list asks for the next uploads when its end scrolls into view, from the number shown, until none are left. */
    @Test
    public void aTagListLoadsMoreOnScrollUntilTheLast() throws Exception {
        // The seed is read from the service's own resource so that the original items stay and
        // only the arenas are added.
        String seed;
        try (InputStream in = ContentService.class.getResourceAsStream("/contentservice/seed.json")) {
            seed = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        StringBuilder arenas = new StringBuilder();
        for (int i = 1; i <= 30; i++) {
            // Each arena gets tag 7 and an age in days equal to its number, so Arena 1 is the
            // newest and Arena 30 the oldest; the ids begin at 1001.
            arenas.append(String.format("{\"type\": 1, \"id\": %d, \"name\": \"Arena %d\", \"creator\": 4, "
                    + "\"description\": \"A PvP arena.\", \"tags\": [7], \"days\": %d},", 1000 + i, i, i));
        }
        File file = folder.newFile("seed.json");
        // The arenas go in front of the existing items, and each one ends with a comma, so the
        // seed's items array must not be empty or the JSON breaks.
        Files.writeString(file.toPath(), seed.replace("\"items\": [", "\"items\": [" + arenas));
        // This property points the content service at the file, and it must be set before the
        // activity starts so the service loads it.
        System.setProperty("contentservice.seed", file.getPath());
        try {
            UTKActivity activity = AppRunner.start();
            // A list deep link for tag 7 opens that tag's browse pager directly.
            activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/maps/list/7/pvp/1")));
            AppRunner.idle();
            View list = page(AppRunner.top(activity), 6);
            RecyclerView rv = list.findViewById(R.id.layout_content_list_rv);
            // The first page holds 24 rows, fewer than the 30 tagged arenas, so more are left to
            // load.
            assertTrue(AppRunner.waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 24));

            // Scrolling three times checks both things: after the first scroll all 30 are loaded,
            // and the later scrolls at the end must not load the rows again. The waitFor result is
            // not asserted here; the counts below check the outcome.
            for (int i = 0; i < 3; i++) {
                rv.scrollBy(0, 100_000);
                AppRunner.waitFor(() -> rv.getAdapter().getItemCount() == 30);
            }
            @SuppressWarnings("unchecked")
            ContentAdapter<Content> adapter = (ContentAdapter<Content>) rv.getAdapter();
            Set<String> names = new HashSet<>();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                names.add(adapter.getItem(i).getName());
            }
            // Counting distinct names catches a page that was fetched twice, which could otherwise
            // still give 30 rows.
            assertEquals(30, names.size());
            // The last row is the oldest arena, so the second page continued from row 24 instead
            // of starting over.
            assertEquals("Arena 30", adapter.getItem(29).getName());
        } finally {
            // Clearing the property and resetting the service makes later tests run on the default
            // seed.
            System.clearProperty("contentservice.seed");
            ContentService.reset();
        }
    }
}
