package io.utk.contentview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.user.UserContentTabs;
import io.utk.ui.features.user.UserListFragment;
import io.utk.ui.fragment.ContentViewFragmentStatic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Like and unlike, the likers, the creator's profile. */
@RunWith(RobolectricTestRunner.class)
public class LikeTest {

    @Test
    public void likesAndUnlikes() throws Exception {
        UTKActivity activity = AppRunner.start();
        ContentPages.loginAs(activity, "bob");
        ContentViewFragmentStatic page = ContentPages.open(activity, "maps/103", "Desert Temple Hunt");
        assertEquals("0", ContentPages.text(page, R.id.layout_view_content_like));

        ContentPages.click(page, R.id.layout_view_content_like_container);
        assertTrue(AppRunner.waitFor(() -> ContentPages.text(page, R.id.layout_view_content_like).equals("1")));
        assertEquals(1, ContentPages.get("nocache/maps/103").getJSONArray("maps").getJSONObject(0).getInt("rating"));

        ContentPages.click(page, R.id.layout_view_content_like_container);
        assertTrue(AppRunner.waitFor(() -> ContentPages.text(page, R.id.layout_view_content_like).equals("0")));
        assertEquals(0, ContentPages.get("nocache/maps/103").getJSONArray("maps").getJSONObject(0).getInt("rating"));
    }

    @Test
    public void longPressListsTheLikers() {
        UTKActivity activity = AppRunner.start();
        ContentViewFragmentStatic page = ContentPages.open(activity, "maps/101", "Sky Castle");
        page.getView().findViewById(R.id.layout_view_content_like_container).performLongClick();
        assertTrue(ContentPages.shown(activity) instanceof UserListFragment);
        assertTrue(AppRunner.waitFor(() -> AppRunner.texts(ContentPages.shown(activity).getView()).containsAll(
                java.util.Arrays.asList("admin", "moderator", "bob", "carol"))));
    }

    @Test
    public void creatorOpensTheProfileOrAsksAGuestToJoin() throws Exception {
        UTKActivity activity = AppRunner.start();
        ContentViewFragmentStatic page = ContentPages.open(activity, "maps/101", "Sky Castle");
        ContentPages.click(page, R.id.layout_view_content_creator);
        assertTrue(ContentPages.dialogTexts().toString(), ContentPages.dialogTexts().contains(activity.getString(R.string.authentication_join_now_body)));

        ContentPages.loginAs(activity, "bob");
        ContentPages.click(page, R.id.layout_view_content_creator);
        assertTrue(ContentPages.shown(activity) instanceof UserContentTabs);
        assertTrue(AppRunner.waitForText(ContentPages.shown(activity).getView(), "I build castles and sky islands."));
    }
}
