// Stand-in for com.viewpagerindicator (Android-ViewPagerIndicator's TitlePageIndicator), which Maven Central
// serves only as an apklib for the old support ViewPager. Shows the page titles of the pager with the
// current one centred and underlined, follows the scrolling; a tap on either side turns the page.
package com.viewpagerindicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import io.utk.android.R;

public class TitlePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint footerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int textColor;
    private final int selectedColor;
    private final float footerLineHeight;
    private final float footerIndicatorHeight;
    private final float titlePadding;
    private ViewPager viewPager;
    private int currentPage;
    private float positionOffset;

    public TitlePageIndicator(Context context) {
        this(context, null);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float dp = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitlePageIndicator, defStyle, 0);
        textColor = a.getColor(R.styleable.TitlePageIndicator_android_textColor, 0xBBFFFFFF);
        selectedColor = a.getColor(R.styleable.TitlePageIndicator_selectedColor, 0xFFFFFFFF);
        textPaint.setTextSize(a.getDimension(R.styleable.TitlePageIndicator_android_textSize,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics())));
        footerPaint.setColor(a.getColor(R.styleable.TitlePageIndicator_footerColor, 0xFF33B5E5));
        a.recycle();
        footerLineHeight = 2 * dp;
        footerIndicatorHeight = 4 * dp;
        titlePadding = 8 * dp;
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
        invalidate();
    }

    private int count() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    private String title(int page) {
        CharSequence title = viewPager.getAdapter().getPageTitle(page);
        return title == null ? "" : title.toString();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        int height = (int) Math.ceil(fm.descent - fm.ascent + 2 * titlePadding + footerIndicatorHeight)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = count();
        float width = getWidth();
        float bottom = getHeight() - getPaddingBottom();
        canvas.drawRect(0, bottom - footerLineHeight, width, bottom, footerPaint);
        if (count == 0) {
            return;
        }
        // each title sits half a view width from its neighbours; the current one is in the middle
        float position = Math.min(currentPage, count - 1) + positionOffset;
        int selected = Math.round(position);
        float baseline = bottom - footerIndicatorHeight - titlePadding - textPaint.getFontMetrics().descent;
        for (int i = Math.max(0, selected - 2); i <= Math.min(count - 1, selected + 2); i++) {
            String text = title(i);
            textPaint.setFakeBoldText(i == selected);
            float textWidth = textPaint.measureText(text);
            float center = width / 2f + (i - position) * width / 2f;
            float left = Math.max(getPaddingLeft(), Math.min(center - textWidth / 2f, width - getPaddingRight() - textWidth));
            if (center + textWidth / 2f < 0 || center - textWidth / 2f > width) {
                continue;
            }
            textPaint.setColor(i == selected ? selectedColor : textColor);
            canvas.drawText(text, left, baseline, textPaint);
            if (i == selected) {
                canvas.drawRect(left - titlePadding, bottom - footerIndicatorHeight,
                        left + textWidth + titlePadding, bottom, footerPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (count() == 0) {
            return false;
        }
        // Only taps turn pages here; the real indicator also lets a drag on it move the pager.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float third = getWidth() / 3f;
            if (event.getX() < third && currentPage > 0) {
                viewPager.setCurrentItem(currentPage - 1);
            } else if (event.getX() > 2 * third && currentPage < count() - 1) {
                viewPager.setCurrentItem(currentPage + 1);
            }
        }
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        if (positionOffset == 0f) {
            currentPage = position;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
