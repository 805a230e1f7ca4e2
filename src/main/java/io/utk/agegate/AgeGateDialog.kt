/*
 * Shows a dialog that cannot be cancelled, with a year picker, and saves the chosen year to the
 * default preferences, where ShouldDisplayAgeGateUseCase looks for it. A year under the minimum
 * age also calls LockUserUseCase and recreates the host activity. The dialog swallows the back key
 * and hands it to onBackPressed, which ShowAgeGateScreenUseCase sets.
 */
package io.utk.agegate

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.widget.NumberPicker

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager

import io.utk.android.R

import org.koin.android.ext.android.inject

import java.util.Calendar

/**
 * Asks for the birth year before the app can be used. Below the minimum age the user is locked
 * (LockUserUseCase); UTKActivity then shows its warning and closes.
 */
class AgeGateDialog : DialogFragment() {

    var onBackPressed: (() -> Unit)? = null

    private val lockUser: LockUserUseCase by inject()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        // The picker covers the last 100 years and starts on this year, so confirming without
        // scrolling gives an age of 0 and locks the user.
        val thisYear = Calendar.getInstance().get(Calendar.YEAR)
        val picker = NumberPicker(requireContext()).apply {
            minValue = thisYear - 100
            maxValue = thisYear
            value = thisYear
            // With wrapping off, scrolling stops at the oldest and newest years instead of jumping
            // from one to the other.
            wrapSelectorWheel = false
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.age_gate_title)
            .setMessage(R.string.age_gate_body)
            .setView(picker)
            .setPositiveButton(R.string.generic_ok) { _, _ -> onBirthYear(picker.value, thisYear) }
            .setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    onBackPressed?.invoke()
                }
                // Returning true consumes both the down and the up event of back, so the dialog
                // never closes on back; the callback fires once, on ACTION_UP.
                keyCode == KeyEvent.KEYCODE_BACK
            }
            .create()
    }

    private fun onBirthYear(birthYear: Int, thisYear: Int) {
        // apply writes to disk later, but the in-memory value is visible at once, so the recreated
        // activity already sees the birth year.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
            .putInt(KEY_BIRTH_YEAR, birthYear)
            .apply()
        // Born in the year that makes MINIMUM_AGE this year counts as old enough
        if (thisYear - birthYear < MINIMUM_AGE) {
            // Example: birthYear = thisYear - 12 gives 12, which is under MINIMUM_AGE, so the user
            // is locked; thisYear - 13 gives 13 and passes.
            lockUser()
            requireActivity().recreate()
        }
    }

    companion object {
        const val TAG = "AgeGateDialog"
        /**
         * Shared with ShouldDisplayAgeGateUseCase, which only tests whether the key exists.
         */
        const val KEY_BIRTH_YEAR = "age_gate_birth_year"
        private const val MINIMUM_AGE = 13
    }
}
