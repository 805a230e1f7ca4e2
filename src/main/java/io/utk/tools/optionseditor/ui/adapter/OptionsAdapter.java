/*
 * Shows a list of Option entries, one text row per entry, reading "key: value" in the platform's
 * simple_list_item_1 layout. The adapter holds the caller's list reference rather than a copy.
 * update swaps in a new list and tells attached views to redraw, and item ids are just positions.
 */
package io.utk.tools.optionseditor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.utk.tools.optionseditor.model.Option;

import java.util.ArrayList;

public class OptionsAdapter extends BaseAdapter
{
    private LayoutInflater inflater;

    private ArrayList<Option> options;

    public OptionsAdapter(Context context, ArrayList<Option> options)
    {
        inflater = LayoutInflater.from(context);
        this.options = options;
    }

    /**
     * Replaces the backing reference; notifyDataSetChanged makes the list view re-query getCount
     * and getView against the new list.
     */
    public void update(ArrayList<Option> options)
    {
        this.options = options;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return options.size();
    }

    @Override
    public Option getItem(int position)
    {
        return options.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused as is; only a missing one is inflated, then its text is
        // overwritten below.
        if (convertView == null)
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);

        Option option = options.get(position);

        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        text.setTextSize(24);
        text.setText(option.getKey() + ": " + option.getValue());

        return convertView;
    }
}
