/*
 * Shows the tiles of one block or one item in a grid and opens a tapped tile's texture in
 * PixelEditorFragment. Each newInstance sets one of block or item; when neither is set, the title
 * falls back to "Tiles" and load() does nothing. load() runs on every onResume, but only the first
 * call installs an adapter and click listener; later calls just tell the installed adapter to
 * refresh.
 */
package io.utk.tools.creator.texturepack.ui.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import io.utk.Constants;
import io.utk.android.R;
import io.utk.tools.creator.texturepack.model.Block;
import io.utk.tools.creator.texturepack.model.Item;
import io.utk.tools.creator.texturepack.model.Tile;
import io.utk.tools.creator.texturepack.ui.adapter.TileListAdapter;
import io.utk.ui.features.contentlist.ContentListFragment;
import io.utk.ui.features.pixeleditor.PixelEditorFragment;
import io.utk.ui.fragment.BaseFragment;

import java.util.List;

/**
 * Displays the {@link Tile}s of a block or item and opens them in the pixel editor
 */
public class TileListFragment extends BaseFragment {

    /**
     * View mode; {@link Block}
     */
    private Block block;

    /**
     * View mode; {@link Item}
     */
    private Item item;

    /**
     * Assigned in init(); load() and onConfigurationChanged() use it afterwards.
     */
    private GridView gridView;

    /**
     * Init and create a fragment
     *
     * @param block to view
     * @return fragment
     */
    public static TileListFragment newInstance(final Block block) {
        final TileListFragment fragment = new TileListFragment();
        fragment.block = block;
        return fragment;
    }

    /**
     * Init and create a fragment
     *
     * @param item to view
     * @return fragment
     */
    public static TileListFragment newInstance(final Item item) {
        final TileListFragment fragment = new TileListFragment();
        fragment.item = item;
        return fragment;
    }

    @Override
    public CharSequence actionBarTitle() {
        // block is checked before item, the same order load() uses to choose the tile list.
        if (block != null)
            return block.getName();
        else if (item != null)
            return item.getName();
        else
            return "Tiles";
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public boolean needsFailureLayout() {
        return false;
    }

    @Override
    public boolean needsInternet() {
        return false;
    }

    @Override
    public int actionBarColor() {
        return 0xFF3D5AFE;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.layout_list, container, false);
        gridView = v.findViewById(R.id.gridView);
        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ContentListFragment.fixLayout(this, gridView);
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    @Override
    public void load() {
        if (!isLiving()) return;
        // This applies when a factory was given null, and the grid then stays without an adapter.
        if (block == null && item == null) return;
        ContentListFragment.fixLayout(this, gridView);
        List<Tile> tiles;
        if (block != null)
            tiles = block.getTiles();
        else if (item != null)
            tiles = item.getTiles();
        else return;
        // A new adapter is built on every call, but it reaches the grid only when the grid has
        // none yet.
        final TileListAdapter adapter = new TileListAdapter(getActivity(), tiles);
        final SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
        animationAdapter.setAbsListView(gridView);
        // First load: the grid gets the animated or plain adapter, and the click listener captures
        // this adapter to look up tapped tiles.
        if (gridView.getAdapter() == null) {
            gridView.setAdapter(Constants.ENABLE_ANIMATIONS ? animationAdapter : adapter);
            gridView.setSelector(android.R.color.transparent);
            gridView.setVisibility(View.VISIBLE);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final Tile tile = adapter.getItem(position);
                    // The editor receives the tile's name and its texture.
                    utkActivity.switchFragments(PixelEditorFragment.newInstance(tile.getName(), tile.getTexture()));
                }
            });
        } else
            ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
    }
}
