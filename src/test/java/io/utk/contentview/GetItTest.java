package io.utk.contentview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.content.ContentUtil;
import io.utk.content.model.Content;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.localcontent.model.LocalContent;
import io.utk.ui.fragment.ContentViewFragmentStatic;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Get button: downloads land where the app reads them back, a seed is copied, a server is saved once. */
@RunWith(RobolectricTestRunner.class)
public class GetItTest {

    private static List<String> names(LocalContent[] local) {
        List<String> names = new ArrayList<>();
        for (LocalContent content : local) {
            names.add(content.getName());
        }
        return names;
    }

    @Test
    public void downloadsEachTypeToWhereTheAppReadsItBack() {
        UTKActivity activity = AppRunner.start();
        Object[][] cases = {
                {"maps/101", "Sky Castle", (Supplier<LocalContent[]>) ContentUtil::getMaps},
                {"mods/201", "More Ores", (Supplier<LocalContent[]>) ContentUtil::getMods},
                {"skins/501", "Knight", (Supplier<LocalContent[]>) ContentUtil::getSkins},
                {"texturepacks/601", "Soft Pastels", (Supplier<LocalContent[]>) ContentUtil::getTexturePacks},
        };
        for (Object[] c : cases) {
            ContentViewFragmentStatic page = ContentPages.open(activity, (String) c[0], (String) c[1]);
            @SuppressWarnings("unchecked")
            Supplier<LocalContent[]> local = (Supplier<LocalContent[]>) c[2];
            ContentPages.click(page, R.id.layout_view_content_btn_get);
            assertTrue(c[0] + " " + names(local.get()), AppRunner.waitFor(() -> names(local.get()).toString().contains((String) c[1])));
        }
    }

    @Test
    public void copiesASeedAndSavesAServerOnce() {
        UTKActivity activity = AppRunner.start();
        ContentViewFragmentStatic seed = ContentPages.open(activity, "seeds/301", "Mushroom Island Spawn");
        ContentPages.click(seed, R.id.layout_view_content_btn_get);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("-1480351183", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ContentViewFragmentStatic server = ContentPages.open(activity, "servers/401", "Blocky Survival");
        ContentPages.click(server, R.id.layout_view_content_btn_get);
        assertEquals(activity.getString(R.string.content_server_add_success, "Blocky Survival"), ShadowToast.getTextOfLatestToast());
        assertEquals("[Blocky Survival]", names(ContentUtil.getServers()).toString());
        ContentPages.click(server, R.id.layout_view_content_btn_get);
        assertEquals(activity.getString(R.string.content_server_add_error_duplicate), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ContentUtil.getServers().length);
    }
}
