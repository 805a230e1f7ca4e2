/*
 * Hosts a natively rendered debug view inside an OpenGL ES 2 GLSurfaceView. RendererWrapper
 * forwards each GL surface event to native code, and a touch listener forwards the pointer
 * position and press state. The static instance field lets only one fragment be live at a time:
 * onCreateView claims it and onDestroyView releases it, and a second fragment gets no view.
 * SetGLSurfaceViewRect places the surface's parent FrameLayout using fractions of the display
 * size, and pause and resume are passed on to the GL view.
 */
package com.torverel.ivorysdk.core;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class IvoryDebugFragment extends Fragment {
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // GLSurfaceView.Renderer

    public class RendererWrapper implements GLSurfaceView.Renderer {
        public RendererWrapper() {
        }

        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            nativeOnSurfaceCreated();
        }

        public void onSurfaceChanged(GL10 unused, int width, int height) {
            nativeOnSurfaceChanged(width, height);
        }

        public void onDrawFrame(GL10 unused) {
            nativeOnDrawFrame();
        }

        public native void nativeOnSurfaceCreated();

        public native void nativeOnSurfaceChanged(int w, int h);

        public native void nativeOnDrawFrame();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Native API

    private native void nativeOnDestroy();

    private native void nativeOnTouch(float x, float y);

    private native void nativeOnTouchDown(boolean down);

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Member variables

    public static IvoryDebugFragment instance = null;

    /**
     * Stays null before the view is created and on devices without OpenGL ES 2, which is why each
     * user checks it.
     */
    private GLSurfaceView _glSurfaceView = null;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Member functions

    public IvoryDebugFragment() {
        super();
    }

    /**
     * Arguments are fractions of the display. On a 1080x1920 display, (0.5, 0, 0.5, 0.25) gives a
     * 540x480 frame at left 540 and top 0. The fragment must be attached to an activity, and the
     * surface's parent must be a FrameLayout.
     */
    public void SetGLSurfaceViewRect(float xRel, float yRel, float wRel, float hRel) {
        if (_glSurfaceView != null) {
            FrameLayout fl = (FrameLayout) _glSurfaceView.getParent();
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams((int) (metrics.widthPixels * wRel), (int) (metrics.heightPixels * hRel));
            p.leftMargin = (int) (metrics.widthPixels * xRel);
            p.topMargin = (int) (metrics.heightPixels * yRel);
            fl.setLayoutParams(p);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Member functions (overrides)

    @Override
    public void onPause() {
        super.onPause();

        // nativeOnDestroy runs on every pause while a surface exists, not only when the view is
        // destroyed; onResume only resumes the GL view.
        if (_glSurfaceView != null) {
            _glSurfaceView.onPause();
            nativeOnDestroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (_glSurfaceView != null) {
            _glSurfaceView.onResume();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PlatformHelper.Instance.LogNative("IvoryDebugFragment.onDestroyView() has been called.");
        // A rejected second fragment never owned the slot, so its destruction leaves the first
        // fragment's registration and native state alone.
        if (instance == this) {
            nativeOnDestroy();
            instance = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // A duplicate gets a null view and so shows no UI; the existing instance is untouched.
        if (instance != null) {
            PlatformHelper.Instance.LogErrorNative("Trying to create a second IvoryDebugFragment!");
            return null;
        }

        instance = this;

        View returnView = null;

        int reqGlEsVersion = PlatformHelper.Instance.GetReqGlEsVersion();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor version in the
        // lower 16, so 0x00020000 means 2.0.
        if (reqGlEsVersion >= 0x00020000) {
            PlatformHelper.Instance.LogWarningNative("This device support OpenGL ES " + Integer.toHexString(reqGlEsVersion));

            returnView = inflater.inflate(R.layout.ivorydebugfragment, container, false);
            _glSurfaceView = (GLSurfaceView) returnView.findViewById(R.id.glSurfaceViewID);
            // GLSurfaceView requires the client version to be set before setRenderer, which starts
            // the render thread.
            _glSurfaceView.setEGLContextClientVersion(2);
            RendererWrapper rw = new RendererWrapper();
            _glSurfaceView.setRenderer(rw);

            // Each event sends its position, and only DOWN and UP change the press state, so a
            // MOVE just updates the position. Returning true consumes the gesture so the following
            // events keep arriving.
            returnView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    nativeOnTouch(event.getX(), event.getY());

                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        nativeOnTouchDown(true);
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                        nativeOnTouchDown(false);

                    return true;
                }

            });
        } else {
            PlatformHelper.Instance.LogErrorNative("This device does not support OpenGL ES 2.");
        }

        return returnView;
    }
}
