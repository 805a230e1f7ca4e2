/*
 * Checks the converter that turns a PC resource pack zip into a pack of the game, and then applies
 * it. The steps are picking a zip, converting it into UTK/converter/<zip name>, and applying it.
 * Applying copies the pack into the game's resource packs directory and adds its id to the game's
 * list file. A zip without pack.mcmeta is refused with a message. Applying is also driven directly
 * through ResourcePackUtils.apply, to cover repeated applies, renaming when overwriting is not
 * allowed, and an unparseable list.
 */
package io.utk.packtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.tools.converter.ResourcePackConverterFragment;
import io.utk.tools.creator.texturepack.util.ResourcePackUtils;
import io.utk.ui.activity.UTKActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The resource pack converter (home screen entry): a PC pack zip into a pack of the game, listed for it. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePackConverterTest {
    /**
     * The game's JSON list of active resource packs, which every apply reads and rewrites.
     */
    private static final File LIST = ResourcePackUtils.MINECRAFTPE_RESOURCES_LIST;

    @Before
    @After
    public void clear() {
        Tools.clear();
    }

    @Test
    public void aPcPackIsConvertedIntoTheGamesResourcePacksAndListedFirst() throws Exception {
        // A LinkedHashMap keeps the entries in insertion order, so pack.mcmeta is written to the
        // zip first.
        Map<String, Object> entries = new LinkedHashMap<>();
        entries.put("Faithful 1.8/pack.mcmeta", "{\"pack\":{\"pack_format\":1}}");
        entries.put("Faithful 1.8/pack.png", new byte[]{1, 2, 3});
        entries.put("Faithful 1.8/assets/minecraft/textures/blocks/stone.png", new byte[]{4, 5});
        entries.put("Faithful 1.8/assets/minecraft/textures/items/apple.png", new byte[]{6});
        entries.put("Faithful 1.8/assets/minecraft/textures/painting/paintings_kristoffer_zetterstrand.png", new byte[]{7});
        entries.put("Faithful 1.8/assets/minecraft/textures/models/armor/leather_layer_1.png", new byte[]{8});
        // All entries sit under one top-level folder, and the converter must still find
        // pack.mcmeta inside it.
        Tools.zip("Faithful.zip", entries);
        // the game's list holds other packs, one of them without an id and one entry that is no object
        Tools.write(LIST, "[{\"pack_id\":\"other\",\"version\":\"1.0.0\"},{\"version\":\"2.0.0\"},\"junk\"]");

        // Opening from the home button must land on the converter fragment.
        UTKActivity activity = Tools.open(R.id.layout_home_btn_resource_pack_converter);
        assertTrue(AppRunner.top(activity) instanceof ResourcePackConverterFragment);
        View screen = AppRunner.top(activity).requireView();
        View convert = screen.findViewById(R.id.layout_resource_converter_btn_convert);
        View apply = screen.findViewById(R.id.layout_resource_converter_btn_apply);
        // The pick button starts a file chooser, and Tools.pick answers it with the zip from test
        // storage.
        screen.findViewById(R.id.layout_resource_converter_btn_pick).performClick();
        Tools.pick("Faithful.zip");
        // The pack name is the zip's file name without .zip. Convert is enabled, and apply stays
        // off until a conversion succeeds.
        assertEquals("Faithful", Tools.text(screen, R.id.layout_resource_converter_tv_name));
        assertTrue(convert.isEnabled());
        assertFalse(apply.isEnabled());

        // Conversion runs in the background, so the test waits for the apply button to become
        // enabled.
        convert.performClick();
        assertTrue(AppRunner.waitFor(apply::isEnabled));
        // The output folder is named after the pack, under UTK/converter in storage.
        File pack = new File(Tools.storage(), "UTK/converter/Faithful");
        assertTrue(Tools.text(screen, R.id.layout_resource_converter_tv_log).contains("converted successfully"));
        JSONObject header = new JSONObject(Tools.read(new File(pack, "manifest.json"))).getJSONObject("header");
        assertEquals("Faithful", header.getString("name"));
        // pack.png becomes pack_icon.png with its bytes unchanged.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(pack, "pack_icon.png").toPath()));
        assertTrue(new File(pack, "textures/blocks/stone.png").isFile());
        // The assets/minecraft/ prefix is stripped, and textures keep their folder.
        assertTrue(new File(pack, "textures/items/apple.png").isFile());
        // Some PC files are renamed: paintings_kristoffer_zetterstrand.png becomes kz.png, and
        // leather_layer_1.png becomes cloth_1.png.
        assertTrue(new File(pack, "textures/painting/kz.png").isFile());
        assertTrue(new File(pack, "textures/models/armor/cloth_1.png").isFile());
        // the four index files come from hidden (Base64) resources, empty here
        for (String index : new String[]{"textures/terrain_texture.json", "textures/item_texture.json",
                "textures/flipbook_textures.json", "textures.list"}) {
            assertEquals(index, 0, new File(pack, index).length());
        }

        // Applying is also asynchronous. Its completion is seen through the start button becoming
        // enabled.
        apply.performClick();
        View start = screen.findViewById(R.id.layout_resource_converter_btn_start_mcpe);
        assertTrue(AppRunner.waitFor(start::isEnabled));
        File applied = new File(ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY, "Faithful");
        assertTrue(new File(applied, "textures/blocks/stone.png").isFile());
        JSONArray list = new JSONArray(Tools.read(LIST));
        // Three old entries plus the new pack give 4. The new pack comes first, with the pack_id
        // taken from the manifest's uuid.
        assertEquals(4, list.length());
        assertEquals(header.getString("uuid"), list.getJSONObject(0).getString("pack_id"));
        assertEquals("other", list.getJSONObject(1).getString("pack_id"));
        assertEquals("2.0.0", list.getJSONObject(2).getString("version"));
        // The old entries keep their order after the new one, including the string entry and the
        // entry without an id.
        assertEquals("junk", list.getString(3));
    }

    @Test
    public void aZipWithoutPackMcmetaIsRefusedWithItsMessage() throws Exception {
        Map<String, Object> entries = new LinkedHashMap<>();
        entries.put("assets/minecraft/textures/blocks/stone.png", new byte[]{4, 5});
        Tools.zip("NoMeta.zip", entries);
        Tools.write(new File(Tools.storage(), "notes.txt"), "not a pack");

        UTKActivity activity = Tools.open(R.id.layout_home_btn_resource_pack_converter);
        View screen = AppRunner.top(activity).requireView();
        View convert = screen.findViewById(R.id.layout_resource_converter_btn_convert);
        // a file that is no zip is not taken
        screen.findViewById(R.id.layout_resource_converter_btn_pick).performClick();
        // notes.txt is not a zip, so picking it leaves convert disabled.
        Tools.pick("notes.txt");
        assertFalse(convert.isEnabled());

        screen.findViewById(R.id.layout_resource_converter_btn_pick).performClick();
        Tools.pick("NoMeta.zip");
        // The failure appears in the log with the no pack.mcmeta message and the word
        // unsuccessfully. Apply stays disabled, and no output folder is created.
        convert.performClick();
        String message = activity.getString(R.string.resource_converter_error_no_pack_mcmeta);
        assertTrue(AppRunner.waitFor(() -> Tools.text(screen, R.id.layout_resource_converter_tv_log).contains(message)));
        assertTrue(Tools.text(screen, R.id.layout_resource_converter_tv_log).contains("unsuccessfully"));
        assertFalse(screen.findViewById(R.id.layout_resource_converter_btn_apply).isEnabled());
        assertFalse(new File(Tools.storage(), "UTK/converter/NoMeta").exists());
    }

    @Test
    public void applyingAgainMovesThePackToTheTopOnceAndAnUnreadableListIsStartedAfresh() throws Exception {
        // Builds a converted pack by hand, skipping the UI. Only a manifest with the name Soft is
        // written into it.
        File pack = new File(Tools.storage(), "UTK/converter/Soft");
        pack.mkdirs();
        ResourcePackUtils.setNameInResourcesJson(pack, "Soft");
        // getProjectId derives the pack id from the name, so the list can be seeded with Soft's id
        // placed second.
        Tools.write(LIST, "[{\"pack_id\":\"" + ResourcePackUtils.getProjectId("Soft") + "\",\"version\":\"0.0.1\"},"
                + "{\"pack_id\":\"other\",\"version\":\"1.0.0\"}]");
        Tools.write(new File(ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY, "other/manifest.json"), "{}");

        // With overwriting allowed, a pack already in the list is moved to the top once, not added
        // again, so the list stays at 2.
        ResourcePackUtils.apply(pack, true);
        JSONArray list = new JSONArray(Tools.read(LIST));
        assertEquals(2, list.length());
        assertEquals(ResourcePackUtils.getProjectId("Soft"), list.getJSONObject(0).getString("pack_id"));

        // a pack of that name in the game already, not to be overwritten: a copy under a name of its own
        ResourcePackUtils.apply(pack, false);
        // Soft already exists in the game's directory from the first apply, and overwriting is not
        // allowed, so a copy is made and the list grows to 3.
        list = new JSONArray(Tools.read(LIST));
        assertEquals(3, list.length());
        // The copy's folder name starts with Soft-. Exactly one such folder must exist.
        String[] copies = ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY.list((dir, name) -> name.startsWith("Soft-"));
        assertEquals(1, copies.length);
        String copy = copies[0];
        // The copy's manifest name equals its folder name, and its id is derived from that name
        // and placed first in the list.
        assertEquals(copy, new JSONObject(Tools.read(new File(ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY, copy + "/manifest.json"))).getJSONObject("header").getString("name"));
        assertEquals(ResourcePackUtils.getProjectId(copy), list.getJSONObject(0).getString("pack_id"));
        // the pack itself keeps its own name
        assertEquals("Soft", new JSONObject(Tools.read(new File(pack, "manifest.json"))).getJSONObject("header").getString("name"));

        // Content that is not JSON cannot be parsed, so the apply starts a new list holding only
        // this pack.
        Tools.write(LIST, "not json");
        ResourcePackUtils.apply(pack, true);
        assertEquals(1, new JSONArray(Tools.read(LIST)).length());
    }
}
