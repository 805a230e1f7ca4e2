/*
 * Gives every content screen a shared life cycle. onCreateView wraps the subclass's init view in a
 * clickable frame and, unless needsFailureLayout returns false, adds an overlay whose progress,
 * empty and error panels are switched by showState. Once the view exists, onViewCreated starts
 * watching the ads state and calls start, which either shows the no-connection error or calls
 * load; the retry button runs start again. On each resume, initActionBar pushes the title,
 * subtitle, icon and colour to UTKActivity, fading from a colour handed in by onResumeAnimation.
 */
package io.utk.ui.fragment;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.balysv.materialmenu.MaterialMenuDrawable;

import io.utk.Constants;
import io.utk.android.R;
import io.utk.billing.BillingViewModel;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.user.model.LoggedInUser;

/**
 * Base of every screen shown in UTKActivity's content frame: it gives the activity the screen's action bar
 * (title, colour, icon), wraps the screen's own view in the progress/empty/error states when the screen asks for
 * them, and loads the screen once its view exists.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * Used by screens without a content type and by getColor for unknown types.
     */
    public static final int DEFAULT_COLOR = 0xFF3B8686;

    public UTKActivity utkActivity;
    public BillingViewModel billingViewModel;
    /** The activity's action bar items, found when the menu is made; screens hide or change them. */
    public MenuItem itemSearch, itemNotifications, itemAddContent;

    private View mainView;
    private View failureView;
    /**
     * Colour the action bar fades from on the next initActionBar; -1 means set the colour
     * directly, and initActionBar puts it back to -1 after each use.
     */
    private int resumeFromColor = -1;

    /**
     * The colour of a content type (1 map, 2 mod, 3 seed, 4 server, 5 skin, 6 texture pack, 7 blog).
     */
    public static int getColor(int type) {
        // Any type outside 1 to 7, such as 0 or 8, gets DEFAULT_COLOR.
        switch (type) {
            case 1:
                return 0xFF4CAF50;
            case 2:
                return 0xFF3F51B5;
            case 3:
                return 0xFF8D6E63;
            case 4:
                return 0xFFE91E63;
            case 5:
                return 0xFFFF9800;
            case 6:
                return 0xFF9C27B0;
            case 7:
                return 0xFF009688;
            default:
                return DEFAULT_COLOR;
        }
    }

    public abstract int actionBarColor();

    public abstract CharSequence actionBarTitle();

    public abstract CharSequence actionBarSubTitle();

    /**
     * Returning null leaves the fragment without a view, so no frame or overlay is made and
     * onViewCreated does not run.
     */
    public abstract View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Loads the screen's data once its view exists (and again on retry).
     */
    public void load() {
    }

    /**
     * When false, no overlay exists, so showProgress, showEmpty and showError only hide or show
     * the main view.
     */
    public boolean needsFailureLayout() {
        return true;
    }

    /**
     * When true, start checks connectivity before every load, including retries, and shows the
     * no-connection error instead of loading.
     */
    public boolean needsInternet() {
        return false;
    }

    public MaterialMenuDrawable.IconState iconState() {
        // Shows an arrow when more than one screen is on the activity's stack, and the drawer icon
        // otherwise, including while not attached to UTKActivity.
        return utkActivity != null && utkActivity.fragmentStack != null && utkActivity.fragmentStack.size() > 1
                ? MaterialMenuDrawable.IconState.ARROW : MaterialMenuDrawable.IconState.BURGER;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both fields are set only under UTKActivity; in any other host they stay null and
        // isLiving is false.
        if (context instanceof UTKActivity) {
            utkActivity = (UTKActivity) context;
            billingViewModel = BillingViewModel.get(utkActivity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the shared menu items are never
        // found.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = init(inflater, container, savedInstanceState);
        // Cleared first so that a recreated view never holds on to the previous view's overlay.
        failureView = null;
        if (mainView == null) {
            return null;
        }
        // the screen's root: its background hides the screens beneath, it takes the taps that its views leave (so
        // none reaches a screen beneath), and its first-run hints go on it
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setBackgroundResource(R.color.layout_background);
        root.setClickable(true);
        root.addView(mainView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (!needsFailureLayout()) {
            return root;
        }
        // The overlay is inflated with root only for its layout params, then added after the main
        // view so that it lies on top of it when visible.
        failureView = inflater.inflate(R.layout.include_failure, root, false);
        root.addView(failureView);
        failureView.findViewById(R.id.layout_error_retry).setOnClickListener(this);
        // Starts with the main view visible and the whole overlay gone.
        showMain(true);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (billingViewModel != null) {
            // Tied to the view's lifecycle owner, so the observer ends with the view; the removed
            // flag is inverted because the hook takes "has ads".
            billingViewModel.isAdsRemoved().observe(getViewLifecycleOwner(), removed -> onAdsStateChanged(!removed));
        }
        start();
    }

    private void start() {
        if (needsInternet() && !isOnline()) {
            showError(true, getSafeString(R.string.generic_no_connection));
            return;
        }
        load();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to a screen puts its own action bar back.
        initActionBar();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        itemSearch = menu.findItem(R.id.menu_search);
        itemNotifications = menu.findItem(R.id.menu_notifications);
        itemAddContent = menu.findItem(R.id.menu_upload);
        addMenuItems(menu);
    }

    /**
     * Screens add their own items to the action bar's menu here.
     */
    public void addMenuItems(Menu menu) {
    }

    /**
     * Puts this screen's title, colour and icon into the action bar; the colour fades from the previous screen's.
     */
    public void initActionBar() {
        // Skips when detached or when the activity is finishing, because every step below calls
        // into utkActivity.
        if (!isLiving()) {
            return;
        }
        utkActivity.setActionBarTitle(actionBarTitle(), actionBarSubTitle());
        utkActivity.setActionBarIcon(iconState());
        final int color = actionBarColor();
        // A direct set happens when no start colour was handed in, when it equals the target, or
        // when animations are off; for example, from DEFAULT_COLOR to getColor(1) it fades, and
        // from DEFAULT_COLOR to DEFAULT_COLOR it just sets.
        if (resumeFromColor == -1 || resumeFromColor == color || !Constants.ENABLE_ANIMATIONS) {
            utkActivity.setActionBarColor(color);
        } else {
            ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), resumeFromColor, color);
            animator.addUpdateListener(animation -> {
                // The animation can outlive the screen, so each frame checks that the screen is
                // still attached before touching the action bar.
                if (isLiving()) {
                    utkActivity.setActionBarColor((Integer) animation.getAnimatedValue());
                }
            });
            animator.start();
        }
        // Reset so that a later resume without onResumeAnimation sets the colour directly instead
        // of fading again.
        resumeFromColor = -1;
    }

    /**
     * Called before this screen comes back or comes in, with the colour of the screen it replaces.
     */
    public void onResumeAnimation(int oldColor) {
        resumeFromColor = oldColor;
        // When not yet resumed, the stored colour waits for onResume, which calls initActionBar.
        if (isResumed()) {
            initActionBar();
        }
    }

    public boolean isLiving() {
        return isAdded() && getActivity() != null && !getActivity().isFinishing() && utkActivity != null;
    }

    /**
     * Usable even when detached: it falls back to the activity, then to an empty string, so action
     * bar methods can call it at any time.
     */
    public String getSafeString(int resId) {
        if (isAdded()) {
            return getString(resId);
        }
        return utkActivity != null ? utkActivity.getString(resId) : "";
    }

    private boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both a missing service and no active network count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * main is the view to show, or null to hide mainView; visibleId is the overlay panel to show,
     * and 0 hides the whole overlay. mainView turns INVISIBLE, not GONE, so it keeps its size
     * while hidden.
     */
    private void showState(View main, int visibleId) {
        if (mainView != null) {
            mainView.setVisibility(main == mainView ? View.VISIBLE : View.INVISIBLE);
        }
        if (failureView == null) {
            return;
        }
        failureView.setVisibility(visibleId == 0 ? View.GONE : View.VISIBLE);
        for (int id : new int[]{R.id.layout_progress_wheel, R.id.layout_empty_layout, R.id.layout_error_layout}) {
            failureView.findViewById(id).setVisibility(id == visibleId ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * showMain(false) does nothing; the main view is hidden only by showing another state.
     */
    public void showMain(boolean show) {
        if (show) {
            showState(mainView, 0);
        }
    }

    public void showProgress(boolean show) {
        // show false always returns to the main view, whatever was showing, so showProgress(false)
        // also clears an error or empty panel.
        showState(show ? null : mainView, show ? R.id.layout_progress_wheel : 0);
    }

    public void showEmpty(boolean show) {
        showState(show ? null : mainView, show ? R.id.layout_empty_layout : 0);
    }

    public void showError(boolean show, String message) {
        // The text is set only when there is an overlay to show it in.
        if (show && failureView != null) {
            ((TextView) failureView.findViewById(R.id.layout_error_text)).setText(message);
        }
        showState(show ? null : mainView, show ? R.id.layout_error_layout : 0);
    }

    public void setProgressWheelColor(int color) {
        if (failureView != null) {
            ((ProgressBar) failureView.findViewById(R.id.layout_progress_wheel))
                    .setIndeterminateTintList(android.content.res.ColorStateList.valueOf(color));
        }
    }

    @Override
    public void onClick(View v) {
        // The retry button is the only view this fragment listens to; it hides the error and runs
        // the connection check and load again.
        if (v.getId() == R.id.layout_error_retry) {
            showMain(true);
            start();
        }
    }

    /**
     * show and hide act on the whole wrapped view, overlay included.
     */
    public void show() {
        if (getView() != null) {
            getView().setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (getView() != null) {
            getView().setVisibility(View.GONE);
        }
    }

    /**
     * @return true when the screen handled the tap on the action bar's title.
     */
    public boolean onTitleClick() {
        return false;
    }

    /**
     * @return true when the screen handled the search button itself.
     */
    public boolean onSearchClick() {
        return false;
    }

    /**
     * @return true when the screen handled the upload button itself.
     */
    public boolean onAddContentClick() {
        return false;
    }

    /**
     * @return true when onBackPressed should be asked first.
     */
    public boolean overrideBackPress() {
        return false;
    }

    /**
     * @return true when the screen consumed the back press.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Called with the current state once the view exists, then on each change (a purchase of "remove ads").
     */
    public void onAdsStateChanged(boolean hasAds) {
    }

    public void onPrimaryUserChanged(LoggedInUser user) {
    }

    public void onDrawerStateChanged(int newState) {
    }

    public void onDrawerClosed(View drawerView) {
    }

    public void onDrawerOpened(View drawerView) {
    }

    public void onDrawerSlide(View drawerView, float slideOffset) {
    }
}
