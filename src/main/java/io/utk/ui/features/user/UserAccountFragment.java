/*
 * Displays one user's profile and runs the actions a viewer can take on it: follow, block, send
 * diamonds, open a chat, edit one's own account, and the moderator actions of rank change,
 * suspension and device ban. init binds the views and restores the cached user, the follower-count
 * change and the recommendation list. load then either reuses that cached user or fetches it
 * through GetContent, and populateViews fills the views and picks the own-profile or other-profile
 * layout. Clicks reach helpers that send multipart requests through Ion with a logged-in account's
 * uid and token and report the JSON reply in toasts or dialogs. Each Ion callback first checks
 * isLiving before it touches views.
 */
package io.utk.ui.features.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.marlonlom.utilities.timeago.TimeAgo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.android.R;
import io.utk.common.StartSnapHelper;
import io.utk.common.Toast;
import io.utk.common.showcase.ShowcaseOverlay;
import io.utk.content.GetContent;
import io.utk.content.GetContentListener;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.adapter.RanksAdapter;
import io.utk.ui.features.messaging.MessageListFragment;
import io.utk.ui.features.user.adapter.RecommendedUser;
import io.utk.ui.features.user.adapter.RecommendedUsersAdapter;
import io.utk.ui.features.user.model.LoggedInUser;
import io.utk.ui.features.user.model.User;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.PreferenceUtils;
import io.utk.util.UserPermissions;
import io.utk.util.ViewExtensionsKt;
import io.utk.util.ViewUtils;
import io.utk.widget.PhotoViewDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click and long-click listener, so every bound view goes through one
 * onClick switch keyed on view id. Only the followers container also gets the long-press handler.
 */
