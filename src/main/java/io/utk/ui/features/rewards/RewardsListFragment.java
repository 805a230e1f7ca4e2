/*
 * Loads an account's diamond balance and rewards from two chained requests and shows them as one
 * flat list. load picks the account through getUser and asks for the rewards received; only when
 * that answer is good does it ask for the rewards available. Both requests go through request,
 * which checks the answer and calls the given Answer only when success is 1. The rows are gathered
 * in a local list and copied into rows, which the adapter reads, only after both answers are in,
 * so a failure leaves the previous list. Row serves both section headers and rewards, and the
 * adapter blanks the amount and time that a header leaves out.
 */
package io.utk.ui.features.rewards;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.marlonlom.utilities.timeago.TimeAgo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import io.utk.Constants;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.user.model.LoggedInUser;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.API;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The diamonds of an account: its balance, the rewards it got (newest first) and the rewards that
 * can be earned.
 */
public class RewardsListFragment extends BaseFragment {
    /**
     * Holds the uid fixed when the fragment is made, so the list keeps to that account even if
     * another becomes active later.
     */
    private static final String ARG_UID = "RewardsListFragment:uid";

    private TextView tvDiamonds;
    /**
     * Shared with RewardAdapter, which reads it directly; it is only changed on the main thread,
     * followed by notifyDataSetChanged.
     */
    private final List<Row> rows = new ArrayList<>();
    private final RewardAdapter adapter = new RewardAdapter();

