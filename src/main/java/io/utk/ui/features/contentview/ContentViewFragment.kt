/*
 * Shows one piece of content as its name, creator and description, coloured by content type. On
 * view creation it collects the type, id and an optional Content from saved state or arguments and
 * hands them to the presenter. The presenter then calls back either showContentDetails or
 * showLoading.
 */
package io.utk.ui.features.contentview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.ColorInt

import io.utk.android.R
import io.utk.content.model.Content
import io.utk.ui.fragment.BaseFragment

class ContentViewFragment : BaseFragment(), ContentViewContract.View {

    private lateinit var tvName: TextView
    private lateinit var tvCreatorName: TextView
    private lateinit var tvDescription: TextView

    private var contentType: Int = 0
    private var contentId: Long = 0
    private var content: Content? = null

    private val presenter = ContentViewPresenter(this)

    /**
     * This must set the three lateinit TextViews before showContentDetails runs; otherwise that
     * call throws UninitializedPropertyAccessException.
     */
    override fun init(inflater: LayoutInflater, container: ViewGroup, savedInstance: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_content_view_static, container, false)

        tvName = view.findViewById(R.id.layout_view_content_name)
        tvCreatorName = view.findViewById(R.id.layout_view_content_creator)
        tvDescription = view.findViewById(R.id.layout_view_content_description)

        return view
    }

    override fun onViewCreated(view: View, savedInstance: Bundle?) {
        super.onViewCreated(view, savedInstance)

        // containsKey is checked because getInt returns a non-null 0 for a missing key, so the
        // elvis fallback to the arguments would never be reached without it.
        contentType = savedInstance?.takeIf { it.containsKey(CONTENT_TYPE) }?.getInt(CONTENT_TYPE)
            ?: arguments?.getInt(CONTENT_TYPE) ?: 0
        // The id follows the same order: saved state, then arguments, then 0.
        contentId = savedInstance?.takeIf { it.containsKey(CONTENT_ID) }?.getLong(CONTENT_ID)
            ?: arguments?.getLong(CONTENT_ID) ?: 0
        content = savedInstance?.getSerializable(CONTENT) as? Content ?: arguments?.getSerializable(CONTENT) as? Content

        // A Content object, when present, overrides the separately read type and id, so the
        // presenter gets values that match the object.
        content?.also {
            contentType = it.contentType
            contentId = it.id
        }

        presenter.viewCreated(contentType, contentId, content)
    }

    override fun actionBarTitle(): Nothing? {
        return null
    }

    override fun actionBarSubTitle(): Nothing? {
        return null
    }

    /**
     * This depends on contentType, which stays 0 until onViewCreated assigns it.
     */
    @ColorInt
    override fun actionBarColor(): Int {
        return getColor(contentType)
    }

    override fun showContentDetails(content: Content) {
        tvName.text = content.name
        tvCreatorName.text = content.creatorName
        tvDescription.text = content.description
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Each key is read from both the saved state and the arguments bundle.
     */
    companion object {
        private const val CONTENT_TYPE = "ContentViewFragment:contentType"
        private const val CONTENT_ID = "ContentViewFragment:contentId"
        private const val CONTENT = "ContentViewFragment:contentObject"
    }

}
