/*
 * Shows a paged, newest-first moderation log for the content type chosen in a spinner. Requests
 * start from three places: a spinner selection restarts from page 1 with a fresh list, a swipe
 * refresh re-fetches page 1 into the current list, and scrolling near the end fetches the next
 * page. Each request posts the content type, the page, and the uid and token of a user holding
 * permission 8. The reply's entries are appended to moderationLogs, which the adapter shares and
 * re-sorts. isLoadingMore, currentPage and the identity of moderationLogs are the state the
 * listeners and the response callback read and reset between them.
 */
package io.utk.ui.features.moderation;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.android.R;
import io.utk.ui.features.user.UserContentTabs;
import io.utk.ui.features.user.model.LoggedInUser;
import io.utk.ui.fragment.BaseFragment;
import io.utk.ui.fragment.ContentViewFragmentStatic;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.UserPermissions;
import io.utk.util.ViewUtils;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModerationLogFragment extends BaseFragment {

    private ListView listView;

    private Spinner contentTypeSpinner;

    /**
     * On a spinner change this list is replaced, not cleared. Responses still in flight compare
     * against this reference to tell whether they belong to the visible list.
     */
    private ArrayList<ModerationLog> moderationLogs;

    /**
     * Null until the first non-empty page arrives, and set back to null on each spinner change.
     */
    private ModerationLogAdapter adapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    // True/False if there is currently a request being made.
    private boolean isLoadingMore = false;

    // The current page of the list. (For pagination)
    private int currentPage = 0;

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_moderation_reports, container, false);

        contentTypeSpinner = (Spinner) view.findViewById(R.id.layout_moderation_reports_spinner);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.layout_basic_list_swipe_refresh);

        listView = (ListView) view.findViewById(android.R.id.list);

        moderationLogs = new ArrayList<>();

        // Spinner positions start at 0 while the request sends position + 1, so the order of
        // R.array.content_types decides which content type each entry asks for.
        contentTypeSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.content_types)));
        contentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Destroy the current list.
                listView.setAdapter(null);
                // Removing the scroll listener stops the old list from requesting more pages while
                // the new one loads.
                listView.setOnScrollListener(null);
                adapter = null;
                // A new list object, rather than clear(), lets a response still in flight for the
                // old type see that its list was replaced and drop itself.
                moderationLogs = new ArrayList<>(); // Create a new moderation log list.
                // With isLoadingMore false and currentPage 0, the next request shows the full
                // progress view and asks for page 1.
                isLoadingMore = false; // Reset this.
                currentPage = 0; // Reset this.
                loadModerationLog();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ViewUtils.initSwipeRefreshLayoutColors(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Setting isLoadingMore to true blocks scroll-triggered requests during the
                // refresh. The current list is kept and cleared only when page 1 arrives
                // successfully, so a failed refresh does not wipe the old entries.
                isLoadingMore = true;
                currentPage = 0;
                loadModerationLog();
            }
        });

        return view;
    }

    /**
     * Does nothing; loading is driven only by the spinner, refresh and scroll listeners set up in
     * init.
     */
    @Override
    public void load() {

    }

    @Override
    public CharSequence actionBarTitle() {
        return "Moderation Log";
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public int actionBarColor() {
        return DEFAULT_COLOR;
    }

    private void loadModerationLog() {
        // Stops before any view is touched once the fragment is no longer living.
        if (!isLiving()) {
            return;
        }

        // Without a logged-in user holding permission 8, the error is shown and no request is
        // made. The same lookup is repeated below to pick the first such user.
        if (UserPermissions.getUsersWithPermission(utkActivity, 8).isEmpty()) {
            showError(true, "You don't have the required permissions to access this.");
            return;
        }

        // The full progress view appears only for a first-page load, either from a spinner change
        // (isLoadingMore false) or from a refresh (currentPage 0), and not while the swipe
        // indicator is already spinning. Scroll loads, with isLoadingMore true and a page above 0,
        // show nothing extra.
        if (!isLoadingMore || currentPage == 0) {
            if (!swipeRefreshLayout.isRefreshing())
                showProgress(true);
        }

        // currentPage is incremented before the request, so the first request sends page 1 and the
        // callback reads currentPage as the page it asked for. A spinner change during the request
        // resets it, but that older response is then dropped by the list check.
        currentPage++;

        LoggedInUser loggedInUser = UserPermissions.getUsersWithPermission(utkActivity, 8).get(0);

        // Captures the list this request will fill; the callback compares it with the field to
        // detect a spinner change in between.
        final ArrayList<ModerationLog> requestLogs = moderationLogs;

        Ion.with(getActivity())
                .load(API.URL_MODERATION_GET_LOG)
                .setMultipartParameter("contentType", Integer.toString(contentTypeSpinner.getSelectedItemPosition() + 1)) // Selected position + 1, because this always starts at 0, and the content types start at 1.
                .setMultipartParameter("page", Integer.toString(currentPage))
                .setMultipartParameter("me", Long.toString(loggedInUser.getUid()))
                .setMultipartParameter("token", loggedInUser.getToken())
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            @DebugLog
            public void onCompleted(Exception e, String result) {
                // The callback can arrive after the fragment is gone, so it stops here rather than
                // touching views. A response for a list that has since been replaced is dropped.
                if (!isLiving() || requestLogs != moderationLogs) {
                    return;
                }

                if (e == null && !TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);

                        // Anything other than success 1 with code 200 on a first page clears the
                        // loading flags and shows an error. On a later page (404 past the end)
                        // isLoadingMore stays true, so scrolling will not request again.
                        if (json.getInt("success") == 1 && json.getInt("code") == 200) {
                            // A refresh drops the old entries only now that page 1 has arrived, so
                            // the list is rebuilt from the fresh page.
                            if (swipeRefreshLayout.isRefreshing()) {
                                moderationLogs.clear();
                            }

                            // getJSONArray and the getters below throw JSONException on a missing
                            // or mistyped key. That ends the loop and shows the catch's error,
                            // while entries added before the bad one stay in the list.
                            JSONArray moderationLogJSON = json.getJSONArray("logs");

                            // Loop through JSON, create ModerationLogs from the JSON, add to ArrayList.
                            for (int i = 0; i< moderationLogJSON.length(); i++) {
                                JSONObject moderationLogObject = moderationLogJSON.getJSONObject(i);

                                // Times arrive as strings and are converted to milliseconds by
                                // NumberUtils.getMillisecondsFromTimestamp, the unit that TimeAgo
                                // and the newest-first sort use.
                                ModerationLog moderationLog = new ModerationLog(moderationLogObject.getLong("id"),
                                        moderationLogObject.getInt("contentType"),
                                        moderationLogObject.getLong("contentId"),
                                        moderationLogObject.getString("contentName"),
                                        moderationLogObject.getLong("uploaderUid"),
                                        moderationLogObject.getLong("moderatorUid"),
                                        moderationLogObject.getString("moderatorName"),
                                        moderationLogObject.getString("message"),
                                        moderationLogObject.getInt("action"),
                                        NumberUtils.getMillisecondsFromTimestamp(moderationLogObject.getString("time")));

                                moderationLogs.add(moderationLog);
                            }

                            // Page 1 from a spinner change builds a new adapter; a refresh or a
                            // later page reuses the existing adapter (if one exists), which dedupes and re-sorts
                            // the shared list.
                            if (currentPage == 1 && (!swipeRefreshLayout.isRefreshing() || adapter == null)) {
                                setUpList();
                            } else {
                                adapter.notifyDataSetChanged();
                            }

                            swipeRefreshLayout.setRefreshing(false); // If this is currently refreshing, stop it.

                            // Set "isLoadingMore" to false, LoadMore will be called again when the user gets to the bottom of the page.
                            // This is just set to false so that the user can choose to load more at that point.
                            isLoadingMore = false;
                        } else if (currentPage == 1) {
                            swipeRefreshLayout.setRefreshing(false);
                            isLoadingMore = false;
                            showError(true, "Failed to get moderation log.");
                        }
                    } catch (JSONException e1) {
                        LogUtils.log(ModerationLogFragment.class, "Failed to get moderation log.", e1);
                        showError(true, e1.getLocalizedMessage());
                    }
                } else {
                    // Reached on a network error or an empty body; when there is no exception, the
                    // fallback text is shown.
                    LogUtils.log(ModerationLogFragment.class, "Failed to get moderation log.", e);
                    showError(true, e != null ? e.getMessage() : "No Error Message.");
                }
            }
        });
    }

    private void setUpList() {
        if (!isLiving()) {
            return;
        }

        // An empty first page shows the empty view and returns before any adapter or scroll
        // listener exists. No further pages are requested until a refresh or a spinner change.
        if (moderationLogs.isEmpty()) {
            showEmpty(true);
            return;
        }

        showMain(true);

        // The adapter wraps moderationLogs itself, so later pages appended by the response
        // callback appear after its notifyDataSetChanged.
        adapter = new ModerationLogAdapter(getActivity(), moderationLogs);

        // The animation wrapper is always built, but it is attached only when
        // Constants.ENABLE_ANIMATIONS is set.
        SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
        animationAdapter.setAbsListView(listView);

        listView.setAdapter(Constants.ENABLE_ANIMATIONS ? animationAdapter : adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The entry is taken from the inner adapter by position, and its content id also
                // serves as the fragment's tag.
                ModerationLog moderationLog = adapter.getItem(position);

                utkActivity.switchFragments(ContentViewFragmentStatic.newInstance(null, moderationLog.getContentType(), moderationLog.getContentId()), Long.toString(moderationLog.getContentId()), true);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final ModerationLog moderationLog = adapter.getItem(position);

                // The dialog rows are indexed 0 and 1 in this order, which the switch below relies
                // on.
                String[] items = {getString(R.string.generic_open), "Moderator: " + moderationLog.getModeratorName()};

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items);

                alertDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                utkActivity.switchFragments(ContentViewFragmentStatic.newInstance(null, moderationLog.getContentType(), moderationLog.getContentId()), Long.toString(moderationLog.getContentId()), true);
                                break;
                            }
                            case 1: {
                                // Opens the moderator's content tabs, tagged with the moderator's
                                // uid.
                                utkActivity.switchFragments(UserContentTabs.newInstance(moderationLog.getModeratorUid(), moderationLog.getModeratorName()), Long.toString(moderationLog.getModeratorUid()));
                                break;
                            }
                            default: {

                            }
                        }
                    }
                });
                
                alertDialog.show();
                
                // Returning true consumes the long press, so the regular item click does not also
                // fire.
                return true;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires once the last visible row comes within about ten rows of the end. With 30
                // items and 5 visible, firstVisibleItem 15 gives 21 > 20 and loads, while 14 gives
                // 20 > 20 and does not.
                if (firstVisibleItem + 1 + visibleItemCount > totalItemCount - 10) {
                    // isLoadingMore is set before the request so later scroll events do not start
                    // a second one. It is cleared again when a page succeeds or when a first page
                    // fails.
                    if (!isLoadingMore) {
                        LogUtils.log(ModerationLogFragment.class, "Attempting to load more items.");
                        isLoadingMore = true;
                        loadModerationLog();
                    }
                }
            }
        });
    }

    /**
     * One log entry parsed from the server's JSON. It has no setters, so its values are fixed at
     * construction, and equality uses id and contentType.
     */
    public static class ModerationLog {

        // Sorts the newest entries first.
        public static class ModerationLogComparator implements Comparator<ModerationLog> {

            @Override
            public int compare(ModerationLog moderationLog1, ModerationLog moderationLog2) {
                return Helper.compare(moderationLog2.getTime(), moderationLog1.getTime()); // Using moderationLog2 here would cause the latest entries to be on top.
            }

        }

        // The moderation_log ID.
        private long id;

        /**
         * Passed together with contentId to open the logged content; also part of equality and of
         * the hash.
         */
        private int contentType;

        private long contentId;
        private String contentName;

        // The user that uploaded this.
        private long uploaderUid;

        // The user (that was a moderator), that made this entry.
        private long moderatorUid;
        private String moderatorName;

        // The message that was entered by the moderator.
        private String message;

        // The action: 1 = removed, 2 = added, 13 = comment.
        private int action;

        // The time this was made.
        private long time;

        public ModerationLog(long id, int contentType, long contentId, String contentName, long uploaderUid, long moderatorUid, String moderatorName, String message, int action, long time) {
            this.id = id;
            this.contentType = contentType;
            this.contentId = contentId;
            this.contentName = contentName;
            this.uploaderUid = uploaderUid;
            this.moderatorUid = moderatorUid;
            this.moderatorName = moderatorName;
            this.message = message;
            this.action = action;
            this.time = time;
        }

        public int getContentType() {
            return contentType;
        }

        public long getContentId() {
            return contentId;
        }

        public String getContentName() {
            return contentName;
        }

        public long getModeratorUid() {
            return moderatorUid;
        }

        public String getModeratorName() {
            return moderatorName;
        }

        public String getMessage() {
            return message;
        }

        public int getAction() {
            return action;
        }

        public long getTime() {
            return time;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // After an exact class check, two entries are equal when id and contentType match. The
            // other fields, contentId included, are ignored.
            if (o == null || ModerationLog.class != o.getClass()) return false;

            ModerationLog that = (ModerationLog) o;

            if (contentType != that.contentType) return false;
            return id == that.id;

        }

        @Override
        public int hashCode() {
            // Each long is folded to an int by XORing its halves and mixed in with 31; for example
            // id 3, contentType 2 and contentId 10 give 3, then 95, then 2955.
            int result = (int) (id ^ (id >>> 32));
            result = 31 * result + contentType;
            result = 31 * result + (int) (contentId ^ (contentId >>> 32));
            return result;
        }

        @Override
        public String toString() {
            return "ModerationLog{" +
                    "id=" + id +
                    ", contentType=" + contentType +
                    ", contentId=" + contentId +
                    ", contentName='" + contentName + '\'' +
                    ", uploaderUid=" + uploaderUid +
                    ", moderatorUid=" + moderatorUid +
                    ", moderatorName='" + moderatorName + '\'' +
                    ", message='" + message + '\'' +
                    ", action=" + action +
                    ", time=" + time +
                    '}';
        }
    }

}
