/*
 * Holds one skin being edited: a name, the decoded source image, and twelve parts cut from a 64x64
 * layout. The first call to getParts or to any part getter runs parseParts. parseParts normalizes
 * the source through checkSkinBitmap, converting a 64x32 image with convertOldToNew and falling
 * back to a blank 64x64 canvas when the image is missing or rejected, and then crops every part.
 * export reverses this by drawing each part's faces back at the same coordinates, either onto a
 * 64x64 canvas or onto a 64x32 canvas that keeps five parts. save, setName and the rename dialog
 * all address the file as the cleaned name plus .png inside ContentUtil.SKIN_DIRECTORY, so a
 * rename moves the saved file before the name field changes.
 */
package io.utk.tools.creator.skin.model;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.widget.ImageView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import hugo.weaving.DebugLog;

import io.utk.android.R;
import io.utk.common.Toast;
import io.utk.content.ContentUtil;
import io.utk.util.Helper;
import io.utk.util.ImageUtils;
import io.utk.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.ArrayList;

import uk.me.lewisdeane.ldialogs.CustomDialog;

public class CreateSkin {

    /**
     * Display name, and also the stem, after Helper.clean, of the file that save writes and
     * setName moves.
     */
    private String name;
    /**
     * Image as decoded; may be null when decoding failed. parseParts recycles it and sets it to
     * null when checkSkinBitmap rejects it.
     */
    private Bitmap sourceBitmap;
    /**
     * Normalized 64x64 image that all parts are cropped from. For a valid 64x64 source it is the
     * same object as sourceBitmap; for a 64x32 source it is a converted copy; otherwise it is a
     * blank canvas. Null until parseParts runs.
     */
    private Bitmap fullSkin;
    /**
     * Twelve parts in the fixed order indexed by getHead1 through getLeftArm2; null until first
     * parsed.
     */
    private ArrayList<Part> parts;

    public CreateSkin(File file) throws InvalidObjectException {

        // The name is the file name with every ".png" occurrence removed, e.g. "steve.png" becomes
        // "steve". decodeFile yields null for an unreadable image; that is not rejected here but
        // later in parseParts, which then substitutes a blank skin.
        this(file.getName().replace(".png", ""), BitmapFactory.decodeFile(file.getAbsolutePath()));

    }

    /**
     * Stores the bitmap without checking it; validation and cropping wait for the first getParts
     * call.
     */
    public CreateSkin(String name, Bitmap source) {

        // variables
        this.name = name;
        this.sourceBitmap = source;

    }

    public String getName() {

        return name;

    }

    /**
     * Renames the saved file on disk first and the in-memory name last, so a failed rename leaves
     * both unchanged. Both paths go through Helper.clean. If the new name cleans to the same
     * string as the current one, newFile is the existing old file and the rename is refused as
     * "already in use".
     */
    public void setName(String name) throws IOException {

        File oldFile = new File(ContentUtil.SKIN_DIRECTORY, Helper.clean(getName()) + ".png");
        // A never-saved skin has no file to move, so it cannot be renamed.
        if(!oldFile.exists()) {

            throw new IOException("The Skin has not been exported/saved yet, so it can't be renamed");

        }

        File newFile = new File(ContentUtil.SKIN_DIRECTORY, Helper.clean(name) + ".png");
        // Refusing an existing target keeps the rename from landing on another skin's file.
        if(newFile.exists()) {

            throw new IOException("The new Skin name is already in use by another Skin");

        }

        // renameTo reports failure by returning false rather than throwing, so it is turned into
        // an IOException here.
        if(!oldFile.renameTo(newFile)) {

            throw new IOException("Failed to rename Skin (From " + oldFile.getAbsolutePath() + " to " + newFile.getAbsolutePath() + ")");

        }

        this.name = name;

    }

    public Bitmap getSourceBitmap() {

        return sourceBitmap;

    }

    /**
     * Lazily builds the parts. parseParts always adds exactly twelve, so after the first call this
     * returns the cached list, which is the field itself. Any other size, e.g. after a caller
     * removed an element from the returned list, triggers a full re-parse.
     */
    public ArrayList<Part> getParts() {

        if(parts == null || parts.size() < 12 || parts.size() > 12) {

            parseParts();

        }

        return parts;

    }

    /**
     * The twelve getters map fixed list positions 0 to 11 to parts, and each goes through
     * getParts, so whichever is called first triggers parsing. Their indexes must stay in step
     * with the parts.add calls in parseParts.
     */
    public Part getHead1() {

        return getParts().get(0);

    }

    public Part getHead2() {

        return getParts().get(1);

    }

