package io.utk.ui.features.base

/**
 * The two sides of a screen's MVP pair: the view that a presenter drives, and the presenter that is
 * told when its view has gone.
 */
interface BaseContract {

    interface View

    interface Presenter {
        /**
         * The view is gone: the presenter stops its work and frees what it holds.
         */
        fun viewDestroyed()
    }
}
