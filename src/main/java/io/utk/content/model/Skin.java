/*
 * Holds a skin upload's metadata as a Content of type code 5, adding its version, template,
 * progress and rendered preview links. getScreenshots falls back to the previews when the base
 * list is empty. isValidSkin checks a local file's type and size without decoding its pixels.
 */
package io.utk.content.model;

import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Skin extends Content {
    private final String version;
    private final int template;
    private final int progress;
    private final ArrayList<String> previewUrls;

    public Skin(long id, String name, String creator, long creatorUid, int creatorRank, String description,
                String videoId, String version, int template, int progress, List<String> previewUrls, long views,
                int downloads, int rating, int featured, int status, boolean liked, long timeCreated,
                long timeUpdated, List<String> tags, List<String> screenshots) {
        super(5, id, name, creator, creatorUid, creatorRank, description, videoId, views, downloads, rating, featured,
                status, liked, timeCreated, timeUpdated, tags, screenshots, null);
        this.version = version;
        this.template = template;
        this.progress = progress;
        // Copied, so later changes to the caller's list don't reach this skin; a null list becomes
        // empty, so getScreenshots never wraps null.
        this.previewUrls = previewUrls == null ? new ArrayList<String>() : new ArrayList<>(previewUrls);
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Skins are uploaded without screenshots; their rendered previews stand in for them.
     */
    @Override
    public List<String> getScreenshots() {
        List<String> screenshots = super.getScreenshots();
        // Only an empty base list switches to the previews, which come back read-only; a non-empty
        // base list is returned as the base class gives it.
        return screenshots.isEmpty() ? Collections.unmodifiableList(previewUrls) : screenshots;
    }

    /**
     * A skin is a PNG of 64x32 (old format) or 64x64 pixels.
     */
    public static boolean isValidSkin(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the size and type are read and no pixels are allocated, so decodeFile returns null
        // and the answer lies in options.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // Passes when the decoder reports a PNG or no type at all, the width is 64, and the height
        // is 32 or 64; for example, a 64x32 PNG passes and a 128x128 one fails on width.
        return (options.outMimeType == null || options.outMimeType.equals("image/png")) && options.outWidth == 64
                && (options.outHeight == 32 || options.outHeight == 64);
    }
}
