/*
 * A dismissible bar of image buttons that open social media profiles, either in the matching
 * native app or through a URL. The constructor checks a saved boolean preference and, when it is
 * false, hides the view and skips inflation. setUsers queues the per-network setters, which store
 * each handle and show or hide its button. onClick maps the clicked view id to an opener and, when
 * a tracker is set, sends an analytics event. The close button hides the bar and saves false, so
 * later instances stay hidden.
 */
package io.utk.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.utk.android.R;
import io.utk.common.Toast;
import io.utk.extensions.ContextExtensionsKt;
import io.utk.util.AppUtils;
import io.utk.util.LogUtils;
import io.utk.util.PreferenceUtils;
import io.utk.util.ViewUtils;

/**
 * Bar of buttons linking to social media profiles. Once closed, it stays hidden.
 */
public class SocialBarView extends LinearLayout implements View.OnClickListener {
    private ImageButton btnTwitter;
    private ImageButton btnYouTube;
    private ImageButton btnFacebook;
    private ImageButton btnGooglePlus;
    private ImageButton btnInstagram;
    private ImageButton btnClose;

    private String twitterUser;
    private String youtubeUser;
    private String facebookUser;
    private String googlePlusUser;
    private String instagramUser;
    /**
     * False only when the saved preference hid the bar at construction; in that case the button
     * fields are never assigned, and setUsers checks this flag before any setter touches them.
     */
    private boolean showSocialBar = true;
    private Tracker tracker;

