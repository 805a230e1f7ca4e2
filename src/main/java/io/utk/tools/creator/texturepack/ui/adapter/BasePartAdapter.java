/*
 * Puts any kind of texture pack part into a RecyclerView grid. Subclasses supply only a name and a
 * preview bitmap, and this class does the inflating, binding, filtering and click forwarding. The
 * list passed in stays the source for every filter, while a separate list holds the cells actually
 * shown. Every position the RecyclerView asks for indexes that shown list. The click listener is
 * read when a tap happens, so a listener set after binding still reaches cells that are already on
 * screen.
 */
package io.utk.tools.creator.texturepack.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.utk.android.R;
import io.utk.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Grid of texture pack parts, each cell a pixel-art preview with the part's name. It keeps the full
 * list and a filtered one; filterList narrows the shown cells by name.
 */
public abstract class BasePartAdapter<T> extends RecyclerView.Adapter<BasePartAdapter.ViewHolder> {

    public interface OnClickListener {
        void onItemClick(Object item);
    }

    private Context context;
    private LayoutInflater inflater;
    private List<T> items;
    private List<T> shownItems;
    private OnClickListener listener;

    protected BasePartAdapter(Context context, List<T> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        // A copy, so filterList can replace the shown list without touching the caller's list;
        // changes the caller makes to that list appear only after the next filterList call.
        this.shownItems = new ArrayList<>(items);
    }

    protected abstract String getName(T item);

    /**
     * The bitmap shown in the cell; may be null, which leaves the cell without a picture.
     */
    protected abstract Bitmap getPreview(T item);

    public void setOnItemClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows only the parts whose name contains the query, ignoring case; an empty query shows all.
     */
    public void filterList(String query) {
        shownItems = new ArrayList<>();
        // The query is trimmed and lower-cased once, with Locale.ROOT so the result does not
        // depend on the device language; for example " Stone " becomes "stone" and matches a part
        // named "Cobblestone".
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (T item : items) {
            String name = getName(item);
            // A part whose name is null is shown only when the query is empty.
            if (needle.isEmpty() || (name != null && name.toLowerCase(Locale.ROOT).contains(needle))) {
                shownItems.add(item);
            }
        }
        // The whole grid is rebound because the shown list was replaced as a whole.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.list_item_texturepack_part, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final T item = shownItems.get(position);
        holder.tvName.setText(getName(item));
        Bitmap preview = getPreview(item);
        // A null bitmap clears the image view, so a recycled cell never keeps the picture of the
        // part it showed before.
        holder.ivPreview.setImageDrawable(preview == null ? null : ImageUtils.getPixelArtDrawable(context, preview));
        // A new listener on every bind captures this item, so a recycled view always reports the
        // part it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return shownItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivPreview;
        private TextView tvName;

        ViewHolder(View itemView) {
            super(itemView);
            ivPreview = (ImageView) itemView.findViewById(R.id.list_item_texturepack_part_iv);
            tvName = (TextView) itemView.findViewById(R.id.list_item_texturepack_part_name);
        }
    }
}
