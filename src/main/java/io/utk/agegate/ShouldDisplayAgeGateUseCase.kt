/*
 * Decides from the default preferences alone: any stored birth year, even one that locked the
 * user, hides the gate.
 */
package io.utk.agegate

import android.content.Context

import androidx.preference.PreferenceManager

/**
 * The age gate shows until the user has given a birth year.
 */
class ShouldDisplayAgeGateUseCase {

    operator fun invoke(context: Context): Boolean =
        !PreferenceManager.getDefaultSharedPreferences(context).contains(AgeGateDialog.KEY_BIRTH_YEAR)
}
