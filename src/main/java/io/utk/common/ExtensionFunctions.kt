/*
 * Small helpers for views and contexts. None of them holds state, and the visibility helpers only
 * set the flag and leave layout to the framework.
 */
package io.utk.common

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar

import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources

/** Vector or plain drawable, also below API 21; null when the id names no drawable. */
fun getVectorDrawableCompat(context: Context, @DrawableRes drawableRes: Int): Drawable? =
    AppCompatResources.getDrawable(context, drawableRes)

fun Context.layoutInflater(): LayoutInflater = LayoutInflater.from(this)

/**
 * GONE gives the view's space back to the layout, while INVISIBLE below keeps it.
 */
fun View.setGone() {
    visibility = View.GONE
}

fun View.setVisible() {
    visibility = View.VISIBLE
}

fun View.setInvisible() {
    visibility = View.INVISIBLE
}

/**
 * The vararg forms show or hide several views in one call; with no arguments they do nothing.
 */
fun setGone(vararg views: View) = views.forEach { it.setGone() }

fun setVisible(vararg views: View) = views.forEach { it.setVisible() }

fun ProgressBar.setWheelColor(color: Int) {
    // Only the indeterminate drawable is tinted; a determinate bar's progress keeps its own color.
    indeterminateTintList = ColorStateList.valueOf(color)
}

/** Runs block only when both values are present; otherwise returns null. */
inline fun <A, B, R> whenNotNull(a: A?, b: B?, block: (A, B) -> R): R? =
    if (a != null && b != null) block(a, b) else null