    public Part getBody1() {

        return getParts().get(2);

    }

    public Part getBody2() {

        return getParts().get(3);

    }

    public Part getRightLeg1() {

        return getParts().get(4);

    }

    public Part getRightLeg2() {

        return getParts().get(5);

    }

    public Part getLeftLeg1() {

        return getParts().get(6);

    }

    public Part getLeftLeg2() {

        return getParts().get(7);

    }

    public Part getRightArm1() {

        return getParts().get(8);

    }

    public Part getRightArm2() {

        return getParts().get(9);

    }

    public Part getLeftArm1() {

        return getParts().get(10);

    }

    public Part getLeftArm2() {

        return getParts().get(11);

    }

    /**
     * Writes the skin in the 64x64 layout to SKIN_DIRECTORY under the cleaned name and returns
     * that file; setName later relies on this file existing.
     */
    public File save() throws IOException {

        File saveTo = new File(ContentUtil.SKIN_DIRECTORY, Helper.clean(name) + ".png");
        export(saveTo, true);
        return saveTo;

    }

    /**
     * Renders the parts into a new bitmap and hands it to ImageUtils.saveBitmap. With newFormat,
     * each of the twelve parts has its six faces drawn at the top-left corner of the region
     * parseParts cropped them from, so a parse followed by an export puts every face back where it
     * came from. The legacy 64x32 branch keeps only Head1, Head2, Body1, RightLeg1 and RightArm1.
     * Calling the part getters here triggers parsing if it has not happened yet.
     */
    @DebugLog
    public void export(File saveTo, boolean newFormat) throws IOException, NullPointerException {

        // log
        final String name = this.name;
        final String path = saveTo.getAbsolutePath();
        LogUtils.log(CreateSkin.class, "Exporting " + name + " to " + path);

        // make sure the local skin directory exists
        boolean mkdirs = saveTo.getParentFile().mkdirs();
        if(!mkdirs) {

            saveTo.getParentFile().isDirectory();

        }

        // bitmap
        Bitmap bitmap;

        // check format wanted
        if(newFormat) {

            // One bitmap is drawn per face at its origin; for example, Body1's 8x12 front drawn at
            // (20,20) covers x 20..27 and y 20..31.
            bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Head 1
            canvas.drawBitmap(getHead1().getTop(), 8, 0, null);
            canvas.drawBitmap(getHead1().getBottom(), 16, 0, null);
            canvas.drawBitmap(getHead1().getFront(), 8, 8, null);
            canvas.drawBitmap(getHead1().getBack(), 24, 8, null);
            canvas.drawBitmap(getHead1().getRight(), 0, 8, null);
            canvas.drawBitmap(getHead1().getLeft(), 16, 8, null);

            // Head 2
            canvas.drawBitmap(getHead2().getTop(), 40, 0, null);
            canvas.drawBitmap(getHead2().getBottom(), 48, 0, null);
            canvas.drawBitmap(getHead2().getFront(), 40, 8, null);
            canvas.drawBitmap(getHead2().getBack(), 56, 8, null);
            canvas.drawBitmap(getHead2().getRight(), 32, 8, null);
            canvas.drawBitmap(getHead2().getLeft(), 48, 8, null);

            // Body 1
            canvas.drawBitmap(getBody1().getTop(), 20, 16, null);
            canvas.drawBitmap(getBody1().getBottom(), 28, 16, null);
            canvas.drawBitmap(getBody1().getFront(), 20, 20, null);
            canvas.drawBitmap(getBody1().getBack(), 32, 20, null);
            canvas.drawBitmap(getBody1().getRight(), 16, 20, null);
            canvas.drawBitmap(getBody1().getLeft(), 28, 20, null);

            // Body 2
            canvas.drawBitmap(getBody2().getTop(), 20, 32, null);
            // Body2 and the other second-layer parts fill rows 32 to 47, which exist only in this
            // 64x64 branch.
            canvas.drawBitmap(getBody2().getBottom(), 28, 32, null);
            canvas.drawBitmap(getBody2().getFront(), 20, 36, null);
            canvas.drawBitmap(getBody2().getBack(), 32, 36, null);
            canvas.drawBitmap(getBody2().getRight(), 16, 36, null);
            canvas.drawBitmap(getBody2().getLeft(), 28, 36, null);

            // Right Leg 1
            canvas.drawBitmap(getRightLeg1().getTop(), 4, 16, null);
            canvas.drawBitmap(getRightLeg1().getBottom(), 8, 16, null);
            canvas.drawBitmap(getRightLeg1().getFront(), 4, 20, null);
            canvas.drawBitmap(getRightLeg1().getBack(), 12, 20, null);
            canvas.drawBitmap(getRightLeg1().getRight(), 0, 20, null);
            canvas.drawBitmap(getRightLeg1().getLeft(), 8, 20, null);

            // Right Leg 2
            canvas.drawBitmap(getRightLeg2().getTop(), 4, 32, null);
            canvas.drawBitmap(getRightLeg2().getBottom(), 8, 32, null);
            canvas.drawBitmap(getRightLeg2().getFront(), 4, 36, null);
            canvas.drawBitmap(getRightLeg2().getBack(), 12, 36, null);
            canvas.drawBitmap(getRightLeg2().getRight(), 0, 36, null);
            canvas.drawBitmap(getRightLeg2().getLeft(), 8, 36, null);

            // Left Leg 1
            canvas.drawBitmap(getLeftLeg1().getTop(), 20, 48, null);
            // Left limbs occupy rows 48 to 63: Left Leg 1 spans x 16..31, Left Arm 1 spans x
            // 32..47, and their second layers span x 0..15 and 48..63.
            canvas.drawBitmap(getLeftLeg1().getBottom(), 24, 48, null);
            canvas.drawBitmap(getLeftLeg1().getFront(), 20, 52, null);
            canvas.drawBitmap(getLeftLeg1().getBack(), 28, 52, null);
            canvas.drawBitmap(getLeftLeg1().getRight(), 16, 52, null);
            canvas.drawBitmap(getLeftLeg1().getLeft(), 24, 52, null);

            // Left Leg 2
            canvas.drawBitmap(getLeftLeg2().getTop(), 4, 48, null);
            canvas.drawBitmap(getLeftLeg2().getBottom(), 8, 48, null);
            canvas.drawBitmap(getLeftLeg2().getFront(), 4, 52, null);
            canvas.drawBitmap(getLeftLeg2().getBack(), 12, 52, null);
            canvas.drawBitmap(getLeftLeg2().getRight(), 0, 52, null);
            canvas.drawBitmap(getLeftLeg2().getLeft(), 8, 52, null);

            // Right Arm 1
            canvas.drawBitmap(getRightArm1().getTop(), 44, 16, null);
            canvas.drawBitmap(getRightArm1().getBottom(), 48, 16, null);
            canvas.drawBitmap(getRightArm1().getFront(), 44, 20, null);
            canvas.drawBitmap(getRightArm1().getBack(), 52, 20, null);
            canvas.drawBitmap(getRightArm1().getRight(), 40, 20, null);
            canvas.drawBitmap(getRightArm1().getLeft(), 48, 20, null);

            // Right Arm 2
            canvas.drawBitmap(getRightArm2().getTop(), 44, 32, null);
            canvas.drawBitmap(getRightArm2().getBottom(), 48, 32, null);
            canvas.drawBitmap(getRightArm2().getFront(), 44, 36, null);
            canvas.drawBitmap(getRightArm2().getBack(), 52, 36, null);
            canvas.drawBitmap(getRightArm2().getRight(), 40, 36, null);
            canvas.drawBitmap(getRightArm2().getLeft(), 48, 36, null);

            // Left Arm 1
            canvas.drawBitmap(getLeftArm1().getTop(), 36, 48, null);
            canvas.drawBitmap(getLeftArm1().getBottom(), 40, 48, null);
            canvas.drawBitmap(getLeftArm1().getFront(), 36, 52, null);
            canvas.drawBitmap(getLeftArm1().getBack(), 44, 52, null);
            canvas.drawBitmap(getLeftArm1().getRight(), 32, 52, null);
            canvas.drawBitmap(getLeftArm1().getLeft(), 40, 52, null);

            // Left Arm 2
            canvas.drawBitmap(getLeftArm2().getTop(), 52, 48, null);
            canvas.drawBitmap(getLeftArm2().getBottom(), 56, 48, null);
            canvas.drawBitmap(getLeftArm2().getFront(), 52, 52, null);
            canvas.drawBitmap(getLeftArm2().getBack(), 60, 52, null);
            canvas.drawBitmap(getLeftArm2().getRight(), 48, 52, null);
            canvas.drawBitmap(getLeftArm2().getLeft(), 56, 52, null);

        }

        // old format
        else {

            // Only rows 0 to 31 exist here, so left limbs and every second layer except Head2 have
            // no place; the five kept parts use the same coordinates as in the 64x64 branch.
            bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Head 1
            canvas.drawBitmap(getHead1().getTop(), 8, 0, null); // Top
            canvas.drawBitmap(getHead1().getBottom(), 16, 0, null); // Bottom
            canvas.drawBitmap(getHead1().getFront(), 8, 8, null); // Front
            canvas.drawBitmap(getHead1().getBack(), 24, 8, null); // Back
            canvas.drawBitmap(getHead1().getRight(), 0, 8, null); // Right side
            canvas.drawBitmap(getHead1().getLeft(), 16, 8, null); // Left side

            // Head 2
            canvas.drawBitmap(getHead2().getTop(), 40, 0, null); // Top
            canvas.drawBitmap(getHead2().getBottom(), 48, 0, null); // Bottom
            canvas.drawBitmap(getHead2().getFront(), 40, 8, null); // Front
            canvas.drawBitmap(getHead2().getBack(), 56, 8, null); // Back
            canvas.drawBitmap(getHead2().getRight(), 32, 8, null); // Right side
            canvas.drawBitmap(getHead2().getLeft(), 48, 8, null); // Left side

            // Body 1
            canvas.drawBitmap(getBody1().getTop(), 20, 16, null); // Top
            canvas.drawBitmap(getBody1().getBottom(), 28, 16, null); // Bottom
            canvas.drawBitmap(getBody1().getFront(), 20, 20, null); // Front
            canvas.drawBitmap(getBody1().getBack(), 32, 20, null); // Back
            canvas.drawBitmap(getBody1().getRight(), 16, 20, null); // Right side
            canvas.drawBitmap(getBody1().getLeft(), 28, 20, null); // Left side

            // Right Leg 1
            canvas.drawBitmap(getRightLeg1().getTop(), 4, 16, null); // Top
            canvas.drawBitmap(getRightLeg1().getBottom(), 8, 16, null); // Bottom
            canvas.drawBitmap(getRightLeg1().getFront(), 4, 20, null); // Front
            canvas.drawBitmap(getRightLeg1().getBack(), 12, 20, null); // Back
            canvas.drawBitmap(getRightLeg1().getRight(), 0, 20, null); // Right side
            canvas.drawBitmap(getRightLeg1().getLeft(), 8, 20, null); // Left side

            // Right Arm 1
            canvas.drawBitmap(getRightArm1().getTop(), 44, 16, null); // Top
            canvas.drawBitmap(getRightArm1().getBottom(), 48, 16, null); // Bottom
            canvas.drawBitmap(getRightArm1().getFront(), 44, 20, null); // Front
            canvas.drawBitmap(getRightArm1().getBack(), 52, 20, null); // Back
            canvas.drawBitmap(getRightArm1().getRight(), 40, 20, null); // Right side
            canvas.drawBitmap(getRightArm1().getLeft(), 48, 20, null); // Left side

        }

        // save bitmap
        ImageUtils.saveBitmap(bitmap, saveTo);

    }

