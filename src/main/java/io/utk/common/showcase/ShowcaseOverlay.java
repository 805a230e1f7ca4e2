/*
 * Shows a sequence of first-run hints over a fragment's screen. show() drops hints whose id is
 * already recorded in the default SharedPreferences. It then attaches one full-screen OverlayView
 * to the root view of the topmost ancestor fragment and posts its first next() call. From there
 * next() picks the following visible target and records it as seen, onLayout places the texts
 * beside the hole, and onDraw dims all but a circle around the target. Each finished tap advances,
 * until the list runs out and the overlay removes itself.
 */
package io.utk.common.showcase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * First-run hints: dims the screen around one view at a time, with a title and a subtitle. A
 * tap moves to the next hint. Each hint is shown once per install; its id is the key.
 */
public final class ShowcaseOverlay {
    /**
     * Prefix of each hint's preference key, e.g. id 7 is stored as "showcase_7" = true once shown.
     */
    private static final String PREF_PREFIX = "showcase_";

    private ShowcaseOverlay() {
    }

    public static class ShowcaseTarget {
        final int id;
        final View view;
        final String title;
        final String subtitle;

        public ShowcaseTarget(int id, View view, String title, String subtitle) {
            this.id = id;
            this.view = view;
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    public static void show(Fragment fragment, ShowcaseTarget... targets) {
        show(fragment, Arrays.asList(targets));
    }

    public static void show(Fragment fragment, List<ShowcaseTarget> targets) {
        Activity activity = fragment.getActivity();
        // A detached fragment has no screen to draw on, so nothing is shown and no hint is marked
        // seen.
        if (activity == null || !fragment.isAdded()) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        List<ShowcaseTarget> pending = new ArrayList<>();
        for (ShowcaseTarget target : targets) {
            if (!prefs.getBoolean(PREF_PREFIX + target.id, false)) {
                pending.add(target);
            }
        }
        if (pending.isEmpty()) {
            return;
        }
        // The hints go on the screen (the root that BaseFragment builds), so they leave with it; a
        // screen holds one overlay at a time.
        Fragment screen = fragment;
        while (screen.getParentFragment() != null) {
            screen = screen.getParentFragment();
        }
        // The top fragment's view must be a non-null ViewGroup for the overlay to be added.
        ViewGroup root = (ViewGroup) screen.getView();
        // Walking backwards keeps the remaining indices valid while views are removed.
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            if (root.getChildAt(i) instanceof OverlayView) {
                root.removeViewAt(i);
            }
        }
        OverlayView overlay = new OverlayView(activity, pending, prefs);
        root.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The targets may not be laid out yet: the first hint is picked after the next layout.
        overlay.post(overlay::next);
    }

    @SuppressLint("ViewConstructor")
    private static class OverlayView extends FrameLayout {
        private final List<ShowcaseTarget> targets;
        private final SharedPreferences prefs;
        private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path hole = new Path();
        private final LinearLayout texts;
        private final TextView tvTitle;
        private final TextView tvSubtitle;
        private final int[] location = new int[2];
        private ShowcaseTarget current;
        /**
         * Position in targets of the hint on screen; -1 before the first next(), so its ++index
         * starts at 0.
         */
        private int index = -1;

        OverlayView(Context context, List<ShowcaseTarget> targets, SharedPreferences prefs) {
            super(context);
            this.targets = targets;
            this.prefs = prefs;
            // FrameLayout skips onDraw by default; without this the dim layer and ring would never
            // be drawn.
            setWillNotDraw(false);
            setClickable(true);
            dimPaint.setColor(0xCC000000);
            ringPaint.setColor(Color.WHITE);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(dp(2));

            int padding = (int) dp(24);
            texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(padding, padding, padding, padding);
            tvTitle = new TextView(context);
            tvTitle.setTextColor(Color.WHITE);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            tvSubtitle = new TextView(context);
            tvSubtitle.setTextColor(0xFFE0E0E0);
            tvSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            texts.addView(tvTitle);
            texts.addView(tvSubtitle);
            addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        /** Shows the next hint whose view is on screen, or removes the overlay after the last. */
        void next() {
            current = null;
            // Targets that are null or not currently shown are skipped and never marked seen, so a
            // later call to show() can still offer them.
            while (++index < targets.size()) {
                ShowcaseTarget target = targets.get(index);
                if (target.view != null && target.view.isShown()) {
                    current = target;
                    break;
                }
            }
            if (current == null) {
                if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(this);
                }
                return;
            }
            // A hint counts as seen as soon as it is displayed, not when it is tapped away;
            // apply() writes in the background.
            prefs.edit().putBoolean(PREF_PREFIX + current.id, true).apply();
            tvTitle.setText(current.title);
            tvSubtitle.setText(current.subtitle);
            // invalidate redraws the hole at the new target; requestLayout reruns onLayout to move
            // the texts.
            invalidate();
            requestLayout();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (current == null) {
                return;
            }
            // The texts go below a target in the upper half of the screen and above one in the
            // lower half.
            float[] circle = circle();
            // Example: with height 2000, a hole at y 1600 with radius 80 and texts 200 tall gives
            // 1600 - 80 - 200 = 1320; a hole at y 300 gives 380. The result is clamped so the
            // texts stay inside the overlay.
            float y = circle[1] < getHeight() / 2f
                    ? circle[1] + circle[2]
                    : circle[1] - circle[2] - texts.getHeight();
            texts.setTranslationY(Math.max(0, Math.min(y, getHeight() - texts.getHeight())));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (current == null) {
                return;
            }
            float[] circle = circle();
            hole.reset();
            hole.addCircle(circle[0], circle[1], circle[2], Path.Direction.CW);
            // Inverse fill paints everything outside the circle, leaving the target visible
            // through the hole.
            hole.setFillType(Path.FillType.INVERSE_WINDING);
            canvas.drawPath(hole, dimPaint);
            canvas.drawCircle(circle[0], circle[1], circle[2], ringPaint);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                next();
            }
            // Every event is consumed, so the screen underneath gets no touches while a hint is
            // shown; only lifting the finger advances.
            return true;
        }

        /** Centre x, centre y and radius of the hole around the current target, in this view. */
        private float[] circle() {
            View view = current.view;
            // Both positions are taken in window coordinates and the overlay's own offset is
            // subtracted, giving the centre in this view's coordinates. The location array is
            // reused, so x and y are read before it is overwritten.
            view.getLocationInWindow(location);
            float x = location[0] + view.getWidth() / 2f;
            float y = location[1] + view.getHeight() / 2f;
            getLocationInWindow(location);
            // Example: a 48 by 32 px view gets radius 24 + 12dp, which is 36 px at density 1.
            float radius = Math.max(view.getWidth(), view.getHeight()) / 2f + dp(12);
            return new float[]{x - location[0], y - location[1], radius};
        }

        private float dp(float value) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
        }
    }
}
