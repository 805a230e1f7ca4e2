/*
 * Upload tests, one per content type, all following the same path. Each test writes the type's
 * local file into its folder, fills the form with fillForm, selects the file with chooseFile, then
 * calls submit. submit ticks a category, waits for the new item's page, reads the item back from
 * the service and checks the fields every type shares. The test then asserts the fields specific
 * to its type. Content type numbers index Uploads.TYPE_WORDS: 1 maps, 2 mods, 3 seeds, 4 servers,
 * 5 skins, 6 texturepacks.
 */
package io.utk.upload;

import static io.utk.upload.Uploads.GALLERY;
import static io.utk.upload.Uploads.image;
import static io.utk.upload.Uploads.pickInGallery;
import static io.utk.upload.Uploads.tapInList;
import static io.utk.upload.Uploads.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.content.ContentUtil;
import io.utk.content.MapUtil;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.upload.AddContentTabs;
import io.utk.util.LocaleUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * Uploading each type from the toolbar's upload button: the form of the type's tab, screenshots from the image
 * picker, the type's file from the device, a category; the service stores the item and the app opens its page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {
    /**
     * Typed by fillForm and expected back by submit for every type.
     */
    private static final String DESCRIPTION = "Made for the tests, with care.";

    /**
     * Set by fillForm, or directly in the last test; submit and the picker helpers read it.
     */
    private UTKActivity activity;

    /** The type's form with a name, a description and (but for skins) two screenshots from the picker. */
    private View fillForm(int contentType, String name) throws Exception {
        // startLoggedIn clears GALLERY, so the two screenshots added below sit at indexes 0 and 1,
        // and a later image is at index 2.
        activity = Uploads.startLoggedIn();
        View form = Uploads.openForm(activity, contentType);
        type(form, R.id.layout_add_content_name, name);
        type(form, R.id.layout_add_content_description, DESCRIPTION);
        // Skins (type 5) get no screenshots, which is why submit expects 0 of them for that type
        // and 2 for every other.
        if (contentType != 5) {
            GALLERY.add(image("shot1.png", 800, 400, "png"));
            GALLERY.add(image("shot2.jpg", 1280, 720, "jpg"));
            form.findViewById(R.id.layout_add_content_screenshot_btn).performClick();
            pickInGallery(activity, GALLERY.get(0), GALLERY.get(1));
        }
        return form;
    }

    /** Submits with a category; the page that opens, and the item as the service holds it. */
    private JSONObject submit(View form, int contentType, String name) throws Exception {
        Uploads.submitWithATag(form);
        // awaitContentPage returns the id parsed from the page's tag, and stored reads that id
        // under the type's word.
        JSONObject item = Uploads.stored(contentType, Uploads.awaitContentPage(activity, name));
        assertEquals(name, item.getString("name"));
        assertEquals(DESCRIPTION, item.getString("description"));
        // submitWithATag ticks the first row of the categories dialog, which the service stores as
        // tag "1".
        assertEquals("[\"1\"]", item.getJSONArray("tags").toString());
        assertEquals(LocaleUtils.getUserLanguage().getId(), item.getInt("language"));
        assertEquals(contentType == 5 ? 0 : 2, item.getJSONArray("screenshots").length());
        return item;
    }

    /** Taps the file button and the local item in its list; waits until the form shows the file. */
    private void chooseFile(View form, String item, String fileName) {
        // The button shows a list of the local items of the form's type; idle() lets that dialog
        // appear before tapInList searches it.
        form.findViewById(R.id.layout_add_content_file_choose_btn).performClick();
        AppRunner.idle();
        tapInList(item);
        TextView path = form.findViewById(R.id.layout_add_content_file_path);
        // The path is polled because the form may show the file only after preparing it; a world
        // folder, for instance, must first be zipped.
        assertTrue(AppRunner.waitFor(() -> path.getText().toString().contains(fileName)));
    }

    private static void write(File file, int randomBytes) throws Exception {
        // Creates missing folders, and seeds Random with the byte count, so a given size always
        // produces the same bytes.
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[randomBytes];
        new Random(randomBytes).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
    }

    @Test
    public void uploadsAWorldOfTheGameZippedByMapUtil() throws Exception {
        File world = new File(MapUtil.MAP_DIRECTORY, "world_castle");
        write(new File(world, "level.dat"), 4000);
        write(new File(world, "db/000003.ldb"), 3000);
        // The list names the world "Castle World", taken from levelname.txt, while the form shows
        // the folder's name with ".zip" added: "world_castle.zip".
        Files.write(new File(world, "levelname.txt").toPath(), "Castle World\n".getBytes());
        View form = fillForm(1, "Castle on the hill");

        chooseFile(form, "Castle World", "world_castle.zip");
        JSONObject item = submit(form, 1, "Castle on the hill");

        assertEquals("1.0.0", item.getString("version"));
        // The zip lands in the external cache under maps/ and must keep each file's path relative
        // to the world folder, including "db/000003.ldb".
        try (ZipFile zip = new ZipFile(new File(activity.getExternalCacheDir(), "maps/world_castle.zip"))) {
            assertTrue(zip.getEntry("level.dat") != null && zip.getEntry("db/000003.ldb") != null
                    && zip.getEntry("levelname.txt") != null);
        }
    }

    @Test
    public void uploadsAModFolderZipped() throws Exception {
        // A mod is a folder, listed by its folder name and zipped as "Laser Guns.zip".
        write(new File(ContentUtil.MOD_DIRECTORY, "Laser Guns/main.js"), 600);
        View form = fillForm(2, "Laser guns for all");
        ((Spinner) form.findViewById(R.id.layout_add_content_target_version_spinner)).setSelection(2);

        chooseFile(form, "Laser Guns", "Laser Guns.zip");
        JSONObject item = submit(form, 2, "Laser guns for all");

        assertEquals(1, item.getInt("format"));
        assertEquals("1.14", item.getString("target_version"));
        assertEquals("1.0.0", item.getString("version"));
    }

    @Test
    public void uploadsASeed() throws Exception {
        View form = fillForm(3, "Mountains by the sea");
        // The negative 64-bit seed is typed as text and must come back as the identical string.
        type(form, R.id.layout_add_content_seed, "-4172144997902289642");

        assertEquals("-4172144997902289642", submit(form, 3, "Mountains by the sea").getString("seed"));
    }

    @Test
    public void uploadsAServerWithItsCountryAndBanner() throws Exception {
        View form = fillForm(4, "Skyblock for friends");
        type(form, R.id.layout_add_content_server_ip, "play.skyblock.example");
        // The port is typed as text but stored as the number 19132.
        type(form, R.id.layout_add_content_server_port, "19132");
        form.findViewById(R.id.layout_add_content_server_country_btn).performClick();
        AppRunner.idle();
        // The country is chosen by its shown name, "Germany", and stored as its code, "de".
        tapInList("Germany");
        GALLERY.add(image("banner.png", 600, 300, "png"));
        form.findViewById(R.id.layout_add_content_server_banner_btn).performClick();
        // The banner is GALLERY index 2, after the two screenshots fillForm added; once picked,
        // the form must show its preview.
        pickInGallery(activity, GALLERY.get(2));
        assertEquals(View.VISIBLE, form.findViewById(R.id.layout_add_content_server_banner).getVisibility());

        JSONObject item = submit(form, 4, "Skyblock for friends");

        assertEquals("play.skyblock.example", item.getString("ip"));
        assertEquals(19132, item.getInt("port"));
        assertEquals("de", item.getString("country"));
        // The stored banner value is checked only for its "/banner" ending.
        assertTrue(item.getString("banner").endsWith("/banner"));
    }

    @Test
    public void uploadsASkinOfTheSkinsFolder() throws Exception {
        File skin = Uploads.file(ContentUtil.SKIN_DIRECTORY, "Knight.png");
        // A blank 64x32 ARGB PNG in the skins folder; the list shows it as "Knight", and the form
        // shows "Knight.png".
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 32, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", skin);
        View form = fillForm(5, "Knight in armour");

        chooseFile(form, "Knight", "Knight.png");

        assertEquals("1.0.0", submit(form, 5, "Knight in armour").getString("version"));
    }

    @Test
    public void uploadsATexturePackZip() throws Exception {
        File pack = Uploads.file(ContentUtil.TEXTUREPACK_DIRECTORY, "Soft Pack.zip");
        // A texture pack zip holding one entry with 3000 seeded random bytes; unlike skins, it is
        // listed by its full file name.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
            zip.putNextEntry(new ZipEntry("pack_manifest.json"));
            byte[] bytes = new byte[3000];
            new Random(1).nextBytes(bytes);
            zip.write(bytes);
        }
        View form = fillForm(6, "Soft colours pack");
        type(form, R.id.layout_add_content_texturepack_resolution, "32");

        chooseFile(form, "Soft Pack.zip", "Soft Pack.zip");
        JSONObject item = submit(form, 6, "Soft colours pack");

        assertEquals(32, item.getInt("resolution"));
        // No version is selected here, yet the item is expected to store target_version "1.16".
        assertEquals("1.16", item.getString("target_version"));
        assertEquals("1.0.0", item.getString("version"));
    }

    @Test
    public void aContentPagesUploadButtonOpensTheFormOfItsType() throws Exception {
        activity = Uploads.startLoggedIn();
        // The deep link opens mod 201; the test waits until its title, "More Ores", is shown
        // before pressing upload.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/mods/201")));
        AppRunner.idle();
        assertTrue(AppRunner.waitForText(Uploads.screen(activity).getView(), "More Ores"));
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_upload);
        AppRunner.idle();
        assertTrue(Uploads.screen(activity) instanceof AddContentTabs);
        // Pager item 1 is the mods tab, since openForm selects tab type - 1 and mods are type 2.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) Uploads.screen(activity).getView().findViewById(R.id.pager)).getCurrentItem());
    }
}
