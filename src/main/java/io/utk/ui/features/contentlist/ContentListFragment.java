/*
 * Shows a grid of uploads for one content type and fetches more pages through GetContent as the
 * user scrolls down. The arguments choose the source: a query key means search, a user key means
 * that user's uploads, and otherwise the sort mode or tag id is used. The fields page, loading and
 * lastPage together guard loadPage, so only one request runs at a time and none is sent after the
 * end. Pull-to-refresh resets them through reload. Answers are appended to a ContentAdapter, which
 * reports taps back to this fragment to open, share or show a liking friend.
 */
package io.utk.ui.features.contentlist;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.utk.android.R;
import io.utk.content.GetContent;
import io.utk.content.GetContentListener;
import io.utk.content.model.Content;
import io.utk.ui.features.contentlist.adapter.ContentAdapter;
import io.utk.ui.features.contentlist.model.interaction.Interaction;
import io.utk.ui.features.contentlist.model.interaction.LikedByFriendInteraction;
import io.utk.ui.features.contentview.ShareContentFragment;
import io.utk.ui.features.user.UserContentTabs;
import io.utk.ui.fragment.BaseFragment;
import io.utk.ui.fragment.ContentViewFragmentStatic;

import java.util.List;

/**
 * A list of uploads of one type, loaded page by page through GetContent: search results, a sort
 * mode (1001 featured, 1002 top of new, 1003 top, 1004 trending; any other number is a tag id of
 * the type's tag list) or one user's uploads. Usually a page of a tab host.
 */
public class ContentListFragment extends BaseFragment implements ContentAdapter.ClickListener {
    private static final String KEY_TYPE = "ContentListFragment:ContentType";
    /**
     * The factories set at most one of KEY_QUERY and KEY_USER; loadPage checks the query first,
     * then the user, and otherwise uses the sort mode.
     */
    private static final String KEY_QUERY = "ContentListFragment:Query";
    private static final String KEY_SORT_MODE = "ContentListFragment:SortMode";
    private static final String KEY_USER = "ContentListFragment:UserId";

    /** Items per request of a sorted list; tag lists are paged with this size. */
    private static final int PAGE_SIZE = 24;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Created once in load and kept in a field across view recreation; the scroll listener and the
     * callbacks read its item count.
     */
    private ContentAdapter<Content> adapter;
    /**
     * Kept in a field so the scroll listener can ask for the last visible position.
     */
    private GridLayoutManager layoutManager;

    /** Pages are counted from 1 (a user's uploads are asked by page); 0 means nothing loaded yet. */
    private int page;
    /**
     * True from the moment a request is sent until one of its three callbacks runs; it stops fast
     * scrolling from sending overlapping requests.
     */
    private boolean loading;
    /**
     * Set when a request returns no items; only reload clears it.
     */
    private boolean lastPage;

