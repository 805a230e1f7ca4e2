/*
 * Ties a MoPubView banner to the shared bidder-helper base. It applies any debug keywords from
 * Ivory_Java at construction, and it forwards keyword updates and load requests to the view.
 */
package com.torverel.ivorysdk.mopub;

import com.torverel.ivorysdk.core.AdMediatorBidderHelper;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.mopub.mobileads.MoPubView;

class MoPubBannerBidderHelper extends AdMediatorBidderHelper {
    private final MoPubView _bannerView;

    protected MoPubBannerBidderHelper(MoPubView bannerView) {
        _bannerView = bannerView;

        String debugKeywords = Ivory_Java.Instance.Debug.GetDebugKeywords();
        // An empty debug keyword string leaves the view's keywords unchanged.
        if (!debugKeywords.isEmpty()) {
            _bannerView.setKeywords(debugKeywords);
        }
    }

    @Override
    public void LoadBidderAd() {
    }

    @Override
    protected void InternalOnMediatorAdLoaded() {
    }

    @Override
    protected void InternalOnMediatorAdLoadFailed(String reason) {
    }

    /**
     * Starts a MoPub banner request with whatever keywords were last set.
     */
    protected final void LoadMoPubAdView() {
        _bannerView.loadAd();
    }

    @Override
    protected final void InternalSetKeywords(String keywords) {
        _bannerView.setKeywords(keywords);
    }

    @Override
    protected String GetDebugKeywordsName() {
        return "Debug";
    }
}
