/*
 * Lets a signed-in user search other users by name, then open a personal conversation with one or
 * view their profile. Each edit of the query field pushes trimmed text into a BehaviorSubject.
 * load() subscribes to it with duplicate filtering and a 500 ms debounce, and each query that gets
 * through calls loadUsers. loadUsers cancels any pending Ion request and sends the query with the
 * user's uid and token. The JSON reply refills userList, which setUpList hands to the adapter,
 * building it on first use; every failure goes through showErrorMessage, which empties the list.
 * The query text survives recreation through the saved-state bundle, with the factory argument as
 * fallback.
 */
package io.utk.ui.features.messaging;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;

import io.utk.android.R;
import io.utk.common.glide.GlideApp;
import io.utk.ui.features.messaging.group.create.CreateGroupFragment;
import io.utk.ui.features.user.UserContentTabs;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

public class NewConversationFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView tvErrorMessage;
    private ImageView ivBackground;
    private EditText etQuery;
    private View viewCreateGroup;
    private NewConversationAdapter adapter;

    private Subscription querySubscription = null;
    /**
     * Holds the latest query, so a subscriber attached later in load() receives the most recent
     * value at once and text set before subscription is not lost.
     */
    private BehaviorSubject<String> querySubject = BehaviorSubject.create();
    /**
     * The pending search, cancelled before a new one starts and in onDestroy so a stale reply is
     * not delivered.
     */
    private Future<String> request = null;

    /**
     * The same List object is passed to the adapter and is cleared and refilled in place by
     * loading and error handling.
     */
    private List<User> userList = new ArrayList<>();

    /**
     * Delegates with an empty query, so init's posted task puts an empty string into the field.
     */
    public static NewConversationFragment newInstance() {
        return newInstance("");
    }

    public static NewConversationFragment newInstance(String initialQuery) {
        NewConversationFragment fragment = new NewConversationFragment();
        Bundle args = new Bundle();
        // This key must match the one read in init and written in onSaveInstanceState; otherwise
        // the initial or restored query is silently dropped.
        args.putString("NewConversationFragment:query", initialQuery);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int actionBarColor() {
        return DEFAULT_COLOR;
    }

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.conversations_new_title);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public void addMenuItems(Menu menu) {
        super.addMenuItems(menu);
        // Hides the inherited search item because this screen has its own query field.
        if (menu != null && itemSearch != null) {
            itemSearch.setEnabled(false);
            itemSearch.setVisible(false);
        }
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.layout_new_conversation, container, false);
        ivBackground = rootView.findViewById(R.id.layout_new_conversation_iv_background);
        progressBar = rootView.findViewById(R.id.layout_new_conversation_progress_bar);
        viewCreateGroup = rootView.findViewById(R.id.layout_new_conversation_group_selector);
        tvErrorMessage = rootView.findViewById(R.id.layout_new_conversation_tv_error);
        recyclerView = rootView.findViewById(R.id.layout_new_conversation_recycler_view);
        etQuery = rootView.findViewById(R.id.layout_new_conversation_et);
        etQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every keystroke; bursts and repeats are filtered downstream in load().
                querySubject.onNext(s.toString().trim());
            }
        });
        etQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the search key. afterTextChanged has already emitted the
                // same trimmed text, so distinctUntilChanged normally drops this repeat.
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    querySubject.onNext(v.getText().toString().trim());
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Runs after the view is attached. setText triggers the TextWatcher, which feeds the
        // initial query into the subject. Saved state wins over arguments, so a recreated screen
        // shows the last typed text rather than the factory value.
        etQuery.post(new Runnable() {
            @Override
            public void run() {
                String initialQuery = "";
                if (savedInstanceState != null && savedInstanceState.containsKey("NewConversationFragment:query")) {
                    initialQuery = savedInstanceState.getString("NewConversationFragment:query", "");
                } else if (getArguments() != null && getArguments().containsKey("NewConversationFragment:query")) {
                    initialQuery = getArguments().getString("NewConversationFragment:query", "");
                }
                etQuery.setText(initialQuery);
                // Puts the cursor after the restored text.
                etQuery.setSelection(initialQuery.length());
                etQuery.setFocusableInTouchMode(true);
                etQuery.requestFocus();
                Helper.showKeyboard(etQuery);
            }
        });
        viewCreateGroup.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the trimmed text under the same key that init reads back.
        outState.putString("NewConversationFragment:query", etQuery.getText().toString().trim());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the debounced pipeline so loadUsers is not called after destruction.
        if (querySubscription != null && !querySubscription.isUnsubscribed()) {
            querySubscription.unsubscribe();
        }
        // Only a request still running is cancelled.
        if (request != null && !request.isDone() && !request.isCancelled()) {
            request.cancel(true);
            request = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == viewCreateGroup.getId()) {
            utkActivity.switchFragments(CreateGroupFragment.newInstance());
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void load() {
        super.load();
        GlideApp.with(this)
                .load(R.drawable.bg_chat_small)
                .centerCrop()
                .into(ivBackground);
        // Without a current user there is no uid or token to send, so no subscription is made. The
        // login message stays, and typing triggers nothing.
        if (utkActivity.currentUser == null) {
            showError(true, getString(R.string.conversations_login_or_register_first));
            return;
        }
        // Typing "a", "al", "ale" within 500 ms yields one call with "ale" once input pauses.
        // Adding a trailing space trims to the same string, which distinctUntilChanged drops. The
        // results are moved back to the main thread because they update views.
        querySubscription = querySubject
                .distinctUntilChanged()
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        loadUsers(s);
                        // The analytics label is the query wrapped in double quotes, e.g. "ale"
                        // becomes "\"ale\"".
                        utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
                                .setCategory("New Conversation")
                                .setAction("Query")
                                .setLabel(String.format("\"%s\"", s))
                                .build());
                    }
                });
    }

    private void loadUsers(String keyword) {
        // Shows the spinner even for queries rejected below; showErrorMessage then hides it again.
        setLoading();
        if (request != null && !request.isDone() && !request.isCancelled()) {
            request.cancel(true);
            request = null;
        }
        // An empty query, or a 51-character one, sends no request; the list is cleared and the
        // help text replaces the results.
        if (TextUtils.isEmpty(keyword) || keyword.length() > 50) {
            userList.clear();
            setUpList();
            showErrorMessage(getSafeString(R.string.conversations_new_enter_username_help));
            return;
        }
        // Sends the query, the user's uid and token as multipart parameters, and reads the reply
        // as a string.
        request = Ion
                .with(getActivity())
                .load(API.URL_USER_MESSAGING_CONVERSATIONS_NEW)
                .setMultipartParameter("query", keyword)
                .setMultipartParameter("me", Long.toString(utkActivity.currentUser.getUid()))
                .setMultipartParameter("token", utkActivity.currentUser.getToken())
                .asString()
                .done((e, s) -> {
                    // The reply can arrive after the fragment has gone, when touching views would
                    // fail.
                    if (!isLiving()) {
                        // Fragment no longer active - return.
                        return;
                    }
                    // A transport error or empty body both end here; the exception text is
                    // appended only when there is one.
                    if (e != null || TextUtils.isEmpty(s)) {
                        // Something went wrong. Show error message and return.
                        LogUtils.log(NewConversationFragment.class, "Failed to query user list.", e);
                        showErrorMessage("Failed to load user list.\n\n" + (e != null ? e.getLocalizedMessage() : ""));
                        return;
                    }
                    try {
                        JSONObject obj = new JSONObject(s);
                        // Both success == 1 and code == 200 are required. A missing field throws
                        // and lands in the catch below.
                        if (obj.getInt("success") == 1 && obj.getInt("code") == 200) {
                            // Success! Add the users to the user list.
                            userList.clear();
                            JSONArray array = obj.getJSONArray("users");
                            // Every entry needs uid, displayName and avatarUrl. One missing field
                            // aborts the loop, and showErrorMessage in the catch then clears the
                            // partly filled list.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject user = array.getJSONObject(i);
                                userList.add(new User(
                                        user.getLong("uid"),
                                        user.getString("displayName"),
                                        user.getString("avatarUrl")
                                ));
                            }
                            // An empty users array reaches setUpList with an empty list, which
                            // shows the empty-body message.
                            setUpList();
                        } else {
                            // Failed.
                            if (obj.getInt("code") == 404) {
                                // This means no user was found.
                                LogUtils.log(NewConversationFragment.class, "No user for query " + keyword + " found.");
                                showErrorMessage(getSafeString(R.string.conversations_new_no_user_found));
                            } else {
                                // Something else went wrong.
                                int code = obj.getInt("code");
                                // If message is absent this throws, and the catch reports a parse
                                // failure instead.
                                String message = obj.getString("message");
                                LogUtils.log(NewConversationFragment.class, "Server returned error. Code: " + code + ", Message: " + message);
                                showErrorMessage("Failed to load users.\n\n" + obj.getString("message"));
                            }
                        }
                    } catch (Exception ex) {
                        // Something failed during parsing the server response. Show error message.
                        LogUtils.log(NewConversationFragment.class, "Failed to query user list.", ex);
                        showErrorMessage("Failed to parse server response.\n\n" + ex.getLocalizedMessage());
                    }
                });
    }

    /**
     * Syncs visibility with the list contents, then either updates the existing adapter or builds
     * and attaches one on the first call.
     */
    private void setUpList() {
        if (!isLiving()) {
            // Return when fragment no longer instantiated.
            return;
        }
        hideLoading();
        if (userList.isEmpty()) {
            showErrorMessage(getSafeString(R.string.failure_empty_body));
        } else {
            hideErrorMessage();
        }
        // After the first setup the RecyclerView's adapter and the field are the same object, so
        // reuse just swaps the data and scrolls back to the top.
        if (recyclerView.getAdapter() != null) {
            adapter.setUserList(userList);
            recyclerView.scrollToPosition(0);
            return;
        }
        adapter = new NewConversationAdapter(userList);
        adapter.setOnItemClickListener(new NewConversationAdapter.UserClickListener() {
            @Override
            public void onUserClick(User user) {
                userClick(user);
            }

            @Override
            public void onAvatarClick(User user) {
                avatarClick(user);
            }
        });
        // The layout manager and fixed-size flag are set only once, together with the first
        // adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    private void userClick(User user) {
        // Opens a personal message list for the tapped user, passing the uid as a string alongside
        // the fragment.
        utkActivity.switchFragments(MessageListFragment.newPersonalInstance(user.getUid(), user.getDisplayName()), Long.toString(user.getUid()));
        utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
                .setCategory("New Conversation")
                .setAction("Click")
                .setLabel("User")
                .build());
    }

    private void avatarClick(User user) {
        // Opens the tapped user's content tabs instead of a conversation, with the same uid
        // string.
        utkActivity.switchFragments(UserContentTabs.newInstance(user.getUid(), user.getDisplayName()), Long.toString(user.getUid()));
        utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
                .setCategory("New Conversation")
                .setAction("Click")
                .setLabel("Avatar")
                .build());
    }

    /**
     * Writes the searching text into the message view without changing its visibility, so it is
     * seen only if that view is already visible.
     */
    private void setLoading() {
        progressBar.setVisibility(View.VISIBLE);
        tvErrorMessage.setText(R.string.generic_searching);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Empties the list and adapter as well, so an error never sits beside stale rows. The adapter
     * is null until the first setUpList.
     */
    private void showErrorMessage(String error) {
        hideLoading();
        tvErrorMessage.setVisibility(View.VISIBLE);
        tvErrorMessage.setText(error);
        recyclerView.setVisibility(View.GONE);
        userList.clear();
        if (adapter != null) {
            adapter.setUserList(userList);
        }
    }

    /**
     * Uses INVISIBLE so the message view keeps its layout space while the results show.
     */
    private void hideErrorMessage() {
        tvErrorMessage.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Value holder built from one server JSON entry; its fields are private with no setters, so it
     * does not change after construction.
     */
    public static class User {
        private long uid;
        private String displayName;
        private String avatarUrl;

        public User(long uid,
                    String displayName,
                    String avatarUrl) {
            this.uid = uid;
            this.displayName = displayName;
            this.avatarUrl = avatarUrl;
        }

        public long getUid() {
            return uid;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }
    }
}
