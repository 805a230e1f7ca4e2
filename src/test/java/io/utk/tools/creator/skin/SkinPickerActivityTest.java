/*
 * Checks the activity that the manifest offers to other apps asking for a PNG: the intent is
 * resolved through the package manager as another app's would be, and the picker is then built
 * with it. With no skins the picker cancels at once. With two skins of different modification
 * times it lists the newer first and answers a tap with a content URI from which the chosen file
 * decodes.
 */
package io.utk.tools.creator.skin;

import static io.utk.tools.creator.skin.SkinScreens.skin;
import static io.utk.tools.creator.skin.SkinScreens.writeSkin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.GridView;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.tools.creator.skin.ui.activity.SkinPickerActivity;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Another app asks for a skin: the picker that the manifest offers for it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinPickerActivityTest {

    @Before
    @After
    public void clear() {
        SkinScreens.clear();
    }

    /** The intent another app sends, resolved as the system resolves it. */
    private static Intent pickIntent() {
        // The action, category and type together are what the picker's manifest filter has to
        // match.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/png");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(pick, 0);
        // Exactly one match means no other activity of the app claims the same intent.
        assertEquals(1, found.size());
        assertEquals(SkinPickerActivity.class.getName(), found.get(0).activityInfo.name);
        // Setting the resolved class makes the intent explicit, so buildActivity starts the very
        // activity the lookup found.
        return pick.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
    }

    @Test
    public void pickerListsTheSkinsNewestFirstAndAnswersTheChosenOnesContentUriOrCancelled() throws Exception {
        AppRunner.startService();
        // With the skins folder empty, the picker sets RESULT_CANCELED and finishes during setup.
        SkinPickerActivity empty = Robolectric.buildActivity(SkinPickerActivity.class, pickIntent()).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
        assertTrue(empty.isFinishing());

        Bitmap red = skin(64, 64);
        red.eraseColor(Color.RED);
        File older = writeSkin("Older", red);
        // Moving the older file's time back by 3_600_000 ms, one hour, makes the order independent
        // of how quickly the two files are written.
        older.setLastModified(System.currentTimeMillis() - 3_600_000);
        File newer = writeSkin("Newer", skin(64, 64));
        SkinPickerActivity picker = Robolectric.buildActivity(SkinPickerActivity.class, pickIntent()).setup().get();
        AppRunner.idle();
        GridView grid = picker.findViewById(R.id.gridView);
        List<String> texts = AppRunner.texts(grid);
        // The texts go into the failure message, so a wrong order shows the whole list.
        assertTrue(texts.toString(), texts.indexOf("Newer") >= 0 && texts.indexOf("Newer") < texts.indexOf("Older"));

        // the older one, second
        shadowOf(grid).performItemClick(1);
        // Position 1 is the older skin because the list is newest first.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Uri uri = shadowOf(picker).getResultIntent().getData();
        assertEquals("content", uri.getScheme());
        try (InputStream in = picker.getContentResolver().openInputStream(uri)) {
            // Red at (8,8) proves the older file came back; the newer one has pixel(8,8) there,
            // argb(255,32,32,128).
            assertEquals(Color.RED, BitmapFactory.decodeStream(in).getPixel(8, 8));
        }
        assertTrue(picker.isFinishing());
    }
}