    /**
     * Search results for the query.
     */
    public static ContentListFragment newInstance(int contentType, String query) {
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, contentType);
        args.putString(KEY_QUERY, query);
        return withArguments(args);
    }

    /**
     * A sorted list (1001 to 1004) or the uploads with one tag (the tag's 1-based id).
     */
    public static ContentListFragment newInstance(int contentType, int sortMode) {
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, contentType);
        args.putInt(KEY_SORT_MODE, sortMode);
        return withArguments(args);
    }

    /**
     * The uploads of one user.
     */
    public static ContentListFragment newUserInstance(int contentType, long userId) {
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, contentType);
        args.putLong(KEY_USER, userId);
        return withArguments(args);
    }

    private static ContentListFragment withArguments(Bundle args) {
        ContentListFragment fragment = new ContentListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the columns of a grid of uploads from the screen width.
     */
    public static void fixLayout(Fragment fragment, GridView gridView) {
        // Type 0 is not the skin type, so these grids get the 300dp columns.
        fixLayout(fragment, gridView, 0);
    }

    public static void fixLayout(Fragment fragment, GridView gridView, int contentType) {
        // getResources needs the fragment to be attached, so an unattached fragment or a missing
        // grid leaves the column count unchanged.
        if (fragment.isAdded() && gridView != null) {
            gridView.setNumColumns(getColumnCount(fragment.getResources(), contentType));
        }
    }

    public static void fixLayout(Activity activity, GridView gridView, int contentType) {
        if (gridView != null) {
            gridView.setNumColumns(getColumnCount(activity.getResources(), contentType));
        }
    }

    /**
     * One column per 300dp of width, one per 110dp for skins (type 5), at least one.
     */
    static int getColumnCount(Resources resources, int contentType) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // For example, a 1080px-wide screen at density 3 is 360dp wide, which gives one 300dp
        // column, or three 110dp skin columns (360 / 110 = 3.27, cut to 3).
        float widthDp = metrics.widthPixels / metrics.density;
        int columnWidthDp = contentType == 5 ? 110 : 300;
        return Math.max(1, (int) (widthDp / columnWidthDp));
    }

    private int getContentType() {
        // Falls back to type 1 when the argument is missing.
        return requireArguments().getInt(KEY_TYPE, 1);
    }

    @Override
    public int actionBarColor() {
        return getColor(getContentType());
    }

    @Override
    public CharSequence actionBarTitle() {
        return null;
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    /**
     * As a page of a tab host the host owns the action bar.
     */
    @Override
    public void initActionBar() {
        if (getParentFragment() == null) {
            super.initActionBar();
        }
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_content_list, container, false);
        swipeRefreshLayout = view.findViewById(R.id.layout_content_list_swipe_refresh);
        recyclerView = view.findViewById(R.id.layout_content_list_rv);

        // The column count is fixed once per view; load reads it back from the layout manager to
        // scale the images.
        int columns = getColumnCount(getResources(), getContentType());
        layoutManager = new GridLayoutManager(getActivity(), columns);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // The next page is asked for when the last few rows come into view.
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 4) {
                    // For example, with 24 items loaded, reaching position 20 (24 - 4) while
                    // scrolling down asks for page + 1. Upward scrolls never do. loadPage drops
                    // the call if a request is running or the end was reached, so repeated scroll
                    // events send no extra requests.
                    loadPage(page + 1);
                }
            }
        });
        // The refresh spinner takes the type's colour, like the action bar.
        swipeRefreshLayout.setColorSchemeColors(getColor(getContentType()));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        return view;
    }

    @Override
    public void load() {
        if (!isLiving()) {
            return;
        }
        // Images are requested at column width: with two columns the adapter divides the screen
        // width by 2.
        if (adapter == null) {
            adapter = new ContentAdapter<>(getActivity(), this);
            adapter.setResizeImageBy(layoutManager.getSpanCount());
        }
        // After the view is recreated the new RecyclerView has no adapter, so the kept adapter is
        // attached again.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        }
        // page stays 0 until the first answer arrives, so only the first load shows progress and
        // asks for page 1; the loading flag blocks a second call made before that answer.
        if (page == 0) {
            setProgressWheelColor(getColor(getContentType()));
            showProgress(true);
            loadPage(1);
        }
    }

    private void reload() {
        // All three flags are cleared before the list is emptied, so loadPage(1) passes its guard
        // even while an earlier request is pending.
        page = 0;
        lastPage = false;
        loading = false;
        adapter.clear();
        loadPage(1);
    }

    private void loadPage(final int pageToLoad) {
        // Also returns once the fragment is no longer living, so no request starts after the
        // screen is gone.
        if (loading || lastPage || !isLiving()) {
            return;
        }
        Bundle args = requireArguments();
        int contentType = getContentType();
        // The value is 0 when the key is absent, as it is for search and user lists, so those
        // lists never hit the single-page rule below.
        int sortMode = args.getInt(KEY_SORT_MODE, 0);
        // The sorted lists (featured, top, trending) come as a single page.
        if (pageToLoad > 1 && sortMode >= 1001 && sortMode <= 1004) {
            return;
        }
        // Set before the request goes out; each of the three callbacks clears it.
        loading = true;

        GetContent getContent = new GetContent().setLoadListener(new GetContentListener() {
            @Override
            public void loadFinished(Exception e, Object result) {
                if (!isLiving()) {
                    return;
                }
                loading = false;
                // Every callback stops the pull-to-refresh spinner, whether a pull or a scroll
                // started the load.
                swipeRefreshLayout.setRefreshing(false);
                @SuppressWarnings("unchecked")
                List<Content> items = (List<Content>) result;
                // The page counter only moves when an answer arrives, so a failed request leaves
                // it unchanged and the next scroll asks for the same page again.
                page = pageToLoad;
                // A page with no items marks the end; the uploads already shown stay.
                if (items.isEmpty()) {
                    lastPage = true;
                } else {
                    adapter.addItems(items);
                }
                // The choice uses the total count, not this page, so an empty later page keeps the
                // grid visible.
                if (adapter.getItemCount() == 0) {
                    showEmpty(true);
                } else {
                    showMain(true);
                }
            }

            @Override
            public void error(Exception e, int code, String message) {
                if (!isLiving()) {
                    return;
                }
                loading = false;
                swipeRefreshLayout.setRefreshing(false);
                // A failed later page keeps what is shown; the next scroll tries again.
                if (adapter.getItemCount() == 0) {
                    showError(true, "Error Code: " + code + "\nError Message: " + message);
                }
            }

            @Override
            public void empty() {
                if (!isLiving()) {
                    return;
                }
                loading = false;
                // An empty answer also ends paging, just like an empty list in loadFinished.
                lastPage = true;
                swipeRefreshLayout.setRefreshing(false);
                if (adapter.getItemCount() == 0) {
                    showEmpty(true);
                }
            }
        });

        // Search and tag lists are asked from the number of uploads already shown.
        int offset = pageToLoad == 1 ? 0 : adapter.getItemCount();
        if (args.containsKey(KEY_QUERY)) {
            getContent.getContentListBySearch(utkActivity, contentType, args.getString(KEY_QUERY), offset);
        } else if (args.containsKey(KEY_USER)) {
            // 0 is sent as the viewer id when nobody is signed in. User lists are requested by
            // page number, not by offset.
            long myId = utkActivity.currentUser == null ? 0 : utkActivity.currentUser.getUid();
            getContent.getContentListUser(utkActivity, args.getLong(KEY_USER), contentType, pageToLoad, myId);
        } else {
            // Tag lists, meaning any sort mode outside 1001 to 1004, are paged by PAGE_SIZE and
            // offset: after 24 uploads are shown, the next request asks for 24 more starting at
            // offset 24.
            getContent.getContentList(utkActivity, contentType, sortMode, PAGE_SIZE, offset);
        }
    }

    @Override
    public void onItemClick(Content content) {
        utkActivity.switchFragments(ContentViewFragmentStatic.newInstance(content), Long.toString(content.getId()), true);
    }

    /**
     * A long press goes straight to sharing the upload.
     */
    @Override
    public void onItemLongClick(Content content) {
        utkActivity.switchFragments(ShareContentFragment.newInstance(content));
    }

    /**
     * "Liked by a friend" opens the friend's profile.
     */
    @Override
    public void onInteractionClick(Interaction interaction) {
        // Other kinds of interaction are ignored.
        if (interaction instanceof LikedByFriendInteraction) {
            LikedByFriendInteraction liked = (LikedByFriendInteraction) interaction;
            // The friend's uid goes both to the profile tabs and, as a string, to switchFragments.
            utkActivity.switchFragments(UserContentTabs.newInstance(liked.getLikerUid(), liked.getLikerName()), Long.toString(liked.getLikerUid()));
        }
    }
}
