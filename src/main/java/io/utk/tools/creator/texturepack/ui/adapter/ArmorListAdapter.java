/*
 * Adapter for the armor grid that gives BasePartAdapter each armor's name and preview image.
 */
package io.utk.tools.creator.texturepack.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;

import io.utk.tools.creator.texturepack.model.Armor;

import java.util.List;

/**
 * Armor grid; each cell shows the whole armor set from the front.
 */
public class ArmorListAdapter extends BasePartAdapter<Armor> {

    public ArmorListAdapter(Context context, List<Armor> armors) {
        super(context, armors);
    }

    @Override
    protected String getName(Armor armor) {
        return armor.getName();
    }

    @Override
    protected Bitmap getPreview(Armor armor) {
        return armor.getFullFront(false);
    }
}
