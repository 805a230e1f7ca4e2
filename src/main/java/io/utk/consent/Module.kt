/*
 * Declares Koin singletons for consent handling; GrantConsentUseCase gets its dependency through
 * get().
 */
package io.utk.consent

import org.koin.dsl.module

val consentModule = module {
    single { ConsentManager() }
    single { ShouldAskForConsentUseCase() }
    single { GrantConsentUseCase(get()) }
}
