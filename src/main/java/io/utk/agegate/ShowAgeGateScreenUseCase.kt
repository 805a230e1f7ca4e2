/*
 * Adds AgeGateDialog to a FragmentManager under its tag, with at most one on screen.
 */
package io.utk.agegate

import androidx.fragment.app.FragmentManager

class ShowAgeGateScreenUseCase {

    /**
     * @param onBackPressed what back does while the gate is up (it cannot be dismissed otherwise)
     */
    operator fun invoke(fragmentManager: FragmentManager, onBackPressed: () -> Unit) {
        // The tag lookup stops a second dialog from being added while one is already showing or
        // has been restored.
        if (fragmentManager.findFragmentByTag(AgeGateDialog.TAG) != null) {
            return
        }
        AgeGateDialog().apply { this.onBackPressed = onBackPressed }.show(fragmentManager, AgeGateDialog.TAG)
    }
}
