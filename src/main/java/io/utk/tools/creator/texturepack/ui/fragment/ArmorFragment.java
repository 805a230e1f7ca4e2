/*
 * Shows the parts of one armor in a grid and opens a tapped part in the pixel editor. The armor
 * comes in through newInstance and is kept only in a field. With no armor set, the title falls
 * back to a generic string and load does nothing. load runs on every onStart: the first call
 * builds the adapter, sizes the grid and installs the click handler, while later calls only notify
 * the adapter already attached.
 */
package io.utk.tools.creator.texturepack.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.annotation.Nullable;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import io.utk.Constants;
import io.utk.android.R;
import io.utk.tools.creator.texturepack.model.Armor;
import io.utk.tools.creator.texturepack.ui.adapter.ArmorPartListAdapter;
import io.utk.ui.features.pixeleditor.PixelEditorFragment;
import io.utk.ui.fragment.BaseFragment;

public class ArmorFragment extends BaseFragment {

    private GridView gridView;
    private Armor armor;

    public static ArmorFragment newInstance(Armor armor) {
        ArmorFragment fragment = new ArmorFragment();
        fragment.armor = armor;
        return fragment;
    }

    @Override
    public CharSequence actionBarTitle() {
        return (armor == null) ? getString(R.string.texturescreator_armor) : armor.getName();
    }

    @Nullable
    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public boolean needsInternet() {
        return false;
    }

    @Override
    public boolean needsFailureLayout() {
        return false;
    }

    @Override
    public int actionBarColor() {
        return -12756226;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_list, container, false);
        this.gridView = (GridView) root.findViewById(R.id.gridView);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        load();
    }

    @Override
    public void load() {
        if (isLiving() && armor != null) {

            final ArmorPartListAdapter adapter = new ArmorPartListAdapter(getActivity(), armor.getParts());

            // set Adapter in AnimationAdapter
            BaseAdapter adapterToSet;
            // The animation wrapper needs the grid it animates, and it is attached only when
            // animations are enabled in Constants.
            SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
            adapterToSet = animationAdapter;
            animationAdapter.setAbsListView(gridView);

            // Adapters built on later calls are not attached; the first one keeps serving the
            // grid.
            if (gridView.getAdapter() == null) {

                // The column count comes from a resource, so it can differ by screen
                // configuration.
                gridView.setNumColumns(getResources().getInteger(R.integer.texturepack_creator_span_count));
                gridView.setAdapter((!Constants.ENABLE_ANIMATIONS) ? adapter : adapterToSet);
                // The transparent selector means no highlight is drawn on a pressed cell.
                gridView.setSelector(android.R.color.transparent);
                gridView.setVisibility(View.VISIBLE);

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Uses the adapter captured on the first load, so clicks always refer to
                        // that part list.
                        Armor.Part part = adapter.getItem(position);

                        // The six faces and their labels are paired by index, so both arrays must
                        // keep the same order: top, bottom, front, back, right, left.
                        Bitmap[] textures = new Bitmap[]{
                                part.getTop(),
                                part.getBottom(),
                                part.getFront(),
                                part.getBack(),
                                part.getRight(),
                                part.getLeft()
                        };

                        String[] names = new String[]{
                                getString(R.string.skincreator_side_top),
                                getString(R.string.skincreator_side_bottom),
                                getString(R.string.skincreator_side_front),
                                getString(R.string.skincreator_side_back),
                                getString(R.string.skincreator_side_right),
                                getString(R.string.skincreator_side_left)
                        };

                        utkActivity.switchFragments(PixelEditorFragment.newInstance(textures, names));
                    }
                });


            } else {
                ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
            }
        }
    }
}
