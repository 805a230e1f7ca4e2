/*
 * Shows one personal or group chat. Cached messages come from the activity's Realm, pages are
 * fetched from the server with Ion, and text or image messages are sent from the input bar. load
 * fetches page 1, and a ChatParserTransaction writes each response to Realm. setUpList gives the
 * adapter the live results from getMessages, so the list shows the database rather than the
 * response. recipientUid, recipientName and conversationType are set by the factories, saved and
 * restored with instance state, and key every query and request. A picked wallpaper is written to
 * one shared file, which is shown behind the list.
 */
package io.utk.ui.features.messaging;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.snackbar.Snackbar;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.squareup.picasso.Picasso;

import hugo.weaving.DebugLog;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;
import io.utk.Constants;
import io.utk.android.R;
import io.utk.common.ExtensionFunctionsKt;
import io.utk.common.glide.GlideApp;
import io.utk.common.glide.GlideFileTarget;
import io.utk.common.showcase.ShowcaseOverlay;
import io.utk.ui.features.messaging.group.info.GroupInfoFragment;
import io.utk.ui.features.messaging.model.Conversation;
import io.utk.ui.features.messaging.model.GroupConversation;
import io.utk.ui.features.messaging.model.ImageMessageData;
import io.utk.ui.features.messaging.model.Message;
import io.utk.ui.features.messaging.model.MessageType;
import io.utk.ui.features.messaging.model.PersonalConversation;
import io.utk.ui.features.messaging.model.RealmConversation;
import io.utk.ui.features.messaging.model.UnsupportedConversationTypeException;
import io.utk.ui.features.user.UserContentTabs;
import io.utk.ui.features.user.model.LoggedInUser;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.ImageUtils;
import io.utk.util.LogUtils;
import io.utk.util.ProgressDialogUtils;
import io.utk.util.RecyclerViewUtils;
import io.utk.util.ViewUtils;
import io.utk.widget.LocalImageDownloaderView;
import io.utk.widget.PhotoViewDialog;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MessagesAdapter.MessageClickListener so the adapter can report taps, long presses,
 * avatar clicks and image clicks back here. setUpList registers this fragment as that listener.
 */
