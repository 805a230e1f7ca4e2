// Stand-in for com.viewpagerindicator (Android-ViewPagerIndicator's UnderlinePageIndicator), which Maven
// Central serves only as an apklib for the old support ViewPager. Draws a line under the current page's
// share of the width, follows the pager's scrolling and fades out after fadeDelay ms.
package com.viewpagerindicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import io.utk.android.R;

/**
 * Has no touch handling, so unlike the real indicator a drag on it does not move the pager.
 */
public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private static final int FADE_FRAME_MS = 30;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean fades;
    private final int fadeBy;
    private int fadeDelay;
    private ViewPager viewPager;
    private int currentPage;
    private float positionOffset;

    private final Runnable fadeRunnable = new Runnable() {
        @Override
        public void run() {
            if (!fades) {
                return;
            }
            int alpha = Math.max(paint.getAlpha() - fadeBy, 0);
            paint.setAlpha(alpha);
            invalidate();
            if (alpha > 0) {
                postDelayed(this, FADE_FRAME_MS);
            }
        }
    };

    public UnderlinePageIndicator(Context context) {
        this(context, null);
    }

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnderlinePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UnderlinePageIndicator, defStyle, 0);
        paint.setColor(a.getColor(R.styleable.UnderlinePageIndicator_selectedColor, 0xFF33B5E5));
        fades = a.getBoolean(R.styleable.UnderlinePageIndicator_fades, true);
        fadeDelay = a.getInteger(R.styleable.UnderlinePageIndicator_fadeDelay, 300);
        int fadeLength = a.getInteger(R.styleable.UnderlinePageIndicator_fadeLength, 400);
        fadeBy = 0xFF / Math.max(1, fadeLength / FADE_FRAME_MS);
        a.recycle();
    }

    /** Milliseconds the line stays fully shown after the last page movement. */
    public void setFadeDelay(int fadeDelay) {
        this.fadeDelay = fadeDelay;
    }

    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager == viewPager) {
            return;
        }
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        positionOffset = 0f;
        showThenFade();
    }

    public void setViewPager(ViewPager viewPager, int initialPosition) {
        setViewPager(viewPager);
        setCurrentItem(initialPosition);
    }

    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        viewPager.setCurrentItem(item);
        currentPage = viewPager.getCurrentItem();
        positionOffset = 0f;
        invalidate();
    }

    private void showThenFade() {
        removeCallbacks(fadeRunnable);
        paint.setAlpha(0xFF);
        invalidate();
        if (fades) {
            postDelayed(fadeRunnable, fadeDelay);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) {
            return;
        }
        int page = Math.min(currentPage, count - 1);
        float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float left = getPaddingLeft() + pageWidth * (page + positionOffset);
        canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), paint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        this.positionOffset = positionOffset;
        showThenFade();
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        positionOffset = 0f;
        showThenFade();
    }

    /**
     * Ignored here; the real indicator keeps the scroll state and passes it on to a listener set
     * with setOnPageChangeListener.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(fadeRunnable);
        super.onDetachedFromWindow();
    }
}