    /**
     * Lists the rewards of the account that is active in the activity now.
     */
    public static RewardsListFragment newInstance(UTKActivity activity) {
        RewardsListFragment fragment = new RewardsListFragment();
        Bundle args = new Bundle();
        // With no active account the uid is 0; getUser then finds no match and falls back to
        // whatever account is current when the list loads.
        args.putLong(ARG_UID, activity.currentUser == null ? 0 : activity.currentUser.getUid());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int actionBarColor() {
        return DEFAULT_COLOR;
    }

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.rewards_list_title);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        LoggedInUser user = getUser();
        return user == null ? null : user.getName();
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_rewards_list, container, false);
        tvDiamonds = view.findViewById(R.id.layout_rewards_list_tv_diamonds);
        RecyclerView recyclerView = view.findViewById(R.id.layout_rewards_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * The account given to newInstance while it is signed in, else the active one.
     */
    private LoggedInUser getUser() {
        if (utkActivity == null) {
            return null;
        }
        // Missing arguments also give 0, which takes the same fallback path.
        long uid = getArguments() == null ? 0 : getArguments().getLong(ARG_UID);
        if (utkActivity.loggedInUsers != null) {
            for (LoggedInUser user : utkActivity.loggedInUsers) {
                if (user.getUid() == uid) {
                    return user;
                }
            }
        }
        // Used when the saved uid is not among loggedInUsers, so the list may then show a
        // different account than the one it was opened for, or null when none is active.
        return utkActivity.currentUser;
    }

    @Override
    public void load() {
        final LoggedInUser user = getUser();
        if (user == null) {
            showError(true, getSafeString(R.string.rewards_list_login_first));
            return;
        }
        // The progress wheel takes the same colour as the action bar.
        setProgressWheelColor(actionBarColor());
        showProgress(true);
        // The second request starts inside the first answer, so the two run one after the other,
        // and a failure of the first stops before the available rewards are asked for.
        request(API.URL_GET_USER_REWARDS, user, json -> {
            final List<Row> received = new ArrayList<>();
            // A section header: amount 0 and a null time make the adapter leave both columns
            // blank.
            received.add(new Row(getSafeString(R.string.rewards_list_received), 0, null));
            JSONArray rewards = json.getJSONArray("rewards");
            for (int i = 0; i < rewards.length(); i++) {
                JSONObject reward = rewards.getJSONObject(i);
                // optString gives an empty string for a missing time, which the adapter treats
                // like no time.
                received.add(new Row(reward.getString("title"), reward.getInt("amount"), reward.optString("time")));
            }
            // Adds a placeholder row so the received section is never just a header.
            if (rewards.length() == 0) {
                received.add(new Row(getSafeString(R.string.rewards_list_none_yet), 0, null));
            }
            // Formatted now from the first answer, because the second callback only sees the
            // answer to the available rewards.
            final String diamonds = NumberUtils.getHumanReadableCount(json.getInt("diamonds"));
            request(API.URL_GET_USER_REWARDS_AVAILABLE, user, available -> {
                received.add(new Row(getSafeString(R.string.rewards_list_available), 0, null));
                JSONArray list = available.getJSONArray("rewards");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject reward = list.getJSONObject(i);
                    // Available rewards carry a null time, so they show no age.
                    received.add(new Row(reward.getString("title"), reward.getInt("amount"), null));
                }
                // The balance and the rows are only updated here, so a failed second request
                // leaves both as they were before.
                tvDiamonds.setText(getString(R.string.rewards_list_diamonds, diamonds));
                // Cleared and refilled in place because the adapter holds no copy and reads this
                // same list.
                rows.clear();
                rows.addAll(received);
                adapter.notifyDataSetChanged();
                showMain(true);
            });
        });
    }

    /**
     * Lets request hand the parsed answer on, while JSON errors thrown in a handler still reach
     * the catch in request.
     */
    private interface Answer {
        void onAnswer(JSONObject json) throws JSONException;
    }

    /**
     * POSTs the account's id and token to the url (formatted with the uid) and hands a successful
     * answer on; failures show the error screen.
     */
    private void request(String url, LoggedInUser user, final Answer answer) {
        // The uid fills the url's format slot, and the uid and token go as multipart fields, which
        // makes Ion send a POST. Constants.STRING_FORMAT_LOCALE keeps the number's digits the same
        // on every device language.
        Ion.with(requireContext())
                .load(String.format(Constants.STRING_FORMAT_LOCALE, url, user.getUid()))
                .setMultipartParameter("me", Long.toString(user.getUid()))
                .setMultipartParameter("token", user.getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Drops answers that arrive after the fragment is gone, so no view is
                        // touched then.
                        if (!isLiving()) {
                            return;
                        }
                        // An empty body counts as a failure as well as an exception, with the
                        // generic message when there is no exception text.
                        if (e != null || TextUtils.isEmpty(result)) {
                            LogUtils.log(RewardsListFragment.class, "Failed to load rewards.", e);
                            showError(true, e != null ? e.getLocalizedMessage() : getSafeString(R.string.generic_fail));
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(result);
                            // A missing success key throws and lands in the catch below, as does a
                            // missing field read by a handler.
                            if (json.getInt("success") != 1) {
                                showError(true, json.optString("message"));
                                return;
                            }
                            answer.onAnswer(json);
                        } catch (JSONException ex) {
                            LogUtils.log(RewardsListFragment.class, "Failed to parse rewards.", ex);
                            showError(true, ex.getLocalizedMessage());
                        }
                    }
                });
    }

    /**
     * A section title (amount 0, no time) or a reward: received ones have a time, available ones
     * none.
     */
    private static class Row {
        final String title;
        final int amount;
        final String time;

        Row(String title, int amount, String time) {
            this.title = title;
            this.amount = amount;
            this.time = time;
        }
    }

    private class RewardAdapter extends RecyclerView.Adapter<RewardAdapter.ViewHolder> {

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_reward, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Row row = rows.get(position);
            holder.tvTitle.setText(row.title);
            // Amount 0 is how headers are told apart, so a reward with amount 0 also shows no
            // amount.
            holder.tvAmount.setText(row.amount == 0 ? "" : holder.itemView.getContext().getString(R.string.rewards_list_amount, row.amount));
            // The server's timestamp string is turned into milliseconds and shown as a relative
            // age; null or empty times show nothing.
            holder.tvTime.setText(TextUtils.isEmpty(row.time) ? "" : TimeAgo.using(NumberUtils.getMillisecondsFromTimestamp(row.time)));
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvTitle;
            final TextView tvAmount;
            final TextView tvTime;

            ViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.list_item_reward_tv_title);
                tvAmount = itemView.findViewById(R.id.list_item_reward_tv_amount);
                tvTime = itemView.findViewById(R.id.list_item_reward_tv_time);
            }
        }
    }
}
