/*
 * Builds the body of a dialog that announces a user's new rank. It formats a title with the user's
 * name, looks up the rank's display name in a string array, and fills an inflated layout with both
 * while pulsing the hero image. Cancelling the dialog sends a tracking event tagged with the rank
 * number.
 */
package io.utk.ui.features.user

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import io.utk.android.R
import io.utk.common.UTKTracker
import io.utk.util.LogUtils
import io.utk.widget.UTKDialog

class RankUpDialog(
        context: Context,
        private val userName: String,
        private val rank: Int
) : UTKDialog(context) {

    override fun getContentView(context: Context, inflater: LayoutInflater): View? {
        val title = context.getString(R.string.authentication_rank_up_title, userName)
        val ranks = context.resources.getStringArray(R.array.ranks_names)
        // Ranks are 1-based, the names array is 0-based
        val rankName = ranks.getOrNull(rank - 1) ?: run {
            LogUtils.log(RankUpDialog::class.java, "Failed to get rank name of rank $rank")
            cancel()
            return null
        }
        val contentView = inflater.inflate(R.layout.dialog_rank_up, null)
        applyPulse(contentView.findViewById<View>(R.id.dialog_rank_up_iv_hero))
        contentView.findViewById<TextView>(R.id.dialog_rank_up_tv_title).text = title
        contentView.findViewById<TextView>(R.id.dialog_rank_up_tv_rank_name).text = rankName
        return contentView
    }

    override fun onCancel() {
        // The context comes from weakContext; when it yields null, no event is tracked.
        weakContext.get()?.run {
            UTKTracker.track(this, "Rank Up Dialog", "Cancel", "Rank $rank")
        }
    }
}
