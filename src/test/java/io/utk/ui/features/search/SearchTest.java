/*
 * Drives the toolbar search the way a user does. search() opens the dialog, fills it and presses
 * Search; editText() finds the dialog's field; tab() brings a result tab to life. One test checks
 * that the results tabs are filled and reused by later searches; the other checks that a blank
 * query is turned away.
 */
package io.utk.ui.features.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.home.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SearchTest {

    /** The toolbar's search: types the query in its dialog and presses Search. */
    private static void search(UTKActivity activity, String query) {
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        AppRunner.idle();
        // Robolectric returns the most recent dialog, which is the search dialog opened just
        // before.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = editText(dialog.getWindow().getDecorView());
        input.setText(query);
        // The positive button submits the query, and the idle after it lets the results screen
        // open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
    }

    /**
     * Searches depth-first through the view tree and returns the first EditText found, or null if
     * the tree has none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The instanceof check is part of the loop condition, so a leaf view that is not an
        // EditText ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Brings the tab at this position to life, as page() does in the browse tests, and returns its
     * fragment's view.
     */
    private static View tab(Fragment tabs, int position) {
        ViewPager pager = tabs.requireView().findViewById(R.id.pager);
        pager.setCurrentItem(position, false);
        AppRunner.idle();
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).requireView();
    }

    /** A query opens tabs of matching uploads of each type and of users; searching again there gives new tabs. */
    @Test
    public void aQueryListsMatchingContentOfEachTypeAndUsers() {
        UTKActivity activity = AppRunner.start();
        search(activity, "castle");
        Fragment results = AppRunner.top(activity);
        assertTrue(results instanceof SearchTabsFragment);
        // Only some of the tab titles are checked; positions 0, 5 and 6 are used below as maps,
        // texture packs and users.
        assertTrue(AppRunner.texts(results.requireView()).containsAll(java.util.List.of("MAPS", "TEXTURE PACKS", "USERS")));
        assertTrue(AppRunner.waitForText(tab(results, 0), "1. Sky Castle"));
        // The texture packs tab has no match for this query, so it shows its empty-list text.
        assertTrue(AppRunner.waitForText(tab(results, 5), "Nothing here yet."));

        // the toolbar's search on the results searches again, the dialog filled with the query
        search(activity, "pastel");
        // A search made from the results screen reuses the same fragment instead of stacking
        // another one.
        assertEquals(results, AppRunner.top(activity));
        assertTrue(AppRunner.waitForText(tab(results, 5), "1. Soft Pastels"));
        search(activity, "ali");
        // Position 6 is the users tab; a partial name is enough to match a user.
        assertTrue(AppRunner.waitForText(tab(results, 6), "alice"));
    }

    /** A blank query shows its error and opens nothing. */
    @Test
    public void aBlankQueryShowsItsErrorAndOpensNothing() {
        UTKActivity activity = AppRunner.start();
        // A query made only of spaces counts as blank.
        search(activity, "  ");
        assertEquals("Please type something to search for.", ShadowToast.getTextOfLatestToast());
        // Nothing is pushed, so home stays on top.
        assertTrue(AppRunner.top(activity) instanceof HomeFragment);
    }
}
