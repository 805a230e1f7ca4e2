/*
 * Holds a bitmap and turns touches into pixel edits on it, converting view coordinates to pixel
 * indices through the rectangle that layoutCanvas recomputes on every draw and every touch. A
 * brush stroke snapshots all pixels in beginStroke and paints with paintTo. It then either commits
 * the snapshot to the undo stack in endStroke, or restores it in cancelStroke when a second finger
 * arrives. Fills and single-pixel taps go through the same history, which stores whole pixel
 * arrays, at most MAX_HISTORY of them. Every committed change calls changed, which redraws and
 * tells the listener. The tool flags are checked in order: the pipette before the bucket, and the
 * bucket before the brush.
 */
package io.utk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayDeque;

/**
 * Pixel canvas of the pixel editor. It paints straight into the bitmap it is given, so the tool
 * that handed the bitmap over sees every edit. One finger paints with the brush (or the eraser), or
 * fills an area with the bucket, or picks a colour with the pipette; two fingers move the zoomed
 * canvas. In single-pixel mode a tap paints one pixel and a drag moves the canvas. Each stroke,
 * fill and undo step is kept for undo and redo.
 */
public class EaselView extends View {

    public interface Listener {
        /**
         * Called after every finished edit, undo or redo, with the edited bitmap.
         */
        void onBitmapChange(Bitmap bitmap);

        /**
         * Called when the pipette takes the colour of a pixel.
         */
        void onColorPicked(int color);
    }

    /**
     * Each entry is a full copy of the pixels, so this caps undo memory at 30 bitmaps' worth of
     * ints.
     */
    private static final int MAX_HISTORY = 30;
    /**
     * zoomIn doubles from 1, so the reachable zooms are 1, 2, 4, 8 and 16.
     */
    private static final float MAX_ZOOM = 16f;
    /**
     * Grid lines are skipped once a pixel is drawn smaller than 4 view pixels, where the lines
     * would cover the image.
     */
    private static final float MIN_GRID_CELL = 4f;

    private Bitmap bitmap;
    private Listener listener;

    private boolean drawGrid = true;
    private boolean drawSinglePixel;
    private boolean erasing;
    private boolean fillBucket;
    private boolean colorPicker;
    private int color = Color.BLACK;

    /**
     * Multiple of the size at which the whole bitmap fits the view.
     */
    private float zoom = 1f;
    /**
     * Offset in view pixels of the canvas centre from the view centre, clamped by layoutCanvas.
     */
    private float panX, panY;

    /**
     * Both stacks hold full pixel snapshots; push and pop work at the head, so the newest entry is
     * first and the oldest sits at the tail.
     */
    private final ArrayDeque<int[]> undoStack = new ArrayDeque<>();
    private final ArrayDeque<int[]> redoStack = new ArrayDeque<>();

    /**
     * Pixels before the stroke in progress, null when no stroke is in progress.
     */
    private int[] strokeStart;
    /**
     * Tells whether the stroke altered any pixel; a stroke that changed nothing leaves no undo
     * entry.
     */
    private boolean strokeChanged;
    /**
     * Last pixel the stroke painted; lastPixelX is Integer.MIN_VALUE while the stroke has not
     * painted yet.
     */
    private int lastPixelX, lastPixelY;

    /**
     * Set once a gesture turns into moving the canvas, and kept until the finger lifts, so later
     * moves never paint.
     */
    private boolean panning;
    /**
     * downX and downY mark where the gesture began, for the slop test; lastFocusX and lastFocusY
     * hold the previous event's focus, so each move pans by the difference.
     */
    private float downX, downY, lastFocusX, lastFocusY;
    private final int touchSlop;

    private final RectF dst = new RectF();
    /**
     * Size of one bitmap pixel in view pixels, set by layoutCanvas.
     */
    private float cell;
    private final Paint bitmapPaint = new Paint();
    private final Paint gridPaint = new Paint();
    private final Paint checkerPaint = new Paint();
    private final Matrix checkerMatrix = new Matrix();

    public EaselView(Context context) {
        this(context, null);
    }

