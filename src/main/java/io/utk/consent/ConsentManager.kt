/*
 * Forwards a grant of personalised-ad consent to MoPub's personal information manager.
 */
package io.utk.consent

import com.mopub.common.MoPub

/** Holds the user's consent to personalised ads with the ad SDK. */
class ConsentManager {
    /** Before the ad SDK is initialised there is no consent state to write, and nothing happens. */
    fun grantConsent() {
        MoPub.getPersonalInformationManager()?.grantConsent()
    }
}
