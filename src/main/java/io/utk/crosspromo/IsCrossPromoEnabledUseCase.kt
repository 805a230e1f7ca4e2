/*
 * Both checks must hold, so the enabled flag alone, with no URL set, keeps the entry hidden; this
 * matches OnCrossPromoTappedUseCase, which does nothing without a URL.
 */
package io.utk.crosspromo

import io.utk.remoteconfig.RemoteConfig

/**
 * The drawer's cross-promotion entry shows when the remote config turns it on and names a link.
 */
class IsCrossPromoEnabledUseCase(private val remoteConfig: RemoteConfig) {

    operator fun invoke(): Boolean =
        remoteConfig.getBoolean(RemoteConfig.CROSS_PROMO_ENABLED, false) &&
            remoteConfig.getString(RemoteConfig.CROSS_PROMO_URL, "").isNotEmpty()
}
