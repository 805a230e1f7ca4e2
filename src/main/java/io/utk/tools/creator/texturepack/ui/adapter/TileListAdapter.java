/*
 * Shows each tile of a list as one image in a grid cell. The image is built from the tile's
 * texture through ImageUtils each time a row is bound. Rows reuse their inflated view through a
 * ViewHolder stored as the view's tag.
 */
package io.utk.tools.creator.texturepack.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import io.utk.android.R;
import io.utk.tools.creator.texturepack.model.Tile;
import io.utk.util.ImageUtils;

import java.util.List;

public class TileListAdapter extends BaseAdapter {

    private Context context;
    private List<Tile> tiles;
    private LayoutInflater inflater;

    public TileListAdapter(Context context, List<Tile> tiles) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        // Holds the caller's list itself, not a copy, so changes to it show once
        // notifyDataSetChanged is called.
        this.tiles = tiles;
    }

    @Override
    public int getCount() {
        return tiles.size();
    }

    @Override
    public Tile getItem(int index) {
        return tiles.get(index);
    }

    @Override
    public long getItemId(int index) {
        return tiles.get(index).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Tile toLoad = getItem(position);
        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.list_item_create_texturepack_tile, parent, false);
            holder = new ViewHolder();

            holder.ivTile = (ImageView) convertView.findViewById(R.id.list_item_create_texturepack_tile_iv);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A new drawable is made on every bind, including for recycled views.
        Drawable d = ImageUtils.getPixelArtDrawable(context, toLoad.getTexture());

        holder.ivTile.setImageDrawable(d);

        return convertView;
    }

    private static class ViewHolder {
        private ImageView ivTile;
    }
}
