// Stand-in for the Amazon Mobile Ads SDK's AdListener (com.amazonaman.device.ads, not served).
package com.amazonaman.device.ads;

public interface AdListener {
    void onAdLoaded(Ad ad, AdProperties adProperties);

    void onAdFailedToLoad(Ad ad, AdError error);

    void onAdExpanded(Ad ad);

    void onAdCollapsed(Ad ad);

    void onAdDismissed(Ad ad);
}
