/*
 * Builds a fullscreen Dialog around a ZoomImageView and, once the dialog is showing, hands loading
 * of the file or url to Glide. The view draws with three matrices: baseMatrix fits the drawable
 * into the view, zoomMatrix holds the user's zoom and pan in view coordinates, and drawMatrix is
 * the two combined. Every gesture changes zoomMatrix and then calls apply, which measures where
 * the image would land and shifts zoomMatrix so it cannot leave the view. A new drawable or a new
 * view size recomputes the fit.
 */
package io.utk.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;

import io.utk.android.R;
import io.utk.common.Toast;
import io.utk.common.glide.GlideApp;

/**
 * Shows one image full screen, from a file or a url. Pinch or double-tap to zoom, drag to pan,
 * a single tap closes it. allowDownload(true) adds a button that saves a url's image to Pictures.
 */
public class PhotoViewDialog {
    private final Context context;
    private final File file;
    private final String url;
    /**
     * Off unless set; the button is added only when this is on and the dialog was built from a
     * url.
     */
    private boolean allowDownload;

    public PhotoViewDialog(Context context, File file) {
        this.context = context;
        this.file = file;
        this.url = null;
    }

    public PhotoViewDialog(Context context, String url) {
        this.context = context;
        this.file = null;
        this.url = url;
    }

    /**
     * Returns this so the call can be chained before show.
     */
    public PhotoViewDialog allowDownload(boolean allowDownload) {
        this.allowDownload = allowDownload;
        return this;
    }

    public Dialog show() {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(context);
        ZoomImageView imageView = new ZoomImageView(context);
        // ZoomImageView turns only a confirmed single tap into a click, so a double tap zooms
        // without closing the dialog.
        imageView.setOnClickListener(v -> dialog.dismiss());
        root.addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (allowDownload && url != null) {
            ImageButton btnDownload = new ImageButton(context);
            btnDownload.setImageResource(R.drawable.ic_download_24dp);
            btnDownload.setBackgroundColor(0x66000000);
            btnDownload.setContentDescription(context.getString(R.string.generic_download));
            btnDownload.setOnClickListener(v -> download());
            int size = context.getResources().getDimensionPixelSize(R.dimen.photo_view_button_size);
            root.addView(btnDownload, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
        }

        dialog.setContentView(root);
        dialog.setCancelable(true);
        dialog.show();
        if (file != null) {
            // Loading starts after show, into the view already in the dialog; each new drawable
            // resets the zoom.
            GlideApp.with(imageView).load(file).into(imageView);
        } else {
            GlideApp.with(imageView).load(url).into(imageView);
        }
        return dialog;
    }

    private void download() {
        Uri uri = Uri.parse(url);
        // Falls back to "image" when the url has no path segment; the file is saved under that
        // name in Pictures/UTK/.
        String name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "image";
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "UTK/" + name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The system download manager does the transfer, so it goes on after the dialog closes and
        // reports completion in a notification.
        downloadManager.enqueue(request);
        Toast.makeText(context, R.string.photo_view_download_started, Toast.LENGTH_SHORT).show();
    }

    /** Image view that fits its image and lets it be zoomed (1x to 5x) and panned. */
    @SuppressLint("ViewConstructor")
    static class ZoomImageView extends AppCompatImageView {
        /**
         * Upper limit of zoomMatrix's scale; the lower limit of 1 is the fitted size.
         */
        private static final float MAX_ZOOM = 5f;

        private final Matrix baseMatrix = new Matrix();
        private final Matrix zoomMatrix = new Matrix();
        /**
         * Recomputed in apply as baseMatrix followed by zoomMatrix, and handed to the view with
         * setImageMatrix.
         */
        private final Matrix drawMatrix = new Matrix();
        private final RectF bounds = new RectF();
        private final ScaleGestureDetector scaleDetector;
        private final GestureDetector gestureDetector;

        ZoomImageView(Context context) {
            super(context);
            // MATRIX lets setImageMatrix place the image; the other scale types ignore it.
            setScaleType(ScaleType.MATRIX);
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            });
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    // The detector passes the distance scrolled since the last event, old position
                    // minus new, so the image moves by its negation to follow the finger.
                    zoomMatrix.postTranslate(-dx, -dy);
                    apply();
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // When zoomed, a double tap goes back to the fitted view; otherwise it zooms
                    // 2.5 times around the tap. The margin above 1 treats a zoom that rounding
                    // left near 1 as not zoomed.
                    if (zoom() > 1.01f) {
                        zoomMatrix.reset();
                        apply();
                    } else {
                        zoomBy(2.5f, e.getX(), e.getY());
                    }
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    return performClick();
                }
            });
        }

        @Override
        public void setImageDrawable(Drawable drawable) {
            super.setImageDrawable(drawable);
            // A new image starts fitted and unzoomed rather than keeping the previous image's
            // zoom.
            zoomMatrix.reset();
            fit();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The fit depends on the view size, so it is recomputed on every size change.
            fit();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            // Both detectors see every event, and returning true keeps the whole gesture coming to
            // this view.
            return true;
        }

        private void fit() {
            Drawable drawable = getDrawable();
            // Before layout, or without an intrinsic size, there is nothing to fit; onSizeChanged
            // or setImageDrawable calls this again later.
            if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) {
                return;
            }
            baseMatrix.setRectToRect(
                    new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()),
                    Matrix.ScaleToFit.CENTER);
            apply();
        }

        private float zoom() {
            float[] values = new float[9];
            zoomMatrix.getValues(values);
            // Only the x scale is read, since every change to zoomMatrix scales both axes by the
            // same step.
            return values[Matrix.MSCALE_X];
        }

        private void zoomBy(float factor, float x, float y) {
            float current = zoom();
            // The total zoom is clamped to 1..5, and the step is whatever gets there from the
            // current value. At 4 with a factor of 2, min(5, 8) = 5, so the step is 1.25.
            float step = Math.max(1f, Math.min(MAX_ZOOM, current * factor)) / current;
            zoomMatrix.postScale(step, step, x, y);
            apply();
        }

        /** Keeps the image over the view: centred where it is smaller, edge to edge where larger. */
        private void apply() {
            Drawable drawable = getDrawable();
            if (drawable == null) {
                return;
            }
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(zoomMatrix);
            bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(bounds);
            // The correction goes into zoomMatrix itself, so later gestures start from the
            // corrected position instead of drifting off.
            zoomMatrix.postTranslate(correction(bounds.left, bounds.right, getWidth()),
                    correction(bounds.top, bounds.bottom, getHeight()));
            // Rebuilt because zoomMatrix has just changed.
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(zoomMatrix);
            setImageMatrix(drawMatrix);
        }

        private static float correction(float start, float end, int size) {
            // An image smaller than the view is centred: size 1000 and an image from 100 to 700
            // give (1000 - 600) / 2 - 100 = 100, moving it to 200..800.
            if (end - start <= size) {
                return (size - (end - start)) / 2f - start;
            }
            // An image larger than the view has any gap at either end closed: a start of 50 gives
            // -50, and an end of 900 in a 1000 view gives 100.
            if (start > 0) {
                return -start;
            }
            if (end < size) {
                return size - end;
            }
            return 0;
        }
    }
}
