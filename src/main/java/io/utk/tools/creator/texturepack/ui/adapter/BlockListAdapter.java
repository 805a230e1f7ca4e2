/*
 * Supplies BasePartAdapter with a block's name and the texture of its first tile as the preview. A
 * block with no tiles gets null, and the base class then leaves that cell without a picture.
 */
package io.utk.tools.creator.texturepack.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;

import io.utk.tools.creator.texturepack.model.Block;

import java.util.List;

/**
 * Block grid; each cell shows the block's first tile.
 */
public class BlockListAdapter extends BasePartAdapter<Block> {

    public BlockListAdapter(Context context, List<Block> blocks) {
        super(context, blocks);
    }

    @Override
    protected String getName(Block block) {
        return block.getName();
    }

    @Override
    protected Bitmap getPreview(Block block) {
        return block.getTiles().isEmpty() ? null : block.getTiles().get(0).getTexture();
    }
}
