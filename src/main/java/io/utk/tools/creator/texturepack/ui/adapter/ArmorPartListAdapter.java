/*
 * Backs a grid of one armor's parts with a BaseAdapter that reuses rows through a ViewHolder. Each
 * row shows the part's front face as a pixel-art drawable, along with its name.
 */
package io.utk.tools.creator.texturepack.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.utk.android.R;
import io.utk.tools.creator.texturepack.model.Armor;
import io.utk.util.ImageUtils;

import java.util.ArrayList;

/**
 * Grid of one armor's parts, each shown by its front face and name. Uses the caller's list
 * directly, like TileListAdapter.
 */
public class ArmorPartListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held rather than copied, so after the owner changes the list it must call
     * notifyDataSetChanged.
     */
    private ArrayList<Armor.Part> parts;
    private LayoutInflater inflater;

    public ArmorPartListAdapter(Context context, ArrayList<Armor.Part> parts) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.parts = parts;
    }

    @Override
    public int getCount() {
        return parts.size();
    }

    @Override
    public Armor.Part getItem(int index) {
        return parts.get(index);
    }

    @Override
    public long getItemId(int index) {
        // Ids come from each part's hashCode rather than from its position.
        return parts.get(index).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Armor.Part part = getItem(position);
        ViewHolder holder;

        // A new row is inflated and its views are looked up once; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_texturepack_part, parent, false);
            holder = new ViewHolder();
            holder.ivPart = (ImageView) convertView.findViewById(R.id.list_item_texturepack_part_iv);
            holder.tvName = (TextView) convertView.findViewById(R.id.list_item_texturepack_part_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A face is null when the armor layer file could not be decoded.
        Bitmap front = part.getFront();
        // Set to null when there is no face, so a recycled row doesn't keep the previous part's
        // image.
        holder.ivPart.setImageDrawable(front == null ? null : ImageUtils.getPixelArtDrawable(context, front));
        holder.tvName.setText(part.getName());

        return convertView;
    }

    /**
     * Caches a row's views so that findViewById runs only when the row is first inflated.
     */
    private static class ViewHolder {
        private ImageView ivPart;
        private TextView tvName;
    }
}