    /**
     * Converts a 64x32 image into the 64x64 layout. Head, head overlay, body, leg and arm faces
     * are cropped from the top half and redrawn at their own positions. Mirrored copies of the leg
     * and arm faces then fill the left leg and left arm regions in rows 48 to 63. Rows 32 to 47
     * and the left leg and arm overlay regions are not drawn and stay blank. Every Part here gets
     * id 0; right1 and right2 hold the two head regions, body2 the leg region at x 0..15, and
     * left1 the arm region at x 40..55.
     */
    public static Bitmap convertOldToNew(Bitmap bitmap) {

        // new bitmap
        Bitmap newSkinFile = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newSkinFile);

        // vars
        Part right1 = new Part(0, ImageUtils.cropBitmap(bitmap, 8, 0, 8, 8), ImageUtils.cropBitmap(bitmap, 16, 0, 8, 8),
                ImageUtils.cropBitmap(bitmap, 8, 8, 8, 8), ImageUtils.cropBitmap(bitmap, 24, 8, 8, 8),
                ImageUtils.cropBitmap(bitmap, 0, 8, 8, 8), ImageUtils.cropBitmap(bitmap, 16, 8, 8, 8));

        Part right2 = new Part(0, ImageUtils.cropBitmap(bitmap, 40, 0, 8, 8), ImageUtils.cropBitmap(bitmap, 48, 0, 8, 8),
                ImageUtils.cropBitmap(bitmap, 40, 8, 8, 8), ImageUtils.cropBitmap(bitmap, 56, 8, 8, 8),
                ImageUtils.cropBitmap(bitmap, 32, 8, 8, 8), ImageUtils.cropBitmap(bitmap, 48, 8, 8, 8));

