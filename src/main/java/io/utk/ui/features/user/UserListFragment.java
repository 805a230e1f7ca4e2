/*
 * Loads users from one url and shows them in a RecyclerView, page after page. load resets the list
 * and asks for page 1. The scroll listener asks for the page after the last one loaded, but only
 * while no request is running and the end is not reached. loadPage fills the page number into the
 * url when it has the slot, appends the users of a good answer and records the page. It sets
 * lastPage on a 404 code, an empty page or an unpaged url. Errors on page 1 replace the screen and
 * later ones show a snackbar, so the list so far stays.
 */
package io.utk.ui.features.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.marlonlom.utilities.timeago.TimeAgo;
import com.google.android.material.snackbar.Snackbar;
import com.koushikdutta.ion.Ion;

import io.utk.Constants;
import io.utk.android.R;
import io.utk.common.glide.GlideApp;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.RecyclerViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of users: a user's followers (type 5) or followings (7), the likers of an upload (9) or a
 * user search (10). A url that ends in the page slot "%1$d" is loaded page by page (from 1) as the
 * list is scrolled; any other url is one page. A row opens the user's profile.
 */
public class UserListFragment extends BaseFragment {
    private static final String ARG_COLOR = "UserListFragment:color";
    private static final String ARG_TYPE = "UserListFragment:type";
    private static final String ARG_URL = "UserListFragment:url";
    private static final String ARG_STANDALONE = "UserListFragment:standalone";

    private RecyclerView recyclerView;
    private final List<ListedUser> users = new ArrayList<>();
    private final UserAdapter adapter = new UserAdapter();
    /** The last page loaded; 0 before the first. */
    private int page;
    /**
     * True while a request runs, so scrolling does not start a second request for the same page.
     */
    private boolean loading;
    /**
     * Set once no more pages follow; load clears it for a fresh start.
     */
    private boolean lastPage;

    public static UserListFragment newInstance(int color, int type, String url) {
        return newInstance(color, type, url, true);
    }

