/*
 * Callable use case: invoking it grants ad consent through the given ConsentManager.
 */
package io.utk.consent

class GrantConsentUseCase(private val consentManager: ConsentManager) {
    operator fun invoke() = consentManager.grantConsent()
}