        Part body1 = new Part(0, ImageUtils.cropBitmap(bitmap, 20, 16, 8, 4), ImageUtils.cropBitmap(bitmap, 28, 16, 8, 4),
                ImageUtils.cropBitmap(bitmap, 20, 20, 8, 12), ImageUtils.cropBitmap(bitmap, 32, 20, 8, 12),
                ImageUtils.cropBitmap(bitmap, 16, 20, 4, 12), ImageUtils.cropBitmap(bitmap, 28, 20, 4, 12));

        // body2's last two crops are passed as x 8 then x 0, and below getLeft is drawn at x 0 and
        // getRight at x 8, so the unmirrored faces return to where they were cropped.
        Part body2 = new Part(0, ImageUtils.cropBitmap(bitmap, 4, 16, 4, 4), ImageUtils.cropBitmap(bitmap, 8, 16, 4, 4),
                ImageUtils.cropBitmap(bitmap, 4, 20, 4, 12), ImageUtils.cropBitmap(bitmap, 12, 20, 4, 12),
                ImageUtils.cropBitmap(bitmap, 8, 20, 4, 12), ImageUtils.cropBitmap(bitmap, 0, 20, 4, 12));

        // The arm follows the same pattern: the crops from x 48 and x 40 are drawn back at 48 and
        // 40 by getRight and getLeft.
        Part left1 = new Part(0, ImageUtils.cropBitmap(bitmap, 44, 16, 4, 4), ImageUtils.cropBitmap(bitmap, 48, 16, 4, 4),
                ImageUtils.cropBitmap(bitmap, 44, 20, 4, 12), ImageUtils.cropBitmap(bitmap, 52, 20, 4, 12),
                ImageUtils.cropBitmap(bitmap, 48, 20, 4, 12), ImageUtils.cropBitmap(bitmap, 40, 20, 4, 12));

