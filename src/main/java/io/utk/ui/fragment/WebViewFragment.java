/*
 * Shows a web page in a WebView under an action bar and a number progress bar, both tinted with
 * one color. The url and color are set by newInstance, saved by onSaveInstanceState and read back
 * in onCreate. init inflates the layout and finds the two views, and load then sets up the
 * WebView, starts the page and installs the clients. Progress callbacks refresh the action bar
 * title and slide the bar in or out. The pause, resume and destroy callbacks are passed on to the
 * WebView, guarded by a platform version check.
 */
package io.utk.ui.fragment;

import android.animation.Animator;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.numberprogressbar.NumberProgressBar;

import io.utk.android.R;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

public class WebViewFragment extends BaseFragment {

    /**
     * Tints both the action bar and the progress bar; it is saved under the
     * "WebViewFragment:Color" key.
     */
    private int color;
    private NumberProgressBar progressBar;
    /**
     * Page that load() opens; it is saved under the "WebViewFragment:Url" key.
     */
    private String url;
    private WebView webView;

    /**
     * Both values go into fields, not an arguments Bundle, so after recreation they come back only
     * through the saved-state keys read in onCreate.
     */
    public static WebViewFragment newInstance(String url, int color) {
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.color = color;
        webViewFragment.url = url;
        return webViewFragment;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing the menu before calling super leaves this screen without any options menu
        // items.
        menu.clear();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public int actionBarColor() {
        return color;
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public CharSequence actionBarTitle() {
        // Until the page reports a non-empty title, the loading string is shown; onProgressChanged
        // calls initActionBar so the real title replaces it while the page loads.
        return webView != null && !TextUtils.isEmpty(webView.getTitle()) ? webView.getTitle() : getSafeString(R.string.generic_loading);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both keys must be present; if either is missing, the fields keep the values given to
        // newInstance.
        if (savedInstanceState != null && savedInstanceState.containsKey("WebViewFragment:Url") && savedInstanceState.containsKey("WebViewFragment:Color")) {
            url = savedInstanceState.getString("WebViewFragment:Url");
            color = savedInstanceState.getInt("WebViewFragment:Color");
        }
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A WebView left over from an earlier init call is destroyed before the layout is inflated
        // again.
        if (webView != null) {
            webView.destroy();
        }

        View view;

        try {
            view = inflater.inflate(R.layout.fragment_webview, container, false);
        } catch (InflateException e) {
            // If inflation fails, an error alert is shown, the activity goes back, and an empty
            // View is returned so the caller still gets a non-null view.
            Helper.showErrorAlert(getActivity(), "Failed to initialize WebView, please try again later.", e, true);
            utkActivity.onBackPressed();
            return new View(getActivity());
        }

        progressBar = (NumberProgressBar) view.findViewById(R.id.fragment_webview_progress_bar);
        webView = (WebView) view.findViewById(R.id.fragment_webview_webview);

        return view;
    }

    @Override
    public void load() {
        // The bar starts hidden; the first progress callback under 100 slides it into view.
        progressBar.setVisibility(View.GONE);
        progressBar.setReachedBarColor(color);
        progressBar.setProgressTextColor(color);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setSavePassword(false);
        settings.setUserAgentString(Helper.getUTKUserAgent(getActivity()));

        webView.loadUrl(url);
        // Host names are compared ignoring case. Links without a host, such as "mailto:x", return
        // false and stay in the WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // If the URL points to the app's own site, forward it to the activity.
                if (!TextUtils.isEmpty(url) && Uri.parse(url).getHost() != null && Uri.parse(url).getHost().equalsIgnoreCase("app-site.example")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    utkActivity.onNewIntent(intent);
                    return true;
                }

                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                initActionBar();

                progressBar.setProgress(progress);

                // The visibility checks keep repeated callbacks from restarting an animation. For
                // example, progress 40 while hidden slides the bar in, then 70 does nothing, and
                // 100 while visible slides it out.
                if (progress >= 100 && progressBar.getVisibility() == View.VISIBLE) {
                    YoYo.with(Techniques.SlideOutUp).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Visibility is set to GONE only after the slide-out ends, so the
                            // whole animation can be seen.
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).playOn(progressBar);
                } else if (progress < 100 && progressBar.getVisibility() == View.GONE) {
                    YoYo.with(Techniques.SlideInDown).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // The bar is made visible as the slide-in starts, so the animation can
                            // be seen.
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).playOn(progressBar);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These keys must match the ones onCreate checks.
        savedInstanceState.putString("WebViewFragment:Url", url);
        savedInstanceState.putInt("WebViewFragment:Color", color);
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // WebView.onPause is only called on HONEYCOMB and later; any failure is logged and not
            // rethrown.
            if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onPause();
            }
        } catch (Exception e) {
            // LOG EXCEPTION
            LogUtils.log(WebViewFragment.class, "Failed to pause webview.", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onResume();
            }
        } catch (Exception e) {
            // LOG EXCEPTION
            LogUtils.log(WebViewFragment.class, "Failed to resume webview.", e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.destroy();
                // Setting the field to null makes actionBarTitle and the lifecycle methods skip
                // the destroyed WebView.
                webView = null;
            }
        } catch (Exception e) {
            // LOG EXCEPTION
            LogUtils.log(WebViewFragment.class, "Failed to destroy webview.", e);
        }

        // The WebView is torn down before super.onDestroy runs.
        super.onDestroy();
    }
}
