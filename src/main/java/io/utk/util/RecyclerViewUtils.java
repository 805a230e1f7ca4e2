/*
 * Connects Realm query results and scrolling to RecyclerViews. Two change listeners react to
 * RealmResults updates: one redraws every row of an adapter, and the other jumps to the last row
 * after insertions. An abstract scroll listener pages in more data near one end of a
 * LinearLayoutManager list. That scroll listener keeps its page count and its last seen row count
 * between calls, so one instance belongs to one list, and rows must be added after onLoadMore
 * before it will ask again.
 */
package io.utk.util;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.RealmResults;

/**
 * RecyclerView glue: Realm result changes to adapter notifications, and endless scrolling.
 */
public class RecyclerViewUtils
{
    /**
     * Redraws the adapter's rows whenever the Realm results change. Not by the change set's ranges: those count
     * the results, and an adapter may show rows of its own before them (the conversation list's header).
     */
    public static class RealmRecyclerViewAdapterListener<T> implements OrderedRealmCollectionChangeListener<RealmResults<T>>
    {
        private final RecyclerView.Adapter<?> adapter;

        public RealmRecyclerViewAdapterListener(RecyclerView.Adapter<?> adapter)
        {
            this.adapter = adapter;
        }

        @Override
        public void onChange(@NonNull RealmResults<T> results, OrderedCollectionChangeSet changeSet)
        {
            // A full redraw treats insertions, deletions and edits alike, so the offset between
            // result indexes and adapter positions never matters.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Scrolls the list to its last row whenever rows were inserted into the results.
     */
    public static class ScrollToEndOnInsertionChangeListener<T> implements OrderedRealmCollectionChangeListener<RealmResults<T>>
    {
        private final RecyclerView recyclerView;

        public ScrollToEndOnInsertionChangeListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public void onChange(@NonNull RealmResults<T> results, OrderedCollectionChangeSet changeSet)
        {
            // A null change set carries no insertions, so nothing scrolls. Edits and deletions
            // alone also leave the position where it is.
            if (changeSet == null || changeSet.getInsertions().length == 0)
            {
                return;
            }
            final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            // The adapter's count is used rather than the results' size, since the adapter may
            // show extra rows. With no rows there is no last position to scroll to.
            if (adapter != null && adapter.getItemCount() > 0)
            {
                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
            }
        }
    }

    /**
     * Calls onLoadMore when the user scrolls near the chosen end of the list (TOP: the first rows,
     * for lists that grow upwards like a chat; BOTTOM: the last rows). It waits for the list to grow
     * before it asks again, and starts over when the list shrinks.
     */
    public abstract static class DoubleEndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener
    {
        public enum LoadOnScrollDirection
        {
            TOP, BOTTOM
        }

        /** Rows left before the end at which the next page is asked for. */
        private static final int VISIBLE_THRESHOLD = 5;

        private final LinearLayoutManager layoutManager;
        private final LoadOnScrollDirection direction;
        /**
         * loading starts true, so nothing is asked for before the first rows arrive: the first
         * growth from 0 rows clears it. previousTotalItemCount is the row count when the last
         * request was answered.
         */
        private int currentPage = 0;
        private int previousTotalItemCount = 0;
        private boolean loading = true;

        public DoubleEndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager, LoadOnScrollDirection direction)
        {
            this.layoutManager = layoutManager;
            this.direction = direction;
        }

        @Override
        public void onScrolled(@NonNull RecyclerView view, int dx, int dy)
        {
            final int totalItemCount = layoutManager.getItemCount();
            // A shrink means the data was replaced, so paging starts over from page 0. If the list
            // shrank to empty, the listener waits for rows again; otherwise a request may go out
            // at once. For example, 40 rows cleared to 0 keep loading true until rows come back.
            if (totalItemCount < previousTotalItemCount)
            {
                currentPage = 0;
                previousTotalItemCount = totalItemCount;
                loading = totalItemCount == 0;
            }
            // Any growth since the last request counts as its answer. For example, onLoadMore at
            // 20 rows, then 40 rows on a later scroll, clears loading and records 40.
            if (loading && totalItemCount > previousTotalItemCount)
            {
                loading = false;
                previousTotalItemCount = totalItemCount;
            }
            // Until the list grows, no second request goes out, however far the user scrolls.
            if (loading)
            {
                return;
            }
            final boolean nearEnd;
            if (direction == LoadOnScrollDirection.TOP)
            {
                // Only an upward or zero vertical move counts. A first visible position of 5 or
                // less is near the top.
                nearEnd = dy <= 0 && layoutManager.findFirstVisibleItemPosition() <= VISIBLE_THRESHOLD;
            }
            else
            {
                // For example, with 40 rows a last visible position of 35 gives 35 + 5 >= 40, so
                // it is near the end; 34 is not.
                nearEnd = dy >= 0 && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= totalItemCount;
            }
            if (nearEnd)
            {
                // The first request after a reset is page 1. totalItemCount tells the subclass how
                // many rows it already has.
                currentPage++;
                loading = true;
                onLoadMore(currentPage, totalItemCount);
            }
        }

        public abstract void onLoadMore(int page, int totalItemsCount);
    }
}
