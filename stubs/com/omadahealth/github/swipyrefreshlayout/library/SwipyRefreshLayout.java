// Stand-in for com.omadahealth.github:swipy (SwipyRefreshLayout), which Maven Central does not serve.
// A pull-to-refresh layout for the top and/or bottom edge of its child (attribute srl_direction): pulling
// the child past its end shows a spinner and, when let go far enough, calls the listener with the edge.
package com.omadahealth.github.swipyrefreshlayout.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import io.utk.android.R;

public class SwipyRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    private static final float DRAG_RATE = 0.5f;
    private static final float MAX_PROGRESS_ANGLE = 0.8f;

    private final CircularProgressDrawable progress;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private final float spinnerSize;
    private final float refreshOffset;
    private final SwipyRefreshLayoutDirection direction;
    private OnRefreshListener listener;
    private boolean refreshing;
    /** The edge being pulled (TOP or BOTTOM), null while no pull is under way. */
    private SwipyRefreshLayoutDirection dragging;
    /** The edge the spinner shows at. */
    private SwipyRefreshLayoutDirection spinnerEdge = SwipyRefreshLayoutDirection.TOP;
    /** How far the spinner has come in from its edge; 0 = hidden. */
    private float spinnerOffset;
    private float initialY;

    public SwipyRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        spinnerSize = 40 * dp;
        refreshOffset = 64 * dp;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipyRefreshLayout);
        // Fixed once at inflation here, while the real layout can change the direction later
        // through setDirection.
        direction = SwipyRefreshLayoutDirection.values()[a.getInt(R.styleable.SwipyRefreshLayout_srl_direction, 0)];
        a.recycle();
        progress = new CircularProgressDrawable(context);
        progress.setStyle(CircularProgressDrawable.DEFAULT);
        progress.setCallback(this);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setShadowLayer(2 * dp, 0, dp, 0x40000000);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Shows or hides the spinner; does not call the listener. */
    public void setRefreshing(boolean refreshing) {
        if (this.refreshing == refreshing) {
            return;
        }
        this.refreshing = refreshing;
        if (refreshing) {
            if (spinnerOffset == 0f) {
                spinnerEdge = direction == SwipyRefreshLayoutDirection.BOTTOM
                        ? SwipyRefreshLayoutDirection.BOTTOM : SwipyRefreshLayoutDirection.TOP;
            }
            spinnerOffset = refreshOffset;
            progress.setArrowEnabled(false);
            progress.setStartEndTrim(0f, MAX_PROGRESS_ANGLE);
            progress.start();
        } else {
            progress.stop();
            spinnerOffset = 0f;
        }
        invalidate();
    }

    public void setColorSchemeColors(int... colors) {
        progress.setColorSchemeColors(colors);
    }

    public void setColorSchemeResources(int... colorResIds) {
        int[] colors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            colors[i] = ContextCompat.getColor(getContext(), colorResIds[i]);
        }
        progress.setColorSchemeColors(colors);
    }

    private View target() {
        return getChildCount() == 0 ? null : getChildAt(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
    }

    /** Starts a pull once the finger has moved past the slop towards an edge the child cannot scroll past. */
    private void startDragIfNeeded(float y) {
        View target = target();
        if (dragging != null || target == null) {
            return;
        }
        float dy = y - initialY;
        if (dy > touchSlop && direction != SwipyRefreshLayoutDirection.BOTTOM && !target.canScrollVertically(-1)) {
            dragging = SwipyRefreshLayoutDirection.TOP;
            initialY += touchSlop;
        } else if (dy < -touchSlop && direction != SwipyRefreshLayoutDirection.TOP && !target.canScrollVertically(1)) {
            dragging = SwipyRefreshLayoutDirection.BOTTOM;
            initialY -= touchSlop;
        }
        if (dragging != null) {
            spinnerEdge = dragging;
            progress.setArrowEnabled(true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = ev.getY();
                dragging = null;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = null;
                break;
        }
        return dragging != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = ev.getY();
                dragging = null;
                return true;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(ev.getY());
                if (dragging != null) {
                    float pulled = (ev.getY() - initialY) * (dragging == SwipyRefreshLayoutDirection.TOP ? 1 : -1);
                    moveSpinner(Math.max(0f, pulled * DRAG_RATE));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging != null) {
                    SwipyRefreshLayoutDirection pulledFrom = dragging;
                    dragging = null;
                    if (spinnerOffset >= refreshOffset) {
                        setRefreshing(true);
                        if (listener != null) {
                            listener.onRefresh(pulledFrom);
                        }
                    } else {
                        // Snaps the spinner straight back, where the real layout animates its
                        // return.
                        moveSpinner(0f);
                    }
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                dragging = null;
                moveSpinner(0f);
                return false;
        }
        return true;
    }

    /** Lets the child keep its own claim on the gesture from the ancestors, but not from this layout. */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    private void moveSpinner(float offset) {
        spinnerOffset = Math.min(offset, refreshOffset * 1.5f);
        float percent = Math.min(1f, spinnerOffset / refreshOffset);
        progress.setStartEndTrim(0f, MAX_PROGRESS_ANGLE * percent);
        progress.setArrowScale(percent);
        progress.setProgressRotation(0.5f * spinnerOffset / refreshOffset);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (spinnerOffset <= 0f) {
            return;
        }
        float top = spinnerEdge == SwipyRefreshLayoutDirection.TOP
                ? spinnerOffset - spinnerSize : getHeight() - spinnerOffset;
        float cx = getWidth() / 2f;
        canvas.drawCircle(cx, top + spinnerSize / 2f, spinnerSize / 2f, circlePaint);
        int inset = (int) (spinnerSize / 5f);
        progress.setBounds((int) (cx - spinnerSize / 2f) + inset, (int) top + inset,
                (int) (cx + spinnerSize / 2f) - inset, (int) (top + spinnerSize) - inset);
        progress.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == progress || super.verifyDrawable(who);
    }
}
