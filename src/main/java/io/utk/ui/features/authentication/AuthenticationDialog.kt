/*
 * A dialog fragment that inflates the authentication layout as its content and keeps its instance
 * across host activity recreation.
 */
package io.utk.ui.features.authentication

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import io.utk.android.R

class AuthenticationDialog : DialogFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Set here, once the host activity exists, so the fragment manager keeps this same
        // fragment object through configuration changes.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_authentication_dialog, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
