/*
 * Decides whether the consent dialog should be shown by asking MoPub's personal information
 * manager, and marks GDPR as disabled in CMP storage whenever it should not.
 */
package io.utk.consent

import android.content.Context
import com.iab.cmpconsenttool.model.SubjectToGdpr
import com.iab.cmpconsenttool.storage.CMPStorage
import com.mopub.common.MoPub

class ShouldAskForConsentUseCase {
    operator fun invoke(context: Context): Boolean {
        val shouldAskForConsent =
            MoPub.getPersonalInformationManager()?.shouldShowConsentDialog() ?: false
        if (!shouldAskForConsent) {
            CMPStorage.setSubjectToGdpr(context, SubjectToGdpr.CMPGDPRDisabled)
        }
        return shouldAskForConsent
    }
}