public class UserAccountFragment
        extends BaseFragment
        implements View.OnClickListener, View.OnLongClickListener {
    /**
     * The profile being shown. newInstance writes it straight into the field rather than into
     * fragment arguments, so after recreation it comes back only from the saved-state bundle. A
     * value of 0 makes load and populateViews return without doing anything.
     */
    private long userId;
    /**
     * The loaded profile. It stays null until GetContent returns a User or saved state restores
     * one, and load skips the network fetch whenever it is already set.
     */
    private User user;
    /**
     * Recommendation cards from the last successful fetch. They are kept so onSaveInstanceState
     * can store them and load can redraw them after recreation, and the field stays null until the
     * first fetch.
     */
    private ArrayList<RecommendedUser> recommendedUsers;
    /**
     * Local change to the follower count since the profile was loaded, added to the cached total
     * in every followers label. Example: cached total 10 while not following; a follow reply
     * raises it to 1 and the label reads 11, and a later unfollow brings it back to 0 and 10.
     */
    private int followersDelta;
    private ImageView ivAvatar, ivBanner, ivIconBlock, ivRankBadge;
    private LinearLayout layoutFollowers,
            layoutLikes,
            layoutDiamonds,
            layoutSendDiamonds,
            layoutRank,
            layoutOpenChat;
    /**
     * Moderator controls. load reveals them only when some logged-in account passes the permission
     * check, and nothing in this class hides them again.
     */
    private Group layoutModeration;
    private RecyclerView recyclerViewRecommendations;
    private Button btnFollow,
            btnEdit,
            btnChangeRank,
            btnInfo,
            btnSuspend,
            btnBan;
    private TextView tvDisplayName,
            tvFollowers,
            tvTotalLikes,
            tvDiamonds,
            tvSendDiamonds,
            tvRankName,
            tvLastSeen,
            tvFirstSeen,
            tvBio;

    /**
     * Builds the fragment for one uid. Because the uid is held only in the field, the
     * instance-state bundle is the only thing that carries it across recreation.
     */
    public static UserAccountFragment newInstance(long uid) {
        UserAccountFragment fragment = new UserAccountFragment();

        fragment.userId = uid;

        return fragment;
    }

    @Override
    public CharSequence actionBarTitle() {
        // Null until the user has loaded, then the user's display name.
        return user == null ? null : user.getDisplayName();
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public int actionBarColor() {
        // Always DEFAULT_COLOR. load reuses it for the progress wheel and populateViews passes it
        // when rendering the bio.
        return DEFAULT_COLOR;
    }

    @Override
    public void initActionBar() {
    }

    /**
     * Returns an error layout instead of the profile when any account list or current-user field
     * is null or empty, or when the app's API_STATUS is 2 or more. On that path none of the view
     * fields are bound.
     */
    @Override
    public View init(LayoutInflater inflater,
                            ViewGroup container,
                            Bundle savedInstanceState) {
        if (utkActivity.utkAccounts == null
                || utkActivity.utkAccounts.length == 0
                || utkActivity.currentUserAccount == null
                || utkActivity.currentUser == null
                || utkActivity.loggedInUsers == null
                || utkActivity.loggedInUsers.isEmpty()
                || utkActivity.utkApplication.API_STATUS >= 2) {
            View errorLayout = inflater.inflate(R.layout.include_failure, container, false);

            errorLayout.findViewById(R.id.layout_error_layout).setVisibility(View.VISIBLE);
            errorLayout.findViewById(R.id.layout_error_layout).bringToFront();

            // The heavy-load text takes priority: with API_STATUS at 2 or more it is shown even
            // when the account data is also missing. Otherwise the text asks the user to log in or
            // register.
            if (utkActivity.utkApplication.API_STATUS >= 2) {
                ((TextView) errorLayout.findViewById(R.id.layout_error_text)).setText(
                        R.string.failure_heavy_load_body
                );
            } else {
                ((TextView) errorLayout.findViewById(R.id.layout_error_text)).setText(
                        R.string.account_login_register_first
                );
            }

            return errorLayout;
        }

        // Restores what onSaveInstanceState wrote. The user is taken only when the stored
        // parcelable really is a User, because it is saved even while still null.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("UserAccountFragment:user") &&
                    (savedInstanceState.getParcelable("UserAccountFragment:user") instanceof User)) {
                user = savedInstanceState.getParcelable("UserAccountFragment:user");
            }

            // The uid and the follower change are restored together but gated on the uid key
            // alone. A missing delta key would therefore read as 0, the default of Bundle.getInt.
            if (savedInstanceState.containsKey("UserAccountFragment:uid")) {
                userId = savedInstanceState.getLong("UserAccountFragment:uid");
                followersDelta = savedInstanceState.getInt("UserAccountFragment:followersDelta");
            }

            // Restore recommended users
            ArrayList<RecommendedUser> recommendedUsersParcelables
                    = savedInstanceState.getParcelableArrayList("UserAccountFragment:recommendedUsers");

            // A saved list that is null or empty is ignored. recommendedUsers then stays null, so
            // load does not draw an empty carousel.
            if (recommendedUsersParcelables != null && !recommendedUsersParcelables.isEmpty()) {
                recommendedUsers = new ArrayList<>(recommendedUsersParcelables);
            }
        }

        View root = inflater.inflate(R.layout.layout_account, container, false);

        ivAvatar
                = root.findViewById(R.id.layout_account_avatar);
        ivBanner
                = root.findViewById(R.id.layout_account_banner);
        ivIconBlock
                = root.findViewById(R.id.layout_account_icon_block);
        ivRankBadge
                = root.findViewById(R.id.layout_account_rank_badge);
        layoutFollowers
                = root.findViewById(R.id.layout_account_followers_container);
        layoutLikes
                = root.findViewById(R.id.layout_account_likes_container);
        layoutDiamonds
                = root.findViewById(R.id.layout_account_diamonds_container);
        layoutSendDiamonds
                = root.findViewById(R.id.layout_account_send_diamonds_container);
        layoutRank
                = root.findViewById(R.id.layout_account_rank_container);
        layoutOpenChat
                = root.findViewById(R.id.layout_account_open_chat);
        layoutModeration
                = root.findViewById(R.id.layout_account_user_moderator_actions);
        recyclerViewRecommendations
                = root.findViewById(R.id.layout_account_recycler_view_recommendations);
        btnFollow
                = root.findViewById(R.id.layout_account_btn_follow);
        btnEdit
                = root.findViewById(R.id.layout_account_btn_edit);
        btnChangeRank
                = root.findViewById(R.id.layout_account_btn_change_rank);
        btnInfo
                = root.findViewById(R.id.layout_account_btn_info);
        btnSuspend
                = root.findViewById(R.id.layout_account_btn_suspend);
        btnBan
                = root.findViewById(R.id.layout_account_btn_ban);
        tvDisplayName
                = root.findViewById(R.id.layout_account_displayName);
        tvFollowers
                = root.findViewById(R.id.layout_account_followers);
        tvTotalLikes
                = root.findViewById(R.id.layout_account_total_content_likes);
        tvDiamonds
                = root.findViewById(R.id.layout_account_diamonds_count);
        tvSendDiamonds
                = root.findViewById(R.id.layout_account_send_diamonds_label);
        tvRankName
                = root.findViewById(R.id.layout_account_rank_name);
        tvLastSeen
                = root.findViewById(R.id.layout_account_last_seen);
        tvFirstSeen
                = root.findViewById(R.id.layout_account_first_seen);
        tvBio
                = root.findViewById(R.id.layout_account_bio);

        // Each of these views gets ripple feedback and this fragment as click listener. The
        // chained call works because ViewUtils.ripple hands back something that accepts
        // setOnClickListener.
        ViewUtils.ripple(layoutFollowers)
                .setOnClickListener(this);
        ViewUtils.ripple(layoutLikes)
                .setOnClickListener(this);
        ViewUtils.ripple(layoutDiamonds)
                .setOnClickListener(this);
        ViewUtils.ripple(layoutSendDiamonds)
                .setOnClickListener(this);
        ViewUtils.ripple(layoutRank)
                .setOnClickListener(this);
        ViewUtils.ripple(layoutOpenChat)
                .setOnClickListener(this);
        ViewUtils.ripple(ivIconBlock)
                .setOnClickListener(this);
        ViewUtils.ripple(btnFollow)
                .setOnClickListener(this);
        ViewUtils.ripple(btnEdit)
                .setOnClickListener(this);
        ViewUtils.ripple(btnChangeRank)
                .setOnClickListener(this);
        ViewUtils.ripple(btnInfo)
                .setOnClickListener(this);
        ViewUtils.ripple(btnSuspend)
                .setOnClickListener(this);
        ViewUtils.ripple(btnBan)
                .setOnClickListener(this);
        // Only the followers container has a long-press action, which opens the followings list in
        // onLongClick.
        layoutFollowers.setOnLongClickListener(this);

        // These four take plain click listeners without the ripple wrapper. The two seen labels
        // switch between relative and absolute dates when tapped.
        ivAvatar.setOnClickListener(this);
        ivBanner.setOnClickListener(this);
        tvLastSeen.setOnClickListener(this);
        tvFirstSeen.setOnClickListener(this);

        // Give the ImageView a little shadow effect.
        ViewCompat.setElevation(ivAvatar, getResources().getDimensionPixelSize(R.dimen.elevation_generic));

        // Make the Display Name & Bio TextViews Selectable
        ViewExtensionsKt.makeSelectable(
                tvDisplayName,
                utkActivity
        );
        ViewExtensionsKt.makeSelectable(
                tvBio,
                utkActivity
        );

        return root;
    }

    /**
     * Saves all four pieces of state unconditionally. user and recommendedUsers may be null here,
     * and init handles both cases when reading them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("UserAccountFragment:user", user);
        outState.putLong("UserAccountFragment:uid", userId);
        outState.putInt("UserAccountFragment:followersDelta", followersDelta);
        outState.putParcelableArrayList("UserAccountFragment:recommendedUsers", recommendedUsers);
    }

    /**
     * Loads or redraws the profile. It returns silently when the fragment is not living, no uid
     * was given, or no user is logged in. Under heavy API load it shows the error view instead of
     * any data.
     */
    @Override
    public void load() {
        if (!isLiving() || userId == 0 || utkActivity.currentUser == null) {
            return;
        }

        if (utkActivity.utkApplication.API_STATUS >= 2) {
            showError(
                    true,
                    getString(R.string.failure_heavy_load_body)
            );

            return;
        }

        // Check if the current user is allowed to moderate the user.
        if (!UserPermissions.getUsersWithPermission(
                utkActivity,
                9
        ).isEmpty()) {
            // The permission query is run against the logged-in accounts, and any non-empty result
            // reveals the moderator row.
            layoutModeration.setVisibility(View.VISIBLE);
        }

        // A cached user, from saved state or an earlier load, is drawn straight away without a
        // request.
        if (user != null) {
            populateViews();
        } else {
            // The progress wheel takes the action bar color, and the wheel stays up until the
            // listener below shows the main view, an empty view or an error.
            setProgressWheelColor(actionBarColor());
            showProgress(true);

            GetContent getContent = new GetContent();

            // This listener is the only route by which a fetched user reaches the fragment.
            // Results that arrive after the fragment has stopped living are dropped in
            // loadFinished.
            getContent.setLoadListener(new GetContentListener() {
                @Override
                public void loadFinished(Exception error, Object o) {
                    if (!isLiving()) {
                        return;
                    }

                    // Only a User result is stored and drawn. Any other object is reported with
                    // error code 21 instead of being drawn.
                    if (o instanceof User) {
                        user = (User) o;

                        populateViews();
                    } else {
                        String errorMsg = "Error Code: 21\nError Message: The returned Object is not an User Object!\n";

                        showError(
                                true,
                                errorMsg
                        );
                    }
                }

                @Override
                public void empty() {
                    showEmpty(true);
                }

                // Server or network failures are shown with their code and message in the same
                // two-line layout as the code 21 error.
                @Override
                public void error(Exception error, int code, String message) {
                    String errorMsg = "Error Code: " + code + "\nError Message: " + message + "\n";

                    showError(
                            true,
                            errorMsg
                    );
                }
            });

            // The fetch is made on behalf of the current user, sending its uid and token along
            // with the uid of the profile to load.
            getContent.getUser(
                    getActivity(),
                    userId,
                    utkActivity.currentUser.getUid(),
                    utkActivity.currentUser.getToken()
            );
        }

        // Restored recommendations are redrawn here at once. Fresh ones are only fetched by
        // followUser after a successful follow.
        if (recommendedUsers != null && !recommendedUsers.isEmpty()) {
            displayRecommendedUsers();
        }
    }

    /**
     * Dispatches by view id after super.onClick runs, and that call happens for every click. Ids
     * not listed fall into the default case and do nothing more.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            // Banner and avatar open a full-size viewer only once the user has loaded, so taps on
            // the placeholders are ignored.
            case R.id.layout_account_banner:
                if (user != null) {
                    new PhotoViewDialog(
                            utkActivity,
                            user.getBannerUrl()
                    ).show();
                }

                break;
            case R.id.layout_account_avatar:
                if (user != null) {
                    new PhotoViewDialog(
                            utkActivity,
                            user.getAvatarUrl()
                    ).show();
                }

                break;
            case R.id.layout_account_icon_block:
                blockUser();

                break;
            // Both diamond containers open the same send dialog, which itself returns early when
            // the profile or current user is missing.
            case R.id.layout_account_send_diamonds_container:
            case R.id.layout_account_diamonds_container:
                showSendDiamondsDialog();

                break;
            case R.id.layout_account_btn_follow:
                followUser();

                break;
            // Opens a personal conversation keyed by this uid and tagged with the uid as text.
            // Before the user loads, the name handed over is null.
            case R.id.layout_account_open_chat:
                utkActivity.switchFragments(MessageListFragment.newPersonalInstance(userId,
                        user == null ? null : user.getDisplayName()), Long.toString(userId));

                break;
            // Shows the rank list with the user's rank passed in. This reads user directly, so it
            // needs the profile to have loaded.
            case R.id.layout_account_rank_container:
                RanksAdapter.showRanksDialog(
                        getActivity(),
                        user.getRank()
                );

                break;
            case R.id.layout_account_btn_edit:
                // Check if the current user owns the account or
                // if it has enough permission
                LoggedInUser modifyingUser = UserPermissions.getUserWithUid(
                        utkActivity,
                        user.getUid()
                );

                // getUserWithUid returns null when no logged-in account has this profile's uid.
                // Only a matching account's uid and token reach EditAccountFragment, so an edit
                // always runs as the account owner.
                if (modifyingUser == null) {
                    Toast.makeText(
                            getActivity(),
                            "You don't have the necessary permission",
                            android.widget.Toast.LENGTH_LONG
                    ).show();

                    return;
                }

                utkActivity.switchFragments(
                        EditAccountFragment.newInstance(
                                modifyingUser.getUid(),
                                modifyingUser.getToken()
                        ),
                        true
                );

                break;
            case R.id.layout_account_btn_change_rank:
                changeRank();

                break;
            case R.id.layout_account_btn_info:
                loadUserDetailedDetails();

                break;
            // Suspension asks for a reason and a duration in one dialog. The reason field accepts
            // at most 100 characters and is trimmed before it is sent.
            case R.id.layout_account_btn_suspend:
                // Prompt the user for a reason.
                final FloatLabeledEditText suspendReasonEditText = new FloatLabeledEditText(
                        getActivity()
                );

                // LengthFilter stops typing and pasting past 100 characters instead of cutting the
                // text later.
                suspendReasonEditText.getEditText().setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(100)
                });
                suspendReasonEditText.setHint("Reason for suspension");

                int padding = getResources().getDimensionPixelSize(R.dimen.dialog_padding);

                suspendReasonEditText.setPadding(
                        padding,
                        0,
                        padding,
                        padding
                );

                // Prompt the user to pick the duration.
                AlertDialog.Builder suspendBuilderConfirm = new AlertDialog.Builder(
                        getActivity()
                );

                suspendBuilderConfirm.setTitle("Temporary suspend user");
                suspendBuilderConfirm.setMessage("For what duration do you want to suspend this user?");
                suspendBuilderConfirm.setView(suspendReasonEditText);
                // Each button maps to a duration in hours: 24, then 168 (7 × 24), then 720 (24 ×
                // 30). Nothing here checks the reason, so an empty one is sent as empty text.
                suspendBuilderConfirm
                        .setPositiveButton(
                                "24 hours",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        suspendUser(24, suspendReasonEditText.getTextString().trim());
                                    }
                                }
                        )
                        .setNeutralButton(
                                "7 days",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        suspendUser(168, suspendReasonEditText.getTextString().trim());
                                    }
                                }
                        )
                        .setNegativeButton(
                                "1 month",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        suspendUser(
                                                24 * 30,
                                                suspendReasonEditText.getTextString().trim()
                                        );
                                    }
                                }
                        )
                        .show();

                break;
            // The device ban uses the same 100-character reason field. Only the positive button
            // sends the request, and the negative one just dismisses.
            case R.id.layout_account_btn_ban:
                final FloatLabeledEditText banReasonEditText = new FloatLabeledEditText(
                        getActivity()
                );

                banReasonEditText.getEditText().setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(100)
                });
                banReasonEditText.setHint("Reason for banning");

                int paddingBanDialog = getResources().getDimensionPixelSize(R.dimen.dialog_padding);

                banReasonEditText.setPadding(
                        paddingBanDialog,
                        0,
                        paddingBanDialog,
                        paddingBanDialog
                );

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity()
                );

                builder.setTitle("Banner device id");
                builder.setMessage("Are you sure that you want to ban the device id of this user? This user will not be able to create a new account on their device (except if they make a factory reset).");
                builder.setView(banReasonEditText);
                builder.setPositiveButton(
                                "Yes",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        banDeviceId(banReasonEditText.getTextString().trim());
                                    }
                                }
                        )
                        .setNegativeButton(
                                "No",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .show();

                break;
            // Both seen labels toggle through their own methods, which keep their current form in
            // the view tag.
            case R.id.layout_account_first_seen:
                toggleFirstSeen();

                break;
            case R.id.layout_account_last_seen:
                toggleLastSeen();

                break;
            // Opens the followers list. The %2$d placeholder is removed from the URL template
            // before formatting, so userId is the only argument filled in, and a new %1$d
            // placeholder is appended to the string handed to UserListFragment.
            case R.id.layout_account_followers_container:
                utkActivity.switchFragments(
                        UserListFragment.newInstance(
                                0xFF3B8686,
                                5,
                                String.format(
                                        Constants.STRING_FORMAT_LOCALE,
                                        API.URL_GET_USER_FOLLOWERS.replace("%2$d", ""),
                                        userId
                                ) + "%1$d"
                        )
                );

                break;
            default:
                break;
        }
    }

    /**
     * A long press on the followers container opens the followings list, whose URL is built the
     * same way as the followers URL. Returning true consumes the press so no click follows it, and
     * every other view returns false.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.layout_account_followers_container:
                utkActivity.switchFragments(
                        UserListFragment.newInstance(
                                0xFF3B8686,
                                7,
                                String.format(
                                        Constants.STRING_FORMAT_LOCALE,
                                        API.URL_GET_USER_FOLLOWINGS.replace("%2$d", ""),
                                        userId
                                ) + "%1$d"
                        )
                );

                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Fills every view from user. It needs a living fragment, a loaded user, a nonzero uid and a
     * current user, and returns otherwise. The parent fragment must be a UserContentTabs, because
     * it is cast without a check and handed the loaded user.
     */
    private void populateViews() {
        if (!isLiving() || user == null || userId == 0 || utkActivity.currentUser == null) {
            return;
        }

        String userString = user.toString();

        LogUtils.logv(UserAccountFragment.class, "Loaded User: " + userString);
        ((UserContentTabs) getParentFragment()).setUser(user);
        // The follow label follows the cached doesFollow flag, which followUser updates after each
        // successful reply.
        if (user.doesFollow()) {
            btnFollow.setText(R.string.generic_unfollow);
        } else {
            btnFollow.setText(R.string.generic_follow);
        }
        tvDisplayName.setText(user.getDisplayName());
        // Adding followersDelta keeps local follow changes visible when the profile is redrawn
        // from the cached user, for example after recreation.
        tvFollowers.setText(NumberUtils.getHumanReadableCount(user.getFollowers() + followersDelta));
        tvTotalLikes.setText(NumberUtils.getHumanReadableCount(user.getTotalLikes()));
        tvDiamonds.setText(NumberUtils.getHumanReadableCount(user.getDiamonds()));
        // The send-diamonds label reuses the user's own diamond count, formatted the same way as
        // the diamonds counter above it.
        tvSendDiamonds.setText(
                getString(R.string.account_send_diamonds_button,
                        NumberUtils.getHumanReadableCount(user.getDiamonds())
                )
        );
        // Ranks are 1-based, so the index is rank minus one. Rank 1 reads entry 0 of ranks_names,
        // and rank 3 reads entry 2.
        tvRankName.setText(
                getResources().getStringArray(R.array.ranks_names)[(user.getRank() - 1)]
        );
        // Both seen labels start in relative form. The toggle methods treat a missing tag as this
        // relative state, so the first tap switches to an absolute date.
        tvLastSeen.setText(
                getString(R.string.account_last_seen, TimeAgo.using(user.getLastSeen()))
        );
        tvFirstSeen.setText(
                getString(R.string.account_first_seen, TimeAgo.using(user.getFirstSeen()))
        );
        // The bio is rendered from HTML, with the action bar color passed along.
        ViewUtils.setTextViewHTML(
                utkActivity,
                actionBarColor(),
                tvBio,
                user.getBioHtml()
        );

        String avatarUrl = user.getAvatarUrl();
        String bannerUrl = user.getBannerUrl();
        // The badge URL is the rank badge template filled with the numeric rank.
        String rankBadgeUrl = String.format(
                Constants.STRING_FORMAT_LOCALE,
                API.URL_USER_RANK_BADGE,
                user.getRank()
        );

        // The avatar and banner requests are only built here and are started near the end, after
        // the branch below may turn off caching for one's own profile. Starting them before that
        // branch would load them with the default caching.
        RequestCreator avatarRequest = Picasso.get()
                .load(avatarUrl)
                .priority(Picasso.Priority.HIGH)
                .placeholder(R.drawable.ic_blank_avatar)
                .centerCrop()
                .fit();
        RequestCreator bannerRequest = Picasso.get()
                .load(bannerUrl)
                .priority(Picasso.Priority.HIGH)
                .placeholder(R.drawable.bg_blur_1)
                .centerCrop()
                .fit();

        // The badge needs no caching choice, so it is loaded at once at low priority with
        // centerInside scaling.
        Picasso.get()
                .load(rankBadgeUrl)
                .priority(Picasso.Priority.LOW)
                .placeholder(R.drawable.ic_launcher_actionbar)
                .centerInside()
                .fit()
                .into(ivRankBadge);

        // Check if the current user is allowed to use "Change Rank" button.
        if (!UserPermissions.getUsersWithPermission(
                utkActivity,
                9
        ).isEmpty()) {
            // The permission check matches the one that shows the moderator row, and the
            // change-rank helper repeats it before acting.
            btnChangeRank.setVisibility(View.VISIBLE);
        }

        // If the user is logged in and doesn't own the account,
        // allow them to follow/unfollow the user
        if (UserPermissions.getUserWithUid(utkActivity, user.getUid()) == null && !user.isMe()) {
            btnFollow.setVisibility(View.VISIBLE);
            btnEdit.setVisibility(View.GONE);
            getView().findViewById(R.id.layout_account_send_diamonds_container_card).setVisibility(View.VISIBLE);

            PreferenceUtils.getSavedBoolean(getActivity(), "hint_userview_follow");
        } else {
            btnEdit.setVisibility(View.VISIBLE);
            ivIconBlock.setVisibility(View.GONE);
            btnFollow.setVisibility(View.GONE);
            layoutOpenChat.setBackgroundResource(0);
            layoutOpenChat.setOnClickListener(null);
            getView().findViewById(R.id.layout_account_send_diamonds_container_card).setVisibility(View.GONE);

            // Don't use Cache for own images.
            avatarRequest.memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE);
            // As with the avatar just above, NO_CACHE on both policies makes Picasso bypass its
            // memory cache and the HTTP cache for the banner, so each draw refetches the image.
            bannerRequest.memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE);
        }

        // Load all the images
        avatarRequest.into(ivAvatar);
        bannerRequest.into(ivBanner);

        // The showcase runs last, after the main content is shown and every target view has its
        // final visibility.
        showMain(true);
        showShowcaseView();
    }

    /**
     * Offers block or unblock for someone else's profile while a user is logged in, and does
     * nothing on one's own profile. The positive button sends action 1 and the negative button
     * sends action 0.
     */
    private void blockUser() {
        if (!isLiving()) return;

        if (!user.isMe() && utkActivity.currentUser != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity()
            );

            builder.setTitle(R.string.account_block_dialog_title);
            builder.setMessage(R.string.account_block_dialog_body);
            builder.setPositiveButton(
                    getString(R.string.generic_block),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            blockTask(1);
                        }
                    }
            );
            builder.setNegativeButton(
                    getString(R.string.generic_unblock),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            blockTask(0);
                        }
                    }
            );
            builder.show();
        }
    }

    /**
     * Sends the block request for userId with the given action and the current user's uid and
     * token. A non-cancelable progress dialog covers the request and is closed first thing in the
     * callback.
     */
    private void blockTask(int action) {
        if (!isLiving()) return;

        // Show a progress dialog
        final ProgressDialog progressDialog = new ProgressDialog(
                getActivity()
        );

        progressDialog.setMessage(getString(R.string.generic_loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Send out the request
        Ion.with(getActivity())
                .load(
                        String.format(
                                Constants.STRING_FORMAT_LOCALE,
                                API.URL_BLOCK,
                                userId
                        )
                )
                .setMultipartParameter(
                        "action",
                        Integer.toString(action)
                )
                .setMultipartParameter(
                        "me",
                        Long.toString(utkActivity.currentUser.getUid())
                )
                .setMultipartParameter(
                        "token",
                        utkActivity.currentUser.getToken()
                )
                .asString()
                .setCallback(
                        new FutureCallback<String>() {
                            @Override
                            @DebugLog
                            public void onCompleted(Exception e, String result) {
                                if (!isLiving()) return;

                                // Dismiss the progress dialog if it is still shown
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.cancel();
                                }

                                // A reply counts only when there is no exception and the body is
                                // non-empty. A success of 1 picks the success title, any other
                                // value picks the fail title, and the server's message is shown in
                                // both cases.
                                if (e == null && !TextUtils.isEmpty(result)) {
                                    try {
                                        // Prepare the result (if any)
                                        JSONObject response = new JSONObject(result);
                                        String title;

                                        if (response.getInt("success") == 1) {
                                            title = getString(R.string.generic_success);
                                        } else {
                                            title = getString(R.string.generic_fail);
                                        }

                                        // Show the result to the user
                                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                                getActivity()
                                        );

                                        builder.setTitle(title);
                                        builder.setMessage(response.getString("message"));
                                        builder.setNeutralButton(
                                                "Done",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                }
                                        );
                                        builder.show();
                                    } catch (JSONException e1) {
                                        // Show error message.
                                        String errorMsg = "Failed to parse server response\n\n" + result;

                                        // A body that is not JSON, or that lacks success or
                                        // message, is shown raw inside the error alert.
                                        Helper.showErrorAlert(
                                                getActivity(),
                                                errorMsg,
                                                null,
                                                true
                                        );
                                    }
                                } else {
                                    // Show error message.
                                    String errorMsg = "Failed to perform task.\n\n" + result;

                                    // Network failure or empty body: the exception, which may be
                                    // null for an empty body, is passed to the alert.
                                    Helper.showErrorAlert(
                                            getActivity(),
                                            errorMsg,
                                            e,
                                            true
                                    );
                                }
                            }
                        }
                );
    }

    /**
     * Toggles following this profile. The button is disabled before anything else, so a second tap
     * cannot send another request while one is pending. On one's own profile, or without a current
     * user, only a toast appears.
     */
    private void followUser() {
        if (!isLiving()) return;

        disableFollowButton();

        if (!user.isMe() && utkActivity.currentUser != null) {
            String url = String.format(
                    Constants.STRING_FORMAT_LOCALE,
                    API.URL_FOLLOW,
                    userId
            );

            // The same follow URL both follows and unfollows; the reply's followed field says
            // which state resulted.
            Ion.with(getActivity())
                    .load(url)
                    .setMultipartParameter(
                            "me",
                            Long.toString(utkActivity.currentUser.getUid())
                    )
                    .setMultipartParameter(
                            "token",
                            utkActivity.currentUser.getToken()
                    )
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        @DebugLog
                        public void onCompleted(Exception e, String result) {
                            if (!isLiving()) return;

                            // Only two replies re-enable the button: success 1 with followed 0, or
                            // success 1 with followed 1. Every other outcome sets the fail label
                            // and falls through to the disableFollowButton call at the end.
                            if (e == null && !TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject response = new JSONObject(result);

                                    if (response.getInt("success") == 1) {
                                        // The server reports the resulting state in "followed",
                                        // and the local count is adjusted from the cached
                                        // doesFollow flag. The user count is only decremented if
                                        // the cache still says "following", so a repeated response
                                        // cannot subtract twice. The cached follower total itself
                                        // is never changed; the label adds the change kept in
                                        // followersDelta.
                                        if (response.getInt("followed") == 0) {
                                            if (user.doesFollow()) {
                                                followersDelta--;
                                            }
                                            tvFollowers.setText(
                                                    NumberUtils.getHumanReadableCount(
                                                            user.getFollowers() + followersDelta
                                                    )
                                            );

                                            // The flag changes after the count, so the check above
                                            // still sees the state from before this reply.
                                            user.setFollows(false);
                                            btnFollow.setText(R.string.generic_follow);

                                            enableFollowButton();

                                            // Log an event.
                                            utkActivity.utkApplication.sendTrackerEvent(
                                                    new HitBuilders.EventBuilder()
                                                            .setCategory("User")
                                                            .setAction("Unfollow")
                                                            .build()
                                            );

                                            return;
                                        } else if (response.getInt("followed") == 1) {
                                            if (!user.doesFollow()) {
                                                followersDelta++;
                                            }
                                            tvFollowers.setText(
                                                    NumberUtils.getHumanReadableCount(
                                                            user.getFollowers() + followersDelta
                                                    )
                                            );

                                            user.setFollows(true);
                                            btnFollow.setText(R.string.generic_unfollow);

                                            enableFollowButton();
                                            // A successful follow is what triggers fetching
                                            // recommendations, and initRecommendedUsers skips the
                                            // fetch when a list is already showing.
                                            initRecommendedUsers();

                                            return;
                                        } else {
                                            btnFollow.setText(R.string.generic_fail);

                                            // Log an event.
                                            utkActivity.utkApplication.sendTrackerEvent(
                                                    new HitBuilders.EventBuilder()
                                                            .setCategory("User")
                                                            .setAction("FollowFail")
                                                            .build()
                                            );
                                        }
                                    } else {
                                        btnFollow.setText(R.string.generic_fail);

                                        // Code 429 and code 403 each get their own toast. Other
                                        // failures show only the fail label on the button.
                                        if (response.getInt("success") == 0 && response.getInt("code") == 429) {
                                            Toast.makeText(
                                                    getActivity(),
                                                    "You're trying to follow too fast. Try again later.",
                                                    android.widget.Toast.LENGTH_LONG
                                            ).show();
                                        } else if (response.getInt("success") == 0 && response.getInt("code") == 403) {
                                            Toast.makeText(
                                                    getActivity(),
                                                    "You can't follow any more users.",
                                                    android.widget.Toast.LENGTH_LONG
                                            ).show();
                                        }
                                    }
                                } catch (JSONException e1) {
                                    btnFollow.setText(R.string.generic_fail);
                                }
                            } else {
                                btnFollow.setText(R.string.generic_fail);
                            }

                            // Reached only by the failure paths, because both success branches
                            // return. The button stays disabled with the fail label.
                            disableFollowButton();
                        }
                    });
        } else {
            LogUtils.log(UserAccountFragment.class, "No valid User Account Data, can't follow/unfollow.");

            Toast.makeText(
                    getActivity(),
                    R.string.generic_login_register_first,
                    android.widget.Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * The disabled look is the secondary gray text color, and enableFollowButton restores tertiary
     * gray.
     */
    private void disableFollowButton() {
        btnFollow.setTextColor(ContextCompat.getColor(getActivity(), R.color.secondary_gray));
        btnFollow.setEnabled(false);
    }

    private void enableFollowButton() {
        btnFollow.setTextColor(ContextCompat.getColor(getActivity(), R.color.tertiary_gray));
        btnFollow.setEnabled(true);
    }

    /**
     * Fetches accounts recommended for the current user rather than for the profile being viewed.
     * It is skipped while a list with an adapter is already showing, so repeated follows do not
     * refetch.
     */
    private void initRecommendedUsers() {
        if (!isLiving() || utkActivity.currentUser == null) {
            return;
        }

        // Recommendations are already shown
        if (recyclerViewRecommendations.getVisibility() == View.VISIBLE
                && recyclerViewRecommendations.getAdapter() != null) {
            return;
        }

        // Send out a request to get the Recommended Users
        Ion.with(getActivity())
                .load(String.format(
                        Constants.STRING_FORMAT_LOCALE,
                        API.URL_GET_USER_RECOMMENDATIONS,
                        utkActivity.currentUser.getUid()
                ))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    @DebugLog
                    public void onCompleted(Exception e, String result) {
                        if (!isLiving()) return;

                        if (e == null && !TextUtils.isEmpty(result)) {
                            try {
                                JSONObject jsonResponse = new JSONObject(result);

                                // Only success 1 with code 200 builds a list. A new list replaces
                                // any earlier one in the field.
                                if (jsonResponse.getInt("success") == 1
                                        && jsonResponse.getInt("code") == 200) {
                                    recommendedUsers = new ArrayList<>();

                                    JSONArray usersArray = jsonResponse.getJSONArray("users");

                                    for (int i = 0; i < usersArray.length(); i++) {
                                        JSONObject jsonUser = usersArray.getJSONObject(i);
                                        long uid = jsonUser.getLong("uid");

                                        // The profile being viewed is dropped from the
                                        // recommendations. Example: three users returned, one of
                                        // them with uid equal to userId, gives two cards.
                                        if (uid == userId) {
                                            continue;
                                        }

                                        RecommendedUser recommendedUser = new RecommendedUser(
                                                uid,
                                                jsonUser.getString("name"),
                                                jsonUser.getInt("mutualFollowings"),
                                                jsonUser.getInt("rank"),
                                                NumberUtils.getMillisecondsFromTimestamp(jsonUser.getString("lastOnline"))
                                        );

                                        recommendedUsers.add(recommendedUser);
                                    }

                                    // The order is randomized on each fetch. The saved list keeps
                                    // that order across recreation because the shuffled list
                                    // itself is stored.
                                    Collections.shuffle(recommendedUsers);

                                    // A list left empty after filtering falls through to hiding
                                    // the carousel, as do all failure paths.
                                    if (!recommendedUsers.isEmpty()) {
                                        // Display the Recommended Users
                                        displayRecommendedUsers();

                                        // Log an event
                                        utkActivity.utkApplication.sendTrackerEvent(
                                                new HitBuilders.EventBuilder()
                                                        .setCategory("Recommended Users")
                                                        .setAction("Show")
                                                        .build()
                                        );

                                        return;
                                    }
                                } else {
                                    String errorMsg = jsonResponse.getString("message");

                                    LogUtils.log(UserAccountFragment.class, "Failed to get recommended users. " + errorMsg);
                                }
                            } catch (JSONException e1) {
                                LogUtils.log(UserAccountFragment.class, "Failed to get recommended users.", e1);
                            }
                        } else {
                            LogUtils.log(UserAccountFragment.class, "Failed to get recommended users.", e);
                        }

                        // Hide this layout
                        recyclerViewRecommendations.setAdapter(null);
                        // Every outcome that did not return above clears the adapter and hides the
                        // carousel, which also lets a later follow trigger a new fetch.
                        recyclerViewRecommendations.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Binds recommendedUsers to the horizontal carousel. It reads the field, so callers must set
     * that first, and it is used both after a fetch and when saved state is restored.
     */
    private void displayRecommendedUsers() {
        RecommendedUsersAdapter recommendedUsersAdapter = new RecommendedUsersAdapter(recommendedUsers);
        // The click listener is a Kotlin Function1 implemented from Java, so it returns null in
        // place of Unit.
        recommendedUsersAdapter.setClickListener(new Function1<RecommendedUser, Unit>() {
            @Override
            public Unit invoke(RecommendedUser recommendedUser) {
                if (!isLiving()) return null;

                UTKActivity parent = utkActivity;

                // Opens the tapped user's profile tabs, tagged with that user's uid as text, then
                // logs a click event.
                parent.switchFragments(
                        UserContentTabs.newInstance(
                                recommendedUser.getUid(),
                                recommendedUser.getDisplayName()
                        ),
                        Long.toString(recommendedUser.getUid())
                );

                // Log an event
                utkActivity.utkApplication.sendTrackerEvent(
                        new HitBuilders.EventBuilder()
                                .setCategory("Recommended Users")
                                .setAction("Click")
                                .build()
                );

                return null;
            }
        });

        // A grid with a span count of 1 and horizontal orientation lays the cards out as a single
        // scrolling row.
        GridLayoutManager layoutManager = new GridLayoutManager(
                getActivity(),
                1,
                GridLayoutManager.HORIZONTAL,
                false
        );
        StartSnapHelper snapHelper = new StartSnapHelper();

        snapHelper.attachToRecyclerView(recyclerViewRecommendations);

        // Layout transitions are enabled on the carousel's parent only when
        // Constants.ENABLE_ANIMATIONS is set.
        if (Constants.ENABLE_ANIMATIONS) {
            ViewUtils.enableLayoutTransitions(
                    (ViewGroup)recyclerViewRecommendations.getParent()
            );
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter the list's own
        // size, so it can skip a relayout.
        recyclerViewRecommendations.setLayoutManager(layoutManager);
        recyclerViewRecommendations.setHasFixedSize(true);
        recyclerViewRecommendations.setAdapter(recommendedUsersAdapter);
        recyclerViewRecommendations.setVisibility(View.VISIBLE);
    }

    /**
     * A two-step flow: an amount dialog, then a confirmation dialog, then sendDiamonds. It returns
     * without showing anything if the profile or current user is missing.
     */
    private void showSendDiamondsDialog() {
        if (!isLiving() || user == null || utkActivity.currentUser == null) {
            return;
        }

        // Create & Configure the TextInputLayout.
        final TextInputLayout ilAmount = new TextInputLayout(getActivity());

        // The edit text is added to the layout by hand. It accepts a single line of numeric input
        // at most five characters long.
        ilAmount.addView(new TextInputEditText(getActivity()));
        ilAmount.setHint(getString(R.string.account_send_diamonds_dialog_hint));
        ilAmount.getEditText().setSingleLine();
        ilAmount.getEditText().setInputType(
                InputType.TYPE_CLASS_NUMBER
        );
        ilAmount.getEditText().setFilters(
                new InputFilter[] {
                        new InputFilter.LengthFilter(5)
                }
        );

        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_padding);

        ilAmount.setPadding(
                padding,
                0,
                padding,
                padding
        );

        // Build AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity()
        );

        builder.setTitle(getString(R.string.account_send_diamonds_dialog_title,
                user.getDisplayName()
        ));
        builder.setMessage(R.string.account_send_diamonds_dialog_body);
        builder.setView(ilAmount);
        builder.setPositiveButton(
                R.string.account_send_diamonds_dialog_send,
                new DialogInterface.OnClickListener() {
                    // Validation runs when the send button is pressed. Text that
                    // isNumberUtils.isInteger rejects gets the invalid toast and the dialog ends
                    // there.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Check the parsed amount.
                        if (!NumberUtils.isInteger(
                                ilAmount.getEditText().getText().toString().trim()
                        )) {
                            Toast.makeText(
                                    getActivity(),
                                    R.string.account_send_diamonds_error_invalid,
                                    android.widget.Toast.LENGTH_LONG
                            ).show();

                            return;
                        }

                        // parseInt only sees text that isInteger has already accepted.
                        final int amount = NumberUtils.parseInt(
                                ilAmount.getEditText().getText().toString().trim()
                        );

                        // Accepted amounts run from 10 to 100000 inclusive: 9 gets the minimum
                        // toast, while 10 and 100000 go on to confirmation.
                        if (amount < 10) {
                            Toast.makeText(
                                    getActivity(),
                                    R.string.account_send_diamonds_error_min_amount,
                                    android.widget.Toast.LENGTH_LONG
                            ).show();

                            return;
                        } else if (amount > 100000) {
                            Toast.makeText(
                                    getActivity(),
                                    R.string.account_send_diamonds_error_max_amount,
                                    android.widget.Toast.LENGTH_LONG
                            ).show();

                            return;
                        }

                        // The confirmation names the sender, the amount and the recipient. Only
                        // its positive button sends the diamonds.
                        String confirmDialogBody = getString(
                                R.string.account_send_diamonds_confirm_dialog_body,
                                utkActivity.currentUser.getName(),
                                amount,
                                user.getDisplayName()
                        );

                        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(
                                getActivity()
                        );

                        confirmDialog.setTitle(R.string.account_send_diamonds_confirm_dialog_title);
                        confirmDialog.setMessage(confirmDialogBody);
                        confirmDialog.setPositiveButton(
                                R.string.account_send_diamonds_confirm_dialog_positive,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        sendDiamonds(amount);
                                    }
                                }
                        );
                        confirmDialog.setNegativeButton(
                                R.string.generic_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Cancelling at this step also shows the cancelled toast,
                                        // whereas cancelling the amount dialog closes it silently.
                                        dialogInterface.cancel();

                                        Toast.makeText(
                                                getActivity(),
                                                R.string.account_send_diamonds_cancelled,
                                                android.widget.Toast.LENGTH_LONG
                                        ).show();
                                    }
                                }
                        );
                        confirmDialog.show();
                    }
                }
        );
        builder.setNegativeButton(
                R.string.generic_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                }
        );
        builder.show();
    }

    /**
     * Sends the amount to the profile's uid, taken from user rather than userId, with the current
     * user's uid and token. The indeterminate, non-cancelable dialog is also given to Ion and is
     * closed in the callback.
     */
    private void sendDiamonds(int amount) {
        if (!isLiving() || utkActivity.currentUser == null) {
            return;
        }

        // Initialize & Show the ProgressDialog that will be used to show the progress
        final ProgressDialog progressDialog = new ProgressDialog(
                getActivity()
        );

        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.account_send_diamonds_progress));
        progressDialog.show();

        Ion.with(getActivity())
                .load(
                        String.format(
                                Constants.STRING_FORMAT_LOCALE,
                                API.URL_SEND_DIAMONDS,
                                user.getUid()
                        )
                )
                .progressDialog(progressDialog)
                .setMultipartParameter("amount", Integer.toString(amount))
                .setMultipartParameter("me", Long.toString(utkActivity.currentUser.getUid()))
                .setMultipartParameter("token", utkActivity.currentUser.getToken())
                .asString()
                .setCallback(
                        new FutureCallback<String>() {
                            @Override
                            @DebugLog
                            public void onCompleted(Exception error, String result) {
                                if (!isLiving()) return;

                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.cancel();
                                }

                                if (error == null && !TextUtils.isEmpty(result)) {
                                    try {
                                        JSONObject response = new JSONObject(result);

                                        // Success needs both success 1 and code 200. Anything else
                                        // shows the server's message followed by its code.
                                        if (response.getInt("success") == 1
                                                && response.getInt("code") == 200) {
                                            Toast.makeText(
                                                    getActivity(),
                                                    R.string.account_send_diamonds_success,
                                                    android.widget.Toast.LENGTH_SHORT
                                            ).show();
                                        } else {
                                            Helper.showErrorAlert(
                                                    getActivity(),
                                                    response.getString("message") + "\n\nCode: " + response.getString("code"),
                                                    null,
                                                    true
                                            );
                                        }
                                    } catch (JSONException e) {
                                        // A body that is not JSON, or a reply without the expected
                                        // fields, is logged and shown with the parser's message.
                                        LogUtils.log(UserAccountFragment.class, "Failed to send diamonds", e);

                                        Helper.showErrorAlert(
                                                getActivity(),
                                                e.getLocalizedMessage(),
                                                e,
                                                true
                                        );
                                    }
                                } else {
                                    // Error
                                    LogUtils.log(UserAccountFragment.class, "Failed to send diamonds", error);

                                    // error may be null when the body was merely empty, so a fixed
                                    // text stands in for the message in that case.
                                    Helper.showErrorAlert(
                                            getActivity(),
                                            error != null ? error.getMessage() : "No Error Message.",
                                            error,
                                            true
                                    );
                                }
                            }
                        }
                );
    }

    /**
     * Switches the last-seen label between relative text and a medium-style date. The tag records
     * which form is showing, and a missing or non-String tag counts as relative, the form
     * populateViews sets. A String tag with any other value leaves the date part empty.
     */
    private void toggleLastSeen() {
        if (!isLiving() || user == null) {
            return;
        }

        Object tag = tvLastSeen.getTag();

        if (tag == null || !(tag instanceof String)) tag = "relativeDate";

        String lastSeen = "";

        if (tag.equals("relativeDate")) {
            lastSeen = parseTimestamp(
                    user.getLastSeen()
            );
            tvLastSeen.setTag("absoluteDate");
        } else if (tag.equals("absoluteDate")) {
            lastSeen = TimeAgo.using(user.getLastSeen());
            tvLastSeen.setTag("relativeDate");
        }

        tvLastSeen.setText(
                getString(R.string.account_last_seen, lastSeen)
        );
    }

    /**
     * The same two-state toggle as toggleLastSeen, applied to the first-seen label and timestamp.
     */
    private void toggleFirstSeen() {
        if (!isLiving() || user == null) {
            return;
        }

        Object tag = tvFirstSeen.getTag();

        if (tag == null || !(tag instanceof String)) tag = "relativeDate";

        String firstSeen = "";

        if (tag.equals("relativeDate")) {
            firstSeen = parseTimestamp(
                    user.getFirstSeen()
            );
            tvFirstSeen.setTag("absoluteDate");
        } else if (tag.equals("absoluteDate")) {
            firstSeen = TimeAgo.using(user.getFirstSeen());
            tvFirstSeen.setTag("relativeDate");
        }

        tvFirstSeen.setText(
                getString(R.string.account_first_seen, firstSeen)
        );
    }

    /**
     * Formats a millisecond timestamp with the medium date style from the activity's locale and
     * settings. Only the date is shown, not the time of day.
     */
    private String parseTimestamp(long msTimestamp) {
        return DateFormat
                .getMediumDateFormat(getActivity())
                .format(
                        new Date(msTimestamp)
                );
    }

    /**
     * Builds the guided tour for this profile and hands it to ShowcaseOverlay. It reads user
     * without a check, relying on populateViews, its caller here, having checked it first.
     */
    private void showShowcaseView() {
        ArrayList<ShowcaseOverlay.ShowcaseTarget> targets = new ArrayList<>();

        // The first targets use the same own-profile test as populateViews, so the tour points
        // only at controls that are visible: follow and block for others, edit for oneself.
        if (UserPermissions.getUserWithUid(
                utkActivity,
                user.getUid()
        ) == null && !user.isMe()) {
            targets.add(
                    new ShowcaseOverlay.ShowcaseTarget(
                            26,
                            btnFollow,
                            getString(R.string.showcase_user_follow_title),
                            getString(R.string.showcase_user_follow_subtitle, user.getDisplayName())
                    )
            );
            targets.add(
                    new ShowcaseOverlay.ShowcaseTarget(
                            28,
                            ivIconBlock,
                            getString(R.string.showcase_user_block_title),
                            getString(R.string.showcase_user_block_subtitle, user.getDisplayName())
                    )
            );
        } else {
            targets.add(
                    new ShowcaseOverlay.ShowcaseTarget(
                            27,
                            btnEdit,
                            getString(R.string.showcase_user_edit_title),
                            getString(R.string.showcase_user_edit_subtitle)
                    )
            );
        }

        // Followers and followings both point at layoutFollowers, because the followings list
        // opens by long press on that same container.
        targets.add(
                new ShowcaseOverlay.ShowcaseTarget(
                        22,
                        layoutFollowers,
                        getString(R.string.showcase_user_followers_title),
                        getString(R.string.showcase_user_followers_subtitle, user.getDisplayName())
                )
        );
        targets.add(
                new ShowcaseOverlay.ShowcaseTarget(
                        23,
                        layoutFollowers,
                        getString(R.string.showcase_user_followings_title),
                        getString(R.string.showcase_user_followings_subtitle, user.getDisplayName())
                )
        );

        ShowcaseOverlay.show(
                this,
                targets
        );
    }

    /**
     * Chooses which logged-in moderator account performs the rank change. None gives a toast and
     * one is used directly. Several give a list of account names, and the tapped index maps back
     * into allowedToChange.
     */
    private void changeRank() {
        if (!isLiving()) return;

        // Check if the logged in user has permission
        final ArrayList<LoggedInUser> allowedToChange = UserPermissions.getUsersWithPermission(
                utkActivity,
                9
        );

        if (allowedToChange.isEmpty()) {
            Toast.makeText(
                    getActivity(),
                    "You're not allowed to change the rank.",
                    android.widget.Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (allowedToChange.size() == 1) {
            changeRank(allowedToChange.get(0));
        } else if (allowedToChange.size() > 1) {
            // Show the dialog to allow the user to pick the account
            // that changes the rank
            String[] accountsSpinner = new String[allowedToChange.size()];

            for (int i = 0; i < allowedToChange.size(); i++) {
                LoggedInUser loggedInUser = allowedToChange.get(i);

                accountsSpinner[i] = loggedInUser.getName();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity()
            );

            // Not cancelable, so the list closes only when an account is picked.
            builder.setCancelable(false);
            builder.setAdapter(
                    new ArrayAdapter<>(
                            getActivity(),
                            android.R.layout.simple_list_item_1,
                            accountsSpinner
                    ),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int index) {
                            if (!isLiving()) return;

                            changeRank(allowedToChange.get(index));
                        }
                    }
            );
            builder.show();
        }
    }

    /**
     * Lists every rank as its name plus a 1-based number, then sends the picked rank for the
     * profile's uid with the chosen account's uid and token.
     */
    private void changeRank(LoggedInUser loggedInUser) {
        if (!isLiving()) return;

        // Show select rank dialog
        String[] ranksNames = getResources().getStringArray(R.array.ranks_names);
        ArrayList<String> ranksNamesList = new ArrayList<>();

        // Entry labels use i plus one so they match the value sent. Example: tapping the third
        // entry, index 2, is labelled 3 and sends rank 3.
        for (int i = 0; i < ranksNames.length; i++) {
            ranksNamesList.add(
                    ranksNames[i] + " (" + (i + 1) + ")"
            );
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity()
        );

        builder.setTitle("Pick new rank");
        builder.setAdapter(
                new ArrayAdapter<>(
                        getActivity(),
                        android.R.layout.simple_list_item_1,
                        ranksNamesList
                ),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        if (!isLiving()) return;

                        // The rank button is disabled while the request runs and re-enabled when
                        // the callback runs on a living fragment.
                        btnChangeRank.setEnabled(false);
                        Ion.with(getActivity())
                                .load(
                                        String.format(
                                                Constants.STRING_FORMAT_LOCALE,
                                                API.URL_USER_SET_RANK,
                                                user.getUid()
                                        )
                                )
                                .setMultipartParameter("rank", Integer.toString(index + 1))
                                .setMultipartParameter("me", Long.toString(loggedInUser.getUid()))
                                .setMultipartParameter("token", loggedInUser.getToken())
                                .asString()
                                .setCallback(new FutureCallback<String>() {
                                    @Override
                                    @DebugLog
                                    public void onCompleted(Exception e, String result) {
                                        if (!isLiving()) return;

                                        btnChangeRank.setEnabled(true);

                                        if (e == null && !TextUtils.isEmpty(result)) {
                                            try {
                                                JSONObject response = new JSONObject(result);

                                                // Only success 1 with code 200 counts. A failure
                                                // shows the server's message with its code, and the
                                                // labels on screen are not changed in either case.
                                                if (response.getInt("success") == 1 && response.getInt("code") == 200) {
                                                    Toast.makeText(
                                                            getActivity(),
                                                            "Rank changed",
                                                            android.widget.Toast.LENGTH_LONG
                                                    ).show();
                                                } else {
                                                    Helper.showErrorAlert(
                                                            getActivity(),
                                                            response.getString("message") + "\n\nCode: " + response.getString("code"),
                                                            null,
                                                            true
                                                    );
                                                }
                                            } catch (JSONException e1) {
                                                Helper.showErrorAlert(
                                                        getActivity(),
                                                        "Failed to change rank",
                                                        e1,
                                                        true
                                                );
                                            }
                                        } else {
                                            Helper.showErrorAlert(
                                                    getActivity(),
                                                    "Failed to change rank",
                                                    e,
                                                    true
                                            );
                                        }
                                    }
                                });
                    }
                }
        );
        builder.show();
    }

    /**
     * Uses the same account choice as changeRank, covering none, one, or several accounts with the
     * permission. durationHours and reason are carried unchanged into the chooser callback.
     */
    private void suspendUser(int durationHours, String reason) {
        if (!isLiving()) return;

        // Check if the logged in user has permission
        final ArrayList<LoggedInUser> allowedToChange = UserPermissions.getUsersWithPermission(
                utkActivity,
                9
        );

        if (allowedToChange.isEmpty()) {
            Toast.makeText(
                    getActivity(),
                    "You're not allowed to suspend the user.",
                    android.widget.Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (allowedToChange.size() == 1) {
            suspendUser(durationHours, reason, allowedToChange.get(0));
        } else if (allowedToChange.size() > 1) {
            // Show the dialog to allow the user to pick an account that has
            // permission to suspend another user.
            String[] accountsSpinner = new String[allowedToChange.size()];

            for (int i = 0; i < allowedToChange.size(); i++) {
                LoggedInUser loggedInUser = allowedToChange.get(i);

                accountsSpinner[i] = loggedInUser.getName();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity()
            );

            builder.setCancelable(false);
            builder.setAdapter(
                    new ArrayAdapter<>(
                            getActivity(),
                            android.R.layout.simple_list_item_1,
                            accountsSpinner
                    ),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int index) {
                            if (!isLiving()) return;

                            // The tapped index selects the acting account from the same list whose
                            // names were shown.
                            suspendUser(durationHours, reason, allowedToChange.get(index));
                        }
                    }
            );
            builder.show();
        }
    }

    /**
     * Posts the duration in hours, the reason as message, and the acting account's uid and token
     * for the profile's uid. It does not check isLiving before starting, unlike its callback.
     */
    private void suspendUser(int durationHours, String reason, LoggedInUser loggedInUser) {
        Ion.with(getActivity())
                .load(
                        String.format(
                                Constants.STRING_FORMAT_LOCALE,
                                API.URL_USER_SUSPEND,
                                user.getUid()
                        )
                )
                .setMultipartParameter("duration", Integer.toString(durationHours))
                .setMultipartParameter("message", reason)
                .setMultipartParameter("me", Long.toString(loggedInUser.getUid()))
                .setMultipartParameter("token", loggedInUser.getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    @DebugLog
                    public void onCompleted(Exception e, String result) {
                        if (!isLiving()) return;

                        if (e == null && !TextUtils.isEmpty(result)) {
                            try {
                                JSONObject response = new JSONObject(result);

                                // optString returns empty text for a missing message instead of
                                // throwing, so the toast and the alert still appear.
                                if (response.getInt("success") == 1 && response.getInt("code") == 200) {
                                    Toast.makeText(
                                            getActivity(),
                                            "Success! Message: " + response.optString("message"),
                                            android.widget.Toast.LENGTH_LONG
                                    ).show();
                                } else {
                                    Helper.showErrorAlert(
                                            getActivity(),
                                            "Failed to suspend user: " + response.optString("message"),
                                            null,
                                            true
                                    );
                                }
                            } catch (JSONException e1) {
                                Helper.showErrorAlert(
                                        getActivity(),
                                        "Failed to suspend user",
                                        e1,
                                        true
                                );
                            }
                        } else {
                            Helper.showErrorAlert(
                                    getActivity(),
                                    "Failed to suspend user",
                                    e,
                                    true
                            );
                        }
                    }
                });
    }

    /**
     * Uses the same account choice again, with the reason carried into the chooser callback.
     */
    private void banDeviceId(String reason) {
        if (!isLiving()) return;

        // Check if the logged in user has permission
        final ArrayList<LoggedInUser> allowedToChange = UserPermissions.getUsersWithPermission(
                utkActivity,
                9
        );

        if (allowedToChange.isEmpty()) {
            Toast.makeText(
                    getActivity(),
                    "You're not allowed to ban the user.",
                    android.widget.Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (allowedToChange.size() == 1) {
            banDeviceId(reason, allowedToChange.get(0));
        } else if (allowedToChange.size() > 1) {
            // Show the dialog to allow the user to pick an account that has
            // permission to ban another user.
            String[] accountsSpinner = new String[allowedToChange.size()];

            for (int i = 0; i < allowedToChange.size(); i++) {
                LoggedInUser loggedInUser = allowedToChange.get(i);

                accountsSpinner[i] = loggedInUser.getName();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity()
            );

            builder.setCancelable(false);
            builder.setAdapter(
                    new ArrayAdapter<>(
                            getActivity(),
                            android.R.layout.simple_list_item_1,
                            accountsSpinner
                    ),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int index) {
                            if (!isLiving()) return;

                            banDeviceId(reason, allowedToChange.get(index));
                        }
                    }
            );
            builder.show();
        }
    }

    /**
     * Posts the reason and the acting account's credentials to the device-ban URL for the
     * profile's uid.
     */
    private void banDeviceId(String reason, LoggedInUser loggedInUser) {
        Ion.with(getActivity())
                .load(String.format(
                        Constants.STRING_FORMAT_LOCALE,
                        API.URL_USER_BAN_DEVICE,
                        user.getUid()
                ))
                .setMultipartParameter("message", reason)
                .setMultipartParameter("me", Long.toString(loggedInUser.getUid()))
                .setMultipartParameter("token", loggedInUser.getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    @DebugLog
                    public void onCompleted(Exception e, String result) {
                        if (!isLiving()) return;

                        if (e == null && !TextUtils.isEmpty(result)) {
                            try {
                                JSONObject response = new JSONObject(result);

                                // Success needs success 1 and code 200. Other replies show the
                                // server's message through optString, so a missing message does
                                // not throw.
                                if (response.getInt("success") == 1 && response.getInt("code") == 200) {
                                    Toast.makeText(
                                            getActivity(),
                                            "Device banned!",
                                            android.widget.Toast.LENGTH_LONG
                                    ).show();
                                } else {
                                    Helper.showErrorAlert(
                                            getActivity(),
                                            "Failed to ban device: " + response.optString("message"),
                                            null,
                                            true
                                    );
                                }
                            } catch (JSONException e1) {
                                Helper.showErrorAlert(
                                        getActivity(),
                                        "Failed to ban device",
                                        e1,
                                        true
                                );
                            }
                        } else {
                            Helper.showErrorAlert(
                                    getActivity(),
                                    "Failed to ban device",
                                    e,
                                    true
                            );
                        }
                    }
                });
    }

    private void loadUserDetailedDetails() {
    }
}
