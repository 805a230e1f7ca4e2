/*
 * Hosts every screen as a fragment in one content container and keeps its own list, fragmentStack,
 * alongside the fragment manager back stack. The last element of that list is treated as the
 * visible screen: toolbar title, color and navigation icon, drawer events, the search and upload
 * buttons, back presses and activity results are all routed to it. onCreate wires Koin-provided
 * use cases, the Realm database, preferences, toolbar, drawers, accounts, permissions, analytics,
 * billing and ads in a fixed order. onStart then replays the launch intent through onNewIntent,
 * which turns deep links and notification extras into switchFragments calls. Account loading runs
 * on a worker thread that fills loggedInUsers and currentUser and posts UI updates back with
 * runOnUiThread.
 */
package io.utk.ui.activity;

import static org.koin.java.KoinJavaComponent.get;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.balysv.materialmenu.extras.toolbar.MaterialMenuIconToolbar;
import com.google.android.gms.analytics.HitBuilders;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import hugo.weaving.DebugLog;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.utk.Constants;
import io.utk.UTKApplication;
import io.utk.ads.AdsManager;
import io.utk.agegate.LockUserUseCase;
import io.utk.agegate.ShouldDisplayAgeGateUseCase;
import io.utk.agegate.ShowAgeGateScreenUseCase;
import io.utk.analytics.properties.GetUserPropertiesUseCase;
import io.utk.analytics.properties.InitializeUserPropertiesUseCase;
import io.utk.analytics.properties.UserProperties;
import io.utk.android.R;
import io.utk.billing.BillingViewModel;
import io.utk.common.Toast;
import io.utk.inappmessage.ShouldDisplayInAppMessageUseCase;
import io.utk.inappmessage.ShowInAppMessageUseCase;
import io.utk.remoteconfig.RemoteConfig;
import io.utk.ui.features.authentication.JoinNowDialog;
import io.utk.ui.features.contentlist.BrowseContentByTagFragment;
import io.utk.ui.features.contentlist.BrowseContentFragment;
import io.utk.ui.features.home.HomeFragment;
import io.utk.ui.features.rewards.RewardsListFragment;
import io.utk.ui.features.upload.AddContentTabs;
import io.utk.ui.features.user.UserContentTabs;
import io.utk.ui.features.user.UserListFragment;
import io.utk.ui.features.user.model.LoggedInUser;
import io.utk.ui.fragment.BaseFragment;
import io.utk.ui.fragment.ContentViewFragmentStatic;
import io.utk.ui.fragment.NavigationDrawerFragment;
import io.utk.ui.fragment.NotificationListFragment;
import io.utk.ui.fragment.WebViewFragment;
import io.utk.util.API;
import io.utk.util.AccountUtils;
import io.utk.util.AlphaForegroundColorSpan;
import io.utk.util.AppUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.PreferenceUtils;
import io.utk.util.RateUtils;
import io.utk.util.SearchUtils;
import io.utk.util.ViewUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class UTKActivity extends AppCompatActivity {

    /**
     * Replaced with a new empty list each time initAccounts gets past the guest and no-account
     * checks, then filled from the worker thread; onOptionsItemSelected treats null or empty as
     * not logged in.
     */
    public ArrayList<LoggedInUser> loggedInUsers;
    /**
     * Set only on the worker thread in initAccounts, when the account being looped has the same
     * name as currentUserAccount; a uid change triggers onPrimaryUserChanged on every stacked
     * BaseFragment.
     */
    public LoggedInUser currentUser;
    public ActionBarDrawerToggle drawerToggle;
    public CharSequence actionBarTitle;
    public CharSequence actionBarSubTitle;
    public int imageQuality;
    public Menu menu;
    /**
     * Ordered bottom to top, so the last element is the visible fragment. switchFragments appends
     * only when addToFragmentList is true, onBackPressed removes the top, the HomeFragment branch
     * clears it, and refreshActionBar rebuilds it from the back stack names when it is empty.
     */
    public ArrayList<Fragment> fragmentStack;
    public Realm realm;
    public UTKApplication utkApplication;
    public DrawerLayout drawerLayout;
    /**
     * Saved in onSaveInstanceState and restored in onCreate, so a recreated activity keeps the
     * account that was picked before.
     */
    public Account currentUserAccount;
    /**
     * Re-read from the AccountManager by initAccounts and addNewAccount; the picker dialog indexes
     * into it by the clicked position.
     */
    public Account[] utkAccounts;
    BillingViewModel billingViewModel;
    /**
     * Updated by onDrawerOpened and onDrawerClosed only while the stack is non-empty;
     * onDrawerSlide reads it to choose which of its two offsets to apply.
     */
    private boolean isDrawerOpen;
    /**
     * Time in milliseconds of the last heartbeat; 0 means the next account load always sends one,
     * and the account picker resets it to 0 for that reason.
     */
    private long lastLogin;
    /**
     * Last icon state passed through setActionBarIcon; it starts null, so the first call always
     * applies a state.
     */
    private MaterialMenuDrawable.IconState materialMenuState;
    private MaterialMenuIconToolbar materialMenu;
    /**
     * Only one title animation runs at a time; setActionBarTitle ends the previous one before
     * building a new one.
     */
    private ValueAnimator titleAnimator;
    private Toolbar toolbar;
    private View dummyStatusBar;
    /**
     * Attached to the toolbar's TextView children in initActionBar, so tapping the title reaches
     * the top fragment's onTitleClick; nothing happens while the stack is empty.
     */
    private View.OnClickListener toolbarTitleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (fragmentStack != null && !fragmentStack.isEmpty()) {
                Fragment f = fragmentStack.get(fragmentStack.size() - 1);
                if (f instanceof BaseFragment) {
                    ((BaseFragment) f).onTitleClick();
                }
            }
        }
    };
    /**
     * These four use cases are resolved through Koin in onCreate before checkAge and
     * checkInAppUpdates use them.
     */
    private GetUserPropertiesUseCase getUserProperties;
    private InitializeUserPropertiesUseCase initializeUserProperties;
    private ShouldDisplayInAppMessageUseCase shouldDisplayInAppMessage;
    private ShowInAppMessageUseCase showInAppMessage;

    @DebugLog
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the init methods below call findViewById for the
        // toolbar, drawers and content container.
        setContentView(R.layout.layout_main);

        /* Set application */
        if (getApplicationContext() instanceof UTKApplication) {
            // Kept so initAdNetworks can reset the per-session ad counter; in the other two
            // branches the failure is only logged and the field stays null.
            utkApplication = (UTKApplication) getApplicationContext();
        } else if (getApplicationContext() != null) {
            log("getApplicationContext did not return UTKApplication but " + getApplicationContext().getClass().getSimpleName(), new ClassCastException());
        } else {
            log("getApplicationContext returned null.", new NullPointerException());
        }

        // Create a new fragment stack
        if (fragmentStack == null) {
            // Created before any init method runs, because initActionBar, initDrawer and
            // refreshActionBar all read the list.
            fragmentStack = new ArrayList<>();
        }

        /* Try to recover saved instance state */
        if (savedInstanceState != null) {
            log("SavedInstanceState is not null, activity probably recreated.");
            if (savedInstanceState.containsKey("UTKActivity.currentUserAccount")) {
                // With several accounts, initAccounts only shows the picker when this stays null,
                // so a restored account skips the picker after recreation; with a single account
                // it is overwritten anyway.
                currentUserAccount = savedInstanceState.getParcelable("UTKActivity.currentUserAccount");
            }
        }

        // Koin's static get resolves each use case from the application's dependency graph.
        this.getUserProperties = get(GetUserPropertiesUseCase.class);
        this.initializeUserProperties = get(InitializeUserPropertiesUseCase.class);
        this.shouldDisplayInAppMessage = get(ShouldDisplayInAppMessageUseCase.class);
        this.showInAppMessage = get(ShowInAppMessageUseCase.class);

        // Runs before the database and UI are set up; the gate screen is shown through the
        // fragment manager and its callback goes through onBackPressed.
        checkAge();

        // Order matters: the drawer needs the toolbar, the permission and billing steps need the
        // layout, and currentUser is only set later by the worker thread that initAccounts starts,
        // so initAnalytics may still see it as null.
        initRealm();
        initPreferences(false);
        initActionBar();
        initDrawer();
        initAccounts();
        initMarshmallowPermissions();
        RateUtils.init(this);
        initAnalytics();
        // Must run before onResume, which calls billingViewModel.queryPurchases.
        initBillingClient();
        initAdNetworks();
        // Observes with this activity as lifecycle owner, so updates arrive only while it is
        // started and stop on destroy.
        checkIfAdsRemoved();
        checkInAppUpdates();
    }

    /**
     * Asks the use case with this activity and shows the gate only when it returns true; otherwise
     * startup carries on untouched.
     */
    private void checkAge() {
        ShouldDisplayAgeGateUseCase shouldDisplayAgeGateUseCase = get(ShouldDisplayAgeGateUseCase.class);
        boolean shouldDisplay = shouldDisplayAgeGateUseCase.invoke(this);
        if (shouldDisplay) showAgeGate();
    }

    /**
     * Called from onResume whenever LockUserUseCase reports a lock, so it reappears on each return
     * to the activity; it cannot be cancelled and its only button finishes the activity.
     */
    private void showWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.age_gate_warning);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> finish());
        builder.show();
    }

    /**
     * The use case takes a Kotlin function, so the lambda returns Unit.INSTANCE; its callback runs
     * onBackPressed, which closes a drawer, pops a fragment or finishes the activity.
     */
    private void showAgeGate() {
        final ShowAgeGateScreenUseCase showAgeGateUseCase = get(ShowAgeGateScreenUseCase.class);
        showAgeGateUseCase.invoke(this.getSupportFragmentManager(), () -> {
            onBackPressed();
            return Unit.INSTANCE;
        });
    }

    private void checkIfAdsRemoved() {
        BillingViewModel.get(this).isAdsRemoved().observe(this, this::onAdsStateChanged);
    }

    /**
     * Only the removed case acts; a later false value does not restore ads or the margin.
     */
    private void onAdsStateChanged(boolean isRemoved) {
        if (isRemoved) {
            get(AdsManager.class).disableAds();
            FrameLayout fragmentContent = findViewById(R.id.fragment_content);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fragmentContent.getLayoutParams();
            // With ads disabled the content container's bottom margin is set to 0, so fragments
            // fill down to the bottom edge.
            params.bottomMargin = 0;
            fragmentContent.setLayoutParams(params);
        }
    }

    @DebugLog
    @Override
    public void onNewIntent(Intent intent) {
        // Called by the system for new intents and directly by onStart with getIntent(), so every
        // launch intent runs through the same routing.
        super.onNewIntent(intent);

        // clearIntent sets the activity's intent to null, so later onStart calls pass null here
        // and return at once.
        if (intent == null) {
            return;
        }

        log("New intent: " + intent.toString());

        // Deep linking
        if (!TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals(Intent.ACTION_VIEW)) {
            // Check if the intent has any data as it MUST have it to open content
            if (intent.getData() == null) {
                // A view action without data has nothing to route, so the current fragment stays.
                log("intent.getData() is null, what do?");
                return;
            }

            // Parse the url and store it as uri
            Uri uri = intent.getData();

            // Clear the intent
            clearIntent();

            // The uri was taken from the intent before clearIntent wiped the data, so it is still
            // usable from here on.
            log("Starting app with url " + uri.toString());

            // Detect if the link is actually handled by our webview
            if (uri.getHost().equalsIgnoreCase("app-site.example")) {
                // First check if we even have a path. If not, return (keeps the current fragment)
                if (TextUtils.isEmpty(uri.getPath())) {
                    // A link to the bare host keeps whatever fragment is showing.
                    return;
                }

                // Get an array containing all path segments
                List<String> pathSegments = uri.getPathSegments();

                // If there are no segments, keep the current fragment
                if (pathSegments.isEmpty()) {
                    // A path such as "/" yields no segments and also keeps the current fragment.
                    return;
                }

                // Checking the data
                if (pathSegments.size() >= 1 && !TextUtils.isEmpty(pathSegments.get(0))) {
                    // Check for reset password links
                    if (pathSegments.size() == 3 && pathSegments.get(0).equals("reset")) {
                        // Only exactly three segments starting with "reset" count, for example
                        // /reset/a/b; the full url goes to the helper and nothing is pushed.
                        Helper.loadPasswordResetUrl(this, uri.toString());
                        return;
                    }

                    // Check if the second pathSegment is a valid long id and the first pathSegment is a user
                    if (pathSegments.size() >= 2 && NumberUtils.isLong(pathSegments.get(1)) && pathSegments.get(0).equals("user")) {
                        // Get the ID and open a user page fragment
                        long id = Long.parseLong(pathSegments.get(1));
                        // Example: /user/42 opens UserContentTabs with id 42 and an empty second
                        // argument, tagged "UserContentTabs:42"; /user/42/x passes "x" as the
                        // second argument.
                        Fragment f;
                        if (pathSegments.size() >= 3) {
                            f = UserContentTabs.newInstance(id, pathSegments.get(2));
                        } else {
                            f = UserContentTabs.newInstance(id, "");
                        }
                        // Tagging by the id means a second link to the same user while that page
                        // is on top is ignored by switchFragments.
                        switchFragments(f, Long.toString(id));
                    }

                    // Check if we only have one name as pathsegments
                    else if (pathSegments.size() == 1 && pathSegments.get(0).startsWith("@") && pathSegments.get(0).length() >= 2) {
                        // Get the name (Strip the leading @)
                        String name = pathSegments.get(0).substring(1);

                        // Display a UserListFragment
                        Fragment f = UserListFragment.newInstance(BaseFragment.DEFAULT_COLOR, 10, String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_SEARCH, Uri.encode(AccountUtils.stripIllegalNameCharacters(name))), true);
                        // Example: /@bob strips the "@" to search for "bob" through the user
                        // search URL; the tag is the name's hashCode as text, so the same name
                        // opened twice in a row is not stacked twice.
                        switchFragments(f, Integer.toString(name.hashCode()));
                    }

                    // Check if we only have one content-type as pathsegments
                    else if (pathSegments.size() == 1 && Helper.getContentTypeFromString(pathSegments.get(0)) != 0) {
                        // Get and store it
                        Fragment f = BrowseContentFragment.newInstance(Helper.getContentTypeFromString(pathSegments.get(0)));
                        // A single segment that getContentTypeFromString maps to a non-zero type
                        // opens the browse list, with the segment itself as tag.
                        switchFragments(f, pathSegments.get(0), true);
                    }

                    // Check if the second path segment is a valid id (long) and the first one is a content-type
                    else if (pathSegments.size() >= 2 && NumberUtils.isLong(pathSegments.get(1)) && Helper.getContentTypeFromString(pathSegments.get(0)) != 0) {
                        // Store the type and id
                        int type = Helper.getContentTypeFromString(pathSegments.get(0));
                        // isLong was checked first, so parseLong receives a value it accepted;
                        // /type/123 opens content 123 with the mapped type.
                        long id = Long.parseLong(pathSegments.get(1));

                        // Open the specified content in a fragment to keep the current activity open
                        Fragment f = ContentViewFragmentStatic.newInstance(null, type, id);
                        switchFragments(f, Long.toString(id), true);
                    }

                    // Check if the second pathSegment is the text top
                    else if (pathSegments.size() >= 2 && pathSegments.get(1).equals("top")) {
                        //Store the type
                        int type = Helper.getContentTypeFromString(pathSegments.get(0));

                        // display the top rated fragment for that type
                        Fragment f = BrowseContentFragment.newInstance(type);
                        // Order matters: a numeric second segment with a known type was taken by
                        // the branch above, so this one handles links like /type/top.
                        switchFragments(f);
                    }

                    // Check if we have 5 path segments, the 2nd is "list" and the 3rd is a page num
                    else if (pathSegments.size() == 5 && pathSegments.get(1).equals("list")) {
                        // Get the type
                        int type = Helper.getContentTypeFromString(pathSegments.get(0));

                        // Get the page
                        int page = 1;
                        // Page defaults to 1 when the third segment is not an integer; for example
                        // /type/list/3/a/b gives page 3, and the fourth and fifth segments are not
                        // read.
                        if (NumberUtils.isInteger(pathSegments.get(2))) {
                            page = Integer.parseInt(pathSegments.get(2));
                        }

                        // Create and show the fragment
                        Fragment f = BrowseContentByTagFragment.newInstance(type, page);
                        // No custom tag is passed, so the class name is the tag and a second list
                        // link while this fragment is on top is ignored even for another page.
                        switchFragments(f);
                    }

                    // None of our documented url formats has been found, assume that this is a webview url we need to show
                    else {
                        // Open the url in a WebViewFragment
                        Fragment f = WebViewFragment.newInstance(uri.toString(), BaseFragment.DEFAULT_COLOR);

                        // Display the fragment (tagged by its url, so a page opened from another page opens too)
                        switchFragments(f, uri.toString());
                    }
                } else {
                    // Pathsegment 1 not set / empty, assume that this is a webview url that we should load
                    // Open the url in a WebViewFragment
                    Fragment f = WebViewFragment.newInstance(uri.toString(), BaseFragment.DEFAULT_COLOR);

                    // Display the fragment
                    switchFragments(f);
                }
            } else {
                // Different host name, assume that this is a webview url that we should show
                Fragment w = WebViewFragment.newInstance(uri.toString(), BaseFragment.DEFAULT_COLOR);

                // Display the fragment
                switchFragments(w);
            }
        }

        // Otherwise, try to get the intent data from the notification system
        else {
            // Reached for every intent that is not ACTION_VIEW, including the launcher intent,
            // which simply has no "msg_type_id" extra.
            final Bundle extras = intent.getExtras();

            // Check if extras are set
            if (extras != null && extras.containsKey("msg_type_id")) {
                // Parse the type id and determine the content of the notification
                int typeInt = Integer.parseInt(extras.getString("msg_type_id"));
                // All values arrive as strings: the type id is parsed with Integer.parseInt and
                // each target id with Long.parseLong, and each case tags the fragment with the id
                // string so the same target already on top is not opened again.
                switch (typeInt) {
                    // Someone followed the user
                    case 2:
                        // A follow notification opens the follower's page, using followed_by_id as
                        // id and tag and followed_by_name as the second argument.
                        switchFragments(UserContentTabs.newInstance(Long.parseLong(extras.getString("followed_by_id")), extras.getString("followed_by_name")), extras.getString("followed_by_id"));
                        break;

                    // Someone liked something
                    case 3:
                        // A like notification opens the liked item from its type and id extras.
                        switchFragments(ContentViewFragmentStatic.newInstance(null, Integer.parseInt(extras.getString("liked_what_type")), Long.parseLong(extras.getString("liked_what_id"))), extras.getString("liked_what_id"));
                        break;

                    // Someone commented on something
                    case 4:
                    // Types 4 and 5 read the same commented_what_* extras and open the same
                    // content view.
                    case 5:
                        switchFragments(ContentViewFragmentStatic.newInstance(null, Integer.parseInt(extras.getString("commented_what_type")), Long.parseLong(extras.getString("commented_what_id"))), extras.getString("commented_what_id"));
                        break;

                    case 7:
                        // The rewards list is tagged by class name only, so a second tap while it
                        // is on top does nothing.
                        switchFragments(RewardsListFragment.newInstance(this));
                        break;

                    // Nothing to open for these types
                    case 8:
                    // These types are recognised but deliberately open nothing; the intent is
                    // still cleared below.
                    case 10:
                    case 20:
                        break;

                    case 30:
                        // Opens the user page named in the achievement extras, tagged by that user
                        // id.
                        switchFragments(UserContentTabs.newInstance(Long.parseLong(extras.getString("achievement_user_id")), extras.getString("achievement_user_name")), extras.getString("achievement_user_id"));
                        break;

                    // Types 21 to 27 all read upload_type and upload_id and open that upload.
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                        switchFragments(ContentViewFragmentStatic.newInstance(null, Integer.parseInt(extras.getString("upload_type")), Long.parseLong(extras.getString("upload_id"))), extras.getString("upload_id"));
                        break;

                    default:
                        // Unknown type ids are only logged; the current fragment stays.
                        log("Clicked on notification that is not handled (id: " + typeInt + ")");
                        break;
                }
            }
        }

        // Runs for the notification path too, so the same extras are not replayed by the next
        // onStart.
        clearIntent();
    }

    @DebugLog
    @Override
    public void onStart() {
        // If super.onStart throws, the exception is logged and the method returns before replaying
        // the intent and re-checking preferences.
        try {
            super.onStart();
        } catch (Exception e) {
            log("Crash a9e686d4996 again :/", e);
            return;
        }

        // Replays the intent the activity was started with; since onNewIntent clears it
        // afterwards, later starts find nothing to replay.
        onNewIntent(getIntent());

        initStandAlone();
        // Passing true runs the installed-app checks that onCreate skipped with false.
        initPreferences(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the account under the same key onCreate looks up, so it survives recreation.
        super.onSaveInstanceState(outState);

        /* Save the current user */
        outState.putParcelable("UTKActivity.currentUserAccount", currentUserAccount);
    }

    @Override
    protected void onDestroy() {
        // Closing before super.onDestroy releases this activity's Realm instance; initRealm checks
        // isClosed, so a new activity opens a fresh one.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }

        super.onDestroy();
        clearIntent();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @DebugLog
    @Override
    public void onResume() {
        // Runs on every return to the activity: fetches remote config, rebuilds the toolbar,
        // clears notifications, ensures a home screen, refreshes purchases and re-checks the lock.
        super.onResume();
        /* Fetch a new remote config */
        get(RemoteConfig.class).fetchRemoteConfig();

        /* Rebuild the actionbar */
        refreshActionBar();

        /* Dismiss any old notifications */
        NotificationManagerCompat.from(this).cancelAll();

        // An empty content container means nothing is displayed yet; the home fragment's class
        // name is its tag, so switchFragments takes the branch that clears the stack and shows it
        // with a fade.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_content) == null) {
            switchFragments(getMainFragment(), true, false);
        }

        // The top fragment's onResume is called by hand only when more than one fragment is
        // stacked.
        if (fragmentStack != null && fragmentStack.size() > 1) {
            Fragment f = fragmentStack.get(fragmentStack.size() - 1);
            f.onResume();
        }

        // billingViewModel was assigned in onCreate by initBillingClient, which runs before the
        // first onResume.
        billingViewModel.queryPurchases();

        LockUserUseCase lockUserUseCaseUseCase = get(LockUserUseCase.class);
        if (lockUserUseCaseUseCase.isLocked()) {
            showWarning();
        }
    }

    @DebugLog
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwarded to every stacked fragment, not only the top one.
        for (Fragment f : fragmentStack) {
            f.onLowMemory();
        }
    }

    @DebugLog
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The toggle exists because initDrawer ran in onCreate.
        drawerToggle.onConfigurationChanged(config);

        // Pass on lifecycle state
        if (fragmentStack != null && !fragmentStack.isEmpty()) {
            Fragment f = fragmentStack.get(fragmentStack.size() - 1);
            f.onConfigurationChanged(config);
        }
        FragmentManager fragMan = getSupportFragmentManager();
        // Both drawer fragments are looked up by id and expected to be present in the layout.
        fragMan.findFragmentById(R.id.fragment_drawer_left).onConfigurationChanged(config);
        fragMan.findFragmentById(R.id.fragment_drawer_right).onConfigurationChanged(config);

        // Recreate the actionbar
        initActionBar();
        initDrawer();
    }

    @DebugLog
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5311 is the request code used when the permission dialog opens the app settings screen;
        // on return the permissions are checked again and no fragment sees the result.
        if (requestCode == 5311) {
            initMarshmallowPermissions();
            return;
        }
        if (fragmentStack.isEmpty()) {
            return;
        }
        // Every stacked fragment receives the result, so each must filter by request code itself.
        for (Fragment f : fragmentStack) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu ; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept in the public menu field so other code can reach the items later.
        this.menu = menu;

        for (int i = 0; i < menu.size(); i++) {
            // Each inflated item's icon is tinted white to match the white toolbar text.
            Helper.tintMenuItem(menu.getItem(i), Color.WHITE);
        }

        return true;
    }

    @DebugLog
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Handle the button for opening the notification drawer
            case R.id.menu_notifications:
                // Toggles the right drawer and closes the left one first, so at most one drawer is
                // open.
                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                } else {
                    if (drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.closeDrawer(Gravity.START);
                    }
                    drawerLayout.openDrawer(Gravity.END);
                }
                break;

            // Handle the button for going to the search screen
            case R.id.menu_search:
                // Check if the current active fragment is a baseFragment and if that fragment has overridden the search button
                if (fragmentStack.size() > 0 && fragmentStack.get(fragmentStack.size() - 1) instanceof BaseFragment && ((BaseFragment) fragmentStack.get(fragmentStack.size() - 1)).onSearchClick()) {
                    // It has overridden
                    return true;
                }
                // Display the search dialog
                SearchUtils.showSearchDialog(this, 1);
                return true;
            // The top BaseFragment can claim the upload button by returning true from
            // onAddContentClick; otherwise a login is required, judged by currentUser and a
            // non-empty loggedInUsers.
            case R.id.menu_upload:
                // Check if the current active fragment is a baseFragment and if that fragment has overridden the upload button
                if (fragmentStack.size() > 0 && fragmentStack.get(fragmentStack.size() - 1) instanceof BaseFragment && ((BaseFragment) fragmentStack.get(fragmentStack.size() - 1)).onAddContentClick()) {
                    // It has overridden
                    return true;
                }
                // Check if the user is logged in
                if (currentUser == null || loggedInUsers == null || loggedInUsers.size() <= 0) {
                    // Users needs to be logged in to add content
                    JoinNowDialog joinDialog = new JoinNowDialog(this, R.string.upload_error_login_first);
                    joinDialog.show();
                    return true;
                } else {
                    // Show the upload content screen
                    switchFragments(new AddContentTabs());
                    return true;
                }
        }

        // Handle the button for menu drawer and the activities-defined ops
        boolean handled = drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
        // Items not matched above fall through to the drawer toggle and then to the framework;
        // search and upload always return true.
        return handled;
    }

    // `onPostCreate` called when activity start-up is complete after `onStart()`
    // NOTE! Make sure to override the method with only a single `Bundle` argument
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle with the drawer state after start-up is complete.
        drawerToggle.syncState();
    }

    /**
     * Precedence: an open drawer is closed first, then the top fragment may consume the press,
     * then the stack is popped. With no drawer open and a null or empty stack the press is
     * ignored.
     */
    @DebugLog
    @Override
    public void onBackPressed() {
        // Check if any of the drawers are open
        if ((drawerLayout.isDrawerOpen(Gravity.START)) || (drawerLayout.isDrawerOpen(Gravity.END))) {
            // Close all drawers
            drawerLayout.closeDrawers();
        }
        // Check if there is any fragment left for the back press
        else if (fragmentStack != null && !fragmentStack.isEmpty()) {
            // We have multiple fragments so update the action bar
            if (fragmentStack.size() > 1) {
                // Get the Current fragment and the fragment we are going to display on the stack
                Fragment current = fragmentStack.get(fragmentStack.size() - 1);
                Fragment target = fragmentStack.get(fragmentStack.size() - 2);

                // If the current fragment is a BaseFragment
                if (current instanceof BaseFragment) {
                    // Check if that fragment has a custom implementation for the back action
                    if (((BaseFragment) current).overrideBackPress()) {
                        // Only a fragment that both overrides and returns true keeps the event;
                        // overriding alone is not enough.
                        if (((BaseFragment) current).onBackPressed()) {
                            // If the fragment handles backpress, we don't do anything
                            return;
                        }
                    }
                }

                // If the target is a BaseFragment, run a few extra operations
                if (target instanceof BaseFragment) {
                    // Show it (may be hidden when animations are disabled)
                    ((BaseFragment) target).show();
                }

                // Tell the fragment that it should resume it's animation
                if (current instanceof BaseFragment && target instanceof BaseFragment) {
                    // The leaving fragment's color is handed to the target so it can animate the
                    // toolbar from that color.
                    int oldColor = ((BaseFragment) current).actionBarColor();
                    ((BaseFragment) target).onResumeAnimation(oldColor);
                }

                // Detach the current fragment and remove it from the fragment stack
                current.onDetach();
                // The list is trimmed before the fragment manager pop, so the list's top is
                // already the target even if the pop below throws.
                fragmentStack.remove(current);

                // Pop the transaction from the fragment manager backstack
                try {
                    // popBackStackImmediate undoes the most recent back-stack transaction at once;
                    // the separate remove transaction then makes sure the current fragment leaves
                    // the container.
                    getSupportFragmentManager().popBackStackImmediate();

                    // Remove the current fragment
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(current);
                    transaction.commit();
                } catch (IllegalStateException e) {
                    // Thrown for example after the state was saved; the failure is logged and the
                    // list stays trimmed.
                    log("Failed to pop the back stack", e);
                }

                // Resume the target fragment
                target.onResume();
            }

            // Otherwise only a single fragment remains, clear the intent and finish the activity
            else if (fragmentStack.size() == 1) {
                // With one fragment left the activity finishes instead of popping, so the
                // container is never left empty.
                clearIntent();
                finish();
            }

            // Pass on the event to let Android handle it
            else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Switch to a specific fragment object using the content framelayout
     *
     * @param fragment          The fragment object you want to display and add to the fragment stack
     * @param addToFragmentList Do we want to add the fragment to the backstack
     */
    public void switchFragments(Fragment fragment, boolean addToFragmentList) {
        // The tag is the class's simple name, so a HomeFragment gets the tag "HomeFragment" and
        // takes the clearing branch of the full overload.
        switchFragments(fragment, R.id.fragment_content, fragment.getClass().getSimpleName(), addToFragmentList, true);
    }

    /**
     * Switch to a specific fragment object using the content framelayout
     *
     * @param fragment          The fragment object you want to display and add to the fragment stack
     * @param addToFragmentList Do we want to add the fragment to the backstack
     * @param animate           Do we want to animate the fragment transition
     */
    public void switchFragments(Fragment fragment, boolean addToFragmentList, boolean animate) {
        // Same class-name tag, but lets the caller switch off the transition animation.
        switchFragments(fragment, R.id.fragment_content, fragment.getClass().getSimpleName(), addToFragmentList, animate);
    }

    /**
     * Switch to a specific fragment object using the content framelayout
     *
     * @param fragment The fragment object you want to display and add to the fragment stack
     */
    public void switchFragments(Fragment fragment) {
        // Adds the fragment to the stack and animates it.
        switchFragments(fragment, true);
    }

    /**
     * Switch to a specific fragment object using the content framelayout and with a custom tag
     *
     * @param fragment The fragment object you want to display and add to the fragment stack
     * @param tag      The tag you want to pass to the TransactionManager for later identification (appended to the name of the fragments class)
     */
    public void switchFragments(Fragment fragment, String tag) {
        // Adds the fragment to the stack with a custom tag.
        switchFragments(fragment, tag, true);
    }

    /**
     * Switch to a specific fragment object using the content framelayout and with a custom tag
     *
     * @param fragment          The fragment object you want to display and add to the fragment stack
     * @param tag               The tag you want to pass to the TransactionManager for later identification (appended to the name of the fragments class)
     * @param addToFragmentList Do we want to add the fragment to the fragment stack
     */
    public void switchFragments(Fragment fragment, String tag, boolean addToFragmentList) {
        // The tag becomes "ClassName:tag", for example "UserContentTabs:42", so the same class can
        // be stacked for different targets while repeats of one target are skipped.
        switchFragments(fragment, R.id.fragment_content, fragment.getClass().getSimpleName() + ":" + tag, addToFragmentList, true);
    }

    /**
     * Switch to a specific fragment object using a specific layout and with a custom tag
     *
     * @param fragment          The fragment object you want to display and add to the fragment stack
     * @param layout            The layout ID you want to put the fragment in
     * @param fragmentTag       The tag you want to pass to the TransactionManager for later identification
     * @param addToFragmentList Do we want to add the fragment to the backstack
     * @param animateTransition Do we want to animate the transition
     */
    @DebugLog
    public void switchFragments(Fragment fragment, int layout, String fragmentTag, boolean addToFragmentList, boolean animateTransition) {

        // The keyboard is hidden and drawers closed before any transition, so neither stays open
        // over the new screen.
        Helper.hideKeyboard(this);
        drawerLayout.closeDrawers();

        FragmentManager fragmentMan = getSupportFragmentManager();

        // Get the current visible fragment (or null if there is none)
        Fragment currentFrag = null;
        // The current fragment comes from the list, not from the fragment manager.
        if (!fragmentStack.isEmpty()) {
            Fragment f = fragmentStack.get(fragmentStack.size() - 1);
            currentFrag = f;
        }

        // Check if the current fragment is the same as the new one that we want to display
        if ((currentFrag != null) && fragmentTag.equals(currentFrag.getTag())) {
            // If it is the same, don't do anything
            return;
        }


        // The home fragment replaces the whole stack
        if (fragmentTag.equals("HomeFragment")) {
            // If we have a current fragment
            if (currentFrag != null) {
                // Get and store the old color
                int oldColor = -1;
                // The home fragment only gets the old color when the current fragment is a
                // BaseFragment; otherwise it has nothing to animate from.
                if (currentFrag instanceof BaseFragment) {
                    oldColor = ((BaseFragment) currentFrag).actionBarColor();
                    BaseFragment f = (BaseFragment) fragment;
                    f.onResumeAnimation(oldColor);
                }
            }

            // Clean the list
            for (Fragment f : fragmentStack) {
                // Pops once and removes each stacked fragment, then the inclusive pop with a null
                // name clears any back-stack entries still left.
                fragmentMan.popBackStackImmediate();
                FragmentTransaction fragTrans = fragmentMan.beginTransaction();
                fragTrans.remove(f);
                fragTrans.commit();
            }
            fragmentMan.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // After the clear the stack holds only the home fragment.
            fragmentStack.clear();

            // Create a new transaction and add the desires fragment
            FragmentTransaction fragTrans = fragmentMan.beginTransaction();
            // The home fragment is always put on the back stack with a fade, whatever the add and
            // animate flags say, and replace leaves only it in the container.
            fragTrans.addToBackStack(fragmentTag);
            fragTrans.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
            fragTrans.replace(layout, fragment, fragmentTag);
            fragTrans.commit();

            // Add the new fragment to the stack list
            fragmentStack.add(fragment);

            // Update the actionbar
            showUpArrow();
        }

        // Check if the fragment is already open by comparing the current one with the new one
        else if (!(currentFrag != null && fragmentTag.equals(currentFrag.getTag()))) {
            // No, actually launch a new fragment

            // New transaction object
            FragmentTransaction transaction = fragmentMan.beginTransaction();

            // Add the transaction to the backstack so it can be removed again (if the flag is set (default))
            if (addToFragmentList) {
                // When false, the fragment is shown but has no back-stack entry and is not in the
                // list, so the toolbar, back press and drawer callbacks keep following the
                // previous top.
                transaction.addToBackStack(fragmentTag);

                // Add our NEW current fragment to the stack list on top of the stack in case someone stops the app in the middle of the animation (so it has a current one still have track of)
                fragmentStack.add(fragment);
            }

            // Set the animation
            if (animateTransition && Constants.ENABLE_ANIMATIONS) {
                // The enter and exit animations need both the caller's flag and the global
                // setting.
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            }

            // Tell the fragment that it should pause its animation (if any)
            if (currentFrag != null) {
                // onPause is called directly on the old fragment, which stays in the container
                // underneath the new one.
                currentFrag.onPause();
            }

            // Add the new fragment
            try {
                // add rather than replace keeps the old fragment's view alive, which is why a back
                // press can just pop and show it again.
                transaction.add(layout, fragment, fragmentTag);
                transaction.commit();
            } catch (IllegalStateException e) {
                // We failed to perform the fragment transaction
                log("We failed to perform the fragment transaction", e);

                // We can't safely continue
                return;
            }

            // Enable this fragment to survive a configuration change
            fragment.setRetainInstance(true);

            // Hide the old fragment (the backstack stores the change and instanceState will ensure the system still destroys it if necessary, so we only need to hide and show it)
            if (!Constants.ENABLE_ANIMATIONS && currentFrag instanceof BaseFragment) {
                ((BaseFragment) currentFrag).hide();
            }

            // Log the screen view
            if (fragment.getParentFragment() == null) {
                // Only top-level fragments are logged as a screen; nested ones are skipped.
                UTKApplication.getInstance().getAnalytics().setCurrentScreen(this, fragment.getClass().getSimpleName(), fragment.getClass().getName());
            }

            // Update the actionbar
            showUpArrow();
        }
    }

    /**
     * Initializes the navigation drawer, toggle and states
     */
    @DebugLog
    protected void initDrawer() {
        // NavigationDrawer Toggle
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The anonymous toggle subclass forwards each drawer callback to the top BaseFragment
        // before doing its own work; the string is used for both the open and close descriptions.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, getToolbar(), R.string.app_name_launcher, R.string.app_name_launcher) {

            /** Called when the drawer motion state changes. */
            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);

                // Pass on lifecycle state
                if (fragmentStack != null && !fragmentStack.isEmpty()) {
                    Fragment f = fragmentStack.get(fragmentStack.size() - 1);
                    if (f instanceof BaseFragment)
                        ((BaseFragment) f).onDrawerStateChanged(newState);
                }
            }

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View v) {
                super.onDrawerClosed(v);

                // Pass on lifecycle state
                if (fragmentStack != null && !fragmentStack.isEmpty()) {
                    Fragment f = fragmentStack.get(fragmentStack.size() - 1);
                    if (f instanceof BaseFragment)
                        ((BaseFragment) f).onDrawerClosed(v);

                    // Only updated when the stack is non-empty; the ads manager is told 300
                    // milliseconds after the drawer settles closed.
                    isDrawerOpen = false;

                    // Notify the ads manager after a short delay
                    v.postDelayed( () -> get(AdsManager.class).drawerClosed(), 300);
                }
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View v) {
                super.onDrawerOpened(v);

                // Pass on lifecycle state
                if (fragmentStack != null && !fragmentStack.isEmpty()) {
                    Fragment f = fragmentStack.get(fragmentStack.size() - 1);
                    if (f instanceof BaseFragment)
                        ((BaseFragment) f).onDrawerOpened(v);

                    isDrawerOpen = true;
                }
            }

            @Override
            public void onDrawerSlide(View v, float scale) {
                super.onDrawerSlide(v, scale);

                // Pass on lifecycle state
                if (fragmentStack != null && !fragmentStack.isEmpty()) {
                    Fragment f = fragmentStack.get(fragmentStack.size() - 1);
                    if (f instanceof BaseFragment)
                        ((BaseFragment) f).onDrawerSlide(v, scale);

                    // Only animate if enabled, and not while the drawer is closed and the icon is an arrow
                    if (Constants.ENABLE_ANIMATIONS && (isDrawerOpen || materialMenuState != MaterialMenuDrawable.IconState.ARROW)) {
                        // Determine what animations we need
                        MaterialMenuDrawable.AnimationState animationState;
                        // An icon in the ARROW state has no slide animation, and returning here
                        // also skips the delayed ads notification at the end of this method.
                        if (materialMenuState == MaterialMenuDrawable.IconState.BURGER) {
                            animationState = MaterialMenuDrawable.AnimationState.BURGER_ARROW;
                        } else if (materialMenuState == MaterialMenuDrawable.IconState.X) {
                            animationState = MaterialMenuDrawable.AnimationState.ARROW_X;
                        } else if (materialMenuState == MaterialMenuDrawable.IconState.CHECK) {
                            animationState = MaterialMenuDrawable.AnimationState.ARROW_CHECK;
                        } else {
                            // No animation for this state
                            return;
                        }

                        // Get the correct offsets for both animations (if drawer closes; slide == 0.0f; drawer open: slide == 1.0f)
                        float animationOffset1;
                        float animationOffset2;

                        // For BURGER the opening offset follows the slide directly; for the other
                        // states it runs from 1 to 2. Example: X state, drawer open, slide 0.6
                        // gives 2 - (1 - 0.6) = 1.6.
                        if (materialMenuState == MaterialMenuDrawable.IconState.BURGER) {
                            animationOffset1 = scale;
                        } else {
                            // f(x) = 2 - (1 - slide)
                            animationOffset1 = 2.0f - (1.0f - scale);
                        }

                        // Animation 2 just needs to be inverted
                        if (materialMenuState == MaterialMenuDrawable.IconState.BURGER) {
                            // Example: BURGER state, drawer closed, slide 0.3 gives 2 - 0.3 = 1.7;
                            // for the other states a slide of 0.3 gives 1 - 0.3 = 0.7.
                            animationOffset2 = 2.0f - scale;
                        } else {
                            animationOffset2 = 1.0f - scale;
                        }

                        // Limit the offsets between 0 and 2
                        if (animationOffset1 < 0.0f) {
                            animationOffset1 = 0.0f;
                        }
                        if (animationOffset1 > 2.0f) {
                            animationOffset1 = 2.0f;
                        }
                        if (animationOffset2 < 0.0f) {
                            animationOffset2 = 0.0f;
                        }
                        if (animationOffset2 > 2.0f) {
                            animationOffset2 = 2.0f;
                        }

                        // Update the animation
                        materialMenu.setTransformationOffset(animationState, isDrawerOpen ? animationOffset1 : animationOffset2);
                    }
                    // Notify the ads manager after a short delay
                    v.postDelayed( () -> get(AdsManager.class).drawerSlide(), 300);
                }
            }
        };

        // Hide the default drawer toggle, we use our own for the navigation drawer
        drawerToggle.setDrawerIndicatorEnabled(false);

        // Set the drawerlistener for the navigationdrawer
        drawerLayout.addDrawerListener(drawerToggle);

        // Init the actionbar (again)
        initActionBar();
    }

    /**
     * Display an error AlertDialog to the user
     *
     * @param message        message that should be displayed
     * @param logThis        Exception or something to log
     * @param showStackTrace show the stack trace
     */
    private void showErrorAlert(String message, Throwable logThis, boolean showStackTrace) {
        // Delegates to Helper with this activity as context.
        Helper.showErrorAlert(this, message, logThis, showStackTrace);
    }

    /**
     * Sets the actionbars background
     *
     * @param color Color you want to set the bar to
     */
    public void setActionBarColor(int color) {
        // The dummy status bar view and the toolbar get the same color so they read as one bar.
        getDummyStatusBar().setBackgroundColor(color);
        getToolbar().setBackgroundColor(color);
    }

    /**
     * Null values count as empty text. The comparison uses plain text only, so a new title that
     * differs only in styling is ignored. With animations on, the old text fades out and the new
     * one fades in through one shared alpha span.
     */
    public void setActionBarTitle(CharSequence title, CharSequence subTitle) {
        // Replace missing values with empty strings
        if(title == null) title = "";
        if(subTitle == null) subTitle = "";
        // Values that store the old strings if any
        CharSequence oldTitle = actionBarTitle != null ? actionBarTitle : "";
        CharSequence oldSubTitle = actionBarSubTitle != null ? actionBarSubTitle : "";

        // Check if new and old are equal, we don't need to do anything, just return
        if (title.toString().contentEquals(oldTitle) && subTitle.toString().contentEquals(oldSubTitle)) {
            // We don't need to do anything here
            return;
        }

        // Store the strings for later comparisons
        actionBarTitle = title;
        actionBarSubTitle = subTitle;

        // If animations are disabled by user or developer, don't run the code that will draw them and display title instantly
        if (!Constants.ENABLE_ANIMATIONS) {
            getToolbar().setTitle(title);
            getToolbar().setSubtitle(subTitle);
            return;
        }

        // Delete the animator if it's already been running
        if (titleAnimator != null) {
            // end() jumps the old animation to its final frame and fires its end listener before
            // the new one is built.
            if (titleAnimator.isRunning() || titleAnimator.isStarted()) {
                titleAnimator.end();
                titleAnimator = null;
            }
            titleAnimator = null;
        }

        // Create spannableStrings and add the new title to it
        SpannableString titleSpannable = new SpannableString(oldTitle);
        // Spannable copies of the old and new texts; the first pair is drawn while fading out, the
        // second while fading in.
        SpannableString titleSpannable2 = new SpannableString(actionBarTitle);
        SpannableString subTitleSpannable = new SpannableString(oldSubTitle);
        SpannableString subTitleSpannable2 = new SpannableString(actionBarSubTitle);

        // Create the colorspan class
        final AlphaForegroundColorSpan alphaForegroundColorSpan = new AlphaForegroundColorSpan(Color.WHITE);

        // ValueAnimator with the system's long animation duration
        titleAnimator = ValueAnimator.ofFloat(0f, 2f);
        // The animator runs once from 0 to 2 over the system's long animation duration.
        titleAnimator.setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
        titleAnimator.setRepeatCount(0);
        final CharSequence finalOldTitle = oldTitle;
        final CharSequence finalOldSubTitle = oldSubTitle;
        titleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                // Get the animated value
                float value = (Float) animation.getAnimatedValue();

                // Basically animate the value from 0 to 2f then back from 2f to 0f but alpha shouldn't go over 1f
                float alphaFloat = value > 1f ? value - 1 : 1 - value;
                // Example: value 0.25 gives alpha 0.75 on the old text; value 1.5 gives alpha 0.5
                // on the new text; at exactly 1 both are invisible.
                alphaForegroundColorSpan.setAlpha(alphaFloat);

                // Test which title to set, less than 1f (0..0.99) shows the old and >= 1f (1 and above) shows the new title
                if (value < 1f) {
                    // The span is set again on every frame so the toolbar redraws with the current
                    // alpha.
                    titleSpannable.setSpan(alphaForegroundColorSpan, 0, titleSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subTitleSpannable.setSpan(alphaForegroundColorSpan, 0, subTitleSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Set the old title
                    if (!finalOldTitle.equals(actionBarTitle))
                        getToolbar().setTitle(titleSpannable);
                    // A title or subtitle that did not change is left alone instead of fading out
                    // and back in.
                    if (!finalOldSubTitle.equals(actionBarSubTitle))
                        getToolbar().setSubtitle(subTitleSpannable);
                } else {
                    // Add the transparency to the new span
                    titleSpannable2.setSpan(alphaForegroundColorSpan, 0, titleSpannable2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subTitleSpannable2.setSpan(alphaForegroundColorSpan, 0, subTitleSpannable2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Set the new title
                    if (!finalOldTitle.equals(actionBarTitle))
                        getToolbar().setTitle(titleSpannable2);
                    if (!finalOldSubTitle.equals(actionBarSubTitle))
                        getToolbar().setSubtitle(subTitleSpannable2);
                }
            }
        });

        // Set a listener so after the animation is complete we can remove an empty subtitle
        titleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // An empty or blank new subtitle is removed at the end, so the toolbar shows no
                // subtitle line.
                if (TextUtils.isEmpty(subTitleSpannable2.toString().trim())) {
                    getToolbar().setSubtitle(null);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // Start the animation
        titleAnimator.start();
    }

    public void setActionBarIcon(MaterialMenuDrawable.IconState state) {
        // With one fragment or none the icon is always the burger, whatever the fragment asked
        // for.
        if (fragmentStack.size() <= 1) {
            state = MaterialMenuDrawable.IconState.BURGER;
        }
        // Don't do anything if we tell the animation to do the same as before
        if (materialMenuState == state) {
            return;
        }

        // Set the current state and animate if possible
        materialMenuState = state;
        // The running icon animation is stopped before animating to the new state; without
        // animations the state is set at once.
        if (Constants.ENABLE_ANIMATIONS) {
            materialMenu.getDrawable().stop();
            materialMenu.getDrawable().animateIconState(state, false);
        } else {
            materialMenu.getDrawable().setIconState(state);
        }
    }

    /**
     * Initializes realm
     */
    private void initRealm() {
        // If the realm is not closed, we already did this
        if (realm != null && !realm.isClosed()) {
            // An open instance is reused, so repeated calls do not open another one.
            return;
        }

        // Initialize realm
        try {
            Realm.init(this);
            RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
            // A schema that needs migration makes Realm delete the local database instead of
            // migrating it.
            builder.deleteRealmIfMigrationNeeded();
            Realm.setDefaultConfiguration(builder.build());
            realm = Realm.getDefaultInstance();
        } catch (Throwable tr) {
            // On failure an analytics event with the exception class and message is sent and an
            // error dialog shown; realm stays null, which onDestroy checks for.
            UTKApplication app = UTKApplication.getInstance();

            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
            event.setCategory("Realm Initialization");
            event.setAction("Fail");
            event.setLabel(tr.getClass().getSimpleName() + ":" + tr.getLocalizedMessage());

            app.sendTrackerEvent(event.build());
            showErrorAlert("Failed to load database. Please contact support@app-site.example with your device model.", tr, false);
        }
    }

    /**
     * Called with false from onCreate and true from onStart; only the second runs the
     * installed-app checks.
     */
    @DebugLog
    public void initPreferences(boolean checkMCPE) {
        // Init XML Preferences and access them
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Get the user's selected imagequality
        imageQuality = PreferenceUtils.getSavedInt(this, "image_quality", 1);

        // This static flag is read by switchFragments, setActionBarTitle, setActionBarIcon and the
        // drawer slide code, so a changed preference applies from the next call of this method.
        Constants.ENABLE_ANIMATIONS = PreferenceUtils.getSavedBoolean(this, "enable_animations", true);

        if (!checkMCPE) {
            // Don't check any apps if we don't need to
            return;
        }

        // Check if the check for the mcpe installation is set, if not, don't do anything
        if (!PreferenceUtils.getSavedBoolean(this, "check_mcpe", false)) {
            // The app checks default to off and run only when the user enabled them.
            return;
        }

        // App certificate
        if (!AppUtils.isUTKValid(this)) {
            log("Invalid UTK version installed");
            showErrorAlert("It looks like an unofficial or modified version of the UTK.io app is installed. Please be careful if using such versions because they may steal your password or do bad things to your phone." +
                    "<br><br>" +
                    "<a href=\"https://play.google.com/store/apps/details?id=io.utk.android\">Download from Google Play</a>", null, true
            );
        }

        // Minecraft PE
        if (AppUtils.isMinecraftPEInstalled(this)) {
            // For this app an invalid copy is only logged; only a missing install raises the
            // alert.
            if (AppUtils.isMinecraftValid(this)) {
                log("Valid Minecraft PE installed.");
            } else {
                log("Invalid Minecraft PE installed, crack?");
            }
        } else {
            log("Minecraft PE not installed.");
            showErrorAlert("Can't find Minecraft PE on your devices. This App is designed to be used with <a href=\"https://play.google.com/store/apps/details?id=com.mojang.minecraftpe\">Minecraft PE</a> by Mojang AB", null, true);
        }

        // BlockLauncher
        if (AppUtils.isBlockLauncherInstalled(this)) {
            // Here it is the other way round: both validity checks must pass, a failure raises the
            // alert, and a missing install is only logged.
            if (AppUtils.isBlockLauncherFreeValid(this) && AppUtils.isBlockLauncherProValid(this)) {
                log("Valid BlockLauncher Apps installed.");
            } else {
                log("Invalid BlockLauncher installed, crack??");
                showErrorAlert("Invalid BlockLauncher installation found on your device. Please only install <a href=\"https://play.google.com/store/apps/details?id=net.zhuoweizhang.mcpelauncher\">versions from Google Play</a> for security reasons.", null, true);
            }
        } else {
            log("BlockLauncher not installed.");
        }
    }

    /**
     * Returns the current toolbar and if it is null, init it.
     *
     * @return the toolbar object of the activity
     */
    public Toolbar getToolbar() {
        // Looked up once and cached; later calls return the same view.
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
        }

        return toolbar;
    }

    private View getDummyStatusBar() {
        // Init the dummy statusbar if not initialized yet
        if (dummyStatusBar == null) {
            // Same lazy lookup and caching as the toolbar.
            dummyStatusBar = findViewById(R.id.layout_main_dummy_statusbar);
        }

        // Return it
        return dummyStatusBar;
    }

    /**
     * Add a new account to the AccountManager
     */
    @SuppressLint("MissingPermission")
    public void addNewAccount() {
        // Add an account to the accountManager
        final AccountManager accountManager = AccountManager.get(this);
        // Passing the activity lets the AccountManager launch the authenticator's screen itself;
        // with a null handler the callback runs on the main thread.
        accountManager.addAccount("io.utk.account", "io.utk.AUTH_TOKEN.FULL_ACCESS", null, null, this, new AccountManagerCallback<Bundle>() {
            @DebugLog
            @Override
            public void run(AccountManagerFuture<Bundle> accountManagerFuture) {
                try {
                    // getResult throws OperationCanceledException when the user backs out, which
                    // is ignored below.
                    Bundle bnd = accountManagerFuture.getResult();
                    log("New account added: " + bnd.toString());

                    // Remember the new account as the preferred one
                    PreferenceUtils.save(UTKActivity.this, "preferred_account", bnd.getString(AccountManager.KEY_ACCOUNT_NAME));

                    // Get all accounts using the AccountManager and init them
                    utkAccounts = accountManager.getAccountsByType("io.utk.account");
                    initAccounts();

                    Toast.makeText(UTKActivity.this, "Restart the app if your username doesn't appear in the left sidebar", Toast.LENGTH_LONG).show();
                } catch (OperationCanceledException e) {
                    // Ignore this, nothing to do here
                } catch (IOException | AuthenticatorException e) {
                    showErrorAlert("Failed to add an Account", e, true);
                }
            }
        }, null);
    }

    /**
     * Lists the account names in AccountManager order; the clicked position indexes straight into
     * utkAccounts.
     */
    public void showAccountPickerDialog() {
        // Check if there are any users
        if (utkAccounts == null || utkAccounts.length == 0) {
            // Without any account, redirect to adding a new one
            addNewAccount();
            return;
        }

        // Fill a String array with all usernames
        String[] usernames = new String[utkAccounts.length];
        for (int i = 0; i < utkAccounts.length; i++) {
            usernames[i] = utkAccounts[i].name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.generic_login);
        // Can only be dismissed while someone is logged in; otherwise a choice is required.
        builder.setCancelable(currentUser != null);
        builder.setItems(usernames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Store the selected account and reinit the accounts
                currentUserAccount = utkAccounts[which];
                // Resetting to 0 makes the next account load send a heartbeat at once for the
                // picked account.
                lastLogin = 0;

                PreferenceUtils.save(UTKActivity.this, "preferred_account", currentUserAccount.name);

                // Saves the choice, so initAccounts finds it again by name on later launches.
                initAccounts();
            }
        });

        builder.show();
    }

    /**
     * Used only when several accounts exist, to choose between matching a saved name and asking
     * the user.
     */
    private boolean hasPreferredAccount() {
        String preferred = PreferenceUtils.getSavedString(this, "preferred_account");
        return !preferred.equals("");
    }

    /**
     * Called from onCreate, after an account is added and after the picker. It selects
     * currentUserAccount, then starts a worker thread that builds loggedInUsers, sets currentUser
     * and refreshes the drawers.
     */
    @SuppressLint("MissingPermission")
    @DebugLog
    public void initAccounts() {
        // Init the accountManager
        final AccountManager accountManager = AccountManager.get(this);

        // Get a list of all accounts
        utkAccounts = accountManager.getAccountsByType("io.utk.account");

        /* ### Detect if we are running as guest! ### */
        if (getIntent() != null && getIntent().getBooleanExtra("isGuest", false)) {
            // We have been started using the "Use as a guest" button
            log("Using app as guest");
            // Only the intent still held by the activity is read; clearIntent empties it, so later
            // calls no longer see the guest flag.
            return;
        }
        /* ### Guest mode done ### */

        // Check if we actually have an account
        if (utkAccounts.length == 0) {
            // No account, continue without one
            log("Using app without account");
            // Without accounts, loggedInUsers and currentUser are left as they were and only the
            // analytics property is set.
            UTKApplication.getInstance().getAnalytics().setUserProperty("is_logged_in", "false");
            return;
        }

        // Check if we have only one account, use that and don't show the picker
        else if (utkAccounts.length == 1) {
            // A single account is always used and overrides any restored one.
            currentUserAccount = utkAccounts[0];
        }

        // Multiple accounts!
        else if (utkAccounts.length > 1) {
            // Check if the preference is even set
            if (!hasPreferredAccount()) {
                // The picker's click handler calls initAccounts again once a name is chosen.
                showAccountPickerDialog();
                return;
            }

            // Try to find the currently saved account inside our array, if we can't we need to show the picker again
            String savedUser = PreferenceUtils.getSavedString(this, "preferred_account");
            for (Account account : utkAccounts) {
                // Names are compared case-insensitively, so a saved "Bob" matches the account
                // "bob".
                if (account.name.toLowerCase().equals(savedUser.toLowerCase())) {
                    currentUserAccount = account;
                    break;
                }
            }

            // If the account could not be found inside the list of utkAccounts, re-show the account-picker
            if (currentUserAccount == null) {
                // Execution continues after showing the picker, so the worker thread below still
                // starts.
                showAccountPickerDialog();
            }
        }

        // Init and start generating a list of all logged in users. This is later used for switching between accounts
        loggedInUsers = new ArrayList<>();

        // Update the user rank
        new Thread(new Runnable() {
            // Runs off the main thread because AccountManagerFuture.getResult blocks until the
            // token is available. Each account is handled in turn, and a failure for one is caught
            // inside the loop so the rest still load.
            @Override
            public void run() {
                // Iterate through the accounts and get the rank of all
                for (final Account account : utkAccounts) {
                    // Get and store the user data
                    long uid = Long.parseLong(accountManager.getUserData(account, "USER_ID"));

                    // Update the rank of the current user, before it is read
                    AccountUtils.getAndUpdateCurrentRank(UTKActivity.this, accountManager, account, uid);
                    // Read after the rank update call, so the stored rank is the updated one.
                    String email = accountManager.getUserData(account, "USER_EMAIL");
                    String rank = accountManager.getUserData(account, "USER_RANK");

                    // Get the accessToken for the current account
                    AccountManagerFuture<Bundle> future = accountManager.getAuthToken(account, "io.utk.AUTH_TOKEN.FULL_ACCESS", null, UTKActivity.this, null, null);
                    try {
                        // Try to fetch the token but throw exceptions if errors occur
                        String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);

                        // everything fine, we can store the new user object
                        log("Adding LoggedInUser " + uid);
                        // A rank that is not an integer becomes 1; for example "3" gives 3 and
                        // "abc" gives 1.
                        loggedInUsers.add(new LoggedInUser(uid, account.name, token, email, NumberUtils.isInteger(rank) ? Integer.parseInt(rank) : 1));

                        // Check if this account that we are looping right now is the same user as the the preferred one
                        if (currentUserAccount.name.equals(account.name)) {
                            // Set a flag if the primary user changed
                            boolean primaryUserChanged = currentUser != null && (currentUser.getUid() != uid);

                            // Store the new user
                            currentUser = new LoggedInUser(uid, account.name, token, email, NumberUtils.isInteger(rank) ? Integer.parseInt(rank) : 1);

                            // Should we run the code that is being run when switching primary user
                            if (primaryUserChanged) {
                                // Loop through all fragments in this fragment stack and call the "onPrimaryUserChanged"
                                for (Fragment f : fragmentStack) {
                                    // The fragments are called through runOnUiThread because this
                                    // loop runs on the worker thread.
                                    if (f instanceof BaseFragment) {
                                        final Fragment finalF = f;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((BaseFragment) finalF).onPrimaryUserChanged(currentUser);
                                            }
                                        });
                                    }
                                }
                            }

                            // Send heartbeat if last heartbeat was a long time ago
                            if (System.currentTimeMillis() - lastLogin > 10 * 60 * 1000) {
                                // 10 * 60 * 1000 is ten minutes in milliseconds; with lastLogin at
                                // 0 the heartbeat is always sent, and lastLogin is updated right
                                // after posting it.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AccountUtils.heartbeat(UTKActivity.this, accountManager, currentUserAccount, currentUser, true);
                                    }
                                });
                                lastLogin = System.currentTimeMillis();
                            }

                            // Save the user id for analytics
                            UTKApplication.getInstance().getAnalytics().setUserId(Long.toString(currentUser.getUid()));
                            // Marks the analytics session as logged in for the primary account
                            // only.
                            UTKApplication.getInstance().getAnalytics().setUserProperty("is_logged_in", "true");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The home screen shows the user's feeds and recent users
                                    for (Fragment f : fragmentStack) {
                                        // When the primary user changed, the loop above already
                                        // notified the stacked BaseFragments; this covers the
                                        // unchanged case, such as the first load.
                                        if (f instanceof HomeFragment && !primaryUserChanged) {
                                            ((HomeFragment) f).onPrimaryUserChanged(currentUser);
                                        }
                                    }

                                    // Re-init the drawer to display the right user now
                                    Fragment leftDrawer = getSupportFragmentManager().findFragmentById(R.id.fragment_drawer_left);
                                    // Both drawers are refreshed on the UI thread once the primary
                                    // user is known, so the side bar shows that user and its
                                    // notifications.
                                    if (leftDrawer != null && leftDrawer instanceof NavigationDrawerFragment) {
                                        ((NavigationDrawerFragment) leftDrawer).initUser();
                                    }

                                    // Re-init the notifications
                                    Fragment rightDrawer = getSupportFragmentManager().findFragmentById(R.id.fragment_drawer_right);
                                    if (rightDrawer != null && rightDrawer instanceof NotificationListFragment) {
                                        ((NotificationListFragment) rightDrawer).load();
                                    }
                                }
                            });
                        }

                    } catch (AuthenticatorException ex) {
                        // Assume it's a corrupted token and invalidate it
                        AccountUtils.invalidateAuthToken(UTKActivity.this, accountManager, currentUserAccount, "io.utk.AUTH_TOKEN.FULL_ACCESS", currentUser);
                    } catch (OperationCanceledException e1) {
                        // Cancellation and I/O failures are only logged, and the loop moves on to
                        // the next account.
                        log("Authentication was canceled", e1);
                    } catch (IOException e2) {
                        log("Authentication failed", e2);
                    } catch (NullPointerException e4) {
                        log("Initing user side bar failed most likely, fragment null??", e4);
                    }
                }
            }
        }).start();
    }

    /**
     * Called from onCreate, from initDrawer and on configuration changes, so everything here must
     * tolerate running again.
     */
    @DebugLog
    private void initActionBar() {
        // The toolbar must be the support action bar before the menu and navigation icon are set
        // up.
        setSupportActionBar(getToolbar());

        // Init the dummy statusbar that works as a background for the statusbar
        initDummyStatusBar();

        // Read the actionbar and statusbar heights (currently unused)
        int actionBarSize = getResources().getDimensionPixelSize(R.dimen.actionBar_height);
        int statusBarSize = getResources().getDimensionPixelSize(R.dimen.statusBar_height);

        // The animated navigation icon is built only once and kept across later calls.
        if (materialMenu == null) {
            // Create the animated navigation icon
            materialMenu = new MaterialMenuIconToolbar(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN, 1200, 400) {
                @Override
                public int getToolbarViewId() {
                    return UTKActivity.this.getToolbar().getId();
                }
            };

            // setNeverDrawTouch(true) is set once, when the icon is created.
            materialMenu.setNeverDrawTouch(true);
        }
        // Handle initialization
        refreshActionBar();

        // Set Navigation click listener
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            // The navigation icon opens the left drawer only on the first screen, closing the
            // right one first; deeper in the stack it acts as back.
            @Override
            public void onClick(View v) {
                if (v instanceof ImageButton) {
                    // Only open drawer if currently on home fragment
                    fragmentStack.size();
                    if (fragmentStack.size() <= 1) {
                        // Check if left side is open
                        if (drawerLayout.isDrawerOpen(Gravity.START)) {
                            drawerLayout.closeDrawer(Gravity.START);
                        } else if (drawerLayout.isDrawerOpen(Gravity.END)) {
                            // Close right drawer, after that open this one
                            drawerLayout.closeDrawer(Gravity.END);
                            drawerLayout.openDrawer(Gravity.START);
                        } else {
                            drawerLayout.openDrawer(Gravity.START);
                        }
                    } else {
                        onBackPressed();
                    }
                }
            }
        });

        // Set the title colors
        getToolbar().setTitleTextColor(Color.WHITE);
        getToolbar().setSubtitleTextColor(Color.WHITE);

        // Access the imagebutton and change its padding, and make the title clickable
        try {
            // The navigation ImageButton gets padding and a ripple, and TextView children such as
            // the title get the title click listener; this runs again on every call.
            for (int i = 0; i < getToolbar().getChildCount(); i++) {
                View v = getToolbar().getChildAt(i);

                if (v instanceof ImageButton) {
                    ImageButton button = (ImageButton) v;
                    int paddingLeft = getResources().getDimensionPixelSize(R.dimen.logo_padding_left);
                    int paddingRight = getResources().getDimensionPixelSize(R.dimen.logo_padding_right);
                    button.setPadding(paddingLeft, button.getPaddingTop(), paddingRight, button.getPaddingBottom());
                    ViewUtils.ripple(button);
                } else if (v instanceof TextView) {
                    v.setOnClickListener(toolbarTitleClickListener);
                }
            }
        }
        // Ignore failures while walking the toolbar children
        catch (NullPointerException e) {
            // A NullPointerException while walking the children is logged and the rest of the
            // children are skipped.
            log("2hacky4android", e);
        }
    }

    private void initDummyStatusBar() {
        // Try to get the statusbar height and use that as size
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is not found, and the height then falls back
        // to 0.
        int statusBarHeight = resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;

        // Get the layout params and change the height
        ViewGroup.LayoutParams params = getDummyStatusBar().getLayoutParams();
        // The dummy view takes the system status bar's height, so the color set in
        // setActionBarColor also shows behind the status bar.
        params.height = statusBarHeight;
        // Set the new params
        getDummyStatusBar().setLayoutParams(params);
    }

    @DebugLog
    private void initAdNetworks() {
        // The counter is reset on every activity creation before the ads manager is initialised
        // with the remote config.
        utkApplication.adsShownThisSession = 0;
        RemoteConfig config = get(RemoteConfig.class);
        get(AdsManager.class).initializeAds(config, this);
    }

    private void initAnalytics() {
        // A null uid is passed while no user has loaded yet.
        Long userId = currentUser != null ? currentUser.getUid() : null;
        UserProperties userProperties = this.getUserProperties.invoke(userId);
        initializeUserProperties.invoke(userProperties);
    }
    private void initBillingClient() {
        // The instance comes from BillingViewModel.get with this activity.
        billingViewModel = BillingViewModel.get(this);
    }

    private void checkInAppUpdates() {
        // Asks the use case first and shows the in-app message through the fragment manager only
        // when told to.
        if (shouldDisplayInAppMessage.invoke()) {
            showInAppMessage.invoke(getSupportFragmentManager());
        }
    }

    @DebugLog
    private void initMarshmallowPermissions() {
        // Runtime permissions exist from API 23 on; older versions return without doing anything.
        if (Build.VERSION.SDK_INT >= 23) {
            String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
            // 5310 is the request code that onRequestPermissionsResult checks for.
            int permsRequestCode = 5310;
            // Both storage permissions must be granted to skip the request.
            if (checkSelfPermission(perms[0]) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(perms[1]) == PackageManager.PERMISSION_GRANTED) {
                log("Permissions already granted, no need to request them again.");
                return;
            } else {
                log("Permissions not granted yet, requesting.");
                requestPermissions(perms, permsRequestCode);
            }
        }
    }

    @TargetApi(23)
    @DebugLog
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results arrive as two parallel arrays; index 0 is the write permission and index 1 the
        // read one, in the order they were requested.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        if (grantResults.length >= 2 && permissions.length >= 2) {
            // Continues when neither permission was denied, or when both may still be asked again;
            // anything else means a denial the system will not ask about again, handled by the
            // settings dialog below.
            if ((grantResults[0] != PackageManager.PERMISSION_DENIED && grantResults[1] != PackageManager.PERMISSION_DENIED) || (shouldShowRequestPermissionRationale(permissions[0]) && shouldShowRequestPermissionRationale(permissions[1]))) {
                if (requestCode == 5310) {
                    boolean writeAllowed = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean readAllowed = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                    // After a denial the explanation dialog's only button requests the permissions
                    // again.
                    if (!writeAllowed || !readAllowed) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.home_permission_dialog_title);
                        builder.setMessage(R.string.home_permission_dialog_body);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                initMarshmallowPermissions();
                            }
                        });
                        builder.show();
                    }

                    String label;
                    // The analytics label reflects the write permission only.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        label = "PERMISSION_GRANTED";
                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        label = "PERMISSION_DENIED";
                    } else {
                        label = "INVALID";
                    }

                    UTKApplication app = UTKApplication.getInstance();
                    HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
                    event.setCategory("Permission Request");
                    event.setAction("Write Storage");
                    event.setLabel(label);
                    app.sendTrackerEvent(event.build());
                }
                return;
            }
            // Reached when at least one permission was denied without a rationale; the button
            // opens this app's settings page and the return is handled in onActivityResult under
            // 5311.
            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setTitle(R.string.home_permission_dialog_title);
            builder2.setMessage(R.string.home_permission_dialog_body);
            builder2.setCancelable(false);
            builder2.setPositiveButton(R.string.home_permission_dialog_open_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", UTKActivity.this.getPackageName(), null));
                    UTKActivity.this.startActivityForResult(intent, 5311);

                    UTKApplication app = UTKApplication.getInstance();
                    HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
                    event.setCategory("Permission Request");
                    event.setAction("Write Storage");
                    event.setLabel("Open settings");
                    app.sendTrackerEvent(event.build());
                }
            });
            builder2.show();

            UTKApplication app2 = UTKApplication.getInstance();
            HitBuilders.EventBuilder event2 = new HitBuilders.EventBuilder();
            event2.setCategory("Permission Request");
            event2.setAction("Write Storage");
            event2.setLabel("Never ask again");
            app2.sendTrackerEvent(event2.build());
            return;
        }
        // Fewer than two entries in either array is only logged.
        log("Not enough elements in grantResults and permissions array");
    }

    protected void log(String msg) {
    }

    /**
     * Delegates to LogUtils with this class and the throwable.
     */
    protected void log(String msg, Throwable e) {
        LogUtils.log(UTKActivity.class, msg, e);
    }

    private void showUpArrow() {
    }

    /**
     * Clears all extras from the intent, that way it won't be re-executed every time
     */
    private void clearIntent() {
        // Blanks extras, action and data on the intent object, then drops it, so getIntent returns
        // null afterwards and onStart has nothing to replay.
        if (getIntent() != null) {
            try {
                getIntent().replaceExtras(new Bundle()).setAction("").setData(null);
                setIntent(null);
            } catch (NullPointerException e) {
                log("Failed to clear intent", e);
            }
        }
    }

    private Fragment getMainFragment() {
        // A new instance each time; its class name tag makes switchFragments clear the stack.
        return new HomeFragment();
    }

    /**
     * Called from onResume and initActionBar; applies the top fragment's title, color and icon to
     * the toolbar.
     */
    @DebugLog
    private void refreshActionBar() {
        // Invalidate the actionbar to allow posting updates to it
        getToolbar().invalidate();

        // Check if the fragment stack is null or empty, as that's also the first thing we should check
        if (fragmentStack == null || fragmentStack.isEmpty()) {
            // If it is indeed null or empty, check if we have a current fragment (which means the app got started from an intent most likely
            if (getSupportFragmentManager().findFragmentById(R.id.fragment_content) != null) {
                // Create a new fragment stack for us to use
                fragmentStack = new ArrayList<>();

                // Get the manager for later use
                FragmentManager fragMan = getSupportFragmentManager();

                // Get the current fragment
                Fragment currentFrag = fragMan.findFragmentById(R.id.fragment_content);
                log("Fragment stack is empty but there's a fragment currently displayed. Class: " + currentFrag.getClass().getSimpleName() + " Backstack size: " + fragMan.getBackStackEntryCount());

                // Compile the entire fragment back-stack by looking up the previous fragments
                if (fragMan.getBackStackEntryCount() > 0) {
                    // Back-stack entries are named with the fragment tags by switchFragments, so
                    // each name finds its fragment; for example entries "HomeFragment" and
                    // "UserContentTabs:42" rebuild a two-element stack in order.
                    for (int backStackEntry = 0; backStackEntry < fragMan.getBackStackEntryCount(); backStackEntry++) {
                        // Get the name of the tag for the fragment inside the current backstack entry
                        String backStackFragmentTag = fragMan.getBackStackEntryAt(backStackEntry).getName();

                        // Get the fragment referenced by the tag
                        Fragment fragment = fragMan.findFragmentByTag(backStackFragmentTag);

                        // Add the current fragment reference back to the fragmentStack
                        if (fragment != null) {
                            LogUtils.logv(UTKActivity.class, "Adding fragment with tag " + backStackFragmentTag);
                            fragmentStack.add(fragment);
                        } else {
                            log("Could not find fragment with tag " + backStackFragmentTag);
                        }
                    }
                }

                // Toolbar values come from the fragment the manager shows, not from the rebuilt
                // list.
                if (currentFrag instanceof BaseFragment) {
                    // The current fragment expects an actionbar, so load that into the actionbar
                    setActionBarTitle(((BaseFragment) currentFrag).actionBarTitle(), ((BaseFragment) currentFrag).actionBarSubTitle());

                    // Handle the actionbar and it's colour
                    setActionBarColor(((BaseFragment) currentFrag).actionBarColor());

                    // Handle the material menu icon
                    setActionBarIcon(((BaseFragment) currentFrag).iconState());
                } else {
                    log("Current Fragment does not implement BaseFragment, can't init Toolbar.");
                }
            } else {
                // Nothing displayed yet, clear the title
                getToolbar().setTitle(" ");
                // A single space as title and a null subtitle keep the toolbar blank while nothing
                // is shown.
                getToolbar().setSubtitle(null);
            }

            // Return, nothing more to do here
            return;
        }

        // The list's top decides the toolbar state even when the manager shows a different
        // fragment.
        Fragment fragment = fragmentStack.get(fragmentStack.size() - 1);

        // Check if the fragment implements the baseFragment class that helps us with handling different fragments
        if (fragment instanceof BaseFragment) {
            // Load the actionbar title
            setActionBarTitle(((BaseFragment) fragment).actionBarTitle(), ((BaseFragment) fragment).actionBarSubTitle());

            // Handle the actionbar color
            setActionBarColor(((BaseFragment) fragment).actionBarColor());

            // Handle the material menu icon
            setActionBarIcon(((BaseFragment) fragment).iconState());
        } else {
            // A fragment that is not a BaseFragment gets the burger or arrow by stack depth and
            // the default color; the title is left as it was.
            if (fragmentStack.size() == 1) {
                // Animate the first fragment back to the hamburger button
                setActionBarIcon(MaterialMenuDrawable.IconState.BURGER);
            } else if (fragmentStack.size() > 1) {
                // If there are multiple fragments, we always need to show the arrow
                setActionBarIcon(MaterialMenuDrawable.IconState.ARROW);
            }

            // Load the default actionbar theme color.
            setActionBarColor(BaseFragment.DEFAULT_COLOR);
        }
    }

    // Currently does nothing
    @DebugLog
    private void initStandAlone() {
    }
}
