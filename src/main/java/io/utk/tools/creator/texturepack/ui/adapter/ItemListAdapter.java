/*
 * Supplies BasePartAdapter with an item's name and the texture of its first tile as the preview.
 * An item with no tiles gets null, so its cell shows no picture.
 */
package io.utk.tools.creator.texturepack.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;

import io.utk.tools.creator.texturepack.model.Item;

import java.util.List;

/**
 * Item grid; each cell shows the item's first tile.
 */
public class ItemListAdapter extends BasePartAdapter<Item> {

    public ItemListAdapter(Context context, List<Item> items) {
        super(context, items);
    }

    @Override
    protected String getName(Item item) {
        return item.getName();
    }

    @Override
    protected Bitmap getPreview(Item item) {
        return item.getTiles().isEmpty() ? null : item.getTiles().get(0).getTexture();
    }
}
