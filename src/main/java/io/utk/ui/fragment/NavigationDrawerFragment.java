/*
 * Builds the left navigation drawer: a menu of destinations and a header describing the signed-in
 * account. onCreateView inflates the layout, caches the header views, styles the menu, wires item
 * taps and ties the remove-ads item to the billing view model; onResume then calls initUser, which
 * fills the header from the hosting UTKActivity's account fields. Account state is read from and
 * written to that activity, so the fragment must be attached to a UTKActivity. Logging out with a
 * long press on the header clears those fields, reloads the accounts, redraws the header through
 * initUser and asks the right-hand notification drawer to load again.
 */
package io.utk.ui.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.Group;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.bumptech.glide.Priority;
import com.google.android.material.navigation.NavigationView;
import com.uservoice.uservoicesdk.UserVoice;

import hugo.weaving.DebugLog;

import io.utk.android.R;
import io.utk.billing.BillingViewModel;
import io.utk.common.extensions.MenuItemExtensionsKt;
import io.utk.common.glide.GlideApp;
import io.utk.crosspromo.IsCrossPromoEnabledUseCase;
import io.utk.crosspromo.OnCrossPromoTappedUseCase;
import io.utk.extensions.ContextExtensionsKt;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.adapter.RanksAdapter;
import io.utk.ui.features.authentication.JoinNowDialog;
import io.utk.ui.features.home.HomeFragment;
import io.utk.ui.features.rewards.RewardsListFragment;
import io.utk.ui.features.upload.AddContentTabs;
import io.utk.ui.features.user.UserContentTabs;

import org.koin.java.KoinJavaComponent;

public class NavigationDrawerFragment extends Fragment {
  private NavigationView navigationView;
  private Menu navigationMenu;
  /**
   * Cast from getActivity() in onCreateView; the listeners below read and write account state and
   * switch screens through it.
   */
  private UTKActivity utkActivity;
  private ViewGroup headerView;
  /**
   * Group of header buttons (add account, switch account), made visible in onCreateView.
   */
  private Group btnContainer;
  private ImageView ivAvatar;
  private ImageView ivBanner;
  private ImageView ivRankBadge;
  private ImageView ivAddUser;
  private ImageView ivMultipleUsers;
  private TextView tvName;
  private BillingViewModel billingViewModel;

  @Override
  @DebugLog
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The instance is not kept across configuration changes, so views and listeners are rebuilt
    // for each new activity.
    setRetainInstance(false);

    View view = inflater.inflate(R.layout.layout_navigation_drawer, container, false);

    // The cast throws ClassCastException if the host activity is not a UTKActivity.
    utkActivity = (UTKActivity) getActivity();

    navigationView = view.findViewById(R.id.drawer_layout_navigation_view);
    navigationMenu = navigationView.getMenu();
    // Index 0 is the first header view added to the NavigationView; the header's child views below
    // are looked up inside it.
    headerView = (ViewGroup) navigationView.getHeaderView(0);

    btnContainer = headerView.findViewById(R.id.drawer_layout_header_buttons_container);
    ivAvatar = headerView.findViewById(R.id.drawer_layout_user_avatar);
    ivBanner = headerView.findViewById(R.id.drawer_layout_user_banner);
    ivRankBadge = headerView.findViewById(R.id.drawer_layout_user_rank_badge);
    ivAddUser = headerView.findViewById(R.id.drawer_layout_header_buttons_add);
    ivMultipleUsers = headerView.findViewById(R.id.drawer_layout_header_buttons_multiple_users);
    tvName = headerView.findViewById(R.id.drawer_layout_user_name);

    // Looked up through Koin; when enabled, the cross-promo item gets its action view filled in,
    // otherwise it is hidden.
    IsCrossPromoEnabledUseCase isCrossPromoEnabled = KoinJavaComponent.get(IsCrossPromoEnabledUseCase.class);
    MenuItem crossPromoItem = navigationView.getMenu().findItem(R.id.crosspromo);
    if (isCrossPromoEnabled.invoke()) {
      MenuItemExtensionsKt.fillActionView(crossPromoItem);
    } else {
      crossPromoItem.setVisible(false);
    }

    // Show the menu icons without the default tint
    navigationView.setItemIconTintList(null);

    // Change the navigation drawer icons to gray
    Menu menu = navigationView.getMenu();
    MenuItem menuItem;
    // The loop starts at index 1, so the first menu item keeps its own icon colours, and the
    // cross-promo item is left alone too; SRC_IN paints only the opaque pixels of each icon gray,
    // keeping its shape.
    for (int i = 1; i < menu.size(); i++) {
      menuItem = menu.getItem(i);
      if (menuItem.getItemId() != R.id.crosspromo) {
        menuItem.getIcon().setColorFilter(getResources().getColor(R.color.quaternary_gray), PorterDuff.Mode.SRC_IN);
      }
    }

