/*
 * Asks AppUtils for the version code of one fixed package name, using the stored context.
 */
package io.utk.analytics.properties

import android.content.Context

import io.utk.util.AppUtils

class GetMinecraftVersionUseCase(private val context: Context) {
    operator fun invoke() =
        AppUtils.getVersionCode(context, "com.mojang.minecraftpe")
}