        // parts
        canvas.drawBitmap(right1.getTop(), 8, 0, null);
        canvas.drawBitmap(right1.getBottom(), 16, 0, null);
        canvas.drawBitmap(right1.getFront(), 8, 8, null);
        canvas.drawBitmap(right1.getBack(), 24, 8, null);
        canvas.drawBitmap(right1.getRight(), 0, 8, null);
        canvas.drawBitmap(right1.getLeft(), 16, 8, null);

        canvas.drawBitmap(right2.getTop(), 40, 0, null);
        canvas.drawBitmap(right2.getBottom(), 48, 0, null);
        canvas.drawBitmap(right2.getFront(), 40, 8, null);
        canvas.drawBitmap(right2.getBack(), 56, 8, null);
        canvas.drawBitmap(right2.getRight(), 32, 8, null);
        canvas.drawBitmap(right2.getLeft(), 48, 8, null);

        canvas.drawBitmap(body1.getTop(), 20, 16, null);
        canvas.drawBitmap(body1.getBottom(), 28, 16, null);
        canvas.drawBitmap(body1.getFront(), 20, 20, null);
        canvas.drawBitmap(body1.getBack(), 32, 20, null);
        canvas.drawBitmap(body1.getRight(), 16, 20, null);
        canvas.drawBitmap(body1.getLeft(), 28, 20, null);

        canvas.drawBitmap(body2.getTop(), 4, 16, null);
        canvas.drawBitmap(body2.getBottom(), 8, 16, null);
        canvas.drawBitmap(body2.getFront(), 4, 20, null);
        canvas.drawBitmap(body2.getBack(), 12, 20, null);
        canvas.drawBitmap(body2.getLeft(), 0, 20, null);
        canvas.drawBitmap(body2.getRight(), 8, 20, null);

        // Mirrored leg copy: each face is mirrored on its own. Top, bottom, front and back move by
        // +16 in x and +32 in y, e.g. (4,16) to (20,48). The sides swap: the crop from x 8 lands
        // at x 16 and the crop from x 0 lands at x 24.
        canvas.drawBitmap(ImageUtils.mirrorBitmap(body2.getTop()), 20, 48, null);
        canvas.drawBitmap(ImageUtils.mirrorBitmap(body2.getBottom()), 24, 48, null);
        canvas.drawBitmap(ImageUtils.mirrorBitmap(body2.getFront()), 20, 52, null);
        canvas.drawBitmap(ImageUtils.mirrorBitmap(body2.getBack()), 28, 52, null);
        canvas.drawBitmap(ImageUtils.mirrorBitmap(body2.getRight()), 16, 52, null);
        canvas.drawBitmap(ImageUtils.mirrorBitmap(body2.getLeft()), 24, 52, null);

        canvas.drawBitmap(left1.getTop(), 44, 16, null);
        canvas.drawBitmap(left1.getBottom(), 48, 16, null);
        canvas.drawBitmap(left1.getFront(), 44, 20, null);
        canvas.drawBitmap(left1.getBack(), 52, 20, null);
        canvas.drawBitmap(left1.getLeft(), 40, 20, null);
        canvas.drawBitmap(left1.getRight(), 48, 20, null);

