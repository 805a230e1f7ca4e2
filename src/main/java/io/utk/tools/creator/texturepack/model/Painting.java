/*
 * One painting in the texture pack editor: it keeps the shared sheet bitmap and a crop rectangle,
 * and getTexture produces the painting's own texture lazily from them.
 */
package io.utk.tools.creator.texturepack.model;

import android.graphics.Bitmap;

import io.utk.util.ImageUtils;

/**
 * One painting on the pack's painting sheet (textures/painting/kz.png): its region x, y, width,
 * height on the sheet and, once cut out, its own editable texture.
 */
public class Painting {

    private int id;
    private String name;
    /**
     * The whole painting sheet; a texture cropped from it is a separate bitmap.
     */
    private Bitmap art;
    private Bitmap texture;
    private int x, y, width, height;

    /**
     * texture may be null (low-memory mode); it is then cut from art on request.
     */
    public Painting(int id, String name, Bitmap art, Bitmap texture, int x, int y, int width, int height) {
        this.id = id;
        this.name = name;
        this.art = art;
        this.texture = texture;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * With crop set, a missing or recycled texture is cut from the sheet as a mutable copy and kept,
     * so edits made to it are what the pack saves. Without it, only a texture already held is
     * returned, which may be null.
     */
    public Bitmap getTexture(boolean crop) {
        if (crop && (texture == null || texture.isRecycled()) && art != null && !art.isRecycled()) {
            // Cropping also needs a live sheet, so when art is null or recycled the texture stays
            // as it was and null may still come back.
            texture = ImageUtils.cropBitmap(art, x, y, width, height);
        }
        return texture;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public String toString() {
        // Bitmaps are left out, so logging a painting never touches pixel data.
        return "Painting{id=" + id + ", name='" + name + "', x=" + x + ", y=" + y + ", width=" + width
                + ", height=" + height + '}';
    }
}
