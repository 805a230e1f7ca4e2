/*
 * Glide builds this module and uses it for every request manager it creates; it asks Glide to skip
 * no other modules. Every manager it returns is a GlideRequests, which is what lets GlideApp cast
 * the result of Glide.with.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;

import java.util.Collections;
import java.util.Set;

import io.utk.common.glide.GlideRequests;

/**
 * The class Glide's annotation processor would write for this app (Glide looks it up by name).
 * The app has no AppGlideModule of its own; this one only makes Glide build GlideRequests.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    public GeneratedAppGlideModuleImpl(Context context) {
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // The GlideRequests constructor matches the factory's signature, so it can be passed as a
        // method reference.
        return GlideRequests::new;
    }
}
