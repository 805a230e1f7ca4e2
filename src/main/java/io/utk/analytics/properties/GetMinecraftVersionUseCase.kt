package io.utk.analytics.properties

import android.content.Context
import android.content.pm.PackageManager

class GetMinecraftVersionUseCase(private val context: Context) {
    /**
     * Returns 0 when the package is not installed, so 0 means "no Minecraft" rather than a real
     * version code.
     */
    operator fun invoke() =
        try {
            context.packageManager.getPackageInfo("com.mojang.minecraftpe", 0)
                .versionCode
        } catch (error: PackageManager.NameNotFoundException) {
            0
        }
}
