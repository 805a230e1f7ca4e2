/*
 * Shows the right-hand notification drawer: a newest-first list of stored notifications for a
 * signed-in user, or a register and login prompt otherwise. load, run on every resume and by the
 * navigation drawer after a logout, picks between these two states and, for a signed-in user,
 * registers a preference listener that reloads the list when the "notifications" key changes;
 * onPause removes that listener. loadNotifications reads the notifications through
 * Notification.getAll, sorts them, and either creates the adapter once or hands the existing one
 * the new items.
 */
package io.utk.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import hugo.weaving.DebugLog;

import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.adapter.NotificationAdapter;
import io.utk.ui.features.user.model.Notification;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;

public class NotificationListFragment extends BaseFragment {
  /**
   * When false, load locks the end drawer closed and shows nothing.
   */
  private static boolean SHOW_NOTIFICATIONS_DRAWER = true;

  private RecyclerView rvNotifications;
  private ImageView ivHero;
  private TextView tvRegisterLabel;
  private Button btnRegister;
  private Button btnLogin;

  @Override
  public int actionBarColor() {
    return DEFAULT_COLOR;
  }

  @Override
  public CharSequence actionBarTitle() {
    return null;
  }

  @Override
  public CharSequence actionBarSubTitle() {
    return null;
  }

  @Override
  public void initActionBar() {

  }

  @Override
  public boolean needsFailureLayout() {
    return false;
  }

  @Override
  public boolean needsInternet() {
    return false;
  }

  @Override
  public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.layout_notification_list, container, false);

    rvNotifications = view.findViewById(R.id.layout_notification_list_rv);
    ivHero = view.findViewById(R.id.layout_notification_list_iv_hero);
    tvRegisterLabel = view.findViewById(R.id.layout_notification_list_tv_register_label);
    btnRegister = view.findViewById(R.id.layout_notification_list_btn_register);
    btnLogin = view.findViewById(R.id.layout_notification_list_btn_login);

    // Listeners
    ivHero.setOnClickListener(this);
    btnRegister.setOnClickListener(this);
    btnLogin.setOnClickListener(this);

    return view;
  }

  /**
   * Kept in a field because SharedPreferences holds its change listeners only by weak reference,
   * so an anonymous listener passed inline could be collected.
   */
  private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // Only changes to the "notifications" key reload the list; other preference changes are
      // ignored.
      if (key.equals("notifications")) {
        loadNotifications();
      }
    }
  };

  @Override
  public void onResume() {
    super.onResume();

    load();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Pairs with the registration in load, so stored notifications changing while the fragment is
    // paused do not rebuild the list.
    PreferenceManager.getDefaultSharedPreferences(getActivity())
        .unregisterOnSharedPreferenceChangeListener(prefsListener);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.layout_notification_list_iv_hero:
        // The hero image only pulses; register and login both start the same add-account flow.
        YoYo.with(Techniques.Pulse).playOn(ivHero);
        break;

      case R.id.layout_notification_list_btn_register:
      case R.id.layout_notification_list_btn_login:
        utkActivity.addNewAccount();
        break;

      default:
        super.onClick(v);
        break;
    }
  }

  @Override
  @DebugLog
  public void load() {
    // isLiving is checked first because load is also called from the navigation drawer's logout
    // callback, outside this fragment's own lifecycle.
    if (!isLiving()) {
      return;
    }

    // Keep drawer locked if flag is set to false
    if (!SHOW_NOTIFICATIONS_DRAWER) {
      // If drawerLayout is null while the flag is false, this falls through to the normal loading
      // below.
      if (utkActivity.drawerLayout != null) {
        utkActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        return;
      }
    }

    // Listen to changes in notifications
    if (utkActivity.currentUser != null) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      // load runs on every resume; SharedPreferences keys its listeners in a map, so registering
      // the same listener again does not add a second one.
      prefs.registerOnSharedPreferenceChangeListener(prefsListener);
      showNotificationList();
      loadNotifications();
    } else {
      showRegisterCta();
    }
  }

  private void loadNotifications() {
    try {
      ArrayList<Notification> notifications = Notification.getAll(getActivity());
      LogUtils.logv(NotificationListFragment.class, "Found " + notifications.size() + " notifications");
      // With no notifications the empty state is shown and the adapter is left untouched.
      if (notifications.isEmpty()) {
        LogUtils.logv(NotificationListFragment.class, "No notifications found, showing empty");
        showEmpty(true);
        return;
      }
      Collections.sort(notifications, new Comparator<Notification>() {
        @Override
        public int compare(Notification notification, Notification notification1) {
          // The arguments are passed in reverse, so the list ends up in the reverse of
          // Helper.compare's date order, latest first if that order is ascending.
          return Helper.compare(notification1.getDate(), notification.getDate());
        }
      });
      // The adapter, its click handler, the layout manager and the fixed-size flag are set up only
      // the first time; later reloads just replace the adapter's items.
      if ((rvNotifications.getAdapter() == null) || !(rvNotifications.getAdapter() instanceof NotificationAdapter)) {
        NotificationAdapter notificationAdapter = new NotificationAdapter(notifications);
        notificationAdapter.setClickListener(new Function1<Notification, Unit>() {
          @Override
          public Unit invoke(Notification notification) {
            // A tap can arrive after the fragment is gone, so it does nothing unless the fragment
            // is still alive.
            if (!isLiving()) {
              return null;
            }
            Bundle bundle = notification.getBundle();
            if (bundle != null) {
              Intent notifIntent = new Intent(getActivity(), UTKActivity.class);
              // With SINGLE_TOP, a UTKActivity already at the top of the task receives the
              // notification's extras through onNewIntent instead of a new instance being created.
              notifIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
              notifIntent.putExtras(bundle);
              getActivity().startActivity(notifIntent);
            }
            return null;
          }
        });
        rvNotifications.setHasFixedSize(true);
        rvNotifications.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        rvNotifications.setAdapter(notificationAdapter);
      } else {
        NotificationAdapter notificationAdapter = (NotificationAdapter) rvNotifications.getAdapter();
        notificationAdapter.setItems(notifications);
      }
      showNotificationList();
    } catch (JSONException e) {
      // A JSONException while reading the stored notifications is logged and shown in the error
      // state with its message.
      String msg = e.getLocalizedMessage();
      LogUtils.log(NotificationListFragment.class, "Failed to load notifications, " + msg, e);
      showError(true, "Failed to load notifications, " + msg);
    }
  }

  /**
   * Signed-out state: the list is hidden and the hero image, label and both buttons are shown;
   * showNotificationList below is its exact opposite.
   */
  private void showRegisterCta() {
    showMain(true);
    rvNotifications.setVisibility(View.GONE);
    ivHero.setVisibility(View.VISIBLE);
    tvRegisterLabel.setVisibility(View.VISIBLE);
    btnRegister.setVisibility(View.VISIBLE);
    btnLogin.setVisibility(View.VISIBLE);
  }

  private void showNotificationList() {
    showMain(true);
    rvNotifications.setVisibility(View.VISIBLE);
    ivHero.setVisibility(View.GONE);
    tvRegisterLabel.setVisibility(View.GONE);
    btnRegister.setVisibility(View.GONE);
    btnLogin.setVisibility(View.GONE);
  }
}
