/*
 * Base presenter that holds its view and one CompositeSubscription, which viewDestroyed
 * unsubscribes to end all subscriptions added to it.
 */
package io.utk.ui.features.base

import rx.subscriptions.CompositeSubscription

open class BasePresenter<out V : BaseContract.View>(val view: V) : BaseContract.Presenter {
    val compositeDisposable = CompositeSubscription()

    override fun viewDestroyed() {
        compositeDisposable.unsubscribe()
    }

}
