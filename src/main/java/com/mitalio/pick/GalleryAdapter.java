/*
 * Shows gallery images as thumbnails and tracks which ones the user has picked. addAll replaces
 * the whole item list and refreshes the view. getView binds each CustomGallery's sdcardPath to a
 * thumbnail through Glide. changeSelection toggles an item's isSeleted flag and keeps the selected
 * list and the row's overlay in step with it. The overlay's visibility follows the multiple-pick
 * flag at the time a row is inflated, so setMultiplePick should be called before the first
 * getView.
 */
package com.mitalio.pick;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Items shown, indexed by adapter position; addAll replaces the whole list.
     */
    private ArrayList<CustomGallery> data = new ArrayList<>();
    /**
     * Items whose isSeleted is true, in the order they were picked; getSelected hands out this
     * same list.
     */
    private ArrayList<CustomGallery> selected = new ArrayList<>();
    private boolean isActionMultiplePick;

    GalleryAdapter(Context c) {
        inflater = LayoutInflater.from(c);
    }

    public int getCount() {
        return data.size();
    }

    public CustomGallery getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        // The id comes from the path, so the same file keeps the same id at any position.
        return getItem(position).sdcardPath.hashCode();
    }

    public void setMultiplePick(boolean isMultiplePick) {
        this.isActionMultiplePick = isMultiplePick;
    }

    public ArrayList<CustomGallery> getSelected() {
        return selected;
    }

    public void addAll(ArrayList<CustomGallery> files) {

        try {
            // Clearing first leaves only the new files; if copying fails, the error is logged and
            // the view is still refreshed.
            data.clear();
            data.addAll(files);

        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A row is inflated only when there is no recycled view; the holder is stored under
        // list_item_viewholder so changeSelection can find it later.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.gallery_item, parent, false);
            holder = new ViewHolder();

            holder.imgQueue = convertView.findViewById(R.id.imgQueue);

            holder.imgQueueMultiSelected = convertView.findViewById(R.id.imgQueueMultiSelected);

            // Visibility is set only here, so a recycled row keeps the visibility it was created
            // with.
            if (isActionMultiplePick) {
                holder.imgQueueMultiSelected.setVisibility(View.VISIBLE);
            } else {
                holder.imgQueueMultiSelected.setVisibility(View.GONE);
            }

            convertView.setTag(R.id.list_item_viewholder, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.list_item_viewholder);
        }
        // Each bind reloads the image, because a recycled row may still show another item's
        // picture; it loads at half the view size, center-cropped, with no fade.
        Glide.with(holder.imgQueue)
                .load(new File(
                        data.get(position).sdcardPath))
                .apply(RequestOptions.sizeMultiplierOf(0.5f))
                .apply(RequestOptions.centerCropTransform())
                .apply(RequestOptions.noAnimation())
                .into(holder.imgQueue);
        // A recycled row may carry the previous item's check state, so it is reset from the item
        // here.
        if (isActionMultiplePick) {
            holder.imgQueueMultiSelected.setSelected(data.get(position).isSeleted);
        }
        return convertView;
    }

    public class ViewHolder {
        private ImageView imgQueue, imgQueueMultiSelected;
    }

    /**
     * v must be a row built by getView for this position. For example, an unpicked item is added
     * to selected, its flag becomes true and its overlay shows as selected.
     */
    public void changeSelection(View v, int position) {

        if (data.get(position).isSeleted) {
            selected.remove(data.get(position));
            data.get(position).isSeleted = false;
        } else {
            selected.add(data.get(position));
            data.get(position).isSeleted = true;
        }

        ((ViewHolder) v.getTag(R.id.list_item_viewholder)).imgQueueMultiSelected
                .setSelected(data.get(position).isSeleted);
    }
}
