/*
 * Manages one texture-pack editing project on disk: load() turns a source zip or an
 * already-extracted folder into a working directory held in extracted, and the getBlocks,
 * getItems, getArmors and getPaintings readers build cached lists of editable textures from fixed
 * paths under it. Edits held in those lists go back to disk through save(), which export() runs
 * before zipping the manifest, texture list, icon and textures folder, while apply() copies the
 * working directory into the resource packs folder. The cached lists are shared state: load,
 * clear, setName and setResolution drop them, so the next getter reads the files again. The
 * file-based methods resolve their paths against extracted, which load() sets.
 */
package io.utk.tools.creator.texturepack.model;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextUtils;
import android.util.Pair;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.android.R;
import io.utk.common.Toast;
import io.utk.content.ContentUtil;
import io.utk.tools.creator.texturepack.util.ResourcePackUtils;
import io.utk.util.FileUtils;
import io.utk.util.Helper;
import io.utk.util.ImageUtils;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONException;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * Holds one project's names, folders, cached texture lists, measured resolution and icon; several
 * methods lock on the instance so loading, saving and rescaling do not interleave.
 */
public class CreateTexturePack {
    private String name;
    /**
     * src is the zip or folder the project came from; extracted is the working directory, and a
     * non-null value is what isLoaded reports as loaded.
     */
    private File src, extracted;
    /**
     * These four lists are caches filled by their getters and set back to null by clear and load;
     * save writes only the ones currently held.
     */
    private ArrayList<Block> blocks;
    private ArrayList<Item> items;
    private ArrayList<Armor> armors;
    private ArrayList<Painting> paintings;
    /**
     * Zero means not measured yet, which makes getResolution read a block texture.
     */
    private int resolution;
    /**
     * When set, getPaintings does not crop a texture for each painting and passes null instead.
     */
    private boolean lowMemoryMode;
    private Bitmap packIcon;

    /**
     * Set only at the end of a successful export, so it stays null or keeps the last path if a
     * later export throws.
     */
    private File exported;

    public CreateTexturePack(String name, File src){
        this.src = src;
        // An empty or null name falls back to the source file name with every ".zip" removed, so
        // "Stone.zip" becomes "Stone".
        this.name = TextUtils.isEmpty(name) ? src.getName()
                .replace(".zip", "") : name;
    }

    public void enableLowMemoryMode(boolean enabled){
        lowMemoryMode = enabled;
    }

    public String getName(){
        return name;
    }

    public void setName(String to) throws IOException, JSONException{
        // A pack counts as renamable only once load has set a working directory that has a parent
        // folder.
        if(!isLoaded() || extracted == null || extracted.getParentFile() == null)
            throw new IOException("Can't change name because Texture Pack isn't correctly loaded yet.");
        if(TextUtils.isEmpty(to))
            throw new IOException("The new name may not be empty");
        // Only the folder name goes through Helper.clean; the raw text is what the resources JSON
        // and the name field receive below.
        File renamed = new File(extracted.getParentFile(), Helper.clean(to));
        if(renamed.exists())
            throw new IOException("The new Texture Pack name is already in use by another project");
        // The folder is renamed before the JSON is touched, so the JSON write happens inside the
        // folder at its new path.
        if(extracted.renameTo(renamed)){
            extracted = renamed;
        }else throw new IOException("Failed to rename project directory (" + extracted.getAbsolutePath() + ")");
        ResourcePackUtils.setNameInResourcesJson(renamed, to);
        name = to;
        // The parts were read from the old folder (edits are saved on every resume); they are read
        // again from the new one.
        clear();
    }

    public File getSourceFile(){
        return src;
    }