    /**
     * @param standalone false when the list is a page of a tab host, which keeps the action bar
     */
    public static UserListFragment newInstance(int color, int type, String url, boolean standalone) {
        UserListFragment fragment = new UserListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLOR, color);
        args.putInt(ARG_TYPE, type);
        args.putString(ARG_URL, url);
        args.putBoolean(ARG_STANDALONE, standalone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int actionBarColor() {
        return requireArguments().getInt(ARG_COLOR, DEFAULT_COLOR);
    }

    @Override
    public CharSequence actionBarTitle() {
        switch (requireArguments().getInt(ARG_TYPE)) {
            case 5:
                return getSafeString(R.string.user_list_followers);
            case 7:
                return getSafeString(R.string.user_list_followings);
            case 9:
                return getSafeString(R.string.user_list_likers);
            default:
                return getSafeString(R.string.user_list_search);
        }
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public void initActionBar() {
        // Defaults to true when the flag is missing, so such a list still sets up the action bar.
        if (requireArguments().getBoolean(ARG_STANDALONE, true)) {
            super.initActionBar();
        }
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_user_list, container, false);
        recyclerView = view.findViewById(R.id.layout_user_list_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(inflater.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerViewUtils.DoubleEndlessRecyclerViewScrollListener(
                layoutManager, RecyclerViewUtils.DoubleEndlessRecyclerViewScrollListener.LoadOnScrollDirection.BOTTOM) {
            @Override
            public void onLoadMore(int ignored, int totalItemsCount) {
                if (!loading && !lastPage) {
                    loadPage(page + 1);
                }
            }
        });
        return view;
    }

    @Override
    public void load() {
        setProgressWheelColor(actionBarColor());
        // Cleared and redrawn before the request, so a reload never shows old rows above new ones.
        users.clear();
        adapter.notifyDataSetChanged();
        // Page 0 with lastPage false lets the scroll listener continue from page 1 once it is in.
        page = 0;
        lastPage = false;
        showProgress(true);
        loadPage(1);
    }

    private void loadPage(final int pageToLoad) {
        // A missing url gives an empty string, which has no slot and so is treated as a single
        // page.
        String url = requireArguments().getString(ARG_URL, "");
        // With the slot, e.g. pageToLoad 3, "%1$d" becomes "3"; without it the same url is loaded
        // for any page.
        boolean paged = url.contains("%1$d");
        if (paged) {
            url = String.format(Constants.STRING_FORMAT_LOCALE, url, pageToLoad);
        }
        loading = true;
        Ion.with(requireContext())
                .load(url)
                .asString()
                .setCallback((e, result) -> {
                    // Cleared first, on every outcome, so an error does not stop later pages from
                    // being asked for.
                    loading = false;
                    if (!isLiving()) {
                        return;
                    }
                    if (e != null || TextUtils.isEmpty(result)) {
                        LogUtils.log(UserListFragment.class, "Failed to load users.", e);
                        showLoadError(pageToLoad, e != null ? e.getLocalizedMessage() : getSafeString(R.string.generic_fail));
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(result);
                        // A 404 code means no more users: it ends paging, and on page 1 shows the
                        // empty screen; users already listed stay.
                        if (json.optInt("code") == 404) {
                            lastPage = true;
                            if (pageToLoad == 1) {
                                showEmpty(true);
                            }
                            return;
                        }
                        // A missing success key throws and is handled in the catch below like a
                        // bad answer.
                        if (json.getInt("success") != 1) {
                            showLoadError(pageToLoad, json.optString("message"));
                            return;
                        }
                        JSONArray array = json.getJSONArray("users");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject user = array.getJSONObject(i);
                            // optString gives an empty string for a missing avatarUrl or
                            // last_seen, which the adapter treats as no avatar and no time.
                            users.add(new ListedUser(user.getLong("uid"), user.getString("displayName"),
                                    user.optString("avatarUrl"), user.optString("last_seen")));
                        }
                        // The page only advances on success, so a failed page is asked for again
                        // on the next scroll.
                        page = pageToLoad;
                        // An unpaged url is always its only page; a paged one stops after the
                        // first page that comes back empty.
                        lastPage = !paged || array.length() == 0;
                        adapter.notifyDataSetChanged();
                        showMain(true);
                    } catch (JSONException ex) {
                        LogUtils.log(UserListFragment.class, "Failed to parse users.", ex);
                        showLoadError(pageToLoad, ex.getLocalizedMessage());
                    }
                });
    }

    /**
     * The first page fails with the error screen; a later one only with a note under the list.
     */
    private void showLoadError(int failedPage, String message) {
        if (failedPage == 1) {
            showError(true, message);
        } else {
            // The snackbar is anchored to the list, so the rows loaded so far stay on screen.
            Snackbar.make(recyclerView, message, Snackbar.LENGTH_LONG).show();
        }
    }

    private static class ListedUser {
        final long uid;
        final String displayName;
        final String avatarUrl;
        final String lastSeen;

        ListedUser(long uid, String displayName, String avatarUrl, String lastSeen) {
            this.uid = uid;
            this.displayName = displayName;
            this.avatarUrl = avatarUrl;
            this.lastSeen = lastSeen;
        }
    }

    private class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder> {

        @Override
        public int getItemCount() {
            return users.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ListedUser user = users.get(position);
            holder.tvName.setText(user.displayName);
            // An empty last_seen leaves the line blank; otherwise it is shown as a relative age
            // inside the "last seen" text.
            holder.tvOther.setText(TextUtils.isEmpty(user.lastSeen) ? "" : holder.itemView.getContext().getString(
                    R.string.account_last_seen, TimeAgo.using(NumberUtils.getMillisecondsFromTimestamp(user.lastSeen))));
            // The blank avatar shows while loading and when the avatar is missing or fails.
            GlideApp.with(holder.ivAvatar)
                    .load(user.avatarUrl)
                    .placeholder(R.drawable.ic_blank_avatar)
                    .error(R.drawable.ic_blank_avatar)
                    .centerCrop()
                    .into(holder.ivAvatar);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView ivAvatar;
            final TextView tvName;
            final TextView tvOther;

            ViewHolder(View itemView) {
                super(itemView);
                ivAvatar = itemView.findViewById(R.id.list_item_user_avatar);
                tvName = itemView.findViewById(R.id.list_item_user_name);
                tvOther = itemView.findViewById(R.id.list_item_user_other);
                itemView.setOnClickListener(v -> {
                    // The position can be NO_POSITION while the list is changing, e.g. during a
                    // reload; such taps are ignored.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && isLiving()) {
                        ListedUser user = users.get(position);
                        // The display name is passed so the profile has a title before the account
                        // page has loaded the user.
                        utkActivity.switchFragments(UserContentTabs.newInstance(user.uid, user.displayName),
                                Long.toString(user.uid));
                    }
                });
            }
        }
    }
}
