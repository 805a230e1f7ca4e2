/*
 * Loads a pair of armor texture images from a directory, cuts them into six armor pieces with six
 * faces each, and can reassemble the pieces into front, back and right-side previews or write them
 * back to the same two files. The constructor decodes both images at once, while the pieces are
 * cut lazily the first time getParts or any piece getter runs. Every pixel coordinate is written
 * on a 16-unit base and passed through scalePixels, so the same layout serves any texture
 * resolution. The crop offsets in parseParts and the draw offsets in save are the same face for
 * face, which is what lets a loaded texture round-trip through the pieces and back to disk.
 */
package io.utk.tools.creator.texturepack.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import hugo.weaving.DebugLog;

import io.utk.util.ImageUtils;
import io.utk.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Armor {

    /**
     * Used as the base of both file names in lower case, so a name of "Iron" reads and writes
     * iron_1.png and iron_2.png.
     */
    private String name;
    /**
     * Stays null until parseParts runs; once built it holds six entries whose positions the piece
     * getters rely on.
     */
    private ArrayList<Part> parts;

    /**
     * Size of the texture on the 16-unit base; scalePixels divides each coordinate by 16 and
     * multiplies by this value.
     */
    private int resolution;
    /**
     * Output size for save, fixed at 4 and 2 times the resolution; with size 16 that is 64 by 32,
     * the same as scalePixels(64) by scalePixels(32), which are the right and bottom edges the
     * layout reaches.
     */
    private int width;
    private int height;

    /**
     * Read by the constructor and overwritten by save, so loading and saving always use the same
     * two paths.
     */
    private File armorLayer1File;
    private File armorLayer2File;

    /**
     * Decoded once in the constructor and read only by parseParts; BitmapFactory returns null when
     * a file is missing or cannot be decoded.
     */
    private Bitmap armorLayer1;
    private Bitmap armorLayer2;

    /**
     * The decoded bitmaps' real dimensions are never read, so every crop and draw offset comes
     * only from size; a texture whose actual size is not 4*size by 2*size is cut at offsets that
     * do not fit it.
     */
    public Armor(String name, File directory, int size) {
        this.name = name;
        this.resolution = size;
        this.width = 4*size;
        this.height = 2*size;

        this.armorLayer1File = new File(directory, name.toLowerCase() + "_1.png");
        this.armorLayer2File = new File(directory, name.toLowerCase() + "_2.png");

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inMutable asks the decoder for bitmaps that can be edited in place; the same options
        // object is reused for both decodes.
        options.inMutable = true;

        this.armorLayer1 = BitmapFactory.decodeFile(armorLayer1File.getAbsolutePath(), options);
        this.armorLayer2 = BitmapFactory.decodeFile(armorLayer2File.getAbsolutePath(), options);
    }

    /*MAKE ALL PARTS OBJECTS FROM BITMAP IMAGE*/
    @DebugLog
    private void parseParts() {
        // Builds each piece by cropping six faces from one layer: helmet, chestplate, shoulders
        // and boots come from layer 1, both leggings pieces from layer 2. Boots and the first
        // leggings piece use the same offsets on different layers, as do the chestplate and the
        // second leggings piece. Helmet faces are 8 units square, and the side faces of the body
        // pieces are 4 units wide. At resolution 32, for example, the helmet front is cut at
        // (16,16) with size 16 by 16. Types 1 to 6 are stored but read only by equals and
        // hashCode.
        this.parts = new ArrayList<>(8);

        /* HELMET */
        Part helmet = new Part(1,"Helmet",
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(8), scalePixels(0), scalePixels(8), scalePixels(8)), //top
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(16), scalePixels(0), scalePixels(8), scalePixels(8)), //bottom
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(8), scalePixels(8), scalePixels(8), scalePixels(8)), //front
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(24), scalePixels(8), scalePixels(8), scalePixels(8)), //back
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(0), scalePixels(8), scalePixels(8), scalePixels(8)), //right
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(16), scalePixels(8), scalePixels(8), scalePixels(8))); //left


        /* CHESTPLATE */
        Part chestplate = new Part(2,"Chestplate",
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(20), scalePixels(16), scalePixels(8), scalePixels(4)), //top
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(28), scalePixels(16), scalePixels(8), scalePixels(4)), //bottom
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(20), scalePixels(20), scalePixels(8), scalePixels(12)), //front
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(32), scalePixels(20), scalePixels(8), scalePixels(12)), //back
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(16), scalePixels(20), scalePixels(4), scalePixels(12)), //right
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(28), scalePixels(20), scalePixels(4), scalePixels(12))); //left

        /* SHOULDERS */
        Part shoulders = new Part(3,"Shoulders",
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(44), scalePixels(16), scalePixels(4), scalePixels(4)), //top
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(48), scalePixels(16), scalePixels(4), scalePixels(4)), //bottom
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(44), scalePixels(20), scalePixels(4), scalePixels(12)), //front
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(52), scalePixels(20), scalePixels(4), scalePixels(12)), //back
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(40), scalePixels(20), scalePixels(4), scalePixels(12)), //right
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(48), scalePixels(20), scalePixels(4), scalePixels(12))); //left

        /* LEGGINGS 1 */
        Part leggings1 = new Part(4,"Leggings (Part 1)",
                ImageUtils.cropBitmap(armorLayer2,
                        scalePixels(4), scalePixels(16), scalePixels(4), scalePixels(4)), //top
                ImageUtils.cropBitmap(armorLayer2,
                        scalePixels(8), scalePixels(16), scalePixels(4), scalePixels(4)), //bottom
                ImageUtils.cropBitmap(armorLayer2,
                        scalePixels(4), scalePixels(20), scalePixels(4), scalePixels(12)), //front
                ImageUtils.cropBitmap(armorLayer2,
                        scalePixels(12), scalePixels(20), scalePixels(4), scalePixels(12)), //back
                ImageUtils.cropBitmap(armorLayer2,
                        scalePixels(0), scalePixels(20), scalePixels(4), scalePixels(12)), //right
                ImageUtils.cropBitmap(armorLayer2,
                        scalePixels(8), scalePixels(20), scalePixels(4), scalePixels(12))); //left

        /* LEGGINGS 2 */
        Part leggings2 = new Part(5,"Leggings (Part 2)",
                ImageUtils.cropBitmap(armorLayer2,
                        scalePixels(20), scalePixels(16), scalePixels(8), scalePixels(4)), //top
                ImageUtils.cropBitmap(armorLayer2,
                        scalePixels(28), scalePixels(16), scalePixels(8), scalePixels(4)), //bottom
                ImageUtils.cropBitmap(armorLayer2,
                        scalePixels(20), scalePixels(20), scalePixels(8), scalePixels(12)), //front
                ImageUtils.cropBitmap(armorLayer2,
                        scalePixels(32), scalePixels(20), scalePixels(8), scalePixels(12)), //back
                ImageUtils.cropBitmap(armorLayer2,
                        scalePixels(16), scalePixels(20), scalePixels(4), scalePixels(12)), //right
                ImageUtils.cropBitmap(armorLayer2,
                        scalePixels(28), scalePixels(20), scalePixels(4), scalePixels(12))); //left

        /* BOOTS */
        Part boots = new Part(6,"Boots",
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(4), scalePixels(16), scalePixels(4), scalePixels(4)), //top
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(8), scalePixels(16), scalePixels(4), scalePixels(4)), //bottom
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(4), scalePixels(20), scalePixels(4), scalePixels(12)), //front
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(12), scalePixels(20), scalePixels(4), scalePixels(12)), //back
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(0), scalePixels(20), scalePixels(4), scalePixels(12)), //right
                ImageUtils.cropBitmap(armorLayer1,
                        scalePixels(8), scalePixels(20), scalePixels(4), scalePixels(12))); //left

        //ARRAY INSERTION
        this.parts.add(0, helmet);
        // The piece getters read by fixed index, so this order, helmet at 0 through boots at 5,
        // must stay in step with them; each call builds a new list, dropping any earlier Part
        // objects.
        this.parts.add(1, chestplate);
        this.parts.add(2, shoulders);
        this.parts.add(3, leggings1);
        this.parts.add(4, leggings2);
        this.parts.add(5, boots);
    }

    public String getName() {
        return name;
    }

    /**
     * Any list that is null or not exactly six long is thrown away and cut again from the stored
     * layer bitmaps. The returned list is the live field, so a caller that adds or removes entries
     * makes the next call parse again.
     */
    public ArrayList<Part> getParts() {
        if(this.parts == null || this.parts.size() < 6 || this.parts.size() > 6) {
            parseParts();
        }
        return this.parts;
    }

    /**
     * Composes a front view 16 units wide and 32 tall: helmet on top, chestplate over the second
     * leggings piece from y 8 to 20, a shoulder face at each side, then the first leggings piece
     * and the boots twice each, side by side, from y 20 to 32. With a null Paint later draws cover
     * earlier ones wherever their pixels are opaque, so the chestplate hides the leggings top
     * beneath it and the boots sit over the legs.
     */
    public Bitmap getFullFront(boolean split) {

        // At resolution 16 this is 16 by 32 pixels, at resolution 32 it is 32 by 64.
        Bitmap body = Bitmap.createBitmap(scalePixels(16), scalePixels(32), Bitmap.Config.ARGB_8888);
        Canvas bodyCanvas = new Canvas(body);
        try {
            bodyCanvas.drawBitmap(getHelmet().getFront(), scalePixels(4), scalePixels(0), null);
            bodyCanvas.drawBitmap(getLeggings2().getFront(), scalePixels(4), scalePixels(8), null);
            bodyCanvas.drawBitmap(getChestplate().getFront(), scalePixels(4), scalePixels(8), null);
            bodyCanvas.drawBitmap(getShoulders().getFront(), scalePixels(0), scalePixels(8), null);
            bodyCanvas.drawBitmap(getShoulders().getFront(), scalePixels(12), scalePixels(8), null);
            // Leg faces are 4 units wide, so drawing the same face at x 4 and x 8 fills both legs
            // with one texture.
            bodyCanvas.drawBitmap(getLeggings1().getFront(), scalePixels(4), scalePixels(20), null);
            bodyCanvas.drawBitmap(getLeggings1().getFront(), scalePixels(8), scalePixels(20), null);
            bodyCanvas.drawBitmap(getBoots().getFront(), scalePixels(4), scalePixels(20), null);
            bodyCanvas.drawBitmap(getBoots().getFront(), scalePixels(8), scalePixels(20), null);
        } catch (RuntimeException e) {
            LogUtils.log(Armor.class, "Failed to drawBitmap", e);
        }

        return body;
    }
    /**
     * Same layout and draw order as getFullFront but with each piece's back face; positions are
     * not swapped left to right, so the back faces land where the front faces did.
     */
    public Bitmap getFullBack(boolean split) {

        Bitmap body = Bitmap.createBitmap(scalePixels(16), scalePixels(32), Bitmap.Config.ARGB_8888);
        Canvas bodyCanvas = new Canvas(body);
        try {
            bodyCanvas.drawBitmap(getHelmet().getBack(), scalePixels(4), scalePixels(0), null);
            bodyCanvas.drawBitmap(getLeggings2().getBack(), scalePixels(4), scalePixels(8), null);
            bodyCanvas.drawBitmap(getChestplate().getBack(), scalePixels(4), scalePixels(8), null);
            bodyCanvas.drawBitmap(getShoulders().getBack(), scalePixels(0), scalePixels(8), null);
            bodyCanvas.drawBitmap(getShoulders().getBack(), scalePixels(12), scalePixels(8), null);
            bodyCanvas.drawBitmap(getLeggings1().getBack(), scalePixels(4), scalePixels(20), null);
            bodyCanvas.drawBitmap(getLeggings1().getBack(), scalePixels(8), scalePixels(20), null);
            bodyCanvas.drawBitmap(getBoots().getBack(), scalePixels(4), scalePixels(20), null);
            bodyCanvas.drawBitmap(getBoots().getBack(), scalePixels(8), scalePixels(20), null);
        } catch (RuntimeException e) {
            LogUtils.log(Armor.class, "Failed to drawBitmap", e);
        }

        return body;
    }
    /**
     * Side view 8 units wide: the 8-unit-deep helmet fills the width, and the 4-unit side faces of
     * the other pieces are drawn at x 2 so they sit centred beneath it. Each leg-level piece is
     * drawn once, giving a single profile.
     */
    public Bitmap getFullRight(boolean split) {

        Bitmap body = Bitmap.createBitmap(scalePixels(8), scalePixels(32), Bitmap.Config.ARGB_8888);
        Canvas bodyCanvas = new Canvas(body);
        try {
            bodyCanvas.drawBitmap(getHelmet().getRight(), scalePixels(0), scalePixels(0), null);
            bodyCanvas.drawBitmap(getLeggings2().getRight(), scalePixels(2), scalePixels(8), null);
            bodyCanvas.drawBitmap(getChestplate().getRight(), scalePixels(2), scalePixels(8), null);
            bodyCanvas.drawBitmap(getShoulders().getRight(), scalePixels(2), scalePixels(8), null);
            bodyCanvas.drawBitmap(getLeggings1().getRight(), scalePixels(2), scalePixels(20), null);
            bodyCanvas.drawBitmap(getBoots().getRight(), scalePixels(2), scalePixels(20), null);
        } catch (RuntimeException e) {
            LogUtils.log(Armor.class, "Failed to drawBitmap", e);
        }

        return body;
    }


    /**
     * Each piece getter goes through getParts, so whichever is called first triggers parsing; the
     * indexes match the insertion order in parseParts.
     */
    public Part getHelmet() {
        return getParts().get(0);
    }

    public Part getChestplate() {
        return getParts().get(1);
    }

    public Part getShoulders() {
        return getParts().get(2);
    }

    public Part getLeggings1() {
        return getParts().get(3);
    }

    public Part getLeggings2() {
        return getParts().get(4);
    }

    public Part getBoots() {
        return getParts().get(5);
    }

    /**
     * Converts a coordinate on the 16-unit base to pixels as pixels/16*resolution rounded to the
     * nearest int. With resolution 32, 20 becomes 40; with resolution 24, 4 becomes 6 and 12
     * becomes 18; with resolution 10, 4 gives 2.5 which rounds up to 3; with resolution 16 every
     * value stays the same.
     */
    private int scalePixels(double pixels) {
        // A zero coordinate returns 0 at once and writes a log line; origin offsets such as the
        // helmet's y of 0 reach this on each crop and draw that uses them.
        if(pixels == 0) {
            LogUtils.log(Armor.class, "scalePixel() called with 0 argument.");
            return 0;
        }
        // With no resolution the value is returned truncated, which is the same result resolution
        // 16 would give for these whole-number inputs.
        if (resolution == 0) {
            LogUtils.log(Armor.class, "scalePixel() can't run because resolution is 0. Returning " + pixels);
            return (int) pixels;
        }
        // 16f is widened to double, so the division runs in double precision before Math.round
        // returns a long that is narrowed to int.
        return (int) Math.round((pixels / 16f) * (double) resolution);
    }

    /**
     * Rebuilds both layer images from the current pieces and overwrites the files the constructor
     * read. Each new canvas starts fully transparent, so pixels of the originals outside the
     * regions drawn here are not kept. Layer 1 is written before layer 2 is built, so an
     * IOException on the second write leaves the first file already replaced.
     */
    @DebugLog
    public void save() throws IOException {
        // ARGB_8888 keeps the alpha channel, so transparent areas of each face stay transparent in
        // the written file.
        Bitmap armorLayer1Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas1 = new Canvas(armorLayer1Bitmap);
        //draw each part to the correct position
        //helmet
        canvas1.drawBitmap(getHelmet().getTop(), scalePixels(8), scalePixels(0), null);
        // These offsets repeat the crop offsets in parseParts face for face; changing one side
        // without the other shifts that face on every load and save cycle.
        canvas1.drawBitmap(getHelmet().getBottom(), scalePixels(16), scalePixels(0), null);
        canvas1.drawBitmap(getHelmet().getFront(), scalePixels(8), scalePixels(8), null);
        canvas1.drawBitmap(getHelmet().getBack(), scalePixels(24), scalePixels(8), null);
        canvas1.drawBitmap(getHelmet().getRight(), scalePixels(0), scalePixels(8), null);
        canvas1.drawBitmap(getHelmet().getLeft(), scalePixels(16), scalePixels(8), null);
        //chestplate
        canvas1.drawBitmap(getChestplate().getTop(), scalePixels(20), scalePixels(16), null);
        canvas1.drawBitmap(getChestplate().getBottom(), scalePixels(28), scalePixels(16), null);
        canvas1.drawBitmap(getChestplate().getFront(), scalePixels(20), scalePixels(20), null);
        canvas1.drawBitmap(getChestplate().getBack(), scalePixels(32), scalePixels(20), null);
        canvas1.drawBitmap(getChestplate().getRight(), scalePixels(16), scalePixels(20), null);
        canvas1.drawBitmap(getChestplate().getLeft(), scalePixels(28), scalePixels(20), null);
        //shoulders
        canvas1.drawBitmap(getShoulders().getTop(), scalePixels(44), scalePixels(16), null);
        canvas1.drawBitmap(getShoulders().getBottom(), scalePixels(48), scalePixels(16), null);
        canvas1.drawBitmap(getShoulders().getFront(), scalePixels(44), scalePixels(20), null);
        canvas1.drawBitmap(getShoulders().getBack(), scalePixels(52), scalePixels(20), null);
        canvas1.drawBitmap(getShoulders().getRight(), scalePixels(40), scalePixels(20), null);
        canvas1.drawBitmap(getShoulders().getLeft(), scalePixels(48), scalePixels(20), null);
        //boots
        canvas1.drawBitmap(getBoots().getTop(), scalePixels(4), scalePixels(16), null);
        canvas1.drawBitmap(getBoots().getBottom(), scalePixels(8), scalePixels(16), null);
        canvas1.drawBitmap(getBoots().getFront(), scalePixels(4), scalePixels(20), null);
        canvas1.drawBitmap(getBoots().getBack(), scalePixels(12), scalePixels(20), null);
        canvas1.drawBitmap(getBoots().getRight(), scalePixels(0), scalePixels(20), null);
        canvas1.drawBitmap(getBoots().getLeft(), scalePixels(8), scalePixels(20), null);
        //SAVE
        ImageUtils.saveBitmap(armorLayer1Bitmap, armorLayer1File);
        // The bitmap is local and not handed out, so it is freed right after writing; if
        // saveBitmap throws, this line is not reached.
        armorLayer1Bitmap.recycle();

        // Layer 2 carries only the two leggings pieces; everything else in this image stays
        // transparent.
        Bitmap armorLayer2Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(armorLayer2Bitmap);
        //draw each part to the correct position
        //leggings 1
        canvas2.drawBitmap(getLeggings1().getTop(), scalePixels(4), scalePixels(16), null);
        canvas2.drawBitmap(getLeggings1().getBottom(), scalePixels(8), scalePixels(16), null);
        canvas2.drawBitmap(getLeggings1().getFront(), scalePixels(4), scalePixels(20), null);
        canvas2.drawBitmap(getLeggings1().getBack(), scalePixels(12), scalePixels(20), null);
        canvas2.drawBitmap(getLeggings1().getRight(), scalePixels(0), scalePixels(20), null);
        canvas2.drawBitmap(getLeggings1().getLeft(), scalePixels(8), scalePixels(20), null);
        //leggings 2
        canvas2.drawBitmap(getLeggings2().getTop(), scalePixels(20), scalePixels(16), null);
        canvas2.drawBitmap(getLeggings2().getBottom(), scalePixels(28), scalePixels(16), null);
        canvas2.drawBitmap(getLeggings2().getFront(), scalePixels(20), scalePixels(20), null);
        canvas2.drawBitmap(getLeggings2().getBack(), scalePixels(32), scalePixels(20), null);
        canvas2.drawBitmap(getLeggings2().getRight(), scalePixels(16), scalePixels(20), null);
        canvas2.drawBitmap(getLeggings2().getLeft(), scalePixels(28), scalePixels(20), null);
        //SAVE
        ImageUtils.saveBitmap(armorLayer2Bitmap, armorLayer2File);
        armorLayer2Bitmap.recycle();
    }

    /**
     * Prints parts as null until the pieces have been parsed.
     */
    @Override
    public String toString() {
        return "Armor{" +
                "name='" + name + '\'' +
                ", parts=" + parts +
                ", resolution=" + resolution +
                ", width=" + width +
                ", height=" + height +
                ", armorLayer1File=" + armorLayer1File +
                ", armorLayer2File=" + armorLayer2File +
                ", armorLayer1=" + armorLayer1 +
                ", armorLayer2=" + armorLayer2 +
                '}';
    }

    /**
     * Compares every field including the lazily built parts list, so two otherwise matching
     * instances are unequal while only one of them has been parsed; bitmaps are compared through
     * Bitmap.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Armor.class != o.getClass()) return false;

        Armor armor = (Armor) o;

        if (height != armor.height) return false;
        if (resolution != armor.resolution) return false;
        if (width != armor.width) return false;
        if (armorLayer1 != null ? !armorLayer1.equals(armor.armorLayer1) : armor.armorLayer1 != null)
            return false;
        if (armorLayer1File != null ? !armorLayer1File.equals(armor.armorLayer1File) : armor.armorLayer1File != null)
            return false;
        if (armorLayer2 != null ? !armorLayer2.equals(armor.armorLayer2) : armor.armorLayer2 != null)
            return false;
        if (armorLayer2File != null ? !armorLayer2File.equals(armor.armorLayer2File) : armor.armorLayer2File != null)
            return false;
        if (name != null ? !name.equals(armor.name) : armor.name != null) return false;
        if (parts != null ? !parts.equals(armor.parts) : armor.parts != null) return false;

        return true;
    }

    /**
     * Combines the same fields equals uses with the usual 31 multiplier, so equal instances hash
     * alike; the value changes once parts is filled in.
     */
    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (parts != null ? parts.hashCode() : 0);
        result = 31 * result + resolution;
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + (armorLayer1File != null ? armorLayer1File.hashCode() : 0);
        result = 31 * result + (armorLayer2File != null ? armorLayer2File.hashCode() : 0);
        result = 31 * result + (armorLayer1 != null ? armorLayer1.hashCode() : 0);
        result = 31 * result + (armorLayer2 != null ? armorLayer2.hashCode() : 0);
        return result;
    }

    //Class that stores Bitmap info about a part
    public static class Part {

        /**
         * Piece number 1 to 6 as assigned in parseParts.
         */
        private int type;
        private String name;
        /**
         * One cropped bitmap per face of the box, filled from the constructor arguments in the
         * same order.
         */
        private Bitmap top, bottom, front, back, right, left;

        /**
         * Stores the given bitmaps as they are; the argument order top, bottom, front, back,
         * right, left must match the crop order used in parseParts and the getters save draws
         * from.
         */
        public Part(int type, String name, Bitmap top, Bitmap bottom, Bitmap front, Bitmap back, Bitmap right, Bitmap left) {
            this.type = type;
            this.name = name;
            this.top = top;
            this.bottom = bottom;
            this.front = front;
            this.back = back;
            this.right = right;
            this.left = left;
        }

        public String getName() {
            return name;
        }

        public Bitmap getTop() {
            return top;
        }

        public Bitmap getBottom() {
            return bottom;
        }

        public Bitmap getFront() {
            return front;
        }

        public Bitmap getBack() {
            return back;
        }

        public Bitmap getRight() {
            return right;
        }

        public Bitmap getLeft() {
            return left;
        }

        /**
         * Two pieces match when type, name and all six face bitmaps match; a null field matches
         * only another null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || Part.class != o.getClass()) return false;

            Part part = (Part) o;

            if (type != part.type) return false;
            if (back != null ? !back.equals(part.back) : part.back != null) return false;
            if (bottom != null ? !bottom.equals(part.bottom) : part.bottom != null) return false;
            if (front != null ? !front.equals(part.front) : part.front != null) return false;
            if (left != null ? !left.equals(part.left) : part.left != null) return false;
            if (name != null ? !name.equals(part.name) : part.name != null) return false;
            if (right != null ? !right.equals(part.right) : part.right != null) return false;
            if (top != null ? !top.equals(part.top) : part.top != null) return false;

            return true;
        }

        /**
         * Combines the same eight fields as equals with the 31 multiplier, starting from type, so
         * equal pieces hash alike.
         */
        @Override
        public int hashCode() {
            int result = type;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + (top != null ? top.hashCode() : 0);
            result = 31 * result + (bottom != null ? bottom.hashCode() : 0);
            result = 31 * result + (front != null ? front.hashCode() : 0);
            result = 31 * result + (back != null ? back.hashCode() : 0);
            result = 31 * result + (right != null ? right.hashCode() : 0);
            result = 31 * result + (left != null ? left.hashCode() : 0);
            return result;
        }
    }

}
