/*
 * Contract for the upload detail screen; its view adds a call to show one upload.
 */
package io.utk.ui.features.contentview

import io.utk.content.model.Content
import io.utk.ui.features.base.BaseContract

interface ContentViewContract {

    interface View : BaseContract.View {
        fun showContentDetails(content: Content)
    }
}
