/*
 * Lists one category of a texture pack's parts, chosen by an integer type, in a searchable
 * staggered grid, and opens the matching editor when a part is tapped. load runs on every resume
 * and starts the background task for the type. That task shows a blocking progress dialog, reads
 * the parts from the pack and hands them to loadListView, which builds the grid and the click
 * handler. Text typed into the search field goes into a BehaviorSubject. A subscription made in
 * load then filters the attached adapter with the latest query after a pause in typing, and it is
 * released in onDestroy.
 */
package io.utk.tools.creator.texturepack.ui.fragment;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import io.utk.android.R;
import io.utk.tools.creator.texturepack.model.Armor;
import io.utk.tools.creator.texturepack.model.Block;
import io.utk.tools.creator.texturepack.model.CreateTexturePack;
import io.utk.tools.creator.texturepack.model.Item;
import io.utk.tools.creator.texturepack.model.Painting;
import io.utk.tools.creator.texturepack.model.Tile;
import io.utk.tools.creator.texturepack.ui.adapter.ArmorListAdapter;
import io.utk.tools.creator.texturepack.ui.adapter.ArtListAdapter;
import io.utk.tools.creator.texturepack.ui.adapter.BasePartAdapter;
import io.utk.tools.creator.texturepack.ui.adapter.BlockListAdapter;
import io.utk.tools.creator.texturepack.ui.adapter.ItemListAdapter;
import io.utk.ui.features.pixeleditor.PixelEditorFragment;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

public class PartListFragment extends BaseFragment {

    private EditText etQuery;
    /**
     * Category code: 0 blocks, 1 items, 2 armor, 3 mobs, 4 paintings, 5 GUI, 6 various, as in the
     * title switch. load and the click handler act only on 0, 1, 2 and 4.
     */
    private int listType;
    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;
    /**
     * Null or unsubscribed means load must create a new subscription.
     */
    private Subscription querySubscription = null;
    private CreateTexturePack texturePack;
    /**
     * Holds the latest trimmed search text. As a BehaviorSubject it hands that value to any new
     * subscriber, so a query typed before subscribing is not lost.
     */
    private BehaviorSubject<String> querySubject = BehaviorSubject.create();

    public static PartListFragment newInstance(CreateTexturePack texturePack, int type) {
        PartListFragment fragment = new PartListFragment();
        // The pack and the type live only in fields, and load does nothing while texturePack is
        // null.
        fragment.texturePack = texturePack;
        fragment.listType = type;
        return fragment;
    }

    @Override
    public CharSequence actionBarTitle() {
        // Unknown codes show the generic failure string.
        switch (listType) {
            case 0:
                return getSafeString(R.string.texturescreator_blocks);
            case 1:
                return getSafeString(R.string.texturescreator_items);
            case 2:
                return getSafeString(R.string.texturescreator_armor);
            case 3:
                return getSafeString(R.string.texturescreator_mobs);
            case 4:
                return getSafeString(R.string.texturescreator_paintings);
            case 5:
                return getSafeString(R.string.texturescreator_gui);
            case 6:
                return getSafeString(R.string.texturescreator_various);
            default:
                return getSafeString(R.string.generic_fail);
        }
    }

    @Nullable
    @Override
    public CharSequence actionBarSubTitle() {
        // The subtitle is the pack's name, or none when no pack was given.
        return (texturePack == null) ? null : texturePack.getName();
    }

