package io.utk.analytics.properties

import android.content.Context

import io.utk.analytics.R

/**
 * Reads the is_tablet boolean resource from the context on every call.
 */
class IsTabletUseCase(private val context: Context) {
    operator fun invoke() = context
        .resources.getBoolean(R.bool.is_tablet)
}
