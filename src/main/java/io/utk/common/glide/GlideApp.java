/*
 * Lets callers get a GlideRequests without writing the cast themselves. Each manager follows the
 * lifecycle of the fragment or view it was made for.
 */
package io.utk.common.glide;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * Glide's entry point for this app: the request managers are GlideRequests, which
 * com.bumptech.glide.GeneratedAppGlideModuleImpl has Glide build.
 */
public final class GlideApp {
    private GlideApp() {
    }

    public static GlideRequests with(Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }

    public static GlideRequests with(View view) {
        return (GlideRequests) Glide.with(view);
    }
}