    @Override
    public void addMenuItems(Menu menu) {
        super.addMenuItems(menu);
        // The fragment searches through its own text field, so itemSearch is disabled and hidden
        // after the base menu items are added.
        if (menu != null && itemSearch != null) {
            itemSearch.setEnabled(false);
            itemSearch.setVisible(false);
        }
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

        View root = inflater.inflate(R.layout.layout_searchable_grid, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.layout_searchable_grid_recycler_view);
        etQuery = (EditText) root.findViewById(R.id.layout_searchable_grid_edit_text);
        etQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every keystroke is pushed, and the debounce in load collapses a burst into one
                // filter call.
                querySubject.onNext(s.toString().trim());
            }
        });
        etQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key resends the current text, which distinctUntilChanged drops if it
                // matches the last value, and it closes the keyboard.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    querySubject.onNext(v.getText().toString().trim());
                    Helper.hideKeyboard(getActivity());
                    return true;
                } else {
                    return false;
                }
            }
        });

        progressDialog = new ProgressDialog(getActivity());
        // The user cannot dismiss the dialog; only the load tasks close it.
        progressDialog.setCancelable(false);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // load runs on every resume, so it must cope with an existing subscription and adapter.
        load();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops filter calls once the fragment is destroyed.
        if (querySubscription != null && !querySubscription.isUnsubscribed()) {
            querySubscription.unsubscribe();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isLiving()) {
            if (recyclerView != null) {
                if (recyclerView.getLayoutManager() != null) {
                    if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                        // The span count resource can differ per configuration, for example by
                        // orientation, so the existing grid is resized instead of rebuilt.
                        int spans = getResources().getInteger(R.integer.texturepack_creator_span_count);
                        ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(spans);
                    }
                }
            }
        }
    }

    @Override
    public void load() {
        // Nothing happens until the pack reports itself loaded; a later resume tries again.
        if (isLiving() && texturePack != null && texturePack.isLoaded()) {
            // One subscription at a time. For example, typing s, st, sto with gaps under 500 ms
            // gives a single filterList("sto") on the main thread, and the same text sent twice in
            // a row is dropped before the debounce.
            if (querySubscription == null || querySubscription.isUnsubscribed()) {
                querySubscription = querySubject.distinctUntilChanged().debounce(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
                    @Override
                    public void call(String query) {
                        filterList(query);
                    }
                });
            }
            // The first load picks the task by type. Types 3, 5 and 6 start none and leave the
            // grid without an adapter.
            if (recyclerView.getAdapter() == null) {
                switch (listType) {
                    case 0:
                        new LoadBlocks().execute();
                        break;
                    case 1:
                        new LoadItems().execute();
                        break;
                    case 2:
                        new LoadArmor().execute();
                        break;

                    case 4:
                        new LoadArt().execute();
                        break;
                }
            } else {
                // Once an adapter exists, only the armor list is reloaded on resume, and
                // loadListView swaps in a new adapter.
                if (listType == 2) {
                    new LoadArmor().execute();
                }
            }
        }
    }

    private void loadListView(BasePartAdapter adapter) {
        // Task results can arrive after the fragment is detached, when getResources would throw,
        // so the call is skipped.
        if (!isAdded()) {
            return;
        }
        int spans = getResources().getInteger(R.integer.texturepack_creator_span_count);
        RecyclerView.LayoutManager layoutManager =
                new StaggeredGridLayoutManager(spans, StaggeredGridLayoutManager.VERTICAL);
        ((StaggeredGridLayoutManager) layoutManager).setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        // The item count changes with filtering, so the grid does not assume a fixed size.
        recyclerView.setAdapter(adapter);
        String currentQuery = etQuery.getText().toString().trim();
        if (currentQuery.length() > 0) adapter.filterList(currentQuery);
        recyclerView.setVisibility(View.VISIBLE);
        adapter.setOnItemClickListener(new BasePartAdapter.OnClickListener() {
            @Override
            public void onItemClick(Object item) {
                // Each cast follows listType, so item must be the part class for that type.
                switch (listType) {
                    case 2:
                        Armor armor = (Armor) item;
                        utkActivity.switchFragments(ArmorFragment.newInstance(armor));
                        // Armor opens its parts grid rather than the editor.
                        break;
                    case 0:
                        Block block = (Block) item;
                        // A part with several tiles opens a tile list; otherwise its first tile
                        // goes straight to the editor, so a part is expected to have at least one
                        // tile.
                        if (block.getTiles().size() > 1) {
                            utkActivity.switchFragments(TileListFragment.newInstance(block));
                        } else {
                            utkActivity.switchFragments(
                                    PixelEditorFragment.newInstance(block.getName(),
                                            block.getTiles().get(0).getTexture()));
                        }
                        break;
                    case 1:
                        Item toEdit = (Item) item;
                        if (toEdit.getTiles().size() > 1) {
                            utkActivity.switchFragments(TileListFragment.newInstance(toEdit));
                        } else {
                            utkActivity.switchFragments(
                                    PixelEditorFragment.newInstance(toEdit.getName(),
                                            toEdit.getTiles().get(0).getTexture()));
                        }
                        break;
                    case 4:
                        // A painting has one texture and always goes straight to the editor.
                        Painting painting = (Painting) item;
                        utkActivity.switchFragments(
                                PixelEditorFragment.newInstance(painting.getName(), painting.getTexture(true)));
                        break;
                }
            }
        });
    }

    private void filterList(String query) {
        // Queries typed before the first load finishes are only logged; loadListView applies the
        // field's current text to each new adapter.
        if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof BasePartAdapter) {
            ((BasePartAdapter) recyclerView.getAdapter()).filterList(query);
        } else {
            LogUtils.log(PartListFragment.class, "Failed to filter list because no adapter set.");
        }
    }

    /**
     * Loads the pack's blocks off the main thread. An IOException is kept in a field and read in
     * onPostExecute, which runs on the main thread after doInBackground. LoadItems, LoadArmor and
     * LoadArt follow the same steps for their part type.
     */
    private class LoadBlocks extends AsyncTask<String, String, List<Block>> {

        private Exception exception;

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading Blocks...");
            progressDialog.show();
        }

        @Override
        protected List<Block> doInBackground(String... args) {
            try {
                return texturePack.getBlocks(false);
            } catch (IOException e) {
                LogUtils.log(LoadBlocks.class, "Failed to load Blocks", e);
                exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Block> blocks) {
            // If the fragment is no longer live, the result is dropped without touching any view.
            if (!isLiving()) return;
            // The dialog is closed before the alert or the grid appears.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
            // A null result with no exception still counts as a failure, and the alert then gets a
            // null exception.
            if (exception != null || blocks == null) {
                // Show error message
                Helper.showErrorAlert(getActivity(), "Failed to load Blocks.", exception, true);
            } else {
                // Each successful load creates a fresh adapter, replacing any previous one.
                loadListView(new BlockListAdapter(getActivity(), blocks));
            }
        }
    }

    /**
     * Same flow as LoadBlocks, for the pack's items.
     */
    private class LoadItems extends AsyncTask<String, String, List<Item>> {

        private Exception exception;

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading Items...");
            progressDialog.show();
        }

        @Override
        protected List<Item> doInBackground(String... args) {
            try {
                return texturePack.getItems(false);
            } catch (IOException e) {
                LogUtils.log(LoadItems.class, "Failed to load Items", e);
                exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Item> items) {
            if (!isLiving()) return;
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
            if (exception != null || items == null) {
                // Show error message
                Helper.showErrorAlert(getActivity(), "Failed to load Items.", exception, true);
            } else {
                loadListView(new ItemListAdapter(getActivity(), items));
            }
        }
    }

    /**
     * Same flow as LoadBlocks, for armors; this is the task rerun on later resumes.
     */
    private class LoadArmor extends AsyncTask<String, String, List<Armor>> {

        private Exception exception;

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading Armors...");
            progressDialog.show();
        }

        @Override
        protected List<Armor> doInBackground(String... args) {
            try {
                return texturePack.getArmors(false);
            } catch (IOException e) {
                LogUtils.log(LoadArmor.class, "Failed to load Armors", e);
                exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Armor> armors) {
            if (!isLiving()) return;
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
            if (exception != null || armors == null) {
                // Show error message
                Helper.showErrorAlert(getActivity(), "Failed to load Armors.", exception, true);
            } else {
                loadListView(new ArmorListAdapter(getActivity(), armors));
            }
        }
    }

    /**
     * Same flow as LoadBlocks, for paintings.
     */
    private class LoadArt extends AsyncTask<String, String, List<Painting>> {

        private Exception exception;

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading Paintings...");
            progressDialog.show();
        }

        @Override
        protected List<Painting> doInBackground(String... args) {
            try {
                return texturePack.getPaintings(false);
            } catch (IOException e) {
                LogUtils.log(LoadArt.class, "Failed to load Paintings", e);
                exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Painting> paintings) {
            if (!isLiving()) return;
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
            if (exception != null || paintings == null) {
                // Show error message
                Helper.showErrorAlert(getActivity(), "Failed to load Paintings.", exception, true);
            } else {
                loadListView(new ArtListAdapter(getActivity(), paintings));
            }
        }
    }
}
