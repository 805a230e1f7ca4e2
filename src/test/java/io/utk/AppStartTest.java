/*
 * Starts the app through Robolectric as a launch does, without AppRunner.launch, so neither the
 * birth-year preference nor the Picasso provider is set up first. It waits for the home list to
 * load from the content service, then checks the application class, the first fragment and two
 * seeded titles. When the screenshot system property is set, it also draws the window into a PNG
 * file and prints the texts on screen and on any open dialog.
 */
package io.utk;

import static org.junit.Assert.assertTrue;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.home.HomeFragment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app starts as the launcher starts it: UTKApplication, then UTKActivity, on the content-service stand-in.
 * Also the README's start command: with -Dscreenshot=FILE.png it saves the screen and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void startsOnTheHomeScreenWithContentFromTheService() throws Exception {
        // before io.utk.util.API loads (the application's start does not load it)
        AppRunner.startService();

        // setup() alone, with no idle(): the waitForText that follows pumps the looper until the
        // content arrives.
        UTKActivity activity = Robolectric.buildActivity(UTKActivity.class).setup().get();
        List<String> texts = new ArrayList<>();
        // The wait's result is not asserted. If the title never appears, the final assertion fails
        // and prints the texts that were collected.
        AppRunner.waitForText(activity.findViewById(R.id.fragment_content), "Sky Castle");
        texts = AppRunner.texts(activity.findViewById(R.id.fragment_content));

        String screenshot = System.getProperty("screenshot");
        if (screenshot != null) {
            View screen = activity.getWindow().getDecorView();
            // NATIVE graphics mode makes draw() render real pixels. The qualifiers give a 360 by
            // 640 dp screen at xhdpi, two pixels per dp, so the bitmap is about 720 by 1280
            // pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen (" + screenshot + "):\n  " + String.join("\n  ", AppRunner.texts(screen, new ArrayList<>(), true)));
            // getShownDialogs also holds dialogs that were dismissed, hence the isShowing check.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("Dialog over it:\n  " + String.join("\n  ", AppRunner.texts(dialog.getWindow().getDecorView(), new ArrayList<>(), true)));
                }
            }
        }

        assertTrue(RuntimeEnvironment.getApplication() instanceof UTKApplication);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof HomeFragment);
        // the newest map and mod of the stand-in's seed
        assertTrue(texts.toString(), texts.contains("Sky Castle") && texts.contains("More Ores"));
    }

}
