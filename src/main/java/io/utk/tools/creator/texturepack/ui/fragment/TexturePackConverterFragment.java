/*
 * Converts a desktop-layout resource pack archive, picked by the user from external storage, into
 * a zip in the pocket layout. A click on the screen's button opens a file picker, and its callback
 * starts a ConvertTask on the chosen file. The task works in two directories inside one shared
 * converter folder. It extracts the input into one directory, moves single textures into the other
 * and stitches block and item textures into atlas images, with slot orders fixed by getBlocks and
 * getItems. It then zips the pocket tree and deletes both directories. Progress lines flow through
 * publishProgress into the status text view, and the task ends with a success dialog or an error
 * alert.
 */
package io.utk.tools.creator.texturepack.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import io.utk.android.R;
import io.utk.common.Toast;
import io.utk.content.PickContent;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.AppUtils;
import io.utk.util.FileUtils;
import io.utk.util.Helper;
import io.utk.util.ImageUtils;
import io.utk.util.LogUtils;
import io.utk.util.TGAUtils;
import io.utk.util.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * Hosts the converter screen. The status view it holds is written only from ConvertTask's
 * UI-thread callbacks, so one run's log builds up there until the next valid pick clears it.
 */
public class TexturePackConverterFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Shared working folder for every conversion. Both temporary directories and the output zip
     * are created inside it and named after the input file, so converting two files with the same
     * name reuses the same paths. It is resolved once, when the class is loaded.
     */
    private static final File EXTRACTED_RESOURCEPACK_DIRECTORY = new File(Environment.getExternalStorageDirectory(), "UTK/converter");

    /**
     * Receives one line per progress message. It is cleared when a valid file is picked and is
     * then only appended to until the task ends.
     */
    private TextView tvStatus;
    private Button btnOpen;

    /**
     * Inflates the converter layout and wires the open button to this fragment's onClick. The
     * status view is kept in a field so that ConvertTask's callbacks can write to it later.
     */
    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_convert_texturepack, container, false);
        TextView tvTitle = rootView.findViewById(R.id.layout_convert_texturepack_tv_title);
        tvStatus = rootView.findViewById(R.id.layout_convert_texturepack_tv_status);
        btnOpen = rootView.findViewById(R.id.layout_convert_texturepack_btn_open);
        // The click listener is set on the view that ripple returns, and onClick's id switch only
        // matches if that view carries the button's id.
        ViewUtils.ripple(btnOpen).setOnClickListener(this);
        return rootView;
    }

    /**
     * Dispatches clicks by view id, and only the open button does anything. The picker is rooted
     * at the external storage directory and hands back a File. The conversion then runs in an
     * AsyncTask, so unpacking and image work stay off the UI thread.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.layout_convert_texturepack_btn_open:
                PickContent pickContent = new PickContent();
                pickContent.setListener(new PickContent.PickerListener() {
                    @Override
                    public void filePicked(File file) {
                        // Rejects missing paths and directories before any work starts. Any other
                        // regular file is accepted here, and a file that is not a zip fails later
                        // inside the task, which ends in the error alert from onPostExecute.
                        if (file.exists() && file.isFile()) {
                            // Clears the previous run's log so that the new run's progress starts
                            // on an empty view.
                            tvStatus.setText("");
                            // A fresh task is created on each pick, because an AsyncTask instance
                            // can be executed only once.
                            new ConvertTask().execute(file);
                        } else {
                            Helper.showErrorAlert(getActivity(), "Invalid Texture Pack selected.", null, true);
                        }
                    }
                });
                // The picker opens at the root of external storage, and the listener set above
                // fires once a file is chosen.
                pickContent.showDialog(getActivity(), Environment.getExternalStorageDirectory());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean needsInternet() {
        // No network is used: the conversion reads and writes local files only.
        return false;
    }

    @Override
    public boolean needsFailureLayout() {
        // Tells BaseFragment not to use its failure layout for this screen.
        return false;
    }

    @Override
    public CharSequence actionBarTitle() {
        return "Convert Texture Pack";
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public int actionBarColor() {
        // Opaque ARGB colour value for this screen's action bar.
        return 0xFF3D5AFE;
    }

    /**
     * Ensures a directory is present and reports success. The test short-circuits: if path exists,
     * or is a directory, mkdirs is never called and true is returned, so a plain file already at
     * that path also counts as success. Otherwise mkdirs creates any missing parents. If that
     * fails, the message records the path, its type and its access flags. The method then either
     * throws, which ConvertTask uses for its two work directories, or logs and returns false,
     * which it uses for optional subfolders whose failure it reports before going on.
     */
    private boolean createDirectory(File path, boolean throwErrorOnFail) throws IOException {
        if (!(path.exists() || path.isDirectory() || path.mkdirs())) {
            String errorMessage = "path: " + path.getAbsolutePath() + ", isDir: " + path.isDirectory() + ", canRead: " + path.canRead() + ", canWrite: " + path.canWrite();
            errorMessage = "Failed to create directory (" + errorMessage + ")";
            if (throwErrorOnFail) {
                throw new IOException(errorMessage);
            }
            LogUtils.log(TexturePackConverterFragment.class, errorMessage);
            return false;
        }
        return true;
    }

    /**
     * Validates every entry before extracting any. Each entry name is resolved against the
     * destination and canonicalized, which folds away dot-dot segments. The result must equal the
     * base path or lie under the base path plus a separator. One entry that fails throws
     * IOException and nothing is written. Only when all entries pass does zip4j extract the whole
     * archive into the destination.
     */
    private void extractWithin(ZipFile zipFile, File destination) throws Exception {
        String basePath = destination.getCanonicalPath();
        // zip4j hands back a raw list here, which is why the loop variable is Object and each
        // element is cast to FileHeader.
        for (Object header : zipFile.getFileHeaders()) {
            String entryName = ((FileHeader) header).getFileName();
            String targetPath = new File(destination, entryName).getCanonicalPath();
            // The separator matters. With base /x/pack, an entry resolving to /x/pack2/a.png
            // starts with /x/pack but not with /x/pack/, so it is refused. Likewise, the entry
            // ../a.png resolves to /x/a.png and fails both tests.
            if (!(targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator))) {
                throw new IOException("Invalid zip entry: " + entryName);
            }
        }
        zipFile.extractAll(destination.getAbsolutePath());
    }

    /**
     * Builds the move list for textures that are carried over one-for-one rather than stitched.
     * Each pair holds the source under the extracted desktop tree first and the target under the
     * pocket tree second. Sources are nested in per-mob folders, while most targets are flat. A
     * few names change on the way, for example entity/pig/pig_saddle.png becomes mobs/saddle.png
     * and chest/normal_double.png becomes chest/double_normal.png. A new list is built on each
     * call, and the order only affects the log.
     */
    private ArrayList<Pair<File, File>> getEntities(File entity, File environment, File entityDir, File itemsDir, File mobs, File environmentDir) {
        ArrayList<Pair<File, File>> entities = new ArrayList<>();
        // Only the minecart goes to entityDir. With the caller's arguments that is
        // assets/images/entity/minecart.png, while the sign, arrow and chest textures go to
        // itemsDir.
        entities.add(new Pair<File, File>(new File(entity, "minecart.png"), new File(entityDir, "minecart.png")));
        entities.add(new Pair<File, File>(new File(entity, "sign.png"), new File(itemsDir, "sign.png")));
        entities.add(new Pair<File, File>(new File(entity, "arrow.png"), new File(itemsDir, "arrow.png")));
        entities.add(new Pair<File, File>(new File(entity, "chest/normal.png"), new File(itemsDir, "chest/normal.png")));
        entities.add(new Pair<File, File>(new File(entity, "chest/normal_double.png"), new File(itemsDir, "chest/double_normal.png")));
        entities.add(new Pair<File, File>(new File(entity, "bat.png"), new File(mobs, "bat.png")));
        entities.add(new Pair<File, File>(new File(entity, "cow/cow.png"), new File(mobs, "cow.png")));
        entities.add(new Pair<File, File>(new File(entity, "creeper/creeper.png"), new File(mobs, "creeper.png")));
        entities.add(new Pair<File, File>(new File(entity, "enderman/enderman.png"), new File(mobs, "enderman.png")));
        entities.add(new Pair<File, File>(new File(entity, "slime/magmacube.png"), new File(mobs, "magmacube.png")));
        entities.add(new Pair<File, File>(new File(entity, "cow/mooshroom.png"), new File(mobs, "mooshroom.png")));
        entities.add(new Pair<File, File>(new File(entity, "pig/pig.png"), new File(mobs, "pig.png")));
        entities.add(new Pair<File, File>(new File(entity, "zombie_pigman.png"), new File(mobs, "pigzombie.png")));
        entities.add(new Pair<File, File>(new File(entity, "pig/pig_saddle.png"), new File(mobs, "saddle.png")));
        entities.add(new Pair<File, File>(new File(entity, "silverfish.png"), new File(mobs, "silverfish.png")));
        entities.add(new Pair<File, File>(new File(entity, "skeleton/skeleton.png"), new File(mobs, "skeleton.png")));
        entities.add(new Pair<File, File>(new File(entity, "slime/slime.png"), new File(mobs, "slime.png")));
        entities.add(new Pair<File, File>(new File(entity, "spider/spider.png"), new File(mobs, "spider.png")));
        entities.add(new Pair<File, File>(new File(entity, "wolf/wolf.png"), new File(mobs, "wolf.png")));
        entities.add(new Pair<File, File>(new File(entity, "wolf/wolf_angry.png"), new File(mobs, "wolf_angry.png")));
        entities.add(new Pair<File, File>(new File(entity, "wolf/wolf_collar.png"), new File(mobs, "wolf_collar.png")));
        entities.add(new Pair<File, File>(new File(entity, "wolf/wolf_tame.png"), new File(mobs, "wolf_tame.png")));
        entities.add(new Pair<File, File>(new File(entity, "zombie/zombie.png"), new File(mobs, "zombie.png")));
        entities.add(new Pair<File, File>(new File(entity, "villager/butcher.png"), new File(mobs, "villager/butcher.png")));
        entities.add(new Pair<File, File>(new File(entity, "villager/farmer.png"), new File(mobs, "villager/farmer.png")));
        entities.add(new Pair<File, File>(new File(entity, "villager/librarian.png"), new File(mobs, "villager/librarian.png")));
        entities.add(new Pair<File, File>(new File(entity, "villager/priest.png"), new File(mobs, "villager/priest.png")));
        entities.add(new Pair<File, File>(new File(entity, "villager/smith.png"), new File(mobs, "villager/smith.png")));
        entities.add(new Pair<File, File>(new File(entity, "villager/villager.png"), new File(mobs, "villager/villager.png")));
        // Environment textures keep their names and only change parent folder.
        entities.add(new Pair<File, File>(new File(environment, "clouds.png"), new File(environmentDir, "clouds.png")));
        entities.add(new Pair<File, File>(new File(environment, "end_sky.png"), new File(environmentDir, "end_sky.png")));
        entities.add(new Pair<File, File>(new File(environment, "moon_phases.png"), new File(environmentDir, "moon_phases.png")));
        entities.add(new Pair<File, File>(new File(environment, "rain.png"), new File(environmentDir, "rain.png")));
        entities.add(new Pair<File, File>(new File(environment, "snow.png"), new File(environmentDir, "snow.png")));
        entities.add(new Pair<File, File>(new File(environment, "sun.png"), new File(environmentDir, "sun.png")));
        return entities;
    }

    /**
     * Lists block textures in atlas slot order. Entry i is drawn at column i % 32 and row i / 32,
     * so position in this array decides where a texture ends up, not its file name. A name
     * repeated over consecutive entries fills several adjacent slots with the same image.
     * Inserting or removing one entry shifts every later texture by one slot. Entries past the 352
     * slots the drawing loop visits (11 rows of 32) are never drawn, and a name with no file in
     * the pack leaves its slot empty.
     */
    private File[] getBlocks(File blocksDir) {
        // Worked example: entry 40 lands at column 8, row 1 (40 % 32 = 8, 40 / 32 = 1). That is
        // pixel (128, 16) for 16-pixel textures or (256, 32) for 32-pixel ones.
        File[] blocks = new File[]{
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_side_snowed.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "stone.png"),
                new File(blocksDir, "stone.png"),
                new File(blocksDir, "stone.png"),
                new File(blocksDir, "stone.png"),
                new File(blocksDir, "stone.png"),
                new File(blocksDir, "stone.png"),
                new File(blocksDir, "stone.png"),
                new File(blocksDir, "cobblestone.png"),
                new File(blocksDir, "cobblestone_mossy.png"),
                new File(blocksDir, "stonebrick.png"),
                new File(blocksDir, "stonebrick.png"),
                new File(blocksDir, "stonebrick.png"),
                new File(blocksDir, "stonebrick.png"),
                new File(blocksDir, "bedrock.png"),
                new File(blocksDir, "obsidian.png"),
                new File(blocksDir, "clay.png"),
                new File(blocksDir, "sand.png"),
                new File(blocksDir, "red_sand.png"),
                new File(blocksDir, "sandstone_bottom.png"),
                new File(blocksDir, "sandstone_carved.png"),
                new File(blocksDir, "sandstone_normal.png"),
                new File(blocksDir, "sandstone_smooth.png"),
                new File(blocksDir, "sandstone_top.png"),
                new File(blocksDir, "gravel.png"),
                new File(blocksDir, "dirt.png"),
                new File(blocksDir, "dirt_podzol_top.png"),
                new File(blocksDir, "dirt_podzol_side.png"),
                new File(blocksDir, "planks_acacia.png"),
                new File(blocksDir, "planks_big_oak.png"),
                new File(blocksDir, "planks_birch.png"),
                new File(blocksDir, "planks_jungle.png"),
                new File(blocksDir, "planks_oak.png"),
                new File(blocksDir, "planks_spruce.png"),
                new File(blocksDir, "stone_slab_top.png"),
                new File(blocksDir, "stone_slab_side.png"),
                new File(blocksDir, "brick.png"),
                new File(blocksDir, "tnt_side.png"),
                new File(blocksDir, "tnt_top.png"),
                new File(blocksDir, "tnt_bottom.png"),
                new File(blocksDir, "bookshelf.png"),
                new File(blocksDir, "web.png"),
                new File(blocksDir, "flower.png"),
                new File(blocksDir, "flower_allium.png"),
                new File(blocksDir, "flower_blue_orchid.png"),
                new File(blocksDir, "flower_dandelion.png"),
                new File(blocksDir, "flower_houstonia.png"),
                new File(blocksDir, "flower_oxeye_daisy.png"),
                new File(blocksDir, "flower_paeonia.png"),
                new File(blocksDir, "flower_pot.png"),
                new File(blocksDir, "flower_rose.png"),
                new File(blocksDir, "flower_tulip_orange.png"),
                new File(blocksDir, "double_plant_fern_bottom.png"),
                new File(blocksDir, "double_plant_grass_bottom.png"),
                new File(blocksDir, "double_plant_paeonia_bottom.png"),
                new File(blocksDir, "double_plant_rose_bottom.png"),
                new File(blocksDir, "double_plant_sunflower_bottom.png"),
                new File(blocksDir, "double_plant_syringa_bottom.png"),
                new File(blocksDir, "double_plant_fern_top.png"),
                new File(blocksDir, "double_plant_grass_top.png"),
                new File(blocksDir, "double_plant_paeonia_top.png"),
                new File(blocksDir, "double_plant_rose_top.png"),
                new File(blocksDir, "double_plant_sunflower_top.png"),
                new File(blocksDir, "double_plant_syringa_top.png"),
                new File(blocksDir, "double_plant_grass_bottom.png"),
                new File(blocksDir, "double_plant_grass_top.png"),
                new File(blocksDir, "double_plant_sunflower_front.png"),
                new File(blocksDir, "double_plant_sunflower_back.png"),
                new File(blocksDir, "sapling.png"),
                new File(blocksDir, "sapling_acacia.png"),
                new File(blocksDir, "sapling_birch.png"),
                new File(blocksDir, "sapling_jungle.png"),
                new File(blocksDir, "sapling_oak.png"),
                new File(blocksDir, "sapling_roofed_oak.png"),
                new File(blocksDir, "log_acacia.png"),
                new File(blocksDir, "log_acacia_top.png"),
                new File(blocksDir, "log_big_oak.png"),
                new File(blocksDir, "log_big_oak_top.png"),
                new File(blocksDir, "log_birch.png"),
                new File(blocksDir, "log_birch_top.png"),
                new File(blocksDir, "log_jungle.png"),
                new File(blocksDir, "log_jungle_top.png"),
                new File(blocksDir, "log_oak.png"),
                new File(blocksDir, "log_oak_top.png"),
                new File(blocksDir, "log_spruce.png"),
                new File(blocksDir, "log_spruce_top.png"),
                new File(blocksDir, "iron_block.png"),
                new File(blocksDir, "gold_block.png"),
                new File(blocksDir, "diamond_block.png"),
                new File(blocksDir, "coal_block.png"),
                new File(blocksDir, "lapis_block.png"),
                new File(blocksDir, "emerald_block.png"),
                new File(blocksDir, "redstone_block.png"),
                new File(blocksDir, "quartz_block.png"),
                new File(blocksDir, "mushroom_red.png"),
                new File(blocksDir, "mushroom_brown.png"),
                new File(blocksDir, "gold_ore.png"),
                new File(blocksDir, "iron_ore.png"),
                new File(blocksDir, "coal_ore.png"),
                new File(blocksDir, "lapis_ore.png"),
                new File(blocksDir, "diamond_ore.png"),
                new File(blocksDir, "redstone_ore.png"),
                new File(blocksDir, "emerald_ore.png"),
                new File(blocksDir, "quartz_ore.png"),
                new File(blocksDir, "tallgrass.png"),
                new File(blocksDir, "tallgrass.png"),
                new File(blocksDir, "tallgrass.png"),
                new File(blocksDir, "tallgrass.png"),
                new File(blocksDir, "tallgrass.png"),
                new File(blocksDir, "crafting_table_front.png"),
                new File(blocksDir, "crafting_table_side.png"),
                new File(blocksDir, "crafting_table_top.png"),
                new File(blocksDir, "furnace_front_off.png"),
                new File(blocksDir, "furnace_front_on.png"),
                new File(blocksDir, "furnace_side.png"),
                new File(blocksDir, "furnace_top.png"),
                new File(blocksDir, "stonecutter.png"),
                new File(blocksDir, "stonecutter.png"),
                new File(blocksDir, "stonecutter.png"),
                new File(blocksDir, "stonecutter.png"),
                new File(blocksDir, "sponge.png"),
                new File(blocksDir, "glass.png"),
                new File(blocksDir, "leaves.png"),
                new File(blocksDir, "leaves.png"),
                new File(blocksDir, "leaves.png"),
                new File(blocksDir, "leaves.png"),
                new File(blocksDir, "leaves.png"),
                new File(blocksDir, "leaves.png"),
                new File(blocksDir, "leaves.png"),
                new File(blocksDir, "leaves.png"),
                new File(blocksDir, "leaves_opaque.png"),
                new File(blocksDir, "leaves_opaque.png"),
                new File(blocksDir, "leaves_opaque.png"),
                new File(blocksDir, "leaves_opaque.png"),
                new File(blocksDir, "leaves2.png"),
                new File(blocksDir, "leaves2.png"),
                new File(blocksDir, "leaves2.png"),
                new File(blocksDir, "leaves2.png"),
                new File(blocksDir, "leaves_opaque2.png"),
                new File(blocksDir, "leaves_opaque2.png"),
                new File(blocksDir, "mob_spawner.png"),
                new File(blocksDir, "snow.png"),
                new File(blocksDir, "ice.png"),
                new File(blocksDir, "ice_packed.png"),
                new File(blocksDir, "cactus.png"),
                new File(blocksDir, "cactus.png"),
                new File(blocksDir, "cactus.png"),
                new File(blocksDir, "jukebox_side.png"),
                new File(blocksDir, "jukebox_top.png"),
                new File(blocksDir, "waterlily.png"),
                new File(blocksDir, "waterlily.png"),
                new File(blocksDir, "mycelium.png"),
                new File(blocksDir, "mycelium.png"),
                new File(blocksDir, "torch_on.png"),
                new File(blocksDir, "redstone_torch_on.png"),
                new File(blocksDir, "redstone_torch_off.png"),
                new File(blocksDir, "door.png"),
                new File(blocksDir, "door.png"),
                new File(blocksDir, "door.png"),
                new File(blocksDir, "door.png"),
                new File(blocksDir, "ladder.png"),
                new File(blocksDir, "trapdoor.png"),
                new File(blocksDir, "iron_bars.png"),
                new File(blocksDir, "farmland.png"),
                new File(blocksDir, "farmland.png"),
                new File(blocksDir, "wheat.png"),
                new File(blocksDir, "wheat.png"),
                new File(blocksDir, "wheat.png"),
                new File(blocksDir, "wheat.png"),
                new File(blocksDir, "wheat.png"),
                new File(blocksDir, "wheat.png"),
                new File(blocksDir, "wheat.png"),
                new File(blocksDir, "wheat.png"),
                new File(blocksDir, "lever.png"),
                new File(blocksDir, "pumpkin.png"),
                new File(blocksDir, "pumpkin.png"),
                new File(blocksDir, "pumpkin.png"),
                new File(blocksDir, "pumpkin.png"),
                new File(blocksDir, "netherrack.png"),
                new File(blocksDir, "nether_brick.png"),
                new File(blocksDir, "nether_wart.png"),
                new File(blocksDir, "nether_wart.png"),
                new File(blocksDir, "nether_wart.png"),
                new File(blocksDir, "soul_sand.png"),
                new File(blocksDir, "glowstone.png"),
                new File(blocksDir, "piston_top_normal.png"),
                new File(blocksDir, "piston_side.png"),
                new File(blocksDir, "piston_inner.png"),
                new File(blocksDir, "piston_bottom.png"),
                new File(blocksDir, "melon.png"),
                new File(blocksDir, "melon.png"),
                new File(blocksDir, "melon_stem.png"),
                new File(blocksDir, "melon_stem.png"),
                new File(blocksDir, "pumpkin_stem.png"),
                new File(blocksDir, "pumpkin_stem.png"),
                new File(blocksDir, "rail_normal.png"),
                new File(blocksDir, "rail_normal_turned.png"),
                new File(blocksDir, "rail_golden.png"),
                new File(blocksDir, "rail_golden_powered.png"),
                new File(blocksDir, "rail_detector.png"),
                new File(blocksDir, "rail_detector_powered.png"),
                new File(blocksDir, "rail_activator.png"),
                new File(blocksDir, "rail_activator_powered.png"),
                new File(blocksDir, "bed.png"),
                new File(blocksDir, "bed.png"),
                new File(blocksDir, "bed.png"),
                new File(blocksDir, "bed.png"),
                new File(blocksDir, "bed.png"),
                new File(blocksDir, "bed.png"),
                new File(blocksDir, "cauldron_top.png"),
                new File(blocksDir, "cauldron_inner.png"),
                new File(blocksDir, "cauldron_side.png"),
                new File(blocksDir, "cauldron_bottom.png"),
                new File(blocksDir, "brewing_stand.png"),
                new File(blocksDir, "cake_bottom.png"),
                new File(blocksDir, "cake_inner.png"),
                new File(blocksDir, "cake_top.png"),
                new File(blocksDir, "cake_side.png"),
                new File(blocksDir, "mushroom_block.png"),
                new File(blocksDir, "mushroom_block.png"),
                new File(blocksDir, "mushroom_block.png"),
                new File(blocksDir, "mushroom_block.png"),
                new File(blocksDir, "vine.png"),
                new File(blocksDir, "vine.png"),
                new File(blocksDir, "repeater_off.png"),
                new File(blocksDir, "repeater_on.png"),
                new File(blocksDir, "glass_pane_top.png"),
                new File(blocksDir, "end_stone.png"),
                new File(blocksDir, "endframee.png"),
                new File(blocksDir, "endframee.png"),
                new File(blocksDir, "endframee.png"),
                new File(blocksDir, "redstone_dust_cross.png"),
                new File(blocksDir, "redstone_dust_cross_overlay.png"),
                new File(blocksDir, "redstone_dust_line.png"),
                new File(blocksDir, "redstone_dust_line_overlay.png"),
                new File(blocksDir, "redstone_lamp_off.png"),
                new File(blocksDir, "redstone_lamp_on.png"),
                new File(blocksDir, "enchanting_table_bottom.png"),
                new File(blocksDir, "enchanting_table_side.png"),
                new File(blocksDir, "enchanting_table_top.png"),
                new File(blocksDir, "dragon_egg.png"),
                new File(blocksDir, "hayblock.png"),
                new File(blocksDir, "hayblock.png"),
                new File(blocksDir, "cocoa.png"),
                new File(blocksDir, "cocoa.png"),
                new File(blocksDir, "cocoa.png"),
                new File(blocksDir, "trip_wire.png"),
                new File(blocksDir, "trip_wire_source.png"),
                new File(blocksDir, "command_block.png"),
                new File(blocksDir, "itemframe_background.png"),
                new File(blocksDir, "flower_pot.png"),
                new File(blocksDir, "carrots.png"),
                new File(blocksDir, "carrots.png"),
                new File(blocksDir, "carrots.png"),
                new File(blocksDir, "carrots.png"),
                new File(blocksDir, "potatoes.png"),
                new File(blocksDir, "potatoes.png"),
                new File(blocksDir, "potatoes.png"),
                new File(blocksDir, "potatoes.png"),
                new File(blocksDir, "beetroot.png"),
                new File(blocksDir, "beetroot.png"),
                new File(blocksDir, "beetroot.png"),
                new File(blocksDir, "beetroot.png"),
                new File(blocksDir, "anvil_top_damaged_x.png"),
                new File(blocksDir, "anvil_top_damaged_x.png"),
                new File(blocksDir, "anvil_top_damaged_x.png"),
                new File(blocksDir, "reactor_core.png"),
                new File(blocksDir, "reactor_core.png"),
                new File(blocksDir, "reactor_core.png"),
                new File(blocksDir, "glowing_obsidian.png"),
                new File(blocksDir, "destroy_stage_0.png"),
                new File(blocksDir, "destroy_stage_1.png"),
                new File(blocksDir, "destroy_stage_2.png"),
                new File(blocksDir, "destroy_stage_3.png"),
                new File(blocksDir, "destroy_stage_4.png"),
                new File(blocksDir, "destroy_stage_5.png"),
                new File(blocksDir, "destroy_stage_6.png"),
                new File(blocksDir, "destroy_stage_7.png"),
                new File(blocksDir, "destroy_stage_8.png"),
                new File(blocksDir, "destroy_stage_9.png"),
                new File(blocksDir, "chest_inventory.png"),
                new File(blocksDir, "chest_inventory.png"),
                new File(blocksDir, "chest_inventory.png"),
                new File(blocksDir, "missing_tile.png"),
                new File(blocksDir, "wool_colored_white.png"),
                new File(blocksDir, "wool_colored_orange.png"),
                new File(blocksDir, "wool_colored_magenta.png"),
                new File(blocksDir, "wool_colored_light_blue.png"),
                new File(blocksDir, "wool_colored_yellow.png"),
                new File(blocksDir, "wool_colored_lime.png"),
                new File(blocksDir, "wool_colored_pink.png"),
                new File(blocksDir, "wool_colored_gray.png"),
                new File(blocksDir, "wool_colored_silver.png"),
                new File(blocksDir, "wool_colored_cyan.png"),
                new File(blocksDir, "wool_colored_purple.png"),
                new File(blocksDir, "wool_colored_blue.png"),
                new File(blocksDir, "wool_colored_brown.png"),
                new File(blocksDir, "wool_colored_green.png"),
                new File(blocksDir, "wool_colored_red.png"),
                new File(blocksDir, "wool_colored_black.png"),
                new File(blocksDir, "hardened_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "fire.png"),
                new File(blocksDir, "fire.png"),
                new File(blocksDir, "still_water.png"),
                new File(blocksDir, "still_lava.png"),
                new File(blocksDir, "flowing_water.png"),
                new File(blocksDir, "flowing_lava.png"),
        };
        return blocks;
    }

    /**
     * Lists item textures in slot order for the item sheet. The drawing loop fills 16 columns per
     * row for 14 rows, so entry i goes to column i % 16 and row i / 16, with at most 224 entries
     * drawn. As with blocks, a repeat fills several slots, and one added or removed entry moves
     * all later ones. A file that is missing or cannot be decoded leaves its slot transparent.
     */
    private File[] getItems(File itemsDir) {
        // Worked example: entry 20 sits at column 4, row 1 (20 % 16 = 4, 20 / 16 = 1), which is
        // pixel (64, 16) for 16-pixel items.
        File[] items = new File[]{
                new File(itemsDir, "apple.png"),
                new File(itemsDir, "apple_golden.png"),
                new File(itemsDir, "arrow.png"),
                new File(itemsDir, "wood_axe.png"),
                new File(itemsDir, "stone_axe.png"),
                new File(itemsDir, "iron_axe.png"),
                new File(itemsDir, "gold_axe.png"),
                new File(itemsDir, "diamond_axe.png"),
                new File(itemsDir, "bed.png"),
                new File(itemsDir, "beef_cooked.png"),
                new File(itemsDir, "beef_raw.png"),
                new File(itemsDir, "blaze_powder.png"),
                new File(itemsDir, "blaze_rod.png"),
                new File(itemsDir, "boat.png"),
                new File(itemsDir, "bone.png"),
                new File(itemsDir, "book_enchanted.png"),
                new File(itemsDir, "book_normal.png"),
                new File(itemsDir, "book_writable.png"),
                new File(itemsDir, "book_written.png"),
                new File(itemsDir, "leather_boots.png"),
                new File(itemsDir, "chainmail_boots.png"),
                new File(itemsDir, "iron_boots.png"),
                new File(itemsDir, "gold_boots.png"),
                new File(itemsDir, "diamond_boots.png"),
                new File(itemsDir, "bowl.png"),
                new File(itemsDir, "bow_pulling_0.png"),
                new File(itemsDir, "bow_pulling_1.png"),
                new File(itemsDir, "bow_pulling_2.png"),
                new File(itemsDir, "bow_standby.png"),
                new File(itemsDir, "bread.png"),
                new File(itemsDir, "brewing_stand.png"),
                new File(itemsDir, "brick.png"),
                new File(itemsDir, "bucket_empty.png"),
                new File(itemsDir, "bucket_milk.png"),
                new File(itemsDir, "bucket_water.png"),
                new File(itemsDir, "bucket_lava.png"),
                new File(itemsDir, "cake.png"),
                new File(itemsDir, "carrot.png"),
                new File(itemsDir, "carrot_golden.png"),
                new File(itemsDir, "carrot_on_a_stick.png"),
                new File(itemsDir, "beetroot.png"),
                new File(itemsDir, "cauldron.png"),
                new File(itemsDir, "charcoal.png"),
                new File(itemsDir, "leather_chestplate.png"),
                new File(itemsDir, "chainmail_chestplate.png"),
                new File(itemsDir, "iron_chestplate.png"),
                new File(itemsDir, "gold_chestplate.png"),
                new File(itemsDir, "diamond_chestplate.png"),
                new File(itemsDir, "chicken_cooked.png"),
                new File(itemsDir, "chicken_raw.png"),
                new File(itemsDir, "clay_ball.png"),
                new File(itemsDir, "coal.png"),
                new File(itemsDir, "comparator.png"),
                new File(itemsDir, "cookie.png"),
                new File(itemsDir, "diamond.png"),
                new File(itemsDir, "diamond_horse_armor.png"),
                new File(itemsDir, "door_iron.png"),
                new File(itemsDir, "door_wood.png"),
                new File(itemsDir, "dye_powder_black.png"),
                new File(itemsDir, "dye_powder_red.png"),
                new File(itemsDir, "dye_powder_green.png"),
                new File(itemsDir, "dye_powder_brown.png"),
                new File(itemsDir, "dye_powder_blue.png"),
                new File(itemsDir, "dye_powder_purple.png"),
                new File(itemsDir, "dye_powder_light_blue.png"),
                new File(itemsDir, "dye_powder_silver.png"),
                new File(itemsDir, "dye_powder_gray.png"),
                new File(itemsDir, "dye_powder_pink.png"),
                new File(itemsDir, "dye_powder_lime.png"),
                new File(itemsDir, "dye_powder_yellow.png"),
                new File(itemsDir, "dye_powder_cyan.png"),
                new File(itemsDir, "dye_powder_magenta.png"),
                new File(itemsDir, "dye_powder_orange.png"),
                new File(itemsDir, "dye_powder_white.png"),
                new File(itemsDir, "egg.png"),
                new File(itemsDir, "emerald.png"),
                new File(itemsDir, "empty_armor_slot_boots.png"),
                new File(itemsDir, "empty_armor_slot_chestplate.png"),
                new File(itemsDir, "empty_armor_slot_helmet.png"),
                new File(itemsDir, "empty_armor_slot_leggings.png"),
                new File(itemsDir, "ender_eye.png"),
                new File(itemsDir, "ender_pearl.png"),
                new File(itemsDir, "experience_bottle.png"),
                new File(itemsDir, "feather.png"),
                new File(itemsDir, "fireball.png"),
                new File(itemsDir, "fireworks.png"),
                new File(itemsDir, "fireworks_charge.png"),
                new File(itemsDir, "fireworks_charge_overlay.png"),
                new File(itemsDir, "fishing_rod_cast.png"),
                new File(itemsDir, "fishing_rod_uncast.png"),
                new File(itemsDir, "fish_cod_cooked.png"),
                new File(itemsDir, "fish_cod_raw.png"),
                new File(itemsDir, "flint.png"),
                new File(itemsDir, "flint_and_steel.png"),
                new File(itemsDir, "flower_pot.png"),
                new File(itemsDir, "ghast_tear.png"),
                new File(itemsDir, "glowstone_dust.png"),
                new File(itemsDir, "gold_horse_armor.png"),
                new File(itemsDir, "gold_ingot.png"),
                new File(itemsDir, "gold_nugget.png"),
                new File(itemsDir, "gunpowder.png"),
                new File(itemsDir, "leather_helmet.png"),
                new File(itemsDir, "chainmail_helmet.png"),
                new File(itemsDir, "iron_helmet.png"),
                new File(itemsDir, "gold_helmet.png"),
                new File(itemsDir, "diamond_helmet.png"),
                new File(itemsDir, "wood_hoe.png"),
                new File(itemsDir, "stone_hoe.png"),
                new File(itemsDir, "iron_hoe.png"),
                new File(itemsDir, "gold_hoe.png"),
                new File(itemsDir, "diamond_hoe.png"),
                new File(itemsDir, "hopper.png"),
                new File(itemsDir, "iron_horse_armor.png"),
                new File(itemsDir, "iron_ingot.png"),
                new File(itemsDir, "item_frame.png"),
                new File(itemsDir, "lead.png"),
                new File(itemsDir, "leather.png"),
                new File(itemsDir, "leather_leggings.png"),
                new File(itemsDir, "chainmail_leggings.png"),
                new File(itemsDir, "iron_leggings.png"),
                new File(itemsDir, "gold_leggings.png"),
                new File(itemsDir, "diamond_leggings.png"),
                new File(itemsDir, "magma_cream.png"),
                new File(itemsDir, "map_empty.png"),
                new File(itemsDir, "map_filled.png"),
                new File(itemsDir, "melon.png"),
                new File(itemsDir, "melon_speckled.png"),
                new File(itemsDir, "minecart_chest.png"),
                new File(itemsDir, "minecart_furnace.png"),
                new File(itemsDir, "minecart_hopper.png"),
                new File(itemsDir, "minecart_normal.png"),
                new File(itemsDir, "minecart_tnt.png"),
                new File(itemsDir, "mushroom_stew.png"),
                new File(itemsDir, "mushroom_stew.png"),
                new File(itemsDir, "name_tag.png"),
                new File(itemsDir, "netherbrick.png"),
                new File(itemsDir, "nether_star.png"),
                new File(itemsDir, "nether_wart.png"),
                new File(itemsDir, "painting.png"),
                new File(itemsDir, "paper.png"),
                new File(itemsDir, "wood_pickaxe.png"),
                new File(itemsDir, "stone_pickaxe.png"),
                new File(itemsDir, "iron_pickaxe.png"),
                new File(itemsDir, "gold_pickaxe.png"),
                new File(itemsDir, "diamond_pickaxe.png"),
                new File(itemsDir, "porkchop_cooked.png"),
                new File(itemsDir, "porkchop_raw.png"),
                new File(itemsDir, "potato.png"),
                new File(itemsDir, "potato_baked.png"),
                new File(itemsDir, "potato_poisonous.png"),
                new File(itemsDir, "potion_bottle_drinkable.png"),
                new File(itemsDir, "potion_bottle_empty.png"),
                new File(itemsDir, "potion_bottle_splash.png"),
                new File(itemsDir, "potion_overlay.png"),
                new File(itemsDir, "pumpkin_pie.png"),
                new File(itemsDir, "quartz.png"),
                new File(itemsDir, "quiver.png"),
                new File(itemsDir, "record_11.png"),
                new File(itemsDir, "record_13.png"),
                new File(itemsDir, "record_blocks.png"),
                new File(itemsDir, "record_cat.png"),
                new File(itemsDir, "record_chirp.png"),
                new File(itemsDir, "record_far.png"),
                new File(itemsDir, "record_mall.png"),
                new File(itemsDir, "record_mellohi.png"),
                new File(itemsDir, "record_stal.png"),
                new File(itemsDir, "record_strad.png"),
                new File(itemsDir, "record_wait.png"),
                new File(itemsDir, "record_ward.png"),
                new File(itemsDir, "redstone_dust.png"),
                new File(itemsDir, "reeds.png"),
                new File(itemsDir, "repeater.png"),
                new File(itemsDir, "rotten_flesh.png"),
                new File(itemsDir, "ruby.png"),
                new File(itemsDir, "saddle.png"),
                new File(itemsDir, "seeds_melon.png"),
                new File(itemsDir, "seeds_pumpkin.png"),
                new File(itemsDir, "seeds_wheat.png"),
                new File(itemsDir, "seeds_beetroot.png"),
                new File(itemsDir, "shears.png"),
                new File(itemsDir, "wood_shovel.png"),
                new File(itemsDir, "stone_shovel.png"),
                new File(itemsDir, "iron_shovel.png"),
                new File(itemsDir, "gold_shovel.png"),
                new File(itemsDir, "diamond_shovel.png"),
                new File(itemsDir, "sign.png"),
                new File(itemsDir, "skull_creeper.png"),
                new File(itemsDir, "skull_skeleton.png"),
                new File(itemsDir, "skull_steve.png"),
                new File(itemsDir, "skull_wither.png"),
                new File(itemsDir, "skull_zombie.png"),
                new File(itemsDir, "slimeball.png"),
                new File(itemsDir, "snowball.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spider_eye.png"),
                new File(itemsDir, "spider_eye_fermented.png"),
                new File(itemsDir, "stick.png"),
                new File(itemsDir, "string.png"),
                new File(itemsDir, "sugar.png"),
                new File(itemsDir, "wood_sword.png"),
                new File(itemsDir, "stone_sword.png"),
                new File(itemsDir, "iron_sword.png"),
                new File(itemsDir, "gold_sword.png"),
                new File(itemsDir, "diamond_sword.png"),
                new File(itemsDir, "wheat.png"),
                new File(itemsDir, "clock_item.png"),
                new File(itemsDir, "compass_item.png"),
        };
        return items;
    }

    /**
     * Runs the whole conversion on a background thread. The single parameter is the input file,
     * each progress value is one log line, and the result is null on success or the caught
     * exception otherwise. Both fields are set in doInBackground and read later in onPostExecute
     * on the UI thread, which AsyncTask runs after the background work has finished.
     */
    private class ConvertTask extends AsyncTask<File, String, Throwable> {
        /**
         * Input archive. It stays null only if the task fails before reading its parameter, a case
         * that onPostExecute's error message allows for.
         */
        File texturePackPath = null;
        /**
         * Output zip path. It is assigned just before zipping, so it is set whenever
         * doInBackground returns null.
         */
        File texturePackOutput = null;

        /**
         * The steps run strictly in order, and each depends on the one before it: create the work
         * directories, extract, read the texture size, move single textures, build the block atlas
         * and its mips, build the item sheet, move the menu backgrounds, zip the pocket tree, and
         * delete both work directories. Problems with single files are logged and skipped. A
         * thrown exception jumps to the catch, which skips zipping and clean-up and leaves both
         * work directories on disk.
         */
        @Override
        protected Throwable doInBackground(File... inputFile) {
            try {
                // Start time for the total duration reported on the last log line.
                final long startTime = System.currentTimeMillis();
                // Only the first argument is used, and onClick always passes exactly one file.
                texturePackPath = inputFile[0];
                // Example: the input <storage>/Download/pack.zip gives
                // <storage>/UTK/converter/pack.zip-pc-pack here and pack.zip-pocket-pack below,
                // because getName keeps the extension.
                File pcOutput = new File(EXTRACTED_RESOURCEPACK_DIRECTORY, texturePackPath.getName() + "-pc-pack");
                File pocketOutput = new File(EXTRACTED_RESOURCEPACK_DIRECTORY, texturePackPath.getName() + "-pocket-pack");
                // The two trailing line breaks, like those at the start of later messages, split
                // the status view into visual sections.
                publishProgress("Trying to convert resource pack located at: " + texturePackPath.getAbsolutePath() + "\n\n");
                publishProgress("Creating outputPc directory (" + pcOutput.getAbsolutePath() + ")");
                // Throwing variant: without these directories nothing later can be written, so a
                // failure aborts the task through the catch.
                createDirectory(pcOutput, true);
                publishProgress("OutputPc directory created");
                publishProgress("Creating outputPe directory (" + pocketOutput.getAbsolutePath() + ")");
                createDirectory(pocketOutput, true);
                publishProgress("OutputPe directory created");
                publishProgress("\n\nExtracting input texture pack (" + texturePackPath.getAbsolutePath() + "), this may take a while...");
                final long extractStartTime = System.currentTimeMillis();
                ZipFile zipFile = new ZipFile(texturePackPath);
                // extractWithin checks every entry path before anything is written into pcOutput,
                // so a refused archive leaves that directory as it was.
                extractWithin(zipFile, pcOutput);
                // Reports the extraction time alone, measured from just before the archive was
                // opened.
                publishProgress("Successfully extracted, took " + (System.currentTimeMillis() - extractStartTime) + "ms.");
                publishProgress("\n\nStarting conversion process");

                // File structure used by the PC edition of Minecraft - accessible when unpacking texture pack
                File texturesBlocks = new File(pcOutput, "assets/minecraft/textures/blocks");
                // The extracted tree mirrors the archive, so these paths only exist if the pack
                // uses this layout. A folder that is missing makes its step below skip or log
                // failures.
                File texturesEntity = new File(pcOutput, "assets/minecraft/textures/entity");
                File texturesEnvironment = new File(pcOutput, "assets/minecraft/textures/environment");
                File texturesItems = new File(pcOutput, "assets/minecraft/textures/items");
                // Source folder for the title-screen background images that are moved near the end
                // of the task.
                File texturesGuiMenuBackground = new File(pcOutput, "assets/minecraft/textures/gui/title/background");

                // File structure used by pocket-edition (Minecraft)
                File pocketBlocks = new File(pocketOutput, "assets/images/terrain-atlas.tga");
                // Targets in the pocket tree. Their directories are not created up front: each
                // step creates the parents it needs at the moment it writes.
                File pocketEntity = new File(pocketOutput, "assets/images/entity");
                File pocketMobs = new File(pocketOutput, "assets/images/mobs");
                File pocketEnvironment = new File(pocketOutput, "assets/images/environment");
                // File drops the trailing slash, so this is assets/images/item. Its parent is the
                // same assets/images folder that holds both atlas files.
                File pocketItems = new File(pocketOutput, "assets/images/item/");
                // Path of the stitched item sheet, which is written directly into assets/images.
                File pocketItemsOpaque = new File(pocketOutput, "assets/images/items-opaque.png");
                File pocketMenuBackgroundDir = new File(pocketOutput, "assets/images/gui/background");

                // The block texture size comes from brick.png alone, using the first value of the
                // pair that ImageUtils returns, and is assumed to hold for every block. The atlas
                // size and every slot offset scale from it. Example: a 32-pixel pack gives a
                // 1024x512 atlas with slots 32 pixels apart.
                int textureSize = ImageUtils.getBitmapSizeFromFile(new File(texturesBlocks, "brick.png")).first;

                publishProgress("\n\nDetected Texture Pack Resolution: " + textureSize + "x" + textureSize);

                // Move entity and environment files
                for (Pair<File, File> entityPair : getEntities(texturesEntity, texturesEnvironment, pocketEntity, pocketItems, pocketMobs, pocketEnvironment)) {
                    File oldFile = entityPair.first;
                    File newFile = entityPair.second;
                    publishProgress("Moving " + oldFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());
                    // Short-circuit: the parent is created only if it does not exist yet, and a
                    // false from createDirectory skips the move. A missing source file makes
                    // renameTo return false and is logged as a failed move.
                    if (!(newFile.getParentFile().exists() || createDirectory(newFile.getParentFile(), false))) {
                        publishProgress("<b>Failed to create directory: " + newFile.getParentFile().getAbsolutePath() + "</b>");
                    } else if (!oldFile.renameTo(newFile)) {
                        publishProgress("<b>Failed to move " + oldFile.getAbsolutePath() + " to " + newFile.getAbsolutePath() + "</b>");
                    }
                }

                // listFiles returns null when the path cannot be listed as a directory, so this
                // guard also covers read errors. If any of the three tests fails, the whole block
                // atlas, mips included, is skipped.
                if (texturesBlocks.exists() && texturesBlocks.isDirectory() && texturesBlocks.listFiles() != null) {
                    publishProgress("Blocks directory found (" + texturesBlocks.getAbsolutePath() + ")");
                    // Creates assets/images for the atlas. A failure is only logged, and drawing
                    // still goes ahead.
                    if (!createDirectory(pocketBlocks.getParentFile(), false)) {
                        publishProgress("<b>Failed to create directory: " + pocketBlocks.getParentFile().getAbsolutePath() + "</b>");
                    }
                    // The atlas is 32 slots wide and 16 slots tall. The loop below fills at most
                    // the first 11 rows, so rows 11 to 15 stay transparent. Example: 16-pixel
                    // textures give 512x256, with drawing confined to y below 176.
                    int width = textureSize * 32;
                    int height = textureSize * 16;
                    publishProgress("Creating bitmap to hold the blocks (" + width + "x" + height + ")");
                    // A newly created ARGB_8888 bitmap starts fully transparent, so slots whose
                    // file fails to decode stay clear.
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    File[] blocks = getBlocks(texturesBlocks);
                    // Starts at -1 because it is incremented before use, so the first slot reads
                    // entry 0 and entry i always matches slot y * 32 + x.
                    int index = -1;
                    // Labelled so that the length check can leave both loops at once when the list
                    // runs out, even in the middle of a row.
                    found:
                    for (int y = 0; y < 11; y++) {
                        for (int x = 0; x < 32; x++) {
                            index++;
                            if (index >= blocks.length) break found;
                            File block = blocks[index];
                            // Example: x = 3, y = 2 with 16-pixel textures puts entry 67 (2 * 32 +
                            // 3) at pixel (48, 32).
                            int posX = x * textureSize;
                            int posY = y * textureSize;
                            publishProgress("Drawing block (" + block.getAbsolutePath() + ") on the coordinates x: " + posX + ", y: " + posY);
                            Bitmap blockBitmap;
                            // decodeFile gives null for a missing or undecodable file. That slot
                            // is then logged with the file's state and length and left blank,
                            // rather than aborting the task.
                            if ((blockBitmap = BitmapFactory.decodeFile(block.getAbsolutePath())) == null) {
                                String exceptionMsg = "path: " + block.getAbsolutePath() + ", isFile: " + block.isFile() + ", canRead: " + block.canRead() + ", canWrite: " + block.canWrite() + ", length: " + block.length();
                                publishProgress("<b>Can't draw block (" + exceptionMsg + ") because it can't be opened as a bitmap.</b>");
                            } else {
                                // Drawn unscaled at its own size with no paint, so each texture is
                                // expected to be textureSize square to fit its slot exactly.
                                canvas.drawBitmap(blockBitmap, posX, posY, null);
                                // Each decoded texture is freed right away, so only the atlas and
                                // one texture are in memory at a time.
                                blockBitmap.recycle();
                            }
                        }
                    }
                    publishProgress("Saving blocks bitmap to " + pocketBlocks.getAbsolutePath());
                    // The full-size atlas is saved first. The mip loop still scales from this same
                    // bitmap, so it must not be recycled until after that loop.
                    TGAUtils.saveBitmap(bitmap, pocketBlocks);
                    publishProgress("Creating mip files for " + pocketBlocks.getAbsolutePath());
                    // Mip levels at 1/2, 1/4, 1/8 and 1/16 of the atlas size
                    for (int i = 0; i < 4; i++) {
                        // 2 << i gives the divisors 2, 4, 8 and 16. For a 512x256 atlas the mips
                        // are 256x128, 128x64, 64x32 and 32x16. Width is 32 times textureSize and
                        // height is 16 times, so every division is exact. Filtering is off, so
                        // pixels are picked nearest-neighbour and texture edges stay sharp.
                        Bitmap mip = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / (2 << i), bitmap.getHeight() / (2 << i), false);
                        // Files are numbered 0 to 3, with mip0 being the half-size image. Each is
                        // recycled as soon as it is written.
                        TGAUtils.saveBitmap(mip, new File(pocketOutput, "assets/images/terrain-atlas_mip" + i + ".tga"));
                        mip.recycle();
                    }
                    publishProgress("mip files created.");
                    publishProgress("Blocks saved, recycling bitmap");
                    // Released only after the mips, since they were all scaled from it.
                    bitmap.recycle();
                }

                // Items
                File appleIcon = new File(texturesItems, "apple.png");
                // The item size is read from apple.png separately from the block size, so items
                // and blocks may use different resolutions. This read comes before the directory
                // check below.
                int itemTextureSize = ImageUtils.getBitmapSizeFromFile(appleIcon).first;
                // Same guard as for blocks: if the items folder is missing or cannot be listed, no
                // item sheet is produced.
                if (texturesItems.exists() && texturesItems.isDirectory() && texturesItems.listFiles() != null) {
                    publishProgress("Items directory found (" + texturesItems.getAbsolutePath() + ")");
                    // Creates assets/images, the parent of the item sheet. On failure the error is
                    // logged and drawing still proceeds.
                    if (!createDirectory(pocketItemsOpaque.getParentFile(), false)) {
                        publishProgress("<b>Failed to create directory: " + pocketItems.getParentFile().getAbsolutePath() + "</b>");
                    }
                    // The sheet is 32x32 slots, but only the top-left 16 columns by 14 rows are
                    // drawn. Example: 16-pixel items give a 512x512 sheet whose drawn area is
                    // 256x224.
                    int width = itemTextureSize * 32;
                    int height = itemTextureSize * 32;
                    publishProgress("Creating bitmap to hold the items (" + width + "x" + height + ")");
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    File[] items = getItems(texturesItems);
                    // Starts at -1 for the same reason as the block loop, keeping entry i at slot
                    // y * 16 + x.
                    int index = -1;
                    found:
                    for (int y = 0; y < 14; y++) {
                        for (int x = 0; x < 16; x++) {
                            index++;
                            // Stops once every listed item is placed, which ends both loops
                            // through the label.
                            if (index >= items.length) break found;
                            File item = items[index];
                            // Example: x = 5, y = 1 at 16 pixels places entry 21 (1 * 16 + 5) at
                            // pixel (80, 16).
                            int posX = x * itemTextureSize;
                            int posY = y * itemTextureSize;
                            publishProgress("Drawing item (" + item.getAbsolutePath() + ") on the coordinates x: " + posX + ", y: " + posY);
                            Bitmap itemBitmap;
                            // A missing or undecodable item is logged with its file state and
                            // leaves its slot transparent, and drawing continues with the next
                            // entry.
                            if ((itemBitmap = BitmapFactory.decodeFile(item.getAbsolutePath())) == null) {
                                String exceptionMsg = "path: " + item.getAbsolutePath() + ", isFile: " + item.isFile() + ", canRead: " + item.canRead() + ", canWrite: " + item.canWrite() + ", length: " + item.length();
                                publishProgress("<b>Can't draw item (" + exceptionMsg + ") because it can't be opened as a bitmap.</b>");
                            } else {
                                // Drawn unscaled, so each item image is expected to be
                                // itemTextureSize square.
                                canvas.drawBitmap(itemBitmap, posX, posY, null);
                                itemBitmap.recycle();
                            }
                        }
                    }
                    publishProgress("Saving items bitmap to " + pocketItemsOpaque.getAbsolutePath());
                    // Written through ImageUtils, unlike the TGA block atlas, and no mips are made
                    // for items.
                    ImageUtils.saveBitmap(bitmap, pocketItemsOpaque);
                    publishProgress("Items saved, recycling bitmap");
                    bitmap.recycle();
                }

                // The backgrounds step runs only when the title background folder exists and can
                // be listed.
                if (texturesGuiMenuBackground.exists() && texturesGuiMenuBackground.isDirectory() && texturesGuiMenuBackground.listFiles() != null) {
                    publishProgress("Backgrounds directory found (" + texturesGuiMenuBackground.getAbsolutePath() + ")");
                    // Here the created folder is the move target itself. A failure still lets the
                    // moves be attempted, and each one then logs its own failure.
                    if (!createDirectory(pocketMenuBackgroundDir, false)) {
                        publishProgress("<b>Failed to create directory: " + pocketMenuBackgroundDir.getAbsolutePath() + "</b>");
                    }
                    publishProgress("Moving background files from " + texturesGuiMenuBackground.getAbsolutePath() + " to " + pocketMenuBackgroundDir.getAbsolutePath());
                    // listFiles is called again here, and each entry, file or folder, is moved
                    // under its own name.
                    for (File panorama : texturesGuiMenuBackground.listFiles()) {
                        File newFile = new File(pocketMenuBackgroundDir, panorama.getName());
                        publishProgress("Moving " + panorama.getAbsolutePath() + " to " + newFile.getAbsolutePath());
                        if (!panorama.renameTo(newFile)) {
                            publishProgress("<b>Failed to move " + panorama.getAbsolutePath() + " to " + newFile.getAbsolutePath() + "</b>");
                        }
                    }
                }
                // Example: pack.zip produces
                // <storage>/UTK/converter/pack.zip-pocket-edition-pack.zip. Unlike the two work
                // directories, this zip is kept after clean-up.
                texturePackOutput = new File(EXTRACTED_RESOURCEPACK_DIRECTORY, texturePackPath.getName() + "-pocket-edition-pack.zip");
                publishProgress("\n\nAll files are in place, creating a .zip archive out of the texture pack directory. Target: " + texturePackOutput.getAbsolutePath());
                ZipFile zipOut = new ZipFile(texturePackOutput);
                ZipParameters params = new ZipParameters();
                // Deflate at level 9
                params.setCompressionMethod(8);
                params.setCompressionLevel(9);
                // Only the assets folder of the pocket tree is archived, with the deflate settings
                // above. Every texture moved or drawn earlier lies beneath it.
                zipOut.addFolder(new File(pocketOutput, "assets/"), params);
                // A comment from FileUtils is written into the archive after its contents have
                // been added.
                zipOut.setComment(FileUtils.getZipFileComment());
                publishProgress("Zip archive (" + texturePackOutput.getAbsolutePath() + ") created");
                publishProgress("\n\nStarting clean-up task");
                publishProgress("Deleting extracted PC resource pack directory (" + pcOutput.getAbsolutePath() + ")");
                // Clean-up happens only on the success path, because both folders were needed
                // until the zip was written.
                FileUtils.deleteRecursive(pcOutput);
                publishProgress("OutputPc deleted.");

                publishProgress("Deleting pocket edition texture pack directory (" + pocketOutput.getAbsolutePath() + ")");
                // The pocket tree is deleted only after its assets were archived, so the zip is
                // the only output left.
                FileUtils.deleteRecursive(pocketOutput);
                publishProgress("OutputPe deleted.");

                // The total time includes extraction, drawing and zipping, measured from the start
                // time recorded at the top.
                publishProgress("\n\n\nConversion process finished after " + (System.currentTimeMillis() - startTime) + "ms.");
                return null;
            } catch (Exception e) {
                // One bold error line ends the log. The exception itself is returned as the
                // result, and onPostExecute shows it in an alert.
                publishProgress("\n\n\n<b>Error: " + e.getLocalizedMessage() + "</b>");
                return e;
            }
        }

        /**
         * Runs on the UI thread for each publishProgress call. Every call in this task passes a
         * single string, so only values[0] is appended, while the log entry records the whole
         * array.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            LogUtils.log(ConvertTask.class, Arrays.toString(values));
            tvStatus.append(values[0] + "\n");
        }

        /**
         * Runs on the UI thread. Nothing is shown if the fragment is no longer attached, since
         * every toast and dialog needs the activity. A null result means success: a toast, then a
         * dialog offering to send the zip to the launcher app. Any other result shows an error
         * alert that names the input path and carries the exception.
         */
        @Override
        protected void onPostExecute(Throwable throwable) {
            if (getActivity() == null) {
                return;
            }
            if (throwable == null) {
                Toast.makeText(getActivity(), "Conversion process completed", Toast.LENGTH_SHORT).show();
                if (texturePackOutput == null) {
                    return;
                }
                final CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
                builder.setTitle("Success!");
                builder.setContent("The resource pack has been successfully converted and exported to: " + texturePackOutput.getAbsolutePath());
                builder.setPositiveColor(0xFF3B8686);
                builder.setPositiveText("Apply to BlockLauncher");
                builder.setNegativeText(R.string.generic_cancel);
                builder.setClickListener(new CustomDialog.ClickListener() {
                    @Override
                    public void onConfirmClick(DialogInterface dialog) {
                        // Checked first, so a missing app gives a clear toast instead of an intent
                        // that cannot be resolved.
                        if (!AppUtils.isBlockLauncherInstalled(getActivity())) {
                            Toast.makeText(getActivity(), "BlockLauncher is not installed on your device!", Toast.LENGTH_LONG).show();
                            return;
                        }
                        try {
                            // The zip's absolute path is parsed as the data URI with no scheme and
                            // sent with a custom MIME type under the launcher's action. The
                            // new-task flag lets the target activity start in its own task.
                            Intent blocklauncher = new Intent("net.zhuoweizhang.mcpelauncher.action.SET_TEXTUREPACK");
                            blocklauncher.setDataAndType(Uri.parse(texturePackOutput.getAbsolutePath()), "application/utk.texturepack");
                            blocklauncher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startActivity(blocklauncher);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getActivity(), "No app found to handle the file", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancelClick(DialogInterface dialog) {

                    }
                });
                builder.show();
                return;
            }
            // texturePackPath is null only if the task failed before reading its argument, so the
            // message falls back to the text null.
            Helper.showErrorAlert(getActivity(), "Failed to convert Texture Pack (" + (texturePackPath == null ? "null" : texturePackPath.getAbsolutePath()) + ")", throwable, true);
        }
    }
}
