/*
 * Base for dialogs whose content view is supplied by a subclass, holding the Context and the shown
 * AlertDialog only through weak references. show builds and displays the dialog and routes a user
 * cancel to onCancel, and cancel closes the dialog if it is still reachable.
 */
package io.utk.widget

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import io.utk.common.layoutInflater
import io.utk.util.LogUtils

import java.lang.ref.WeakReference

abstract class UTKDialog(context: Context) {

  protected val weakContext: WeakReference<Context> = WeakReference(context)
  private var weakDialog: WeakReference<AlertDialog> = WeakReference(null)

  abstract fun getContentView(context: Context, inflater: LayoutInflater): View?

  open fun isCancelable() = true

  abstract fun onCancel()

  fun show(): AlertDialog? {
    val context = weakContext.get()
    // If the Context has already been collected, nothing is shown and null is returned.
    if (context == null) {
      LogUtils.log(javaClass, "Failed to show dialog because Context has been GC'd")
      return null
    }

    val builder = AlertDialog.Builder(context)
    builder.setCancelable(isCancelable())
    builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
      override fun onCancel(di: DialogInterface) {
        this@UTKDialog.onCancel()
      }
    })
    // The inflater comes from the builder's context, so the content view takes on the dialog's
    // theme.
    builder.setView(getContentView(context, builder.context.layoutInflater()))
    weakDialog = WeakReference(builder.show())
    return weakDialog.get()
  }

  fun cancel() {
    // Does nothing if show has not run or the dialog has been collected; a successful cancel also
    // reaches onCancel through the listener set in show.
    weakDialog.get()?.cancel()
  }

  protected fun applyPulse(view: View) {
    // Replaces any click listener already set on the view.
    view.setOnClickListener { YoYo.with(Techniques.Pulse).playOn(it) }
  }
}
