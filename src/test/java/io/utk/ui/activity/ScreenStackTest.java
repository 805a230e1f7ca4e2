/*
 * Checks how a screen opened from the home screen sits over it in the content frame while
 * animations run. The home screen's view stays in the frame beneath, the new screen's view must
 * paint every pixel of the frame, and taps on its empty parts must not reach the home screen.
 * Native graphics and a fixed screen size give the drawn bitmaps real content and equal
 * dimensions.
 */
package io.utk.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import io.utk.AppRunner;
import io.utk.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenStackTest {

    /** With animations on, the home screen stays under a screen opened over it: the new screen paints over all of it. */
    @Test
    public void aScreenOpenedOverTheHomeScreenHidesIt() {
        UTKActivity activity = AppRunner.start();
        activity.findViewById(R.id.layout_home_btn_resource_pack_converter).performClick();
        // The condition never holds, so this waits the full 1000 ms and lets the opening animation
        // finish.
        AppRunner.waitFor(() -> false, 1000);
        ViewGroup content = activity.findViewById(R.id.fragment_content);
        View screen = AppRunner.top(activity).requireView();
        // There are two children: the home screen, still shown, and the new screen on top.
        assertTrue(content.getChildCount() == 2 && content.getChildAt(0).isShown() && content.getChildAt(1) == screen);
        // Drawing only the new screen gives the same pixels as drawing the whole frame, so nothing
        // of the home screen shows through.
        assertArrayEquals(pixels(screen, content), pixels(content, content));
    }

    /** A tap on an empty part of a screen opened over the home screen stays on that screen. */
    @Test
    public void aTapOnAnEmptyPartOfAScreenReachesNothingBeneath() {
        UTKActivity activity = AppRunner.start();
        ViewGroup content = activity.findViewById(R.id.fragment_content);
        // The feed item has to be loaded first, because its position is where the tap lands.
        assertTrue(AppRunner.waitFor(() -> AppRunner.texts(content).contains("Sky Castle")));
        activity.findViewById(R.id.layout_home_btn_options_editor).performClick();
        AppRunner.waitFor(() -> false, 1000);
        Object editor = AppRunner.top(activity);
        // where the home screen beneath shows the feed item "Sky Castle", the options editor shows nothing
        View item = AppRunner.find(content.getChildAt(0), "Sky Castle");
        int[] at = new int[2];
        item.getLocationInWindow(at);
        // The tap hits one pixel inside the item's left edge at half its height, in window
        // coordinates, through the decor view.
        AppRunner.touch(activity.getWindow().getDecorView(), at[0] + 1, at[1] + item.getHeight() / 2f);
        AppRunner.waitFor(() -> false, 1000);
        // The same editor still on top shows that the tap opened nothing from the home screen.
        assertSame(editor, AppRunner.top(activity));
    }

    private static int[] pixels(View view, View frame) {
        // The bitmap takes the frame's size for both views, so the two arrays always have equal
        // length and compare pixel by pixel.
        Bitmap bitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }
}
