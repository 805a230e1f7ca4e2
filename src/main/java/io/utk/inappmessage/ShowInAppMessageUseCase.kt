/*
 * Shows InAppMessageDialog unless one with its tag is already attached, so repeated calls don't
 * stack dialogs.
 */
package io.utk.inappmessage

import androidx.fragment.app.FragmentManager

class ShowInAppMessageUseCase {

    operator fun invoke(fragmentManager: FragmentManager) {
        if (fragmentManager.findFragmentByTag(InAppMessageDialog.TAG) == null) {
            InAppMessageDialog().show(fragmentManager, InAppMessageDialog.TAG)
        }
    }
}
