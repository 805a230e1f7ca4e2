// Stand-in for com.balysv:material-menu (MaterialMenuDrawable), which Maven Central does not serve.
// Draws the burger, arrow, X and check icons as three lines and morphs between them.
package com.balysv.materialmenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

public class MaterialMenuDrawable extends Drawable implements Animatable {

    public enum IconState {
        BURGER, ARROW, X, CHECK
    }

    public enum AnimationState {
        BURGER_ARROW(IconState.BURGER, IconState.ARROW),
        BURGER_X(IconState.BURGER, IconState.X),
        ARROW_X(IconState.ARROW, IconState.X),
        ARROW_CHECK(IconState.ARROW, IconState.CHECK),
        BURGER_CHECK(IconState.BURGER, IconState.CHECK),
        X_CHECK(IconState.X, IconState.CHECK);

        private final IconState first;
        private final IconState second;

        AnimationState(IconState first, IconState second) {
            this.first = first;
            this.second = second;
        }

        public IconState getFirstState() {
            return first;
        }

        public IconState getSecondState() {
            return second;
        }
    }

    /** Line width in dp. */
    public enum Stroke {
        REGULAR(3), THIN(2), EXTRA_THIN(1);

        private final int strokeWidth;

        Stroke(int strokeWidth) {
            this.strokeWidth = strokeWidth;
        }
    }

    /** Icon edge in dp; the lines below are on a grid of this size. */
    private static final int SIZE = 24;

    /** Three lines {x1, y1, x2, y2} per icon; a zero-length line is hidden. */
    private static float[][] lines(IconState state) {
        switch (state) {
            case ARROW:
                return new float[][]{{4, 12, 11, 5}, {4, 12, 20, 12}, {4, 12, 11, 19}};
            case X:
                return new float[][]{{5, 5, 19, 19}, {12, 12, 12, 12}, {5, 19, 19, 5}};
            case CHECK:
                return new float[][]{{9, 18, 20, 7}, {9, 18, 9, 18}, {4, 13, 9, 18}};
            default:
                return new float[][]{{3, 6, 21, 6}, {3, 12, 21, 12}, {3, 18, 21, 18}};
        }
    }

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint touchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final int transformDuration;
    private final int pressedDuration;

    private float[][] from = lines(IconState.BURGER);
    private float[][] to = from;
    private float progress = 1f;
    private float touchAlpha;
    private boolean neverDrawTouch;
    private ValueAnimator transformation;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke, int transformDuration, int pressedDuration) {
        density = context.getResources().getDisplayMetrics().density;
        this.transformDuration = transformDuration;
        this.pressedDuration = pressedDuration;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(stroke.strokeWidth * density);
        linePaint.setColor(color);
        touchPaint.setColor(color);
    }

    public void setIconState(IconState state) {
        stop();
        from = to = lines(state);
        progress = 1f;
        invalidateSelf();
    }

    /** Morphs from what is shown now to the given icon in transformDuration ms. */
    public void animateIconState(IconState state, boolean drawTouch) {
        stop();
        from = current();
        to = lines(state);
        progress = 0f;
        start();
        if (drawTouch && !neverDrawTouch) {
            ValueAnimator touch = ValueAnimator.ofFloat(0.4f, 0f).setDuration(pressedDuration);
            touch.addUpdateListener(a -> {
                touchAlpha = (Float) a.getAnimatedValue();
                invalidateSelf();
            });
            touch.start();
        }
    }

    /**
     * Shows a step of the animation: 0..1 goes from the first to the second state, 1..2 back from the
     * second to the first.
     */
    public void setTransformationOffset(AnimationState animationState, float value) {
        stop();
        // Out-of-range values are clamped into 0..2 here; the real library throws
        // IllegalArgumentException for them.
        float v = Math.max(0f, Math.min(2f, value));
        from = lines(animationState.getFirstState());
        to = lines(animationState.getSecondState());
        progress = v <= 1f ? v : 2f - v;
        invalidateSelf();
    }

    public void setNeverDrawTouch(boolean neverDrawTouch) {
        this.neverDrawTouch = neverDrawTouch;
    }

    private float[][] current() {
        float[][] out = new float[3][4];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                out[i][j] = from[i][j] + (to[i][j] - from[i][j]) * progress;
            }
        }
        return out;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float scale = Math.min(b.width(), b.height()) / (float) SIZE;
        float left = b.left + (b.width() - SIZE * scale) / 2f;
        float top = b.top + (b.height() - SIZE * scale) / 2f;
        if (touchAlpha > 0f) {
            touchPaint.setAlpha((int) (255 * touchAlpha * linePaint.getAlpha() / 255f));
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), SIZE * scale / 2f, touchPaint);
        }
        for (float[] l : current()) {
            if (l[0] == l[2] && l[1] == l[3]) {
                continue;
            }
            canvas.drawLine(left + l[0] * scale, top + l[1] * scale, left + l[2] * scale, top + l[3] * scale, linePaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        linePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        linePaint.setColorFilter(colorFilter);
        touchPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (SIZE * density);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) (SIZE * density);
    }

    /** Runs the pending morph (from what is shown to the current icon state) to its end. */
    @Override
    public void start() {
        if (isRunning() || progress >= 1f) {
            return;
        }
        transformation = ValueAnimator.ofFloat(progress, 1f).setDuration((long) (transformDuration * (1f - progress)));
        transformation.addUpdateListener(a -> {
            progress = (Float) a.getAnimatedValue();
            invalidateSelf();
        });
        transformation.start();
    }

    /** Stops the morph where it is. */
    @Override
    public void stop() {
        if (transformation != null) {
            transformation.cancel();
            transformation = null;
        }
    }

    @Override
    public boolean isRunning() {
        return transformation != null && transformation.isRunning();
    }
}
