/*
 * Wraps one EaselView as a pager page and keeps its settings in fields. Each setter stores its
 * value and forwards it only while the view exists, and onCreateView applies them all to each new
 * view. Settings still null at that point fall back to saved preferences and a theme colour;
 * erasing, fill bucket and colour picker start false. onDestroyView releases and drops the view,
 * after which zoom and history calls do nothing and canGoBack and canGoForward return false.
 */
package io.utk.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import io.utk.android.R;
import io.utk.util.PreferenceUtils;
import io.utk.widget.EaselView;

/**
 * One page of the pixel editor's pager: an EaselView on one bitmap. Settings may arrive before the
 * view exists; they are kept and handed to the view when it is made. Until the editor sends them,
 * the page starts from the saved editor settings (grid, single pixel, the most recent colour) and
 * reports to the parent fragment when that is an EaselView.Listener.
 */
public class EaselFragment extends Fragment {

    private Bitmap bitmap;
    private EaselView easelView;
    private EaselView.Listener listener;

    /**
     * Boxed so that null can mean not set by the editor; onCreateView then reads the saved value,
     * and once a value is set, later views keep it.
     */
    private Boolean drawGrid;
    private Boolean drawSinglePixel;
    private Integer color;
    private boolean erasing;
    private boolean fillBucket;
    private boolean colorPicker;

    public static EaselFragment newInstance(Bitmap bitmap) {
        EaselFragment fragment = new EaselFragment();
        fragment.bitmap = bitmap;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        easelView = new EaselView(inflater.getContext());
        easelView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A listener given through setListener takes precedence; otherwise a parent fragment that
        // implements the listener is used, and with neither the view gets null.
        if (listener == null && getParentFragment() instanceof EaselView.Listener) {
            listener = (EaselView.Listener) getParentFragment();
        }
        if (drawGrid == null) {
            drawGrid = PreferenceUtils.getSavedBoolean(getActivity(), "pe__show_grid", true);
        }
        if (drawSinglePixel == null) {
            drawSinglePixel = PreferenceUtils.getSavedBoolean(getActivity(), "pe__single_pixel", false);
        }
        // The orange from resources is used only when nothing is saved under this key.
        if (color == null) {
            color = PreferenceUtils.getSavedInt(getActivity(), "pixel_editor_color_5",
                    ContextCompat.getColor(inflater.getContext(), R.color.holo_orange_dark));
        }

        easelView.setListener(listener);
        easelView.setDrawGrid(drawGrid);
        easelView.setDrawSinglePixel(drawSinglePixel);
        easelView.setColor(color);
        easelView.setErasing(erasing);
        easelView.enableFillBucket(fillBucket);
        easelView.enableColorPicker(colorPicker);
        easelView.setBitmap(bitmap);
        return easelView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (easelView != null) {
            // After this, setters only update fields until the next onCreateView builds a view
            // from them.
            easelView.release();
            easelView = null;
        }
    }

    public void setListener(EaselView.Listener listener) {
        this.listener = listener;
        if (easelView != null) easelView.setListener(listener);
    }

    public void setDrawGrid(boolean drawGrid) {
        this.drawGrid = drawGrid;
        if (easelView != null) easelView.setDrawGrid(drawGrid);
    }

    public void setDrawSinglePixel(boolean drawSinglePixel) {
        this.drawSinglePixel = drawSinglePixel;
        if (easelView != null) easelView.setDrawSinglePixel(drawSinglePixel);
    }

    public void setColor(int color) {
        this.color = color;
        if (easelView != null) easelView.setColor(color);
    }

    public void setErasing(boolean erasing) {
        this.erasing = erasing;
        if (easelView != null) easelView.setErasing(erasing);
    }

    public void enableFillBucket(boolean enable) {
        this.fillBucket = enable;
        if (easelView != null) easelView.enableFillBucket(enable);
    }

    public void enableColorPicker(boolean enable) {
        this.colorPicker = enable;
        if (easelView != null) easelView.enableColorPicker(enable);
    }

    public void zoomIn() {
        if (easelView != null) easelView.zoomIn();
    }

    public void zoomOut() {
        if (easelView != null) easelView.zoomOut();
    }

    /**
     * Returns false with no view, so callers can ask it at any point before goBack.
     */
    public boolean canGoBack() {
        return easelView != null && easelView.canGoBack();
    }

    public void goBack() {
        if (easelView != null) easelView.goBack();
    }

    public boolean canGoForward() {
        return easelView != null && easelView.canGoForward();
    }

    public void goForward() {
        if (easelView != null) easelView.goForward();
    }
}
