/*
 * Builds the country list once in the constructor from the ISO country codes. Each code is kept in
 * lower case with its name in the default locale, and the list is sorted by name, ignoring case.
 * The list then backs plain one-line text rows.
 */
package io.utk.ui.features.upload;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.utk.content.model.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Every country, by name in the user's language, for picking where a server is hosted.
 */
public class CountryPickerAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<Country> countries = new ArrayList<>();

    public CountryPickerAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        for (String code : Locale.getISOCountries()) {
            String name = new Locale("", code).getDisplayCountry();
            // A code the platform has no name for shows the code itself, so no row is blank.
            countries.add(new Country(code.toLowerCase(Locale.ROOT), name.isEmpty() ? code : name));
        }
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country c1, Country c2) {
                // Compares names and not codes, so the order follows what the user reads, e.g. the
                // name for "de" sorts by its local spelling.
                return c1.getName().compareToIgnoreCase(c2.getName());
            }
        });
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Country getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id because the list never changes after the constructor.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view handed back for reuse is kept; only its text is set again.
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).getName());
        return convertView;
    }
}
