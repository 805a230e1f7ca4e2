/*
 * Launches a view intent for the configured cross-promotion URL and returns quietly when none is
 * set.
 */
package io.utk.crosspromo

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import io.utk.remoteconfig.RemoteConfig
import io.utk.util.LogUtils

/**
 * Opens the promoted app's link from the remote config.
 */
class OnCrossPromoTappedUseCase(
    private val context: Context,
    private val remoteConfig: RemoteConfig
) {
    operator fun invoke() {
        val url = remoteConfig.getString(RemoteConfig.CROSS_PROMO_URL, "")
        if (url.isEmpty()) {
            return
        }
        try {
            // NEW_TASK lets a non-activity Context start the activity. When no app can open the
            // link, the failure is only logged and the user sees nothing.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            LogUtils.log(OnCrossPromoTappedUseCase::class.java, "Nothing can open $url", e)
        }
    }
}
