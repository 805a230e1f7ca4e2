// Stand-in for the Google Mobile Ads Consent SDK's ConsentStatus (com.google.android.ads.consent, not served).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
