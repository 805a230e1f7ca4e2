/*
 * Builds an alert for a newly earned rank. The rank number is read from the bundle and mapped to a
 * localized name when the object is constructed. The title is fixed, the body names the rank, and
 * both the receiver and the icon come from "rank_new_who_id".
 */
package io.utk.fcm.parser

import android.content.Context
import android.os.Bundle
import io.utk.Constants
import io.utk.android.R
import io.utk.util.API

/**
 * A notification for when we have earned a new rank. Our new rank is saved
 * in the extras.
 */
class RankNotification(context: Context, data: Bundle) : BaseNotification(context, data) {

    private val rank: Int = data.getString("rank_new_rank", "0").toInt()

    /**
     * Because this runs in the constructor, a bad rank fails before any getter is called. Rank N
     * maps to ranks_names[N - 1], so rank 1 gives the first entry.
     */
    private val rankName: String = context.resources.getStringArray(R.array.ranks_names)[rank - 1]

    override fun getTitle(): String {
        return context.getString(R.string.notification_new_rank_title)
    }

    override fun getText(): String {
        return context.getString(R.string.notification_new_rank_body, rankName)
    }

    override fun getReceiverName(): String {
        return data.getString("rank_new_who_name", "")
    }

    override fun getReceiverUid(): Long {
        return data.getString("rank_new_who_id", "0").toLong()
    }

    override fun getIconUrl(): String {
        // This uses the same id as getReceiverUid, so the icon shows the receiver's own avatar.
        return String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR,
                data.getString("rank_new_who_id", "0").toLong())
    }

    override fun getIntentRequestCode(): Int {
        return 250
    }
}
