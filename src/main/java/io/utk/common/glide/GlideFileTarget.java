/*
 * Saves a Glide-loaded bitmap to a file and reports the outcome through two abstract callbacks
 * that subclasses implement. Glide calls onResourceReady with the decoded bitmap. That method
 * makes sure the parent folder exists, encodes the bitmap as JPEG, then calls exactly one of
 * onFileSaved or onFileSaveError. A failed load also ends in onFileSaveError.
 */
package io.utk.common.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Loads a bitmap of at most size x size and writes it to file as a JPEG. Both callbacks run on
 * the main thread.
 */
public abstract class GlideFileTarget extends CustomTarget<Bitmap> {
    private final File file;

    public GlideFileTarget(File file, int size) {
        super(size, size);
        this.file = file;
    }

    public abstract void onFileSaved(File file);

    public abstract void onFileSaveError(Throwable error);

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        File parent = file.getParentFile();
        // A missing parent folder is created; an existing one, or a path with no parent, skips
        // creation.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            onFileSaveError(new IOException("Failed to create " + parent));
            return;
        }
        // try-with-resources closes the stream before onFileSaved runs, so the file is complete
        // when subclasses read it; quality is 90 of 100.
        try (OutputStream out = new FileOutputStream(file)) {
            if (!resource.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Failed to encode the image");
            }
        } catch (IOException e) {
            onFileSaveError(e);
            return;
        }
        onFileSaved(file);
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        onFileSaveError(new IOException("Failed to load the image for " + file));
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        // Nothing holds the bitmap after it is written.
    }
}
