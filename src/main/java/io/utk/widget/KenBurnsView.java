/*
 * Cross-fades between two stacked ImageViews while one ValueAnimator runs from 0 to 1 over ten
 * seconds and repeats forever. Each repeat calls showNext, which swaps the active view, loads the
 * next resource into it and picks a random start and end zoom and pan. Every animation frame then
 * calls step to interpolate between them. The animator runs only while the view is attached and
 * has at least one image, and restart is the one place that starts it.
 */
package io.utk.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Random;

/**
 * Background that slowly pans and zooms over an image, then fades to the next one of the given
 * drawables (the Ken Burns effect). One endlessly repeating animator drives it: each repeat
 * brings the next image.
 */
public class KenBurnsView extends FrameLayout {
    /**
     * How long each image is shown, which is also the animator's duration; the first FADE_MILLIS
     * of it is the cross-fade.
     */
    private static final long IMAGE_MILLIS = 10000;
    private static final long FADE_MILLIS = 1000;
    /**
     * The zoom is picked between 1.0 and 1.3, never below 1, so the image always covers the view.
     */
    private static final float MAX_SCALE_EXTRA = 0.3f;

    private final Random random = new Random();
    private final ImageView[] imageViews = new ImageView[2];
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    /**
     * Empty until setResourceIds is called, and restart does nothing while it is.
     */
    private int[] resourceIds = new int[0];
    /**
     * Index, 0 or 1, of the image view that is fading in or showing; the other view holds the
     * previous image.
     */
    private int activeView;
    /**
     * Index into resourceIds of the image that showNext loads next; it wraps to 0 after the last
     * one.
     */
    private int nextResource;

    // Zoom at the start and end of the current image, and its pan as a share (-1..1) of the
    // margin that the zoom leaves on each side.
    private float fromScale;
    private float toScale;
    private float fromPanX;
    private float toPanX;
    private float fromPanY;
    private float toPanY;
    /**
     * Alpha of the outgoing view when its replacement arrived, so it fades from where it was
     * rather than from full opacity.
     */
    private float outgoingAlpha;

    public KenBurnsView(Context context) {
        this(context, null);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KenBurnsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        for (int i = 0; i < imageViews.length; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setAlpha(0f);
            imageViews[i] = imageView;
            addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        animator.setDuration(IMAGE_MILLIS);
        animator.setInterpolator(new LinearInterpolator());
        // Each repeat, not the end of the animation, hands over to the next image.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(animation -> step(animation.getAnimatedFraction()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                showNext();
            }
        });
    }

    /** The images to show in turn, from the first; one image keeps moving on its own. */
    public void setResourceIds(int... resourceIds) {
        // Copied so that later changes to the caller's array do not affect the slideshow.
        this.resourceIds = resourceIds.clone();
        nextResource = 0;
        restart();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restart();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    private void restart() {
        animator.cancel();
        // Without images or a window nothing starts; onAttachedToWindow calls this again once the
        // view is attached.
        if (resourceIds.length == 0 || !isAttachedToWindow()) {
            return;
        }
        // The first image is loaded here, because onAnimationRepeat only fires from the second
        // cycle on.
        showNext();
        animator.start();
    }

    private void showNext() {
        // On the first call both views are still transparent, so the outgoing one stays invisible.
        outgoingAlpha = imageViews[activeView].getAlpha();
        activeView = 1 - activeView;
        ImageView incoming = imageViews[activeView];
        incoming.setImageResource(resourceIds[nextResource]);
        // The incoming view is drawn above the outgoing one, so its fade-in covers it.
        incoming.bringToFront();
        nextResource = (nextResource + 1) % resourceIds.length;

        fromScale = 1f + random.nextFloat() * MAX_SCALE_EXTRA;
        toScale = 1f + random.nextFloat() * MAX_SCALE_EXTRA;
        fromPanX = random.nextFloat() * 2f - 1f;
        toPanX = random.nextFloat() * 2f - 1f;
        fromPanY = random.nextFloat() * 2f - 1f;
        toPanY = random.nextFloat() * 2f - 1f;
        // Applies the start zoom and pan at once, so the new image never appears with the old
        // one's transform.
        step(0f);
    }

    /**
     * Moves the current image to the given share of its way. A pan stays within the margin of the
     * zoom, so no edge of the image comes into view.
     */
    private void step(float fraction) {
        ImageView incoming = imageViews[activeView];
        float scale = fromScale + (toScale - fromScale) * fraction;
        // The extra size is split over both sides: a 1000-pixel wide view at scale 1.2 leaves 100
        // pixels each side, so the pan moves between -100 and +100. With the default centre pivot,
        // this keeps the edges off screen.
        float marginX = getWidth() * (scale - 1f) / 2f;
        float marginY = getHeight() * (scale - 1f) / 2f;
        incoming.setScaleX(scale);
        incoming.setScaleY(scale);
        incoming.setTranslationX((fromPanX + (toPanX - fromPanX) * fraction) * marginX);
        incoming.setTranslationY((fromPanY + (toPanY - fromPanY) * fraction) * marginY);

        // Reaches 1 a tenth of the way in: fraction 0.05 gives 0.05 * 10000 / 1000 = 0.5, and from
        // 0.1 on the fade is complete.
        float fade = Math.min(1f, fraction * IMAGE_MILLIS / FADE_MILLIS);
        incoming.setAlpha(fade);
        imageViews[1 - activeView].setAlpha(outgoingAlpha * (1f - fade));
    }
}
