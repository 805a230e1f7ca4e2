/*
 * Immutable holder for the six face bitmaps of one box-shaped model part, each exposed through its
 * own getter.
 */
package io.utk.tools.creator.skin.model;

import android.graphics.Bitmap;

public class Part {

    private Bitmap top;
    private Bitmap bottom;
    private Bitmap front;
    private Bitmap back;
    private Bitmap right;
    private Bitmap left;

    public Part(int color, Bitmap top, Bitmap bottom, Bitmap front, Bitmap back, Bitmap right, Bitmap left) {
        this.top = top;
        this.bottom = bottom;
        this.front = front;
        this.back = back;
        this.right = right;
        this.left = left;
    }


    /**
     * Each getter returns the bitmap passed to the constructor as-is, or null if null was given.
     */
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


}
