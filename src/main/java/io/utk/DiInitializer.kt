/*
 * Declares the app's object graph and starts Koin with it. initialize must run before any inject
 * or get. Because it stops a running Koin first, a second call rebuilds every single. Shared state
 * lives in the singles: one SharedPreferences, FirebaseAnalytics, UserTracker, AdsManager and
 * RemoteConfig for each start. Use cases are factories and are built anew on each request.
 */
package io.utk

import android.app.Application
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.google.firebase.analytics.FirebaseAnalytics

import io.utk.ads.AdsManager
import io.utk.agegate.LockUserUseCase
import io.utk.agegate.ShouldDisplayAgeGateUseCase
import io.utk.agegate.ShowAgeGateScreenUseCase
import io.utk.analytics.Analytics
import io.utk.analytics.UtkAnalytics
import io.utk.analytics.properties.GetMinecraftVersionUseCase
import io.utk.analytics.properties.GetUserPropertiesUseCase
import io.utk.analytics.properties.InitializeUserPropertiesUseCase
import io.utk.analytics.properties.IsTabletUseCase
import io.utk.analytics.properties.UserTracker
import io.utk.consent.consentModule
import io.utk.crosspromo.IsCrossPromoEnabledUseCase
import io.utk.crosspromo.OnCrossPromoTappedUseCase
import io.utk.inappmessage.ShouldDisplayInAppMessageUseCase
import io.utk.inappmessage.ShowInAppMessageUseCase
import io.utk.remoteconfig.RemoteConfig

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/**
 * Starts Koin with what the app asks of it (KoinJavaComponent.get, inject).
 */
object DiInitializer {

    private val appModule = module {
        // The default preferences: the same store as PreferenceUtils and the settings screen
        single<SharedPreferences> { PreferenceManager.getDefaultSharedPreferences(androidContext()) }
        single { FirebaseAnalytics.getInstance(androidContext()) }
        // Bound to the interface, so asking for Analytics yields a UtkAnalytics that wraps the
        // FirebaseAnalytics single above.
        single<Analytics> { UtkAnalytics(get()) }
        single { UserTracker(get()) }
        factory { GetMinecraftVersionUseCase(androidContext()) }
        factory { IsTabletUseCase(androidContext()) }
        // Koin resolves each of the four get() calls by the type of the constructor parameter in
        // that position.
        factory { GetUserPropertiesUseCase(get(), get(), get(), get()) }
        factory { InitializeUserPropertiesUseCase(get()) }
    }

    private val platformModule = module {
        single { AdsManager() }
        single { RemoteConfig() }
        factory { ShouldDisplayAgeGateUseCase() }
        factory { ShowAgeGateScreenUseCase() }
        // Gets the default SharedPreferences single. AgeGateDialog writes the birth year to that
        // same store, so the lock flag and the birth year sit side by side.
        factory { LockUserUseCase(get()) }
        factory { ShouldDisplayInAppMessageUseCase(get(), get()) }
        factory { ShowInAppMessageUseCase() }
        factory { IsCrossPromoEnabledUseCase(get()) }
        factory { OnCrossPromoTappedUseCase(androidContext(), get()) }
    }

    fun initialize(application: Application) {
        // One Koin per process, and a new Application may come (each test has its own)
        stopKoin()
        startKoin {
            androidContext(application)
            // All three modules are loaded into the one Koin instance that startKoin creates.
            modules(listOf(appModule, platformModule, consentModule))
        }
    }
}