    // Handle navigation item taps
    navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
      @Override
      public boolean onNavigationItemSelected(MenuItem menuItem) {
        // User taps on an item
        if (getActivity() == null || !isAdded() || isDetached() || isRemoving() || getView() == null) {
          return false;
        }

        // Switch to a different fragment
        boolean loggedIn = utkActivity.currentUser != null && utkActivity.loggedInUsers != null && utkActivity.loggedInUsers.size() > 0;
        Fragment fragment = null;
        // Stays 0 unless a gated case sets a string resource, which is then shown in the join
        // dialog.
        int errorMsg = 0;

        switch (menuItem.getItemId()) {
          case R.id.navigation_home:
            fragment = new HomeFragment();
            break;

          case R.id.navigation_diamonds:
            if (!loggedIn) {
              errorMsg = R.string.rewards_list_login_first;
            } else {
              fragment = RewardsListFragment.newInstance(utkActivity);
            }
            break;

          case R.id.navigation_upload:
            if (!loggedIn) {
              errorMsg = R.string.upload_error_login_first;
            } else {
              fragment = new AddContentTabs();
            }
            break;

          case R.id.navigation_settings:
            fragment = new SettingsFragment();
            break;

          case R.id.navigation_about:
            fragment = new AboutFragment();
            break;

          // Items that trigger an action rather than open a screen return straight away, skipping
          // the fragment switch and the join dialog below; only remove-ads also closes the
          // drawers.
          case R.id.navigation_help_and_feedback:
            AboutFragment.initUserVoice(utkActivity);
            UserVoice.launchUserVoice(getActivity());
            return false;

          case R.id.crosspromo:
            KoinJavaComponent.get(OnCrossPromoTappedUseCase.class).invoke();
            return false;

          case R.id.instagram:
            openInstagram();
            return false;

          case R.id.twitter:
            openTwitter();
            return false;

          case R.id.remove_ads:
            openBillingFlow();
            utkActivity.drawerLayout.closeDrawers();
            return false;

          default:
        }

        // For example, tapping upload while logged out leaves fragment null and errorMsg set to
        // upload_error_login_first, so the join dialog opens instead of a screen.
        if (fragment != null) {
          utkActivity.switchFragments(fragment, true);
          utkActivity.drawerLayout.closeDrawers();
        } else {
          new JoinNowDialog(utkActivity, errorMsg).show();
        }

        // Returning false means NavigationView does not mark the tapped item as checked.
        return false;
      }
    });

    // Show Multiple Users button
    btnContainer.setVisibility(View.VISIBLE);

    // Add elevation
    ViewCompat.setElevation(ivAvatar, getResources().getDimensionPixelSize(R.dimen.elevation_generic));

    // Add new accounts
    ivAddUser.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        utkActivity.addNewAccount();
      }
    });

    // Status bar height, if the system exposes it
    int statusBarHeight = 0;
    // getIdentifier returns 0 when no such system dimension exists, so statusBarHeight then stays
    // 0.
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      statusBarHeight = getResources().getDimensionPixelSize(resourceId);
    }

    // Adjust dimensions for status bar height
    ViewGroup.MarginLayoutParams avatarParams = (ViewGroup.MarginLayoutParams) ivAvatar.getLayoutParams();
    // The status bar height is added to the avatar's existing top margin; for example, a 24 px
    // status bar and a 16 px margin give 40 px. The params come from the freshly inflated layout,
    // so the height is added once per onCreateView.
    avatarParams.setMargins(avatarParams.leftMargin, avatarParams.topMargin + statusBarHeight, avatarParams.rightMargin, avatarParams.bottomMargin);

    billingViewModel = BillingViewModel.get(requireActivity());
    // Observed with the activity as lifecycle owner; each emitted value shows or hides the
    // remove-ads menu item through onAdsStateChanged.
    billingViewModel.isAdsRemoved().observe(requireActivity(), new Observer<Boolean>() {
      @Override
      public void onChanged(Boolean isAdsRemoved) {
        onAdsStateChanged(isAdsRemoved);
      }
    });

    return view;
  }

  /**
   * Opens a fixed profile URL through the openUrl context extension; openTwitter below does the
   * same with another URL.
   */
  private void openInstagram() {
    ContextExtensionsKt.openUrl(requireActivity(), "https://www.instagram.com/example_app");
  }

  private void openTwitter() {
    ContextExtensionsKt.openUrl(requireActivity(), "https://twitter.com/example_app");
  }

  @Override
  @DebugLog
  public void onResume() {
    super.onResume();

    // User details
    initUser();
  }

  @DebugLog
  public void initUser() {
    // Also called from the logout callback, so it checks that the fragment is still attached and
    // has a view before touching the header.
    if (getActivity() == null || getContext() == null || !isAdded() || isDetached() || isRemoving() || getView() == null) {
      return;
    }

    // With no stored accounts or no current user, the header falls back to the blank avatar,
    // default banner and login prompt, and tapping it starts adding an account.
    if (utkActivity.utkAccounts == null || utkActivity.utkAccounts.length == 0 || utkActivity.currentUser == null) {
      // Default account details
      GlideApp.with(NavigationDrawerFragment.this)
              .load(R.drawable.ic_blank_avatar)
              .priority(Priority.HIGH)
              .centerCrop()
              .into(ivAvatar);
      GlideApp.with(NavigationDrawerFragment.this)
              .load(R.drawable.bg_blur_1_small)
              .priority(Priority.HIGH)
              .centerCrop()
              .into(ivBanner);
      tvName.setText(R.string.navigation_drawer_header_login);
      // After a log out, nothing of the last account stays: its rank badge and the log-out long press
      GlideApp.with(NavigationDrawerFragment.this).clear(ivRankBadge);
      ivRankBadge.setOnClickListener(null);
      headerView.findViewById(R.id.drawer_layout_clickable_field).setOnLongClickListener(null);

      // Click to login
      headerView.findViewById(R.id.drawer_layout_clickable_field).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          utkActivity.addNewAccount();
        }
      });

      return;
    }

    // From here on a user is signed in: the name, rank dialog, account picker and header taps all
    // use utkActivity.currentUser.
    tvName.setText(utkActivity.currentUser.getName());

    ivRankBadge.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // currentUser is read when the badge is tapped, so the dialog shows the rank of whichever
        // account is current at that moment.
        RanksAdapter.showRanksDialog(getActivity(), utkActivity.currentUser.getRank());
      }
    });

    ivMultipleUsers.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        utkActivity.showAccountPickerDialog();
      }
    });


    // Account details
    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(metrics);

    // The avatar, banner and rank badge are only loaded when API_STATUS is 0; otherwise the images
    // stay as they were while the name and listeners are still updated.
    if (utkActivity.utkApplication.API_STATUS == 0) {
      GlideApp.with(NavigationDrawerFragment.this)
              .load(utkActivity.currentUser.getAvatarUrl())
              .priority(Priority.HIGH)
              .placeholder(R.drawable.ic_blank_avatar)
              .centerCrop()
              .into(ivAvatar);
      GlideApp.with(NavigationDrawerFragment.this)
              .load(utkActivity.currentUser.getBannerUrl()) // Banner image
              .priority(Priority.HIGH)
              .placeholder(R.drawable.bg_blur_1_small)
              .centerCrop()
              .into(ivBanner);
      GlideApp.with(NavigationDrawerFragment.this)
              .load(utkActivity.currentUser.getRankBadgeUrl())
              .priority(Priority.LOW)
              .placeholder(R.drawable.ic_launcher_actionbar)
              .centerInside()
              .into(ivRankBadge);
    }

    // Open/Switch to User page
    View clickableHeaderField = headerView.findViewById(R.id.drawer_layout_clickable_field);
    clickableHeaderField.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // currentUser is read at tap time, so after an account switch the header opens the page of
        // the account now shown.
        utkActivity.switchFragments(UserContentTabs.newInstance(utkActivity.currentUser.getUid(), utkActivity.currentUser.getName()), Long.toString(utkActivity.currentUser.getUid()));
      }
    });

    // Logout
    clickableHeaderField.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.navigation_drawer_logout_title);
        alert.setMessage(R.string.navigation_drawer_logout_body);

        alert.setPositiveButton(R.string.navigation_drawer_logout_positive, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // Once the account is gone, the users are loaded again: another account or none
            AccountManager.get(utkActivity).removeAccount(utkActivity.currentUserAccount, new AccountManagerCallback<Boolean>() {
              @Override
              public void run(AccountManagerFuture<Boolean> future) {
                utkActivity.currentUserAccount = null;
                utkActivity.currentUser = null;
                utkActivity.loggedInUsers = null;
                // initAccounts runs before initUser so the header is redrawn from the reloaded
                // account state rather than the cleared fields.
                utkActivity.initAccounts();
                initUser();
                // the notifications too, as a log-in does: with no account left they ask to log in
                Fragment rightDrawer = utkActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_drawer_right);
                // Also false when no fragment sits in the right drawer container, in which case
                // nothing is reloaded.
                if (rightDrawer instanceof NotificationListFragment) {
                  ((NotificationListFragment) rightDrawer).load();
                }
              }
            }, null);
          }
        });

        alert.setNegativeButton(R.string.navigation_drawer_logout_negative, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
          }
        });
        alert.show();
        // Returning true consumes the long press, so the click listener does not also fire.
        return true;
      }
    });
  }

  private void openBillingFlow() {
    billingViewModel.launchBillingFlowToRemoveAds(requireActivity());
  }

  /**
   * The item is visible while ads are not removed and hidden once the billing state reports them
   * removed.
   */
  private void onAdsStateChanged(boolean isAdsRemoved) {
    navigationView.getMenu().findItem(R.id.remove_ads).setVisible(!isAdsRemoved);
  }
}