    /**
     * Shows the rename dialog and returns it, so the caller can show the new name once it closes.
     */
    public AlertDialog showNameChangeDialog(Context context){
        // The text field is built in code and passed to the dialog as its custom view.
        final TextInputLayout ilName = new TextInputLayout(context);
        ilName.addView(new TextInputEditText(context));
        ilName.setHint(context.getString(R.string.texturescreator_rename_dialog_input_hint));
        ilName.getEditText().setSingleLine();
        ilName.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Prefills the current name and places the cursor after its last character.
        ilName.getEditText().setText(getName());
        ilName.getEditText().setSelection(ilName.getEditText().getText().length());
        CustomDialog.Builder dialog = new CustomDialog.Builder(context);
        dialog.setTitle(R.string.texturescreator_rename_dialog_title);
        dialog.setPositiveText(R.string.texturescreator_rename_dialog_positive);
        dialog.setPositiveColor(0xff3d5afe);
        dialog.setNegativeText(R.string.generic_cancel);
        dialog.setCustomView(ilName);
        dialog.setClickListener(new CustomDialog.ClickListener(){
            @Override
            public void onConfirmClick(DialogInterface dialog){
                // Input that is empty after trimming only shows a toast; setName is not called.
                if(TextUtils.isEmpty(ilName.getEditText().getText().toString()
                        .trim())){
                    Toast.makeText(context, "The new name can't be empty", Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                // The trimmed text is cleaned here, and setName cleans it again when it builds the
                // folder name.
                String to = Helper.clean(ilName.getEditText().getText()
                        .toString().trim());
                try{
                    setName(to);
                    Toast.makeText(context, R.string.texturescreator_rename_success, Toast.LENGTH_LONG)
                            .show();
                }catch(IOException | JSONException e){
                    // Both a failed rename and a failed JSON write end up in the same error alert.
                    Helper.showErrorAlert(context, context.getString(R.string.texturescreator_rename_error), e, true);
                }
            }

            @Override
            public void onCancelClick(DialogInterface dialog){}
        });
        // The built dialog is shown here and returned, so the caller can react once it closes.
        AlertDialog shown = dialog.build();
        shown.show();
        return shown;
    }

    @DebugLog
    public int getResolution(boolean force){
        synchronized(this){
            // Measures only on the first call or when forced, and otherwise returns the stored
            // value.
            if((resolution == 0) || force){
                try{
                    // Measure a random tile of the second block texture
                    Block texture = getBlocks(false).get(1);
                    // getBlocks gives each block a single tile, so with those lists the random
                    // index ranges from 0 to 0.
                    File tile = texture.getTiles().get(NumberUtils.randInt(0, texture.getTiles()
                            .size() - 1)).getTextureFile();
                    LogUtils.log(CreateTexturePack.class, "Checking resolution from " + tile.getAbsolutePath());
                    Pair<Integer, Integer> size = ImageUtils.getBitmapSizeFromFile(tile);
                    int width = size.first;
                    int height = size.second;
                    // Only the width becomes the resolution; the height is read just to reject
                    // zero or negative sizes, so a 32x32 tile gives 32 and a 0-wide result gives
                    // 16.
                    this.resolution = width;

                    if((resolution <= 0) || (height <= 0)){
                        resolution = 16;
                    }
                    LogUtils.log(CreateTexturePack.class, "Resolution: " + resolution);

                }catch(IOException e){
                    LogUtils.log(CreateTexturePack.class, "Failed to get texture pack resolution.", e);
                    resolution = 16;
                    return 16;
                }
            }
            return resolution;
        }
    }

    @DebugLog
    public void setResolution(int resolution) throws IOException, NullPointerException{
        synchronized(this){
            // Read before any file is rescaled, so it reports the size the textures had; it is
            // only logged.
            final int old = getResolution(false);
            LogUtils.log(CreateTexturePack.class, "Trying to change resolution from " + old + " to " + resolution);
            // Resize blocks
            for(Block b : getBlocks(false)){
                for(Tile t : b.getTiles()){
                    File file = t.getTextureFile();
                    Bitmap original = BitmapFactory.decodeFile(file.getAbsolutePath());
                    // Passing false turns off filtering when scaling, so pixels are copied rather
                    // than blended and pixel-art edges stay hard.
                    Bitmap scaled = Bitmap.createScaledBitmap(original, resolution, resolution, false);
                    ImageUtils.saveBitmap(scaled, file);
                    original.recycle();
                    scaled.recycle();
                }
            }

            // Resize items
            for(Item i : getItems(true)){
                for(Tile t : i.getTiles()){
                    File file = t.getTextureFile();
                    Bitmap original = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Bitmap scaled = Bitmap.createScaledBitmap(original, resolution, resolution, false);
                    ImageUtils.saveBitmap(scaled, file);
                    original.recycle();
                    scaled.recycle();
                }
            }

            // Resize Armor
            final String[] armors = new String[]{"chain", "cloth", "diamond", "gold", "iron"};
            // An empty list makes getArmors rebuild it on its next call, using the new resolution.
            this.armors = new ArrayList<>();
            final File armorFolder = new File(extracted, "textures/models/armor/");
            for(String armor : armors){
                for(int id = 1;id <= 2;id++){
                    final File file = new File(armorFolder, armor + "_" + id + ".png");
                    LogUtils.log(CreateTexturePack.class,
                            "Scaling armor (" + file + ")");
                    Bitmap original = BitmapFactory.decodeFile(file.getAbsolutePath());
                    // Each of the ten armor sheets is sized 4r by 2r, so a resolution of 32 gives
                    // 128x64.
                    Bitmap scaled = Bitmap.createScaledBitmap(original, resolution * 4, resolution * 2, false);
                    ImageUtils.saveBitmap(scaled, file);
                    original.recycle();
                    scaled.recycle();
                }
            }
            LogUtils.log(CreateTexturePack.class, "All armor files scaled");

            final File art = new File(extracted, "textures/painting/kz.png");

            Bitmap original = BitmapFactory.decodeFile(art.getAbsolutePath());
            // The painting sheet becomes 16r square, the size getPaintings checks for; 32 gives
            // 512x512.
            Bitmap scaled = Bitmap.createScaledBitmap(original, resolution * 16, resolution * 16, false);
            ImageUtils.saveBitmap(scaled, art);
            original.recycle();
            scaled.recycle();
            LogUtils.log(CreateTexturePack.class, "Art (" + art.getAbsolutePath() + ") scaled.");
            // getResolution still returns the old value here because the field is only updated on
            // the next line.
            LogUtils.log(CreateTexturePack.class, "Scaling from " + getResolution(false) + " to " + resolution + " successfully finished");
            this.resolution = resolution;
            // Dropping the cached lists makes the next getters read the rescaled files.
            clear();
        }
    }

    public File getExportedFile(){
        return exported;
    }

    public boolean isLoaded(){
        return extracted != null;
    }

    public void resetPackIcon(){
        // Recycling the held icon makes getPackIcon decode pack_icon.png from disk again.
        if(packIcon != null) packIcon.recycle();
        packIcon = getPackIcon();
    }

    public Bitmap getPackIcon(){
        // Decodes lazily and again whenever the held bitmap was recycled.
        if(packIcon == null || packIcon.isRecycled()){
            packIcon = BitmapFactory.decodeFile(new File(extracted, "pack_icon.png").getAbsolutePath());
        }
        return packIcon;
    }

    public File getPackIconFile(){
        return new File(extracted, "pack_icon.png");
    }

    @DebugLog
    public ArrayList<Block> getBlocks(boolean renew) throws IOException{
        // Return previous blocks if available
        if(!renew && (blocks != null) && !blocks.isEmpty()) return blocks;

        final long startMS = System.currentTimeMillis();
        final File dir = new File(extracted, "textures/blocks/");
        // listFiles returns null when the path is not a readable directory, and that case is
        // treated like an empty folder.
        if(!dir.exists() || !dir.isDirectory() || (dir.listFiles() == null) || (dir.listFiles().length == 0))
            throw new IOException("Blocks dir (" + dir.getAbsolutePath() + ") is empty!");
        blocks = new ArrayList<>();
        File[] files = dir.listFiles();
        for(File block : files){
            // Any name that contains "grass_side.tga" in any letter case is left out of the list.
            if(block.getName().toLowerCase().contains("grass_side.tga")){
                LogUtils.logv(CreateTexturePack.class, "Ignoring this file because of the grass editing glitch");
                continue;
            }
            // Non-files and zero-length files are skipped and logged; files with other extensions
            // are skipped without a log.
            if(!block.exists() || !block.isFile() || (block.length() == 0)){
                LogUtils.log(CreateTexturePack.class, String.format(Constants.STRING_FORMAT_LOCALE,
                        "Invalid file (%1$s) in blocks dir (%2$s)", block
                                .getAbsolutePath(), dir.getAbsolutePath()));
                continue;
            }
            if(block.getName().toLowerCase().endsWith(".png")){
                // The id is the hash of the full file name and the display name drops ".png" and
                // ".tga", so "stone.png" gives the name "stone"; the extension check ignores case
                // but the replace does not, so "STONE.PNG" keeps its extension in the name.
                blocks.add(new Block(block.getName().hashCode(), block
                        .getName().replace(".png", "").replace(".tga", ""),
                        Collections.singletonList(new Tile(block.getName()
                                .replace(".png", "").replace(".tga", ""), block, 0, 0, 0, 0))));
            }else if(block.getName().toLowerCase().endsWith(".tga")){
                blocks.add(new Block(block.getName().hashCode(), block
                        .getName().replace(".png", "").replace(".tga", ""),
                        Collections.singletonList(new Tile(block.getName()
                                .replace(".png", "").replace(".tga", ""), block, 0, 0, 0, 0))));
            }
        }
        LogUtils.log(CreateTexturePack.class, "Get blocks finished after " + (System.currentTimeMillis() - startMS) + "ms.");
        return blocks;
    }

    @DebugLog
    public ArrayList<Item> getItems(boolean renew) throws IOException{
        // Return previous items if available
        if(!renew && (items != null) && !items.isEmpty()) return items;

        final long startMS = System.currentTimeMillis();
        final File dir = new File(extracted, "textures/items/");
        if(!dir.exists() || !dir.isDirectory() || (dir.listFiles() == null) || (dir.listFiles().length == 0))
            throw new IOException("Items dir (" + dir.getAbsolutePath() + ") is empty!");
        items = new ArrayList<>();
        File[] files = dir.listFiles();
        for(File item : files){
            // Unlike blocks, no file names are excluded here; only invalid or empty files are
            // skipped.
            if(!item.exists() || !item.isFile() || (item.length() == 0)){
                LogUtils.log(CreateTexturePack.class, String.format(Constants.STRING_FORMAT_LOCALE,
                        "Invalid file (%1$s) in items dir (%2$s)", item
                                .getAbsolutePath(), dir.getAbsolutePath()));
                continue;
            }
            if(item.getName().toLowerCase().endsWith(".png")){
                // Ids and names follow the same rule as blocks: the hash of the full file name,
                // and the name without ".png" or ".tga".
                items.add(new Item(item.getName().hashCode(), item.getName()
                        .replace(".png", "").replace(".tga", ""),
                        Collections.singletonList(new Tile(item.getName()
                                .replace(".png", "").replace(".tga", ""), item, 0, 0, 0, 0))));
            }else if(item.getName().toLowerCase().endsWith(".tga")){
                items.add(new Item(item.getName().hashCode(), item.getName()
                        .replace(".png", "").replace(".tga", ""),
                        Collections.singletonList(new Tile(item.getName()
                                .replace(".png", "").replace(".tga", ""), item, 0, 0, 0, 0))));
            }
        }
        LogUtils.log(CreateTexturePack.class, "Get items finished after " + (System.currentTimeMillis() - startMS) + "ms.");
        return items;
    }

    @DebugLog
    public ArrayList<Armor> getArmors(boolean renew) throws IOException{
        // Return previous armor if available
        if(!renew && (armors != null) && !armors.isEmpty()) return armors;
        final long startMS = System.currentTimeMillis();
        final String[] armorNames = new String[]{"chain", "cloth", "diamond", "gold", "iron"};
        armors = new ArrayList<>();
        final File folder = new File(extracted, "textures/models/armor/");
        for(String name : armorNames){
            // Each of the five armor sets gets the folder and the resolution field as it is;
            // nothing here measures it, so it is 0 until getResolution or the zip path of load has
            // set it.
            armors.add(new Armor(name, folder, resolution));
        }
        LogUtils.log(CreateTexturePack.class, "Get armor finished after " + (System.currentTimeMillis() - startMS) + "ms.");
        return armors;
    }

    @DebugLog
    public ArrayList<Painting> getPaintings(boolean renew) throws IOException{
        // Return previous paintings if available
        if(!renew && (paintings != null) && !paintings.isEmpty()) return paintings;

        final long startMS = System.currentTimeMillis();
        final File file = new File(extracted, "textures/painting/kz.png");
        // A missing sheet throws FileNotFoundException, and a file that does not decode throws
        // IOException.
        if(!file.exists() || !file.isFile())
            throw new FileNotFoundException(file.getAbsolutePath() + " not found or invalid.");
        // This one decoded sheet is passed to every Painting, so all of them share the same
        // bitmap.
        final Bitmap art = BitmapFactory.decodeFile(file.getAbsolutePath());
        if(art == null) throw new IOException("Failed to decode " + file.getAbsolutePath());
        // Measures the resolution if it has not been measured yet.
        getResolution(false);

        // The sheet must be exactly 16r by 16r; with a resolution of 16 that is 256x256.
        if(art.getWidth() != (resolution * 16) || (art.getHeight() != (resolution * 16)))
            throw new IOException("Art file (" + file.getAbsolutePath() + ") does not match the required size for the resolution " + resolution + ". The file dimension should be " + (resolution * 16) + "x" + (resolution * 16) + " instead of " + art.getWidth() + "x" + art.getHeight());

        paintings = new ArrayList<>();
        // Seven 1x1-unit paintings along the top row at y 0, with ids 10 to 16 and x from 0 to 6r.
        for(int i = 0; i < 7; i++){
            // Calculate the bounds
            final int x = i * (1 * resolution);
            final int y = 1 * resolution * 0;
            final int width = 1 * resolution;
            final int height = 1 * resolution;
            // Check if low memory option is enabled to not crop unnecessary images.
            final Bitmap texture = !lowMemoryMode ? ImageUtils.cropBitmap(art, x, y, width, height) : null;
            paintings.add(new Painting(i + 10, Integer.toString(i),
                    art, texture, x, y, width, height));
        }
        // Five 2x1-unit paintings at y 2r, with ids 20 to 24 and x 0, 2r, 4r, 6r and 8r.
        for(int i = 0; i < 5; i++){
            // Calculate the bounds
            final int x = i * (2 * resolution);
            final int y = 2 * resolution * 1;
            final int width = 2 * resolution;
            final int height = 1 * resolution;
            final Bitmap texture = !lowMemoryMode ? ImageUtils.cropBitmap(art, x, y, width, height) : null;
            paintings.add(new Painting(i + 20, Integer.toString(i),
                    art, texture, x, y, width, height));
        }
        // Two 1x2-unit paintings at y 4r, with ids 30 and 31.
        for(int i = 0; i < 2; i++){
            // Calculate the bounds
            final int x = i * (1 * resolution);
            final int y = 4 * resolution * 1;
            final int width = 1 * resolution;
            final int height = 2 * resolution;
            final Bitmap texture = !lowMemoryMode ? ImageUtils.cropBitmap(art, x, y, width, height) : null;
            paintings.add(new Painting(i + 30, Integer.toString(i),
                    art, texture, x, y, width, height));
        }
        {
            // Calculate the bounds
            final int x = 0 * resolution;
            // One 4x2-unit painting at (0, 6r) with id 40 and the name "1".
            final int y = 6 * resolution;
            final int width = 4 * resolution;
            final int height = 2 * resolution;
            final Bitmap texture = !lowMemoryMode ? ImageUtils.cropBitmap(art, x, y, width, height) : null;
            paintings.add(new Painting(40, Integer.toString(1),
                    art, texture, x, y, width, height));
        }
        // 50-54
        for(int i = 0; i < 5; i++){
            // Calculate the bounds
            final int x = i * (2 * resolution);
            final int y = 8 * resolution * 1;
            final int width = 2 * resolution;
            final int height = 2 * resolution;
            final Bitmap texture = !lowMemoryMode ? ImageUtils.cropBitmap(art, x, y, width, height) : null;
            paintings.add(new Painting(i + 50, Integer.toString(i),
                    art, texture, x, y, width, height));
        }
        // 60-62
        for(int i = 0; i < 3; i++){
            // Calculate the bounds
            final int x = i * (4 * resolution);
            final int y = 12 * resolution * 1;
            final int width = 4 * resolution;
            final int height = 4 * resolution;
            final Bitmap texture = !lowMemoryMode ? ImageUtils.cropBitmap(art, x, y, width, height) : null;
            paintings.add(new Painting(i + 60, Integer.toString(i),
                    art, texture, x, y, width, height));
        }
        // 70 - 71
        for(int i = 0; i < 2; i++){
            // Calculate the bounds
            final int x = 12 * resolution * 1;
            final int y = 4 * resolution + 3 * resolution * i;
            final int width = 4 * resolution;
            final int height = 3 * resolution;
            final Bitmap texture = !lowMemoryMode ? ImageUtils.cropBitmap(art, x, y, width, height) : null;
            paintings.add(new Painting(i + 70, Integer.toString(i),
                    art, texture, x, y, width, height));
        }
        // 80
        {
            // Calculate the bounds
            final int x = 12 * resolution;
            final int y = 0 * resolution;
            final int width = 4 * resolution;
            final int height = 4 * resolution;
            final Bitmap texture = !lowMemoryMode ? ImageUtils.cropBitmap(art, x, y, width, height) : null;
            paintings.add(new Painting(80, Integer.toString(80),
                    art, texture, x, y, width, height));
        }

        LogUtils.log(CreateTexturePack.class, "Get paintings finished after " + (System.currentTimeMillis() - startMS) + "ms.");
        return paintings;
    }

    @DebugLog
    public void load() throws IOException, JSONException, ZipException{
        synchronized(this){
            // Reset lists
            blocks = null;
            items = null;
            armors = null;
            paintings = null;

            final String files = FileUtils.getDirectoryContent(src);
            LogUtils.log(CreateTexturePack.class, "Files in project: " + files);
            // Check if the project already was loaded.
            if(isLoaded()) return;

            // Check if the given file is a readable directory.
            if((src != null) && src.exists() && src.isDirectory() && (src.listFiles() != null)){
                // An already extracted project
                File textures = new File(src, "textures");
                if(textures.exists() && textures.isDirectory() && (textures.listFiles() != null)){
                    extracted = src;
                    // The folder name is written into the resources JSON, so the pack's name
                    // matches its folder.
                    ResourcePackUtils.setNameInResourcesJson(extracted, extracted.getName());
                    LogUtils.log(CreateTexturePack.class, "Texture Pack source is an already extracted project, not a zip or template");
                    return;
                }

                // Check also if the texturepack was made for 0.14.0
                final File mcpe014 = new File(src, "assets");
                // Folders with an "assets" or "images" subfolder but no textures folder are
                // refused as older layouts.
                if(mcpe014.exists()){
                    throw new IOException("Texture Packs created for Minecraft PE 0.14.0 are not compatible. Please create a new Texture Pack creator project.");
                }

                // Check if it was made for 0.15.x, too
                final File mcpe015 = new File(src, "images");
                if(mcpe015.exists()){
                    throw new IOException("Texture Packs created for Minecraft PE 0.15.x are not compatible. Please create a new Texture Pack creator project.");
                }

                throw new FileNotFoundException("Expected to find an textures directory (" + textures.getAbsolutePath() + ") but it either doesn't exist or is invalid.");
            }

            // Check if the source Texture Pack zip file exists.
            if((src == null) || !src.exists() || !src.isFile())
                throw new ZipException("Invalid file! ("
                        + ((src == null) ? "src == null" : ("path: " + src
                        .getAbsolutePath() + ", size: " + src.length()
                        + ", canRead: " + src.canRead() + ", canWrite: " + src
                        .canWrite())) + ") Either it doesn't exist or is too small");
            final ZipFile zip = new ZipFile(src);
            // Encrypted archives are refused because the extraction does not supply a password. This
            // is checked before the working directory is set, so a refused file leaves the pack unloaded.
            if(!zip.isValidZipFile() || zip.isEncrypted())
                throw new ZipException("Invalid zip file");
            // Check if the extracted directory already is occupied
            extracted = new File(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS, name);
            // A folder counts as occupied only if it has more than one entry; an empty folder or
            // one with a single entry is reused and extracted into. When it is occupied, "Stone"
            // becomes "Stone-" followed by the current milliseconds.
            if(extracted.exists() && extracted.isDirectory() && (extracted.listFiles().length > 1)){
                extracted = new File(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS, name + "-" + System.currentTimeMillis());
                // The pack takes the folder's name, which its manifest gets below and apply uses.
                name = extracted.getName();
            }
            zip.extractAll(extracted.getAbsolutePath());
            LogUtils.log(CreateTexturePack.class, "Successfully extracted " + src.getAbsolutePath() + " to " + extracted.getAbsolutePath());
            // Check if it is the template texture pack to delete it.
            if(src.getName().equals("template.zip")){
                LogUtils.log(CreateTexturePack.class, "Deleting extracted template texture pack");
                if(src.delete()){
                    LogUtils.log(CreateTexturePack.class, "Successfully deleted template.");
                }else{
                    LogUtils.log(CreateTexturePack.class, "Failed to delete template (" + src.getAbsolutePath() + ")");
                }
            }

            // Create a .nomedia file so the project's paintings and textures
            // are hidden from the media scanner and gallery apps.
            if(extracted.exists() && extracted.isDirectory()){
                File nomediaFile = new File(extracted, ".nomedia");
                if(nomediaFile.createNewFile()){
                    LogUtils.log(CreateTexturePack.class, "Created .nomedia file (" + nomediaFile.getAbsolutePath() + ")");
                }else{
                    LogUtils.log(CreateTexturePack.class, ".nomedia file already exists (" + nomediaFile.getAbsolutePath() + ")");
                }
            }

            // A freshly extracted pack is given 16 instead of being measured; the folder path
            // above keeps whatever value was stored.
            resolution = 16;
            ResourcePackUtils.setNameInResourcesJson(extracted, extracted.getName());

        }
    }

    /**
     * Save the Texture Pack so when it's exported or applied, it
     * will have the user edits.
     */

    @DebugLog
    public void save() throws IOException{
        synchronized(this){
            // With no working directory there is nothing to write, so nothing is saved.
            if(!isLoaded()){
                LogUtils.log(CreateTexturePack.class, "Didn't save Texture Pack because it isn't loaded.");
                return;
            }
            final long startMS = System.currentTimeMillis();
            // The project folder's time is updated first; a failure is only logged and saving goes
            // on.
            if(!extracted.setLastModified(System.currentTimeMillis())){
                LogUtils.log(CreateTexturePack.class, "Failed to set last modified date of the project folder (" + extracted.getAbsolutePath() + ")");
            }
            // Textures
            LogUtils.log(CreateTexturePack.class, "Attempting to save Blocks");
            // Only lists still cached are saved, so after clear() no tiles, armor or paintings are
            // written until a getter reloads them.
            if((blocks != null) && !blocks.isEmpty()){
                for(Block b : blocks){
                    for(Tile t : b.getTiles()){
                        t.save();
                    }
                }
            }
            LogUtils.log(CreateTexturePack.class, "Blocks saved");

            LogUtils.log(CreateTexturePack.class, "Attempting to save Items");
            if((items != null) && !items.isEmpty()){
                for(Item i : items){
                    for(Tile t : i.getTiles()){
                        t.save();
                    }
                }
            }
            LogUtils.log(CreateTexturePack.class, "Items saved");

            // Armor
            if((armors != null) && !armors.isEmpty()){
                for(Armor armor : armors){
                    LogUtils.logv(CreateTexturePack.class, "Saving " + armor.toString());
                    armor.save();
                }
            }
            LogUtils.log(CreateTexturePack.class, "All armors saved");

            // Paintings
            if((paintings != null) && !paintings.isEmpty()){
                // The painting sheet is drawn over as it is on disk, so what lies between the
                // paintings and the paintings not cut out (low-memory mode) stay. Only paintings
                // that return a texture are drawn at their x,y, replacing those pixels, before the
                // sheet overwrites the painting file.
                File art = new File(extracted, "textures/painting/kz.png");
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Canvas needs a mutable bitmap, so the sheet is decoded as one.
                options.inMutable = true;
                final Bitmap bitmap = BitmapFactory.decodeFile(art.getAbsolutePath(), options);
                final Canvas canvas = new Canvas(bitmap);
                final Paint paint = new Paint();
                // SRC mode replaces the sheet's pixels, alpha included, instead of blending, so
                // transparent pixels in an edited painting clear what lay under them.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                for(Painting p : paintings){
                    final Bitmap texture = p.getTexture(true);
                    if(null == texture || texture.isRecycled()){
                        LogUtils.logv(CreateTexturePack.class, "Not stitching " + p.toString() + " because it's apparently not modified.");
                    }else{
                        LogUtils.logv(CreateTexturePack.class, "Stitching back " + p.toString());
                        canvas.drawBitmap(texture, p.getX(), p.getY(), paint);
                    }
                }

                // The stitched sheet overwrites the same file it was read from.
                ImageUtils.saveBitmap(bitmap, art);
                bitmap.recycle();
            }
            LogUtils.log(CreateTexturePack.class, "All paintings saved");

            // Save icon
            ImageUtils.saveBitmap(getPackIcon(), new File(extracted, "pack_icon.png"));
            LogUtils.log(CreateTexturePack.class, "Project save finished in " + (System.currentTimeMillis() - startMS) + "ms.");
        }
    }

    /**
     * Clears all ArrayLists of this Texture Pack to save some RAM.
     */
    @DebugLog
    public synchronized void clear(){
        // Taking the instance lock means this cannot run while load, save, getResolution or
        // setResolution holds it.
        blocks = null;
        items = null;
        armors = null;
        paintings = null;
    }

    @DebugLog
    public void apply(boolean overwrite) throws IOException, JSONException{
        final long startMS = System.currentTimeMillis();
        // The target folder is named after the project, so a rename changes where later applies
        // copy to.
        final File dst = new File(ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY, name);
        LogUtils.log(CreateTexturePack.class, String.format(Constants.STRING_FORMAT_LOCALE, "Copying texture pack from %1$s to %2$s", extracted, dst));
        File destination = dst;
        // Without overwrite, a timestamp suffix keeps the existing pack. The new name is written
        // into the copy's resources JSON, so the copy carries it and the project keeps its own.
        if(dst.exists() && !overwrite){
            final String renamed = dst.getName() + "-" + System.currentTimeMillis();
            destination = new File(dst.getParentFile(), renamed);
        }
        // Copies whatever is on disk; apply does not call save, so edits held only in memory are
        // not included.
        FileUtils.copyDirectory(extracted, destination);
        // The references differ only when a timestamped folder was chosen above, and only then is
        // the copy's name rewritten.
        if(destination != dst) ResourcePackUtils.setNameInResourcesJson(destination, destination.getName());
        ResourcePackUtils.moveResourceToTop(destination);
        LogUtils.log(CreateTexturePack.class, "Applying finished after " + (System.currentTimeMillis() - startMS) + "ms.");
    }

    @DebugLog
    public void export(File dst) throws IOException, ZipException{
        final long startMS = System.currentTimeMillis();
        LogUtils.log(CreateTexturePack.class, "Exporting " + name + " to " + dst.getAbsolutePath());
        dst.getParentFile().mkdirs();

        // Before anything else save all changes!
        LogUtils.log(CreateTexturePack.class, "Step 1, save all modified textures");
        // Saving first makes sure the files zipped below contain the in-memory edits.
        save();

        // Removing an existing archive means the entries below go into a new file rather than
        // being added to the old one.
        if(dst.exists()) dst.delete();
        dst.getParentFile().mkdirs();

        final ZipFile zip = new ZipFile(dst);

        // Place required files in the root folder.

        final ZipParameters params = new ZipParameters();
        params.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        params.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_MAXIMUM);

        // Only these three root files plus the textures folder go into the archive; missing or
        // empty ones are skipped.
        final String[] rootFiles = new String[]{"manifest.json", "textures.list",
                "pack_icon.png"};
        for(String file : rootFiles){
            final File toAdd = new File(extracted, file);
            if(!toAdd.exists() || !toAdd.isFile() || (toAdd.length() <= 0)) continue;
            zip.addFile(toAdd, params);
        }

        // Finally add Textures to the zip file
        final File textures = new File(extracted, "textures/");
        if(textures.exists() && textures.isDirectory() && (textures.listFiles() != null)){
            // zip4j adds the folder under its own name, so entries sit under "textures/" in the
            // archive.
            zip.addFolder(textures, params);
        }
        zip.setComment(FileUtils.getZipFileComment());

        // Recorded only after every step above succeeded, since any exception leaves this line
        // unreached.
        exported = dst;
        LogUtils.log(CreateTexturePack.class, "Exporting finished after " + (System.currentTimeMillis() - startMS) + "ms.");
    }
}