    public SocialBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default of true shows the bar until the user has closed it once.
        boolean show = PreferenceUtils.getSavedBoolean(context, "show_social_bar", true);
        if (!show) {
            showSocialBar = false;
            setVisibility(GONE);
            // Returning here leaves the layout uninflated and no click listeners attached.
            return;
        }
        LayoutInflater.from(context).inflate(R.layout.view_social_bar, this, true);
        btnTwitter = (ImageButton) findViewById(R.id.social_bar_twitter);
        btnYouTube = (ImageButton) findViewById(R.id.social_bar_youtube);
        btnFacebook = (ImageButton) findViewById(R.id.social_bar_facebook);
        btnGooglePlus = (ImageButton) findViewById(R.id.social_bar_google_plus);
        btnInstagram = (ImageButton) findViewById(R.id.social_bar_instagram);
        btnClose = (ImageButton) findViewById(R.id.social_bar_close);
        // The view returned by ViewUtils.ripple receives the listener; the close button is wired
        // without it.
        ViewUtils.ripple(btnTwitter).setOnClickListener(this);
        ViewUtils.ripple(btnYouTube).setOnClickListener(this);
        ViewUtils.ripple(btnFacebook).setOnClickListener(this);
        ViewUtils.ripple(btnGooglePlus).setOnClickListener(this);
        ViewUtils.ripple(btnInstagram).setOnClickListener(this);
        btnClose.setOnClickListener(this);
    }

    public void setUsers(final String twitterUser, final String youtubeUser, final String facebookUser,
                         final String googlePlusUser, final String instagramUser) {
        if (!showSocialBar)
            return;
        // Posting defers the setter calls until the view's message queue runs them, rather than
        // running them inside this call.
        post(new Runnable() {
            @Override
            public void run() {
                // Skips the update if the view no longer has a context by the time the runnable
                // runs.
                if (getContext() == null)
                    return;
                setTwitterUser(twitterUser);
                setYouTubeUser(youtubeUser);
                setFacebookUser(facebookUser);
                setGooglePlusUser(googlePlusUser);
                setInstagramUser(instagramUser);
            }
        });
    }

    /**
     * A non-empty handle is stored and shows the button; null or empty hides it but keeps any
     * earlier handle, so setTwitterUser("a") then setTwitterUser("") leaves twitterUser as "a"
     * with the button gone. Returns this for chaining, as do the other setters.
     */
    public SocialBarView setTwitterUser(String twitterUser) {
        if (!TextUtils.isEmpty(twitterUser)) {
            this.twitterUser = twitterUser;
            btnTwitter.setVisibility(VISIBLE);
        } else {
            btnTwitter.setVisibility(GONE);
        }
        return this;
    }

    public SocialBarView setYouTubeUser(String youtubeUser) {
        if (!TextUtils.isEmpty(youtubeUser)) {
            this.youtubeUser = youtubeUser;
            btnYouTube.setVisibility(VISIBLE);
        } else {
            btnYouTube.setVisibility(GONE);
        }
        return this;
    }

    public SocialBarView setFacebookUser(String facebookUser) {
        if (!TextUtils.isEmpty(facebookUser)) {
            this.facebookUser = facebookUser;
            btnFacebook.setVisibility(VISIBLE);
        } else {
            btnFacebook.setVisibility(GONE);
        }
        return this;
    }

    public SocialBarView setGooglePlusUser(String googlePlusUser) {
        if (!TextUtils.isEmpty(googlePlusUser)) {
            this.googlePlusUser = googlePlusUser;
            btnGooglePlus.setVisibility(VISIBLE);
        } else {
            btnGooglePlus.setVisibility(GONE);
        }
        return this;
    }

    public SocialBarView setInstagramUser(String instagramUser) {
        if (!TextUtils.isEmpty(instagramUser)) {
            this.instagramUser = instagramUser;
            btnInstagram.setVisibility(VISIBLE);
        } else {
            btnInstagram.setVisibility(GONE);
        }
        return this;
    }

    /**
     * Optional; while it is null, clicks still act but send no analytics event.
     */
    public SocialBarView setTracker(Tracker tracker) {
        this.tracker = tracker;
        return this;
    }

    @Override
    public void onClick(View view) {
        String label;
        // Each known id sets the event label and performs its action; any other id returns before
        // tracking.
        switch (view.getId()) {
            case R.id.social_bar_twitter:
                label = "Twitter";
                openTwitter();
                break;
            case R.id.social_bar_youtube:
                label = "YouTube";
                openYouTube();
                break;
            case R.id.social_bar_facebook:
                label = "Facebook";
                openFacebook();
                break;
            case R.id.social_bar_google_plus:
                label = "Google+";
                openGooglePlus();
                break;
            case R.id.social_bar_instagram:
                label = "Instagram";
                openInstagram();
                break;
            case R.id.social_bar_close:
                label = "Close";
                setVisibility(GONE);
                // Persisting false makes every later construction read the preference and hide
                // itself.
                PreferenceUtils.save(getContext(), "show_social_bar", false);
                break;
            default:
                return;
        }
        // The event has category SocialBar, action Click and the button's label, so an Instagram
        // click sends label "Instagram".
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("SocialBar")
                    .setAction("Click")
                    .setLabel(label)
                    .build());
        }
    }

    private void openTwitter() {
        try {
            Intent twitterIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("twitter://user?screen_name=" + twitterUser));
            getContext().startActivity(twitterIntent);
        } catch (Exception e) {
            String twitterUrl = "https://twitter.com/" + twitterUser;
            openUrlInBrowser(twitterUrl);
        }
    }

    private void openYouTube() {
        String youtubeUrl = "https://youtube.com/" + youtubeUser;
        openUrlInBrowser(youtubeUrl);
    }

    private void openFacebook() {
        String facebookUrl;
        if (AppUtils.isInstalled(getContext(), "com.facebook.katana"))
            facebookUrl = "fb://facewebmodal/f?href=https://facebook.com/" + facebookUser;
        else
            facebookUrl = "https://facebook.com/" + facebookUser;
        openUrlInBrowser(facebookUrl);
    }

    private void openGooglePlus() {
        String googlePlusUrl = "https://google.com/+" + googlePlusUser;
        openUrlInBrowser(googlePlusUrl);
    }

    private void openInstagram() {
        String instagramUrl = "http://instagram.com/_u/" + instagramUser;
        try {
            Intent instagramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(instagramUrl));
            // Limiting the intent to this package means only that app can handle it; if it is
            // absent, ActivityNotFoundException sends the same URL to openUrlInBrowser.
            instagramIntent.setPackage("com.instagram.android");
            getContext().startActivity(instagramIntent);
        } catch (ActivityNotFoundException e) {
            openUrlInBrowser(instagramUrl);
        }
    }

    private void openUrlInBrowser(String url) {
        // Every non-native path ends here, passing the URL to the openUrl context extension with
        // this view's context.
        ContextExtensionsKt.openUrl(getContext(), url);
    }
}
