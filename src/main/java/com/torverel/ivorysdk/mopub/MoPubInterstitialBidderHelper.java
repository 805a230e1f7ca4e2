/*
 * Ties a MoPubInterstitial to the shared bidder-helper base. Debug keywords from Ivory_Java are
 * applied when the helper is built, and later keyword updates and load requests go straight to the
 * interstitial.
 */
package com.torverel.ivorysdk.mopub;

import com.torverel.ivorysdk.core.AdMediatorBidderHelper;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.mopub.mobileads.MoPubInterstitial;

class MoPubInterstitialBidderHelper extends AdMediatorBidderHelper {
    private final MoPubInterstitial _interstitialInstance;

    protected MoPubInterstitialBidderHelper(MoPubInterstitial interstitial) {
        _interstitialInstance = interstitial;

        String debugKeywords = Ivory_Java.Instance.Debug.GetDebugKeywords();
        // Empty debug keywords are skipped, so the interstitial keeps its own keywords.
        if (!debugKeywords.isEmpty()) {
            _interstitialInstance.setKeywords(debugKeywords);
        }
    }

    @Override
    public void LoadBidderAd() {
    }

    @Override
    protected final void InternalOnMediatorAdLoaded() {
    }

    @Override
    protected final void InternalOnMediatorAdLoadFailed(String reason) {
    }

    /**
     * Starts the interstitial request using the keywords last set.
     */
    protected final void LoadMoPubAdView() {
        _interstitialInstance.load();
    }

    @Override
    protected final void InternalSetKeywords(String keywords) {
        _interstitialInstance.setKeywords(keywords);
    }

    @Override
    protected String GetDebugKeywordsName() {
        return "Debug";
    }
}