        // Mirrored arm copy: top, bottom, front and back move by -8 in x and +32 in y, e.g.
        // (44,16) to (36,48). The sides swap: the crop from x 48 lands at x 32 and the crop from x
        // 40 stays at x 40.
        canvas.drawBitmap(ImageUtils.mirrorBitmap(left1.getTop()), 36, 48, null);
        canvas.drawBitmap(ImageUtils.mirrorBitmap(left1.getBottom()), 40, 48, null);
        canvas.drawBitmap(ImageUtils.mirrorBitmap(left1.getFront()), 36, 52, null);
        canvas.drawBitmap(ImageUtils.mirrorBitmap(left1.getBack()), 44, 52, null);
        canvas.drawBitmap(ImageUtils.mirrorBitmap(left1.getRight()), 32, 52, null);
        canvas.drawBitmap(ImageUtils.mirrorBitmap(left1.getLeft()), 40, 52, null);

        return newSkinFile;

    }

    /**
     * Builds the twelve parts from the source image. checkSkinBitmap either returns a 64x64 image
     * or throws. On a throw the source is recycled and dropped, so getSourceBitmap returns null
     * afterwards, and fullSkin keeps its earlier value: null on a first parse, the previous image
     * on a re-parse. An image that is still missing or not 64x64 is then replaced by a blank 64x64
     * one before cropping, and the list is rebuilt from scratch.
     */
    @DebugLog
    private void parseParts() {

        // check the bitmap
        try {

            fullSkin = checkSkinBitmap(sourceBitmap);

        } catch (InvalidObjectException e) {

            // log
            LogUtils.log(CreateSkin.class, "Failed to checkSkinBitmap!", e);

            // recycle that old bitmap
            if(sourceBitmap != null) {

                sourceBitmap.recycle();
                sourceBitmap = null;

            }

        }

        // check the bitmap again
        if(fullSkin == null || fullSkin.getWidth() != 64 || fullSkin.getHeight() != 64) {

            // there's no bitmap, make a transparent one
            fullSkin = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);

        }

        // parts list
        this.parts = new ArrayList<>(12);

        // vars
        Part head1 = new Part(1, ImageUtils.cropBitmap(fullSkin, 8, 0, 8, 8), ImageUtils.cropBitmap(fullSkin, 16, 0, 8, 8),
                ImageUtils.cropBitmap(fullSkin, 8, 8, 8, 8), ImageUtils.cropBitmap(fullSkin, 24, 8, 8, 8),
                ImageUtils.cropBitmap(fullSkin, 0, 8, 8, 8), ImageUtils.cropBitmap(fullSkin, 16, 8, 8, 8));

        // Part ids run from 1 to 12 in list order, one more than the index each getter uses.
        Part head2 = new Part(2, ImageUtils.cropBitmap(fullSkin, 40, 0, 8, 8), ImageUtils.cropBitmap(fullSkin, 48, 0, 8, 8),
                ImageUtils.cropBitmap(fullSkin, 40, 8, 8, 8), ImageUtils.cropBitmap(fullSkin, 56, 8, 8, 8),
                ImageUtils.cropBitmap(fullSkin, 32, 8, 8, 8), ImageUtils.cropBitmap(fullSkin, 48, 8, 8, 8));

        // Heads are cut as six 8x8 faces. The body uses 8x4 top and bottom, 8x12 front and back,
        // and 4x12 sides. Limbs use a 4x4 top and bottom and 4x12 for the other four faces.
        Part body1 = new Part(3, ImageUtils.cropBitmap(fullSkin, 20, 16, 8, 4), ImageUtils.cropBitmap(fullSkin, 28, 16, 8, 4),
                ImageUtils.cropBitmap(fullSkin, 20, 20, 8, 12), ImageUtils.cropBitmap(fullSkin, 32, 20, 8, 12),
                ImageUtils.cropBitmap(fullSkin, 16, 20, 4, 12), ImageUtils.cropBitmap(fullSkin, 28, 20, 4, 12));

        Part body2 = new Part(4, ImageUtils.cropBitmap(fullSkin, 20, 32, 8, 4), ImageUtils.cropBitmap(fullSkin, 28, 32, 8, 4),
                ImageUtils.cropBitmap(fullSkin, 20, 36, 8, 12), ImageUtils.cropBitmap(fullSkin, 32, 36, 8, 12),
                ImageUtils.cropBitmap(fullSkin, 16, 36, 4, 12), ImageUtils.cropBitmap(fullSkin, 28, 36, 4, 12));

        // Each limb's faces sit in a 16x16 band, e.g. Right Leg 1 has its top at (4,16), and from
        // y 20 its right side is at x 0, front at x 4, left at x 8 and back at x 12.
        Part rightLeg1 = new Part(5, ImageUtils.cropBitmap(fullSkin, 4, 16, 4, 4), ImageUtils.cropBitmap(fullSkin, 8, 16, 4, 4),
                ImageUtils.cropBitmap(fullSkin, 4, 20, 4, 12), ImageUtils.cropBitmap(fullSkin, 12, 20, 4, 12),
                ImageUtils.cropBitmap(fullSkin, 0, 20, 4, 12), ImageUtils.cropBitmap(fullSkin, 8, 20, 4, 12));

        // The second layer of the body, right leg and right arm sits exactly 16 rows below the
        // first, e.g. Right Leg 2's top is at (4,32) against (4,16).
        Part rightLeg2 = new Part(6, ImageUtils.cropBitmap(fullSkin, 4, 32, 4, 4), ImageUtils.cropBitmap(fullSkin, 8, 32, 4, 4),
                ImageUtils.cropBitmap(fullSkin, 4, 36, 4, 12), ImageUtils.cropBitmap(fullSkin, 12, 36, 4, 12),
                ImageUtils.cropBitmap(fullSkin, 0, 36, 4, 12), ImageUtils.cropBitmap(fullSkin, 8, 36, 4, 12));

        // Left limbs are read from rows 48 to 63: Left Leg 1 from x 16, Left Leg 2 from x 0, Left
        // Arm 1 from x 32 and Left Arm 2 from x 48.
        Part leftLeg1 = new Part(7, ImageUtils.cropBitmap(fullSkin, 20, 48, 4, 4), ImageUtils.cropBitmap(fullSkin, 24, 48, 4, 4),
                ImageUtils.cropBitmap(fullSkin, 20, 52, 4, 12), ImageUtils.cropBitmap(fullSkin, 28, 52, 4, 12),
                ImageUtils.cropBitmap(fullSkin, 16, 52, 4, 12), ImageUtils.cropBitmap(fullSkin, 24, 52, 4, 12));

        Part leftLeg2 = new Part(8, ImageUtils.cropBitmap(fullSkin, 4, 48, 4, 4), ImageUtils.cropBitmap(fullSkin, 8, 48, 4, 4),
                ImageUtils.cropBitmap(fullSkin, 4, 52, 4, 12), ImageUtils.cropBitmap(fullSkin, 12, 52, 4, 12),
                ImageUtils.cropBitmap(fullSkin, 0, 52, 4, 12), ImageUtils.cropBitmap(fullSkin, 8, 52, 4, 12));

        Part rightArm1 = new Part(9, ImageUtils.cropBitmap(fullSkin, 44, 16, 4, 4), ImageUtils.cropBitmap(fullSkin, 48, 16, 4, 4),
                ImageUtils.cropBitmap(fullSkin, 44, 20, 4, 12), ImageUtils.cropBitmap(fullSkin, 52, 20, 4, 12),
                ImageUtils.cropBitmap(fullSkin, 40, 20, 4, 12), ImageUtils.cropBitmap(fullSkin, 48, 20, 4, 12));

        Part rightArm2 = new Part(10, ImageUtils.cropBitmap(fullSkin, 44, 32, 4, 4), ImageUtils.cropBitmap(fullSkin, 48, 32, 4, 4),
                ImageUtils.cropBitmap(fullSkin, 44, 36, 4, 12), ImageUtils.cropBitmap(fullSkin, 52, 36, 4, 12),
                ImageUtils.cropBitmap(fullSkin, 40, 36, 4, 12), ImageUtils.cropBitmap(fullSkin, 48, 36, 4, 12));

        Part leftArm1 = new Part(11, ImageUtils.cropBitmap(fullSkin, 36, 48, 4, 4), ImageUtils.cropBitmap(fullSkin, 40, 48, 4, 4),
                ImageUtils.cropBitmap(fullSkin, 36, 52, 4, 12), ImageUtils.cropBitmap(fullSkin, 44, 52, 4, 12),
                ImageUtils.cropBitmap(fullSkin, 32, 52, 4, 12), ImageUtils.cropBitmap(fullSkin, 40, 52, 4, 12));

        Part leftArm2 = new Part(12, ImageUtils.cropBitmap(fullSkin, 52, 48, 4, 4), ImageUtils.cropBitmap(fullSkin, 56, 48, 4, 4),
                ImageUtils.cropBitmap(fullSkin, 52, 52, 4, 12), ImageUtils.cropBitmap(fullSkin, 60, 52, 4, 12),
                ImageUtils.cropBitmap(fullSkin, 48, 52, 4, 12), ImageUtils.cropBitmap(fullSkin, 56, 52, 4, 12));

        // add all of the parts
        parts.add(0, head1);
        // Adding at explicit indexes on a fresh list keeps each position equal to its getter
        // index; this order must match getHead1 through getLeftArm2.
        parts.add(1, head2);
        parts.add(2, body1);
        parts.add(3, body2);
        parts.add(4, rightLeg1);
        parts.add(5, rightLeg2);
        parts.add(6, leftLeg1);
        parts.add(7, leftLeg2);
        parts.add(8, rightArm1);
        parts.add(9, rightArm2);
        parts.add(10, leftArm1);
        parts.add(11, leftArm2);

    }

    /**
     * Shows the drawable produced by ImageUtils.getPixelArtDrawable for the view's own context. It
     * is static, so it accepts any bitmap, not only this skin's.
     */
    public static void setToImageView(ImageView imageView, Bitmap bitmap) {

        imageView.setImageDrawable(ImageUtils.getPixelArtDrawable(imageView.getContext(), bitmap));

    }

    /**
     * Before getParts has run, parts is null and fullSkin may be null, and both then print as
     * null.
     */
    @Override
    public String toString() {

        return "CreateSkin{" +
                "name='" + name + '\'' +
                ", fullSkin=" + fullSkin +
                ", parts=" + parts +
                '}';

    }

    /**
     * Opens a rename dialog prefilled with the current name. On confirm, a blank entry only shows
     * a toast. Otherwise the trimmed text is cleaned and passed to setName. Any IOException from
     * setName, such as an unsaved skin or a name already taken, is shown as an error alert.
     */
    public void showNameChangeDialog(final Context context) {

        // rename edittext layout
        final TextInputEditText editText = new TextInputEditText(context);
        editText.setText(getName());
        editText.setSingleLine();

        // Set up the layout.
        TextInputLayout inputLayout = new TextInputLayout(context);
        inputLayout.addView(editText);
        inputLayout.setHint("New project name");

        // rename dialog
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setTitle("Rename project");
        builder.setPositiveText(R.string.generic_rename);
        builder.setPositiveColor(0xFF03A9F4);
        builder.setNegativeText(R.string.generic_cancel);
        builder.setCustomView(inputLayout);

        // click
        builder.setClickListener(new CustomDialog.ClickListener() {

            @Override
            public void onConfirmClick(DialogInterface dialog) {

                // The check uses the trimmed text, so a name of only spaces counts as empty.
                if(TextUtils.isEmpty(editText.getText().toString().trim())) {

                    Toast.makeText(context, "The new name can't be empty", Toast.LENGTH_LONG).show();

                } else {

                    // Helper.clean runs here and again inside setName on the file name; the name
                    // field stores this cleaned value.
                    String newName = Helper.clean(editText.getText().toString().trim());

                    try {

                        setName(newName);

                        Toast.makeText(context, "Name changed, reopen the project", Toast.LENGTH_LONG).show();

                    } catch (IOException e) {

                        Helper.showErrorAlert(context, "Failed to rename project", e, true);

                    }

                }

            }

            @Override
            public void onCancelClick(DialogInterface dialog) {

                // get outta here

            }

        });

        // show dialog
        builder.show();

    }

    /**
     * Normalizes the source to 64x64. A 64x32 image is converted into a new bitmap, and a 64x64
     * image is returned as the same object. Null or any other size throws, e.g. a 128x128 image
     * gives "Invalid skin file dimensions (128x128)", which parseParts catches before falling back
     * to a blank skin.
     */
    private Bitmap checkSkinBitmap(Bitmap bitmap) throws InvalidObjectException {

        // check it
        if(bitmap == null) {

            throw new InvalidObjectException("Skin file can't be opened as a bitmap (is null).");

        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Only the top 32 rows of a legacy skin hold texture, so it is expanded with
        // convertOldToNew.
        if(width == 64 && height == 32) {

            // log
            LogUtils.log(CreateSkin.class, "Skin uses old format (64x32) converting now.");

            // return converted old skin
            return convertOldToNew(bitmap);

        }

        else if(width == 64 && height == 64) {

            // log
            LogUtils.log(CreateSkin.class, "Valid skin format (64x64).");

            // Returned as is, so fullSkin and sourceBitmap then share one bitmap.
            return bitmap;

        }

        else {

            throw new InvalidObjectException("Invalid skin file dimensions (" + width + "x" + height + ")");

        }

    }

}
