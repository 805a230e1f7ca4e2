/*
 * Decides what the content view shows first. With no Content it shows loading in the type's
 * colour, and otherwise it shows the given details. In both cases it then calls loadContentDetails
 * with the type and id.
 */
package io.utk.ui.features.contentview

import io.utk.content.model.Content
import io.utk.ui.features.base.BaseContract
import io.utk.ui.features.base.BasePresenter
import io.utk.ui.fragment.BaseFragment

class ContentViewPresenter constructor(view: ContentViewContract.View) : BasePresenter<ContentViewContract.View>(view), BaseContract.Presenter {

    fun viewCreated(contentType: Int, contentId: Long, content: Content?) {
        if (content == null) {
            view.showLoading(BaseFragment.getColor(contentType))
        } else {
            view.showContentDetails(content)
        }

        loadContentDetails(contentType, contentId)
    }

    private fun loadContentDetails(contentType: Int, contentId: Long) {}

}
