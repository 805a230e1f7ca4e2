/*
 * Checks the legacy converter, which turns a PC texture pack zip into the old layout. Block
 * textures are packed into a TGA terrain atlas with four smaller mip levels, and other images are
 * moved to new paths. The result is zipped and offered to BlockLauncher through an intent. Work
 * folders are removed after the conversion. A zip entry that points outside its folder stops the
 * conversion before any file is written. NATIVE graphics mode gives real bitmaps, so pixel colours
 * can be checked.
 */
package io.utk.packtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.tools.creator.texturepack.ui.fragment.TexturePackConverterFragment;
import io.utk.ui.activity.UTKActivity;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The legacy converter (home screen entry): a PC pack into the old atlas layout, zipped for BlockLauncher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TexturePackConverterTest {
    /**
     * The path prefix of the textures in a PC pack.
     */
    private static final String PC = "assets/minecraft/textures/";

    @Before
    @After
    public void clear() {
        Tools.clear();
    }

    @Test
    public void aPcPackBecomesAZippedAtlasPackOfferedToBlockLauncher() throws Exception {
        Map<String, Object> entries = new LinkedHashMap<>();
        // Tile size is taken from the brick texture. With 16 px tiles the atlas is 32x16 tiles, or
        // 512x256 px.
        entries.put(PC + "blocks/brick.png", Tools.png(Tools.filled(16, Color.RED)));
        entries.put(PC + "blocks/grass_top.png", Tools.png(Tools.filled(16, Color.GREEN)));
        entries.put(PC + "blocks/stone.png", Tools.png(Tools.filled(16, Color.BLUE)));
        entries.put(PC + "items/apple.png", Tools.png(Tools.filled(16, Color.YELLOW)));
        // Non-block images are moved to new places; cow.png, for example, goes to mobs/cow.png.
        entries.put(PC + "entity/cow/cow.png", Tools.png(Tools.filled(8, Color.WHITE)));
        entries.put(PC + "environment/sun.png", Tools.png(Tools.filled(8, Color.WHITE)));
        entries.put(PC + "gui/title/background/panorama_0.png", Tools.png(Tools.filled(8, Color.WHITE)));
        Tools.zip("Old.zip", entries);

        UTKActivity activity = Tools.open(R.id.layout_home_btn_texture_pack_converter);
        assertTrue(AppRunner.top(activity) instanceof TexturePackConverterFragment);
        View screen = AppRunner.top(activity).requireView();
        // Picking the zip starts the conversion at once, with no separate convert button.
        screen.findViewById(R.id.layout_convert_texturepack_btn_open).performClick();
        Tools.pick("Old.zip");
        assertTrue(AppRunner.waitFor(() -> AppRunner.dialogText().contains("Success!")));
        assertTrue(Tools.text(screen, R.id.layout_convert_texturepack_tv_status).contains("Conversion process finished"));
        String body = AppRunner.dialogText();
        // The export path is cut from the dialog text. 13 is the length of "exported to: ", and 24
        // is the length of the -pocket-edition-pack.zip suffix, so the substring ends right after
        // it.
        File zip = new File(body.substring(body.indexOf("exported to: ") + 13, body.indexOf("-pocket-edition-pack.zip") + 24));
        assertEquals("Old.zip-pocket-edition-pack.zip", zip.getName());
        // the work folders are gone
        assertFalse(new File(zip.getParentFile(), "Old.zip-pc-pack").exists());
        assertFalse(new File(zip.getParentFile(), "Old.zip-pocket-pack").exists());

        try (ZipFile out = new ZipFile(zip)) {
            byte[] atlas = read(out, "assets/images/terrain-atlas.tga");
            // 32x16 tiles of the brick's size; tile 0 is grass_top, tile 19 stone
            assertEquals(512, u16(atlas, 12));
            assertEquals(256, u16(atlas, 14));
            // Pixel (0, 0) is in tile 0, which must hold grass_top.
            assertEquals(Color.GREEN, tgaPixel(atlas, 0, 0));
            // x = 19 * 16 + 15 = 319 and y = 15 give the last pixel of tile 19 in the first tile
            // row, where stone must be.
            assertEquals(Color.BLUE, tgaPixel(atlas, 19 * 16 + 15, 15));
            // y = 11 * 16 = 176 is the first pixel row of tile row 11. Its alpha, the top byte,
            // must be 0, so unused tiles stay transparent.
            assertEquals(0, tgaPixel(atlas, 0, 11 * 16) >>> 24);
            for (int mip = 0; mip < 4; mip++) {
                // The mip widths halve each level: 512 >> 1 = 256 for mip 0, then 128, 64 and 32.
                assertEquals(512 >> (mip + 1), u16(read(out, "assets/images/terrain-atlas_mip" + mip + ".tga"), 12));
            }
            for (String name : new String[]{"items-opaque.png", "mobs/cow.png", "environment/sun.png", "gui/background/panorama_0.png"}) {
                assertNotNull(name, out.getEntry("assets/images/" + name));
            }
        }

        // without BlockLauncher it says so; with it, the pack goes to it
        AlertDialog success = (AlertDialog) AppRunner.dialog();
        // The success dialog's positive button sends the pack to BlockLauncher. With no such
        // package installed, only a toast appears.
        success.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        assertEquals("BlockLauncher is not installed on your device!", String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // Registers the package with Robolectric's package manager, so the same button now starts
        // an intent.
        PackageInfo blockLauncher = new PackageInfo();
        blockLauncher.packageName = "net.zhuoweizhang.mcpelauncher";
        shadowOf(activity.getPackageManager()).installPackage(blockLauncher);
        // The dialog is shown again, so its button can be pressed a second time.
        success.show();
        success.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        Intent sent;
        // Other activities may have been started before the conversion, so intents are skipped
        // until one with a net. action appears.
        do {
            sent = shadowOf(activity).getNextStartedActivity();
        } while (!sent.getAction().startsWith("net."));
        assertEquals("net.zhuoweizhang.mcpelauncher.action.SET_TEXTUREPACK", sent.getAction());
        // The intent carries the zip's absolute path as its data and a custom MIME type.
        assertEquals(zip.getAbsolutePath(), sent.getData().toString());
        assertEquals("application/utk.texturepack", sent.getType());
    }

    @Test
    public void aZipWithAnEntryOutsideItsFolderIsRefusedBeforeAnythingIsWritten() throws Exception {
        // A HashMap, because entry order does not matter here. The check must hold wherever the
        // escaping entry falls.
        Map<String, Object> entries = new HashMap<>();
        entries.put(PC + "blocks/brick.png", Tools.png(Tools.filled(16, Color.RED)));
        // A name with ../ would resolve two folders above the extraction folder if it were
        // unpacked as written.
        entries.put("../../escaped.png", Tools.png(Tools.filled(16, Color.RED)));
        Tools.zip("Evil.zip", entries);

        UTKActivity activity = Tools.open(R.id.layout_home_btn_texture_pack_converter);
        AppRunner.top(activity).requireView().findViewById(R.id.layout_convert_texturepack_btn_open).performClick();
        Tools.pick("Evil.zip");
        assertTrue(AppRunner.waitFor(() -> AppRunner.dialogText().contains("Failed to convert Texture Pack")));
        assertTrue(AppRunner.dialogText().contains("Invalid zip entry"));
        // Neither of the two places the escaping entry could reach may receive a file.
        assertFalse(new File(Tools.storage(), "escaped.png").exists());
        assertFalse(new File(Tools.storage(), "UTK/escaped.png").exists());
    }

    private static byte[] read(ZipFile zip, String name) throws Exception {
        ZipEntry entry = zip.getEntry(name);
        assertNotNull(name, entry);
        try (InputStream in = zip.getInputStream(entry)) {
            return in.readAllBytes();
        }
    }

    /**
     * Reads an unsigned little-endian 16-bit value, as used in TGA headers.
     */
    private static int u16(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    /** The pixel at (x, y) from the top of a bottom-up 32-bit BGRA TGA. */
    private static int tgaPixel(byte[] tga, int x, int y) {
        // Pixel data starts after the 18-byte header, assuming no image ID field, with 4 bytes per
        // pixel. Rows are stored from the bottom, so y is flipped to height - 1 - y. For example,
        // in a 256 px tall atlas, y = 0 is stored row 255.
        int at = 18 + ((u16(tga, 14) - 1 - y) * u16(tga, 12) + x) * 4;
        // The bytes are stored in B, G, R, A order, so the channels are read in reverse into
        // Color.argb.
        return Color.argb(tga[at + 3] & 0xff, tga[at + 2] & 0xff, tga[at + 1] & 0xff, tga[at] & 0xff);
    }
}
