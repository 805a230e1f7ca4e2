/*
 * Stores and reads one lock flag in the SharedPreferences that Koin injects; nothing in this class
 * clears it.
 */
package io.utk.agegate

import android.content.SharedPreferences

/**
 * A user below the minimum age is locked out of the app, on this device, for good.
 */
class LockUserUseCase(private val prefs: SharedPreferences) {

    operator fun invoke() {
        prefs.edit().putBoolean(KEY_LOCKED, true).apply()
    }

    /**
     * Stays false until invoke has run once.
     */
    fun isLocked(): Boolean = prefs.getBoolean(KEY_LOCKED, false)

    private companion object {
        const val KEY_LOCKED = "age_gate_locked"
    }
}
