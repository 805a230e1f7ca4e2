/*
 * Binds a list of local content items to list rows, one row per item in the given list. Each row
 * shows the item's name and, for every type except servers, the absolute path of its file. Rows
 * handed back for reuse are filled in again rather than inflated anew.
 */
package io.utk.ui.features.localcontent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.utk.android.R;
import io.utk.ui.features.localcontent.model.LocalContent;
import io.utk.ui.features.localcontent.model.LocalServer;

import java.util.ArrayList;

public class LocalContentAdapter extends BaseAdapter {
    /**
     * The constructor keeps a reference to the caller's list. The fragment builds a new adapter
     * over a new list on each reload.
     */
    private ArrayList<? extends LocalContent> contentList;
    private LayoutInflater inflater;

    LocalContentAdapter(final Context context,
                               final ArrayList<? extends LocalContent> contentList) {
        this.contentList = contentList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return contentList.size();
    }

    @Override
    public LocalContent getItem(int i) {
        return contentList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids come from the item's hashCode, so items with equal hash codes share an id, and the
        // row position plays no part in it.
        return getItem(i).hashCode();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final LocalContent content = contentList.get(i);
        // A null view means there is no row to reuse, so one is inflated against the parent
        // without being attached; the list view attaches it itself.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_local_content, viewGroup, false);
        }

        final TextView nameTextView = (TextView) view.findViewById(R.id.list_item_local_content_name);
        final TextView pathTextView = (TextView) view.findViewById(R.id.list_item_local_content_path);

        nameTextView.setText(content.getName());

        if (content instanceof LocalServer) {
            // Servers hide the path row; other types set it back to visible, since a
            // recycled server row would keep it hidden.
            pathTextView.setVisibility(View.GONE);
        } else {
            pathTextView.setVisibility(View.VISIBLE);
            pathTextView.setText(content.getFile().getAbsolutePath());
        }

        return view;
    }
}