    public EaselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // No filtering, so pixels stay sharp squares at any zoom.
        bitmapPaint.setFilterBitmap(false);
        gridPaint.setColor(0x40000000);
        // A width of 0 draws hairlines, one device pixel wide at any zoom.
        gridPaint.setStrokeWidth(0);
        // A 2x2 tile of white and light grey squares. Scaled in onDraw so that each square covers
        // one bitmap pixel, it shows through transparent pixels as a checkerboard.
        Bitmap checker = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        checker.setPixels(new int[]{0xffffffff, 0xffcccccc, 0xffcccccc, 0xffffffff}, 0, 2, 0, 0, 2, 2);
        BitmapShader shader = new BitmapShader(checker, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        checkerPaint.setShader(shader);
        checkerPaint.setFilterBitmap(false);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A different bitmap starts a new history; setting the same one again keeps it.
     */
    public void setBitmap(Bitmap bitmap) {
        // Compared by identity, so setting the same bitmap again after editing keeps the undo
        // history and the view position.
        if (this.bitmap != bitmap) {
            undoStack.clear();
            redoStack.clear();
            // Drops any stroke in progress, because its snapshot belongs to the old bitmap.
            strokeStart = null;
            zoom = 1f;
            panX = panY = 0;
        }
        this.bitmap = bitmap;
        invalidate();
    }

    public void setDrawGrid(boolean drawGrid) {
        this.drawGrid = drawGrid;
        invalidate();
    }

    public void setDrawSinglePixel(boolean drawSinglePixel) {
        this.drawSinglePixel = drawSinglePixel;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setErasing(boolean erasing) {
        this.erasing = erasing;
    }

    public void enableFillBucket(boolean enable) {
        this.fillBucket = enable;
    }

    public void enableColorPicker(boolean enable) {
        this.colorPicker = enable;
    }

    public void zoomIn() {
        zoom = Math.min(MAX_ZOOM, zoom * 2);
        invalidate();
    }

    public void zoomOut() {
        zoom = Math.max(1f, zoom / 2);
        invalidate();
    }

    public boolean canGoBack() {
        return !undoStack.isEmpty();
    }

    public void goBack() {
        // Undo needs a mutable bitmap; without one the history is left untouched.
        if (!canGoBack() || !isEditable()) return;
        // The current pixels go to redo before the older snapshot is restored, so goForward can
        // bring them back.
        redoStack.push(getPixels());
        setPixels(undoStack.pop());
        changed();
    }

    public boolean canGoForward() {
        return !redoStack.isEmpty();
    }

    public void goForward() {
        if (!canGoForward() || !isEditable()) return;
        undoStack.push(getPixels());
        setPixels(redoStack.pop());
        changed();
    }

    /**
     * Lets go of the bitmap, the listener and the history. The bitmap is not recycled: it belongs to
     * the tool that is editing it.
     */
    public void release() {
        listener = null;
        bitmap = null;
        strokeStart = null;
        undoStack.clear();
        redoStack.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.isRecycled() || !layoutCanvas()) return;

        // The checker tile is scaled by cell and moved to the canvas corner, so its squares line
        // up with the pixel grid at any zoom or pan.
        checkerMatrix.setScale(cell, cell);
        checkerMatrix.postTranslate(dst.left, dst.top);
        checkerPaint.getShader().setLocalMatrix(checkerMatrix);
        canvas.drawRect(dst, checkerPaint);
        canvas.drawBitmap(bitmap, null, dst, bitmapPaint);

        if (drawGrid && cell >= MIN_GRID_CELL) {
            // Width + 1 lines, so both outer edges get one; a 16-pixel wide bitmap gets 17
            // vertical lines.
            for (int x = 0; x <= bitmap.getWidth(); x++) {
                float lineX = dst.left + x * cell;
                canvas.drawLine(lineX, dst.top, lineX, dst.bottom, gridPaint);
            }
            for (int y = 0; y <= bitmap.getHeight(); y++) {
                float lineY = dst.top + y * cell;
                canvas.drawLine(dst.left, lineY, dst.right, lineY, gridPaint);
            }
        }
    }

    /**
     * Works out where the bitmap sits: centred, scaled to fit times the zoom, moved by the pan,
     * which is limited so a canvas larger than the view always covers it.
     */
    private boolean layoutCanvas() {
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (viewWidth <= 0 || viewHeight <= 0) return false;

        // The smaller of the two ratios makes the whole bitmap fit at zoom 1. Example: a 400x800
        // content area and a 16x16 bitmap give cell = min(25, 50) = 25, a 400x400 canvas with its
        // top at 200. At zoom 2 the cell is 50, and the 800x800 canvas may pan up to 200 either
        // way horizontally but not at all vertically.
        cell = Math.min(viewWidth / (float) bitmap.getWidth(), viewHeight / (float) bitmap.getHeight()) * zoom;
        float width = bitmap.getWidth() * cell;
        float height = bitmap.getHeight() * cell;
        float maxPanX = Math.max(0, (width - viewWidth) / 2);
        float maxPanY = Math.max(0, (height - viewHeight) / 2);
        // Clamping here, on every draw and every touch, also pulls the pan back in after a zoom
        // out shrinks the allowed range.
        panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
        panY = Math.max(-maxPanY, Math.min(maxPanY, panY));

        float left = getPaddingLeft() + (viewWidth - width) / 2 + panX;
        float top = getPaddingTop() + (viewHeight - height) / 2 + panY;
        dst.set(left, top, left + width, top + height);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when there is no usable canvas leaves the touch to other views.
        if (bitmap == null || bitmap.isRecycled() || !layoutCanvas()) return false;

        float focusX = 0, focusY = 0;
        int pointers = event.getPointerCount();
        boolean pointerUp = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP;
        for (int i = 0; i < pointers; i++) {
            // On ACTION_POINTER_UP the lifting finger is still in the event; leaving it out keeps
            // the focus from jumping when one of two fingers lifts.
            if (pointerUp && i == event.getActionIndex()) continue;
            focusX += event.getX(i);
            focusY += event.getY(i);
        }
        // Never zero, because ACTION_POINTER_UP always comes with at least two pointers.
        int counted = pointerUp ? pointers - 1 : pointers;
        focusX /= counted;
        focusY /= counted;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture once the finger moves.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                panning = false;
                downX = focusX;
                downY = focusY;
                int x = toPixelX(event.getX());
                int y = toPixelY(event.getY());
                if (colorPicker) {
                    pickColor(x, y);
                } else if (fillBucket) {
                    fill(x, y);
                } else if (!drawSinglePixel) {
                    beginStroke();
                    paintTo(x, y);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger moves the canvas; what the first finger painted is taken back.
                cancelStroke();
                panning = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (panning) {
                    // lastFocusX and lastFocusY were set at the end of the previous event,
                    // including ACTION_POINTER_DOWN, so the first pan move starts from the
                    // two-finger focus and does not jump.
                    panX += focusX - lastFocusX;
                    panY += focusY - lastFocusY;
                    invalidate();
                } else if (strokeStart != null) {
                    // Batched historical positions are painted in order, so a fast swipe follows
                    // the finger's actual path.
                    for (int h = 0; h < event.getHistorySize(); h++) {
                        paintTo(toPixelX(event.getHistoricalX(h)), toPixelY(event.getHistoricalY(h)));
                    }
                    paintTo(toPixelX(event.getX()), toPixelY(event.getY()));
                } else if (drawSinglePixel && !colorPicker && !fillBucket
                        && Math.hypot(focusX - downX, focusY - downY) > touchSlop) {
                    panning = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawSinglePixel && !panning && !colorPicker && !fillBucket) {
                    // A single-pixel tap is a one-pixel stroke, so endStroke below records it for
                    // undo like any other stroke.
                    beginStroke();
                    paintTo(toPixelX(event.getX()), toPixelY(event.getY()));
                }
                endStroke();
                panning = false;
                performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture keeps what was painted and records it, unlike a second
                // finger, which reverts it.
                endStroke();
                panning = false;
                break;
        }
        lastFocusX = focusX;
        lastFocusY = focusY;
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private int toPixelX(float x) {
        // floor rather than a cast, so that points just left of the canvas give -1, not 0, and
        // isInside rejects them; x = dst.left - 5 with a cell of 25 gives floor(-0.2) = -1.
        return (int) Math.floor((x - dst.left) / cell);
    }

    private int toPixelY(float y) {
        return (int) Math.floor((y - dst.top) / cell);
    }

    private boolean isInside(int x, int y) {
        return x >= 0 && y >= 0 && x < bitmap.getWidth() && y < bitmap.getHeight();
    }

    private boolean isEditable() {
        // setPixel and setPixels throw on an immutable bitmap, so every edit path checks this
        // first.
        return bitmap != null && !bitmap.isRecycled() && bitmap.isMutable();
    }

    private void pickColor(int x, int y) {
        if (!isInside(x, y)) return;
        int picked = bitmap.getPixel(x, y);
        if (listener != null) listener.onColorPicked(picked);
    }

    private void beginStroke() {
        // When the bitmap cannot be edited, strokeStart stays null and paintTo does nothing for
        // the whole gesture.
        if (!isEditable()) return;
        strokeStart = getPixels();
        strokeChanged = false;
        // Makes the next paintTo start afresh rather than drawing a line from the previous
        // stroke's end.
        lastPixelX = Integer.MIN_VALUE;
    }

    /**
     * Paints a line of pixels from the last painted one to x, y, so quick moves leave no gaps.
     */
    private void paintTo(int x, int y) {
        if (strokeStart == null) return;
        // The eraser writes fully transparent pixels, which show the checkerboard underneath.
        int value = erasing ? Color.TRANSPARENT : color;
        if (lastPixelX == Integer.MIN_VALUE) {
            paintPixel(x, y, value);
        } else {
            // Bresenham's line algorithm, with dy kept negative so that one error term serves
            // every direction. From (0,0) to (3,1): dx = 3, dy = -1, error = 2, and it paints
            // (0,0), (1,0), (2,1), (3,1), stepping x every time and y once.
            int dx = Math.abs(x - lastPixelX), dy = -Math.abs(y - lastPixelY);
            int sx = lastPixelX < x ? 1 : -1, sy = lastPixelY < y ? 1 : -1;
            int error = dx + dy;
            int cx = lastPixelX, cy = lastPixelY;
            while (true) {
                paintPixel(cx, cy, value);
                // Points outside the bitmap still advance the line, and paintPixel skips them, so
                // a stroke can leave the canvas and re-enter it.
                if (cx == x && cy == y) break;
                int e2 = 2 * error;
                if (e2 >= dy) {
                    error += dy;
                    cx += sx;
                }
                if (e2 <= dx) {
                    error += dx;
                    cy += sy;
                }
            }
        }
        lastPixelX = x;
        lastPixelY = y;
        invalidate();
    }

    private void paintPixel(int x, int y, int value) {
        // Writing only changed pixels keeps strokeChanged false for a stroke that repaints pixels
        // in their own colour.
        if (isInside(x, y) && bitmap.getPixel(x, y) != value) {
            bitmap.setPixel(x, y, value);
            strokeChanged = true;
        }
    }

    private void cancelStroke() {
        if (strokeStart == null) return;
        // Restores the snapshot only when something changed, which saves a full pixel copy
        // otherwise.
        if (strokeChanged) setPixels(strokeStart);
        strokeStart = null;
        invalidate();
    }

    private void endStroke() {
        if (strokeStart == null) return;
        if (strokeChanged) {
            remember(strokeStart);
            changed();
        }
        strokeStart = null;
    }

    /**
     * Fills the area of same-coloured pixels around x, y (four-way) with the current colour.
     */
    private void fill(int x, int y) {
        if (!isInside(x, y) || !isEditable()) return;
        int width = bitmap.getWidth();
        int[] pixels = getPixels();
        int target = pixels[y * width + x];
        int replacement = color;
        // The loop below needs target and replacement to differ: recolouring a pixel as it is
        // pushed is what stops it from being pushed twice.
        if (target == replacement) return;

        // Cloned because pixels is filled in place below, and the undo entry must keep the old
        // colours; remember also clears redo.
        remember(pixels.clone());
        // Every pixel is pushed at most once, so a stack as long as the pixel array cannot
        // overflow.
        int[] stack = new int[pixels.length];
        int size = 0;
        stack[size++] = y * width + x;
        pixels[y * width + x] = replacement;
        while (size > 0) {
            int index = stack[--size];
            int px = index % width, py = index / width;
            // Neighbours off the bitmap become -1, and the column tests stop wrapping between
            // rows. With width 4, index 7 is px 3, py 1, so its right neighbour is -1 rather than
            // index 8 on the next row.
            int[] neighbours = {px > 0 ? index - 1 : -1, px < width - 1 ? index + 1 : -1,
                    py > 0 ? index - width : -1, index + width < pixels.length ? index + width : -1};
            for (int n : neighbours) {
                if (n >= 0 && pixels[n] == target) {
                    pixels[n] = replacement;
                    stack[size++] = n;
                }
            }
        }
        setPixels(pixels);
        changed();
    }

    private void remember(int[] pixels) {
        undoStack.push(pixels);
        while (undoStack.size() > MAX_HISTORY) undoStack.removeLast();
        // A new edit makes the redo history meaningless, so it is discarded.
        redoStack.clear();
    }

    private int[] getPixels() {
        // Row-major, width * height ints; fill's index y * width + x follows this layout.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private void setPixels(int[] pixels) {
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    private void changed() {
        invalidate();
        if (listener != null) listener.onBitmapChange(bitmap);
    }
}
