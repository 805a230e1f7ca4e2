/*
 * A prompt inviting the user to register or log in, with a pulsing hero image and a body text
 * taken from messageResId. Both buttons route to onClick, and every click or cancel is tracked
 * under the "Join Now Dialog" category. Either button then asks the owning UTKActivity to add a
 * new account and closes the dialog. The context is read through weakContext, so each handler acts
 * only while it is still alive.
 */
package io.utk.ui.features.authentication

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import io.utk.android.R
import io.utk.common.UTKTracker
import io.utk.ui.activity.UTKActivity
import io.utk.util.LogUtils
import io.utk.widget.UTKDialog

class JoinNowDialog @JvmOverloads constructor(context: UTKActivity,
                    private val messageResId: Int = R.string.authentication_join_now_body) : UTKDialog(context), View.OnClickListener {

    override fun getContentView(context: Context, inflater: LayoutInflater): View {
        val view = inflater.inflate(R.layout.dialog_join_now, null).apply {
            val ivPulse = findViewById<View>(R.id.dialog_join_now_iv_hero)
            applyPulse(ivPulse)

            val tvBody = findViewById<TextView>(R.id.dialog_join_now_tv_body)
            tvBody.setText(messageResId)

            val btnRegister = findViewById<Button>(R.id.dialog_join_now_btn_register)
            btnRegister.setOnClickListener(this@JoinNowDialog)

            val btnLogin = findViewById<Button>(R.id.dialog_join_now_btn_login)
            btnLogin.setOnClickListener(this@JoinNowDialog)
        }

        return view
    }

    override fun onCancel() {
        weakContext.get()?.let { context ->
            UTKTracker.track(context, "Join Now Dialog", "Cancel")
        }
    }

    override fun onClick(clickedView: View) {
        weakContext.get()?.let { context ->
            when (clickedView.id) {
                R.id.dialog_join_now_btn_register -> {
                    UTKTracker.track(context, "Join Now Dialog", "Register Click")
                }

                R.id.dialog_join_now_btn_login -> {
                    UTKTracker.track(context, "Join Now Dialog", "Login Click")
                }
            }

            (weakContext.get() as? UTKActivity)?.addNewAccount()

            // Reached for any clicked id, after addNewAccount, so the dialog closes whichever
            // button was pressed.
            cancel()
        } ?: LogUtils.log(JoinNowDialog::class.java, "Can't handle click event because Context is null")
    }
}