public class MessageListFragment extends BaseFragment
        implements MessagesAdapter.MessageClickListener {

    /**
     * One file for all conversations and both chat types, because it is static and not keyed by
     * recipient. loadWallpaper reads it and onWallpaperImagePicked overwrites it. Its
     * last-modified time serves as the Glide cache signature.
     */
    private static final File WALLPAPER_FILE =
            new File(Environment.getExternalStorageDirectory(), "UTK/images/wallpaper.jpg");
    /**
     * Request codes passed to showImagePicker and matched in onActivityResult to tell a message
     * image from a wallpaper image, so the two must differ.
     */
    private static final int REQUEST_PICK_IMAGE = 803;
    private static final int REQUEST_PICK_WALLPAPER_IMAGE = 804;

    /**
     * Holds the other user's id for personal chats and the group id for group chats. The
     * factories, the saved state and onViewCreated all write it, and every query and request uses
     * it.
     */
    private long recipientUid;
    private String recipientName;
    /**
     * Holds the int from Conversation.Type.getType() and is compared against PERSONAL and GROUP
     * throughout. Any other value makes loadMessages show an error and queryMessages return null.
     */
    private int conversationType;
    private RecyclerView recyclerView;
    private MessagesAdapter adapter;
    private ImageButton btnSend;
    private ImageButton btnImage;
    private EditText etMessage;
    private ImageView ivBackgroundMessage;
    private SwipyRefreshLayout swipeRefreshLayout;
    /**
     * Stays null until onViewCreated finds a stored conversation for this user, type and
     * recipient. It may stay null when nothing has been exchanged yet. The title, subtitle and
     * saved name all fall back when it is null.
     */
    private RealmConversation conversation;

    /**
     * Created lazily, and only once, by getMessages. It is kept so that the change listeners
     * attached there can be removed in onDestroy.
     */
    private RealmResults<Message> messages;
    /**
     * Cached result of actionBarTitle, so the title is computed only once it can be found.
     */
    private CharSequence toolbarTitle;
    /**
     * Shows the empty-chat background image whenever the message results become empty and hides it
     * otherwise. getMessages registers it and also calls it once directly, so the first state is
     * right before any change arrives.
     */
    private RealmChangeListener<RealmResults<Message>> showEmptyLayoutListener = new RealmChangeListener<RealmResults<Message>>() {
        @Override
        @DebugLog
        public void onChange(RealmResults<Message> element) {
            if (element.isEmpty()) {
                ivBackgroundMessage.setVisibility(View.VISIBLE);
            } else {
                ivBackgroundMessage.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Page length reported by the server, updated from each response's page_size; the old value is
     * kept when that field is absent. onLoadMore uses it to turn an item count into a page number.
     */
    private int pageSize = 50;

    /**
     * Dispatches on the runtime subclass. A personal conversation supplies the recipient's id and
     * name, and a group supplies its own id and name in the same fields. Any other subclass throws
     * UnsupportedConversationTypeException naming the class.
     */
    public static MessageListFragment newInstance(Conversation conversation) {
        if (conversation instanceof PersonalConversation) {
            PersonalConversation personalConversation = (PersonalConversation) conversation;
            return MessageListFragment.newPersonalInstance(
                    personalConversation.getRecipientUid(), personalConversation.getRecipientName());
        } else if (conversation instanceof GroupConversation) {
            GroupConversation groupConversation = (GroupConversation) conversation;
            return MessageListFragment.newGroupInstance(groupConversation.getId(), groupConversation.getName());
        }

        throw new UnsupportedConversationTypeException(String.format(
                "Conversations of type %1$s are not supported.",
                conversation.getClass().getSimpleName()));
    }

    public static MessageListFragment newPersonalInstance(long recipientUid, String recipientName) {
        return MessageListFragment.newInstance(recipientUid, recipientName, Conversation.Type.PERSONAL);
    }

    public static MessageListFragment newGroupInstance(long groupId, String groupName) {
        return MessageListFragment.newInstance(groupId, groupName, Conversation.Type.GROUP);
    }

    /**
     * Sets the fields directly on the instance instead of through an arguments bundle. That is why
     * onSaveInstanceState and onCreate must carry them across recreation.
     */
    public static MessageListFragment newInstance(long recipientUid, String recipientName,
                                                  Conversation.Type conversationType) {
        MessageListFragment instance = new MessageListFragment();
        instance.recipientUid = recipientUid;
        instance.recipientName = recipientName;
        instance.conversationType = conversationType.getType();

        return instance;
    }

    /**
     * Prefers the name passed in, then the stored conversation's name, and caches the result in
     * toolbarTitle. When both are missing it returns null without caching, so a later call can
     * still pick up a conversation found by onViewCreated.
     */
    @Override
    public CharSequence actionBarTitle() {
        if (this.toolbarTitle == null) {
            if (!TextUtils.isEmpty(this.recipientName)) {
                this.toolbarTitle = this.recipientName;
            } else if (this.conversation != null) {
                this.toolbarTitle = this.conversation.getRecipientName();
            } else {
                LogUtils.log(MessageListFragment.class, "RecipientName and conversation are null.");
                return null;
            }
        }

        return this.toolbarTitle;
    }

    /**
     * Only groups with a loaded conversation get a subtitle, made of the joined participant names.
     * Personal chats, and groups not yet stored, return null.
     */
    @Override
    public CharSequence actionBarSubTitle() {
        if (this.conversationType == Conversation.Type.GROUP.getType() && this.conversation != null) {
            return RealmConversationUtils.joinGroupParticipantNames(this.conversation);
        }

        return null;
    }

    /**
     * Opens the user's content tabs for a personal chat or the group info screen for a group, each
     * tagged with the id as text. It returns false for any other type so the caller can handle the
     * click.
     */
    @Override
    public boolean onTitleClick() {
        if (this.conversationType == Conversation.Type.PERSONAL.getType()) {
            this.utkActivity.switchFragments(UserContentTabs.newInstance(this.recipientUid, this.recipientName),
                    Long.toString(this.recipientUid));

            return true;
        } else if (this.conversationType == Conversation.Type.GROUP.getType()) {
            this.utkActivity.switchFragments(GroupInfoFragment.newInstance(this.recipientUid, this.recipientName),
                    Long.toString(this.recipientUid));

            return true;
        }

        return false;
    }

    /**
     * Runs the base items first, then stops if the fragment is no longer living or no menu was
     * given.
     */
    @Override
    public void addMenuItems(Menu menu) {
        super.addMenuItems(menu);

        if (!isLiving() || menu == null) {
            return;
        }

        // The base class's search, notifications and add-content items are disabled and hidden
        // inside a chat.
        if (this.itemSearch != null) {
            this.itemSearch.setEnabled(false);
            this.itemSearch.setVisible(false);
        }

        if (this.itemNotifications != null) {
            this.itemNotifications.setEnabled(false);
            this.itemNotifications.setVisible(false);
        }

        if (this.itemAddContent != null) {
            this.itemAddContent.setEnabled(false);
            this.itemAddContent.setVisible(false);
        }

        // Each item is added only when findItem does not already find it, so repeated calls do not
        // duplicate entries. Order values 10, 20 and 30 put group info first, then view account,
        // then wallpaper. Flags of 0 keep the last two in the overflow menu.
        if (this.conversationType == Conversation.Type.PERSONAL.getType()) {
            if (menu.findItem(R.id.menu_view_account) == null) {
                MenuItem itemViewAccount = menu.add(Menu.NONE, R.id.menu_view_account, 20,
                        R.string.conversations_chat_menu_view_account);
                itemViewAccount.setShowAsActionFlags(0);
            }

            if (menu.findItem(R.id.menu_change_wallpaper) == null) {
                MenuItem itemChangeWallpaper = menu.add(Menu.NONE, R.id.menu_change_wallpaper, 30,
                        R.string.conversations_chat_menu_change_wallpaper);
                itemChangeWallpaper.setShowAsActionFlags(0);
            }
        } else if (this.conversationType == Conversation.Type.GROUP.getType()) {
            MenuItem groupInfoItem = null;

            if (menu.findItem(R.id.menu_conversation_info) == null) {
                // Only the group info item gets an icon, and only it may show in the action bar
                // when there is room.
                groupInfoItem = menu.add(Menu.NONE, R.id.menu_conversation_info, 10,
                        R.string.conversations_chat_menu_group_info)
                        .setIcon(ExtensionFunctionsKt.getVectorDrawableCompat(requireContext(),
                        R.drawable.ic_information_outline));
                groupInfoItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }

            if (menu.findItem(R.id.menu_change_wallpaper) == null) {
                MenuItem itemChangeWallpaper = menu.add(Menu.NONE, R.id.menu_change_wallpaper, 30,
                        R.string.conversations_chat_menu_change_wallpaper);
                itemChangeWallpaper.setShowAsActionFlags(0);
            }
        }
    }

    /**
     * Change wallpaper opens the picker with the wallpaper request code. View account and group
     * info open the same screens as onTitleClick. Unhandled ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.menu_change_wallpaper) {
            showImagePicker(REQUEST_PICK_WALLPAPER_IMAGE);
            return true;
        } else if (itemId == R.id.menu_view_account) {
            this.utkActivity.switchFragments(UserContentTabs.newInstance(this.recipientUid, this.recipientName),
                    Long.toString(this.recipientUid));

            return true;
        } else if (itemId == R.id.menu_conversation_info) {
            this.utkActivity.switchFragments(GroupInfoFragment.newInstance(this.recipientUid, this.recipientName),
                    Long.toString(this.recipientUid));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean needsInternet() {
        return false;
    }

    @Override
    public int actionBarColor() {
        return DEFAULT_COLOR;
    }

    /**
     * Restores the three identity fields only when all three keys written by onSaveInstanceState
     * are present. A fresh start with no saved state keeps the values the factory set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            return;
        }

        if (     savedInstanceState.containsKey("MessageListFragment:recipientUid")
              && savedInstanceState.containsKey("MessageListFragment:recipientName")
              && savedInstanceState.containsKey("MessageListFragment:conversationType")) {

            this.recipientUid = savedInstanceState.getLong("MessageListFragment:recipientUid");
            this.recipientName = savedInstanceState.getString("MessageListFragment:recipientName");
            this.conversationType = savedInstanceState.getInt("MessageListFragment:conversationType");
        }
    }

    /**
     * Inflates the chat layout and wires the input bar. The keyboard's send action acts like the
     * send button, and pulling the refresh layout in either direction calls load. No messages are
     * queried here; that happens in load and onViewCreated.
     */
    @Override
    public View init(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_messaging, container, false);

        this.ivBackgroundMessage = v.findViewById(R.id.layout_messaging_iv_background_message);
        this.swipeRefreshLayout = v.findViewById(R.id.layout_messaging_swipe_refresh);
        this.recyclerView = v.findViewById(R.id.layout_messaging_recycler_view);
        this.etMessage = v.findViewById(R.id.layout_messaging_et_message);
        this.btnSend = v.findViewById(R.id.layout_messaging_btn_send);
        this.btnImage = v.findViewById(R.id.layout_messaging_btn_image);
        btnSend.setOnClickListener(this);
        btnImage.setOnClickListener(this);
        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // The image button shows only while the field is empty and a user is logged in.
                // For example, typing one character hides it, and clearing the field shows it
                // again unless currentUser is null.
                if (s.length() != 0 || utkActivity.currentUser == null) {
                    btnImage.setVisibility(View.GONE);
                } else {
                    btnImage.setVisibility(View.VISIBLE);
                }
            }
        });

        etMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_SEND is consumed. Other actions return false so the default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    onClick(btnSend);
                    return true;
                }

                return false;
            }
        });

        // Layout transitions on the button's parent animate the image button appearing and
        // disappearing.
        if (Constants.ENABLE_ANIMATIONS) {
            ViewUtils.enableLayoutTransitions((ViewGroup) btnImage.getParent());
        }

        SwipyRefreshLayout swipeRefreshLayout = this.swipeRefreshLayout;
        ViewUtils.initSwipyRefreshLayoutColors(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh (SwipyRefreshLayoutDirection direction) {
                load();
            }
        });

        // A missing or closed Realm is reported through a posted runnable, which runs only after
        // init has returned the view.
        if (this.utkActivity.realm == null || this.utkActivity.realm.isClosed()) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    showError(true, "Failed to load database. Please contact support@app.example with your device model.");
                }
            });

            LogUtils.log(MessageListFragment.class, "Failed to load realm");
        }

        return v;
    }

    /**
     * Loads the wallpaper, restores unsent input, and looks up the stored conversation for this
     * chat.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadWallpaper();

        if (savedInstanceState != null
                && savedInstanceState.containsKey("MessageListFragment:currentMessageInput")) {

            final String lastInputText = savedInstanceState.getString("MessageListFragment:currentMessageInput", "");
            // Restoring the text is posted to run later, so isLiving is checked again because the
            // fragment may be gone by then. The cursor is placed at the end of the restored text.
            this.etMessage.post(new Runnable() {
                @Override
                public void run() {
                    if (!isLiving()) {
                        return;
                    }

                    etMessage.setText(lastInputText);
                    etMessage.setSelection(lastInputText.length());
                }
            });
        }

        if (this.utkActivity.realm != null && this.utkActivity.currentUser != null) {
            // Matches the logged-in user as meUid, plus the conversation type and recipient id.
            // When a row is found, its stored id and name replace the ones passed in, so later
            // requests and the saved state use the database's values.
            this.conversation = this.utkActivity.realm.where(RealmConversation.class)
                    .equalTo("meUid", this.utkActivity.currentUser.getUid()).and()
                    .equalTo("type", this.conversationType).and()
                    .equalTo("recipientUid", this.recipientUid).findFirst();

            if (this.conversation == null) {
                LogUtils.log(MessageListFragment.class, "No messages exchanged with this user yet.");
            } else {
                this.recipientUid = this.conversation.getRecipientUid();
                this.recipientName = this.conversation.getRecipientName();
            }
        } else {
            LogUtils.log(MessageListFragment.class, "Can't load conversation because currentUser == null");
        }
    }

    /**
     * Writes the keys read back by onCreate and onViewCreated. The name comes from the stored
     * conversation when one was loaded. The unsent input is saved as an empty string when the text
     * field was never created.
     */
    @Override
    public void onSaveInstanceState(Bundle oldState) {
        super.onSaveInstanceState(oldState);

        oldState.putLong("MessageListFragment:recipientUid", this.recipientUid);
        oldState.putString("MessageListFragment:recipientName",
                this.conversation == null ? this.recipientName : this.conversation.getRecipientName());
        oldState.putInt("MessageListFragment:conversationType", this.conversationType);
        oldState.putString("MessageListFragment:currentMessageInput",
                this.etMessage == null ? "" : this.etMessage.getText().toString());
    }

    /**
     * Removes every change listener from the cached results, both the empty-state one and the
     * scroll-to-end one, but only while the results are still valid. It then cancels pending local
     * image downloads.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getMessages() != null && getMessages().isValid()) {
            getMessages().removeAllChangeListeners();
        }

        LocalImageDownloaderView.cancelAll();
    }

    @Override
    public void onPrimaryUserChanged(LoggedInUser newUser) {
        if (!isLiving()) {
            return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (!isLiving()) {
            return;
        }

        // The picker returns the chosen path in the single_path extra. Results that are not
        // RESULT_OK, or that lack the extra, are ignored; otherwise the request code decides
        // between a message image and a wallpaper.
        if (resultCode == Activity.RESULT_OK && data.hasExtra("single_path")) {
            String imagePath = data.getStringExtra("single_path");

            switch (requestCode) {
                case REQUEST_PICK_IMAGE:
                    onImagePicked(imagePath);
                    break;
                case REQUEST_PICK_WALLPAPER_IMAGE:
                    onWallpaperImagePicked(imagePath);
                    break;
                default:
                    LogUtils.log(MessageListFragment.class, "Unknown requestCode in onActivityResult");
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // For the image button, users with rank 2 or higher get the picker and all others get a
        // dialog saying their rank is too low. The send button sends the text field's content as a
        // text message.
        if (v.getId() == this.btnImage.getId()) {
            // Hide the keyboard in case it is currently in a manually toggled state
            Helper.hideKeyboard(getActivity());

            if (this.utkActivity.currentUser.getRank() >= 2) {
                showImagePicker(REQUEST_PICK_IMAGE);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.conversations_chat_error_image_rank_too_low);
                builder.show();
            }
        } else if (v.getId() == this.btnSend.getId()) {
            // Hide the keyboard manually in case it is currently in a manually toggled state
            Helper.hideKeyboard(getActivity());
            send(MessageType.TEXT, null);
        }
    }

    /**
     * Refreshes the chat from the server. It stops with showError when no user is logged in or
     * when the application's API_STATUS is 2 or higher. An empty cache calls showProgress, while a
     * filled cache keeps the cached messages visible under the refresh spinner. In both cases the
     * list is set up and page 1 is fetched.
     */
    @Override
    public void load() {
        if (!isLiving()) {
            return;
        }

        LoggedInUser currentUser = this.utkActivity.currentUser;

        if (currentUser == null) {
            showError(true, getString(R.string.conversations_login_or_register_first));
            return;
        }

        String username = currentUser.getName();

        if (this.utkActivity.utkApplication.API_STATUS >= 2) {
            showError(true, getString(R.string.failure_heavy_load_body));
            return;
        }

        if (getMessages().isEmpty()) {
            LogUtils.logv(MessageListFragment.class, "No messages in cache loading initial message loading.");
            setUpList();
            showProgress(true);
        } else {
            swipeRefreshLayout.setRefreshing(true);
            // Message cache already exists, just show it.
            setUpList();
        }

        // Always fetches page 1 here. In loadMessages that clears the cache before the new page is
        // stored, and later pages come only from the scroll listener in setUpList.
        loadMessages(1);
    }

    /**
     * Fetches one page of messages for this conversation and stores it in Realm. Personal chats
     * post the friend id and groups post the groupId, each to its own endpoint, and both add page,
     * me and token. The list is not filled from the response itself. The transaction writes to
     * Realm, and the success function reruns setUpList and stops the spinner.
     */
    private void loadMessages(final int page) {
        LogUtils.log(MessageListFragment.class, "Loading page " + page);

        Builders.Any.M request;

        if (this.conversationType == Conversation.Type.PERSONAL.getType()) {
            request = Ion.with(getActivity())
                    .load(API.URL_USER_MESSAGING_GET)
                    .setMultipartParameter("friend", Long.toString(this.recipientUid));
        } else if (this.conversationType == Conversation.Type.GROUP.getType()) {
            request = Ion.with(getActivity())
                    .load(API.URL_MESSAGING_GROUP_GET)
                    .setMultipartParameter("groupId", Long.toString(this.recipientUid));
        } else {
            LogUtils.log(MessageListFragment.class, "Can't handle conversation type " + this.conversationType);
            showError(true, getString(R.string.conversations_error_unsupported_type_long));
            return;
        }

        request.setMultipartParameter("page", Integer.toString(page))
                .setMultipartParameter("me", Long.toString(this.utkActivity.currentUser.getUid()))
                .setMultipartParameter("token", this.utkActivity.currentUser.getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @DebugLog
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (!isLiving()) {
                            return;
                        }

                        // The failure paths below share one rule. With no cached messages,
                        // showError takes the screen; otherwise a snackbar appears and the cached
                        // list stays visible. The spinner is stopped in each case.
                        if (e == null && !TextUtils.isEmpty(result)) {
                            try {
                                JSONObject json = new JSONObject(result);

                                // page_size is read before the success check, so even a response
                                // that is not parsed can update pageSize.
                                pageSize = json.optInt("page_size", pageSize);
                                // Only success 1 together with code 200 is parsed. Any other
                                // response is treated as having no messages: the spinner stops and
                                // no error is shown.
                                if (json.getInt("success") == 1 && json.getInt("code") == 200) {
                                    utkActivity.realm.executeTransactionAsync(
                                            new ChatParserTransaction(utkActivity.currentUser.getUid(),
                                                    utkActivity.currentUser.getName(),
                                                    json,
                                                    new Function1<Realm, Unit>() {
                                                        @Override
                                                        public Unit invoke(Realm realm) {
                                                            // For page 1, this chat's cached messages are
                                                            // deleted through the Realm this function receives.
                                                            // A fresh first page therefore replaces the cache
                                                            // instead of merging with stale entries, while later
                                                            // pages add to it.
                                                            if (page == 1) {
                                                                clearCachedMessages(realm);
                                                                return null;
                                                            }

                                                            return null;
                                                        }
                                                    },
                                                    new Function0<Unit>() {
                                                        @Override
                                                        public Unit invoke() {
                                                            // Posted through a view, so the list and spinner are
                                                            // updated on the UI thread. setUpList can be
                                                            // repeated because it builds the adapter and
                                                            // listeners only once.
                                                            swipeRefreshLayout.post(
                                                                    new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            setUpList();
                                                                            swipeRefreshLayout
                                                                                    .setRefreshing(false);
                                                                        }
                                                                    });

                                                            return null;
                                                        }
                                                    },
                                                    new Function1<Throwable, Unit>() {
                                                        @Override
                                                        public Unit invoke(final Throwable throwable) {
                                                            LogUtils.log(MessageListFragment.class,
                                                                    "Failed to parse message list.",
                                                                    throwable);

                                                            // The error function also posts to a view. A parse
                                                            // failure on an empty cache shows the throwable's
                                                            // message through showError; otherwise it shows the
                                                            // generic load snackbar.
                                                            recyclerView.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (getMessages().isEmpty()) {
                                                                        showError(true,
                                                                                throwable.getLocalizedMessage());
                                                                        return;
                                                                    }

                                                                    Snackbar.make(recyclerView,
                                                                            R.string.conversations_chat_error_load_generic,
                                                                            Snackbar.LENGTH_LONG)
                                                                            .show();
                                                                }
                                                            });

                                                            return null;
                                                        }
                                                    }));
                                } else {
                                    LogUtils.log(MessageListFragment.class, "No messages found");
                                    swipeRefreshLayout.setRefreshing(false);
                                }

                                showMain(true);
                            } catch (JSONException ex) {
                                LogUtils.log(MessageListFragment.class, "Failed to get message list.",
                                        ex);
                                if (getMessages() != null && getMessages().isEmpty()) {
                                    showError(true, ex.getLocalizedMessage());
                                } else {
                                    Snackbar.make(recyclerView,
                                            R.string.conversations_chat_error_load_generic,
                                            Snackbar.LENGTH_LONG).show();
                                }
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        } else {
                            LogUtils.log(MessageListFragment.class, "Failed to get message list.", e);
                            if (getMessages() != null && getMessages().isEmpty()) {
                                showError(true, (e != null) ? e.getMessage() : "No Error Message.");
                            } else {
                                Snackbar.make(recyclerView, R.string.conversations_chat_error_load_generic,
                                        Snackbar.LENGTH_LONG).show();
                            }
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    /**
     * Can run many times. The adapter is built once over the live results from getMessages. The
     * layout manager, scroll listener and showcase are attached only while the RecyclerView has no
     * adapter, so listeners do not pile up. stackFromEnd opens the list at the bottom, which holds
     * the newest messages because queryMessages sorts by time ascending.
     */
    @DebugLog
    private void setUpList() {
        if (!isLiving()) {
            return;
        }

        showMain(true);

        if (this.adapter == null) {
            this.adapter = new MessagesAdapter(this.utkActivity.currentUser.getUid(), getMessages());
            this.adapter.setOnItemClickListener(this);
        }

        if (this.recyclerView.getAdapter() == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setStackFromEnd(true);
            this.recyclerView.setLayoutManager(layoutManager);
            this.recyclerView.setHasFixedSize(false);
            this.recyclerView.setAdapter(this.adapter);
            this.recyclerView.addOnScrollListener(new RecyclerViewUtils.DoubleEndlessRecyclerViewScrollListener(
                    layoutManager, RecyclerViewUtils.DoubleEndlessRecyclerViewScrollListener.LoadOnScrollDirection.TOP) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // Turns the number of loaded items into the next page to fetch. With pageSize
                    // 50, 100 items divide evenly, giving page 100/50 + 1 = 3. 120 items give
                    // ceil(2.4) = 3, fetching the partly loaded page 3 again. 30 items give
                    // ceil(0.6) = 1.
                    int pageToLoad = totalItemsCount % pageSize == 0
                            ? totalItemsCount / pageSize + 1
                            : (int) Math.ceil((float) totalItemsCount / pageSize);
                    loadMessages(pageToLoad);
                }
            });

            // Runs only on the first list setup, pointing the user at the send and image buttons.
            showShowcaseOverlay();
        }
    }

    /**
     * Sends one message to the receiver, with receiverType set to the conversation type. A TEXT
     * message takes the trimmed text field, which must be non-empty and pass Helper.checkLength
     * with bounds 1 and 512. An IMAGE message needs a readable, non-empty file, posted as the
     * image part with the text Image. Validation failures set an error on the text field and
     * return before the progress dialog is shown.
     */
    private void send(MessageType messageType, File imageFile) {
        if (!isLiving()) {
            return;
        }

        final ProgressDialog progressDialog =
                ProgressDialogUtils.make(getActivity(), R.string.conversations_chat_sending_progress);

        Builders.Any.M request = Ion.with(getActivity())
                .load(API.URL_USER_MESSAGING_ADD)
                .uploadProgressDialog(progressDialog)
                .setMultipartParameter("receiver", Long.toString(this.recipientUid))
                .setMultipartParameter("receiverType", Integer.toString(this.conversationType))
                .setMultipartParameter("me", Long.toString(this.utkActivity.currentUser.getUid()))
                .setMultipartParameter("token", this.utkActivity.currentUser.getToken());

        if (messageType == MessageType.TEXT) {
            String message = this.etMessage.getText().toString().trim();

            if (TextUtils.isEmpty(message)) {
                this.etMessage.setError(getString(R.string.conversations_chat_error_no_message));
                return;
            }

            if (!Helper.checkLength(message, 1, 512)) {
                this.etMessage.setError(getString(R.string.conversations_chat_error_message_too_long));
                return;
            }

            request.setMultipartParameter("message", message);
            // Text uploads use an indeterminate dialog. Image uploads below use a determinate one
            // that starts at 0 and is driven by uploadProgressDialog.
            progressDialog.setIndeterminate(true);
        } else if (messageType == MessageType.IMAGE) {
            if (imageFile == null || !imageFile.isFile() || !imageFile.canRead() || imageFile.length() == 0) {
                LogUtils.log(MessageListFragment.class, "Invalid image file supplied to send function ("
                        + imageFile + ")");
                this.etMessage.setError("Invalid image file");
                return;
            }

            request.setMultipartParameter("message", "Image")
                    .setMultipartFile("image", imageFile);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(0);
        }

        progressDialog.show();
        request.asString().setCallback(new FutureCallback<String>() {
            @DebugLog
            @Override
            public void onCompleted(Exception e, String result) {
                if (!isLiving()) {
                    return;
                }

                // The dialog is cancelled before the response is examined, so it closes whether
                // the send succeeded or failed.
                ProgressDialogUtils.cancel(progressDialog);

                if ((e == null) && (!TextUtils.isEmpty(result))) {
                    try {
                        JSONObject json = new JSONObject(result);

                        // Only success 1 together with code 201 counts as sent. The input is then
                        // cleared and load fetches page 1 again, which replaces the cache and
                        // brings in the sent message. Any other response shows the server's
                        // message and code in an alert.
                        if ((json.getInt("success") == 1) && (json.getInt("code") == 201)) {
                            Snackbar.make(swipeRefreshLayout, R.string.conversations_chat_sending_success,
                                    Snackbar.LENGTH_SHORT).show();
                            etMessage.setText("");
                            load();
                        } else {
                            Helper.showErrorAlert(getActivity(), json.getString("message")
                                    + "\n\nCode: " + json.getString("code"));
                        }
                    } catch (JSONException ex) {
                        LogUtils.log(MessageListFragment.class, getString(R.string.conversations_chat_sending_error), ex);
                        Helper.showErrorAlert(getActivity(), ex.getLocalizedMessage(), ex, true);
                    }
                } else {
                    LogUtils.log(MessageListFragment.class, getString(R.string.conversations_chat_sending_error), e);
                    Helper.showErrorAlert(getActivity(), (e != null) ? e.getMessage() : "No Error Message.", e, true);
                }
            }
        });
    }

    /**
     * Only image messages react to a tap. Their image data is parsed from the message and opened
     * as in onImageClick.
     */
    @Override
    public void onMessageClick(Message message) {
        if (message.getType() == MessageType.IMAGE) {
            ImageMessageData imageMessageData = ImageMessageData.fromJson(message);
            onImageClick(message, imageMessageData);
        }
    }

    /**
     * A long press opens the message context menu for that message, provided the fragment is still
     * living.
     */
    @Override
    public void onMessageLongClick(Message message) {
        if (!isLiving()) {
            return;
        }

        MessageContextMenu.show(getActivity(), message);
    }

    @Override
    public void onAvatarClick(Message message) {
        this.utkActivity.switchFragments(UserContentTabs.newInstance(message.getSenderUid(), message.getSenderName()),
                Long.toString(message.getSenderUid()));
    }

    @Override
    public void onImageClick(Message message, ImageMessageData imageMessageData) {
        // A downloaded image opens from its local file path; otherwise it opens from the image
        // URL.
        if (MessageListUtilities.isImageDownloaded(message)) {
            new PhotoViewDialog(this.utkActivity, MessageListUtilities.getImageFilePath(message)).show();
        } else {
            new PhotoViewDialog(this.utkActivity, imageMessageData.getUrl()).show();
        }
    }

    /**
     * Highlights the send button and the image button, each with its own title and subtitle
     * string.
     */
    private void showShowcaseOverlay() {
        ShowcaseOverlay.show(this,
                new ShowcaseOverlay.ShowcaseTarget(
                        1,
                        this.btnSend,
                        getString(R.string.showcase_chat_send_message_title),
                        getString(R.string.showcase_chat_send_message_subtitle)),
                new ShowcaseOverlay.ShowcaseTarget(
                        3,
                        this.btnImage,
                        getString(R.string.showcase_chat_send_image_title),
                        getString(R.string.showcase_chat_send_image_subtitle)));
    }

    /**
     * Loads the shared wallpaper file behind the list, falling back to bg_chat_small when Glide
     * cannot load it, for example before any wallpaper has been picked. The signature is the
     * file's last-modified time, so after the file is touched Glide treats it as a new image
     * instead of reusing its cache. The 0.01 thumbnail shows a one-percent-sized version first.
     */
    private void loadWallpaper() {
        if (!isLiving()) {
            return;
        }

        // The null check skips layouts that have no wallpaper view.
        ImageView ivWallpaper = getView().findViewById(R.id.layout_messaging_iv_background_wallpaper);

        if (ivWallpaper != null) {
            GlideApp.with(this)
                    .load(MessageListFragment.WALLPAPER_FILE)
                    .error(
                        GlideApp.with(this)
                            .load(R.drawable.bg_chat_small)
                            .centerCrop()
                    )
                    .centerCrop()
                    .signature(new ObjectKey(MessageListFragment.WALLPAPER_FILE.lastModified()))
                    .thumbnail(0.01f)
                    .into(ivWallpaper);
        }
    }

    /**
     * Starts the picker by action, restricted to the app's own package, and passes a color extra.
     * The chosen path comes back to onActivityResult under the given request code. The same
     * wallpaper analytics event is sent for either request code.
     */
    private void showImagePicker(int requestCode) {
        startActivityForResult(new Intent("luminous.ACTION_PICK").putExtra("color", 0xFF3B8686)
                .setPackage("io.utk.android"), requestCode);

        this.utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
                .setCategory("Chat Wallpaper Image")
                .setAction("Picker opened")
                .build());
    }

    /**
     * Checks that the picked file exists, is non-empty and is at least 32 by 32 pixels. It then
     * has Glide scale the image to fit within 1024 pixels and write it to the external cache. A
     * preview dialog appears only after that file is saved, and only its send button calls send,
     * passing the scaled file rather than the original.
     */
    private void onImagePicked(String imagePath) {
        final File imageFile = new File(imagePath);

        if (!imageFile.isFile() || imageFile.length() == 0) {
            Snackbar.make(this.swipeRefreshLayout, R.string.conversations_chat_error_image_invalid,
                    Snackbar.LENGTH_LONG).show();
            return;
        }

        Pair<Integer, Integer> imageSize = ImageUtils.getBitmapSizeFromFile(imageFile);
        int imageWidth = imageSize.first;
        int imageHeight = imageSize.second;


        if (imageWidth < 32 || imageHeight < 32) {
            Snackbar.make(this.swipeRefreshLayout, R.string.conversations_chat_error_image_too_small,
                    Snackbar.LENGTH_LONG).show();
            return;
        }

        // The cache file is named after the hash of the source path, so picking the same path
        // again writes to the same file.
        File file = new File(getContext().getExternalCacheDir(),
                Integer.toString(imageFile.getAbsolutePath().hashCode()));
        final int size = 1024;

        // override combined with centerInside keeps the aspect ratio. For example, a 4000 by 3000
        // image becomes 1024 by 768, while an image that already fits within 1024 is not enlarged.
        GlideApp.with(this)
                .asBitmap()
                .load(imageFile)
                .override(size)
                .centerInside()
                .into(new GlideFileTarget(file, size) {
                    @Override
                    public void onFileSaved(final File file) {
                        // Both callbacks check isLiving, because saving finishes after an unknown
                        // delay and the fragment may be gone by then.
                        if (!MessageListFragment.this.isLiving()) {
                            return;
                        }

                        ImageView ivPreview = new AppCompatImageView(MessageListFragment.this.getActivity());
                        ivPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        Picasso.get()
                                .load(file)
                                .placeholder(R.drawable.utk_img_placeholder_small)
                                .into(ivPreview);

                        AlertDialog.Builder builder = new AlertDialog.Builder(MessageListFragment.this.getActivity());
                        builder.setTitle(R.string.conversations_chat_send_image_preview_title);
                        builder.setView(ivPreview);
                        builder.setPositiveButton(R.string.generic_send, new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MessageListFragment.this.utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
                                                .setCategory("Chat Send Image")
                                                .setAction("Send confirmed")
                                                .build());
                                        send(MessageType.IMAGE, file);
                                    }
                                });
                        builder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MessageListFragment.this.utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
                                        .setCategory("Chat Send Image")
                                        .setAction("Preview cancelled")
                                        .build());
                            }
                        });
                        builder.show();

                        MessageListFragment.this.utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
                                .setCategory("Chat Send Image")
                                .setAction("Preview shown")
                                .build());
                    }
                    @Override
                    public void onFileSaveError(Throwable error) {
                        if (!MessageListFragment.this.isLiving()) {
                            return;
                        }

                        Helper.showErrorAlert(MessageListFragment.this.getActivity(),
                                MessageListFragment.this.getString(R.string.conversations_chat_error_image_compress_failure,
                                imageFile), error, true);
                    }
                });
    }

    /**
     * Validates the picked wallpaper the same way as a message image, then writes the scaled
     * result directly over the shared wallpaper file.
     */
    private void onWallpaperImagePicked(String imagePath) {
        this.utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
                .setCategory("Chat Wallpaper Image")
                .setAction("Image picked")
                .build());

        final File imageFile = new File(imagePath);

        if (!imageFile.isFile() || imageFile.length() == 0) {
            Snackbar.make(this.swipeRefreshLayout, R.string.conversations_chat_error_image_invalid,
                    Snackbar.LENGTH_LONG).show();
            return;
        }

        Pair<Integer, Integer> imageSize = ImageUtils.getBitmapSizeFromFile(imageFile);
        int imageWidth = imageSize.first;
        int imageHeight = imageSize.second;


        if (imageWidth < 32 || imageHeight < 32) {
            Snackbar.make(this.swipeRefreshLayout, R.string.conversations_chat_error_image_too_small,
                    Snackbar.LENGTH_LONG).show();
            return;
        }

        final int size = 1024;

        GlideApp.with(this)
                .asBitmap()
                .load(imageFile)
                .override(size)
                .centerInside()
                .into(new GlideFileTarget(MessageListFragment.WALLPAPER_FILE, size) {
                    @Override
                    public void onFileSaved(final File file) {
                        if (!MessageListFragment.this.isLiving()) {
                            return;
                        }

                        // Touching the modification time changes the Glide signature used in
                        // loadWallpaper, so the new image is shown instead of the cached old one.
                        MessageListFragment.WALLPAPER_FILE.setLastModified(System.currentTimeMillis());
                        loadWallpaper();

                        MessageListFragment.this.utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
                                .setCategory("Chat Wallpaper Image")
                                .setAction("Image saved and set")
                                .build());
                    }
                    @Override
                    public void onFileSaveError(Throwable error) {
                        if (!MessageListFragment.this.isLiving()) {
                            return;
                        }

                        // On failure the file is also touched and reloaded, so the background
                        // shows whatever the write left on disk, or the fallback drawable if that
                        // cannot be loaded. The error text is sent as the analytics action as
                        // well.
                        MessageListFragment.WALLPAPER_FILE.setLastModified(System.currentTimeMillis());
                        loadWallpaper();

                        Helper.showErrorAlert(MessageListFragment.this.getActivity(),
                                MessageListFragment.this.getString(R.string.conversations_chat_error_image_compress_failure,
                                imageFile), error, true);

                        MessageListFragment.this.utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
                                .setCategory("Chat Wallpaper Image")
                                .setAction("Image save error: " + error.getLocalizedMessage())
                                .build());
                    }
                });
    }

    /**
     * Deletes this chat's cached messages from the given Realm, using the same query as the list
     * so that only this conversation is affected. deleteAllFromRealm needs that Realm to be inside
     * a write transaction.
     */
    private void clearCachedMessages(Realm realm) {
        RealmResults<Message> oldMessages = queryMessages(realm);

        LogUtils.log(MessageListFragment.class, "Clearing cached messages: "
                + (oldMessages == null ? "0" : oldMessages.size())
                + " messages found.");

        if (oldMessages != null) {
            oldMessages.deleteAllFromRealm();
        }
    }

    /**
     * Returns the live, sorted results for this chat. It returns null when there is no user or
     * when the Realm is missing or closed, and the last two cases also call showError. The first
     * successful call runs the query, registers the empty-state and scroll-to-end listeners, and
     * applies the empty state once. Later calls return the same object, so listeners are not added
     * twice.
     */
    @DebugLog
    private RealmResults<Message> getMessages() {
        if (this.utkActivity.currentUser == null) {
            return null;
        }

        if (this.utkActivity.realm == null) {
            LogUtils.log(MessageListFragment.class, "Can't load messages because Realm instance is null.");
            showError(true, "Failed to load database. Please contact support@app.example with your device model.");
            return null;
        }

        if (this.utkActivity.realm.isClosed()) {
            LogUtils.log(MessageListFragment.class, "Can't load messages because Realm instance is already closed.");
            showError(true, "Failed to access database. Please try restarting the app and contact support@app.example if the problem persists.");
            return null;
        }

        if (this.messages == null) {
            this.messages = queryMessages(this.utkActivity.realm);

            if (this.messages == null) {
                return null;
            }

            this.messages.addChangeListener(this.showEmptyLayoutListener);
            this.messages.addChangeListener(new RecyclerViewUtils.ScrollToEndOnInsertionChangeListener(this.recyclerView));
            this.showEmptyLayoutListener.onChange(this.messages);
        }

        return this.messages;
    }

    /**
     * Queries messages with status above 0 and this conversation type, sorted oldest first.
     * Personal chats match either direction between the current user and the recipient, so both
     * sent and received messages appear. Groups match messages whose receiverUid is the group id.
     * Any other type logs a message and returns null.
     */
    private RealmResults<Message> queryMessages(Realm realm) {
        if (this.conversationType == Conversation.Type.PERSONAL.getType()) {
            return realm.where(Message.class).greaterThan("status", 0)
                    .and().equalTo("conversationType", this.conversationType)
                    .and()
                    .beginGroup()
                        .beginGroup()
                            .equalTo("senderUid", this.utkActivity.currentUser.getUid())
                            .equalTo("receiverUid", this.recipientUid)
                        .endGroup()
                        .or()
                        .beginGroup()
                            .equalTo("senderUid", this.recipientUid)
                            .equalTo("receiverUid", this.utkActivity.currentUser.getUid())
                        .endGroup()
                    .endGroup()
                    .sort("time", Sort.ASCENDING)
                    .findAll();
        } else if (this.conversationType == Conversation.Type.GROUP.getType()) {
            return realm.where(Message.class).greaterThan("status", 0)
                    .and().equalTo("conversationType", this.conversationType)
                    .and()
                    .beginGroup()
                        .equalTo("receiverUid", this.recipientUid)
                    .endGroup()
                    .sort("time", Sort.ASCENDING)
                    .findAll();
        }

        LogUtils.log(MessageListFragment.class,
                "Can't query messages for unsupported conversation type " + this.conversationType);
        return null;
    }
}
