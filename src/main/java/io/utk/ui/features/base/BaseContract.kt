/*
 * Screen contracts build on these two interfaces. showLoading has an empty default body, so a view
 * may leave it out, while every presenter must implement viewDestroyed.
 */
package io.utk.ui.features.base

/**
 * The two sides of a screen's MVP pair: the view that a presenter drives, and the presenter that is
 * told when its view has gone.
 */
interface BaseContract {

    interface View {
        /**
         * A loading state tinted with the given colour (the screen's content type colour), with an optional text.
         */
        fun showLoading(loadingId: Int, resId: Int = 0) {}
    }

    interface Presenter {
        /**
         * The view is gone: the presenter stops its work and frees what it holds.
         */
        fun viewDestroyed()
    }
}
