/*
 * Lets a ViewPager's swipe paging be switched off at run time, so drags reach the page content
 * instead of turning pages.
 */
package io.utk.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be switched off, so touches reach the pages (the pixel editor draws
 * on its pages and changes them only through the indicator).
 */
public class SwipeControlViewPager extends ViewPager {

    /**
     * Starts true, so the pager swipes like a plain ViewPager until setCanSwipe(false); both touch
     * overrides read it on every event.
     */
    private boolean canSwipe = true;

    public SwipeControlViewPager(Context context) {
        super(context);
    }

    public SwipeControlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanSwipe(boolean canSwipe) {
        this.canSwipe = canSwipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With swiping off, the pager never intercepts, so a gesture stays with the child it began
        // on, and the && skips ViewPager's own handling of the event entirely.
        return canSwipe && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return canSwipe && super.onTouchEvent(event);
    }
}
