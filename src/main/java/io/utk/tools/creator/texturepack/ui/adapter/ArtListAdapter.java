/*
 * Supplies BasePartAdapter with a painting's name and the bitmap from getTexture(true) as its cell
 * preview. Filtering, binding and click handling all come from the base class.
 */
package io.utk.tools.creator.texturepack.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;

import io.utk.tools.creator.texturepack.model.Painting;

import java.util.List;

/**
 * Painting grid; each cell shows the painting cut from the sheet.
 */
public class ArtListAdapter extends BasePartAdapter<Painting> {

    public ArtListAdapter(Context context, List<Painting> paintings) {
        super(context, paintings);
    }

    @Override
    protected String getName(Painting painting) {
        return painting.getName();
    }

    @Override
    protected Bitmap getPreview(Painting painting) {
        return painting.getTexture(true);
    }
}
