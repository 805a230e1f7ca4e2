/*
 * Packs world folders into zip files in the app's cache with zip4j, ready for upload.
 * compressMapSynchronous builds the zip through compressFolderSynchronous under "maps/". Only then
 * does it reopen the finished archive to write the uploader comment. compressFolderSynchronous
 * checks the source, picks the cache folder, removes an old zip of the same name and adds each
 * top-level entry.
 */
package io.utk.content;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * The game's worlds and the zips they are uploaded as.
 */
public class MapUtil {
    /**
     * One folder per world; each holds level.dat, levelname.txt and the world's db folder.
     */
    public static final File MAP_DIRECTORY = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds/");

    /**
     * Zips the contents of a world folder (no enclosing folder, as the game's world files are
     * laid out) into the app's cache as "maps/&lt;folder name&gt;.zip", replacing an older zip of
     * the same world. The uploader is written into the zip comment. Runs on the calling thread.
     */
    public static File compressMapSynchronous(Context context, File worldDir, String uploader) throws Exception {
        // Example: a world folder named abc becomes <cache>/maps/abc.zip.
        File out = compressFolderSynchronous(context, worldDir, "maps/");
        new ZipFile(out).setComment("Uploaded by " + uploader);
        return out;
    }

    /**
     * Zips the contents of a folder (no enclosing folder) into the app's cache as
     * "&lt;cacheFolder&gt;&lt;folder name&gt;.zip", replacing an older zip. Runs on the calling
     * thread.
     */
    public static File compressFolderSynchronous(Context context, File dir, String cacheFolder) throws Exception {
        if (dir == null || !dir.isDirectory()) {
            throw new IOException("Not a folder: " + dir);
        }
        // listFiles returns null when the folder cannot be read; that case and an empty folder
        // both fail rather than produce an empty zip.
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            throw new IOException("The folder is empty: " + dir);
        }
        // The external cache is null while external storage is unavailable, so the internal cache
        // is used then.
        File cacheDir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File outDir = new File(cacheDir, cacheFolder);
        if (!outDir.isDirectory() && !outDir.mkdirs()) {
            throw new IOException("Could not create " + outDir);
        }
        File out = new File(outDir, dir.getName() + ".zip");
        // Deleting first keeps zip4j from adding the new entries to the old archive.
        if (out.exists() && !out.delete()) {
            throw new IOException("Could not replace " + out);
        }

        ZipParameters params = new ZipParameters();
        params.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        params.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        ZipFile zip = new ZipFile(out);
        // Adding each child separately puts its files at the zip's root, while addFolder keeps a
        // subfolder such as db under its own name.
        for (File file : files) {
            if (file.isDirectory()) {
                zip.addFolder(file, params);
            } else {
                zip.addFile(file, params);
            }
        }
        return out;
    }
}
