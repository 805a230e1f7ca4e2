/*
 * Carries a friend's like, as the liker's uid and name, along with the time inherited from
 * Interaction, and round-trips all three through an Android Parcel. The write order is time, uid,
 * name, and the CREATOR must read in that same order.
 */
package io.utk.ui.features.contentlist.model.interaction

import android.os.Parcel
import android.os.Parcelable

/**
 * Adds the liker, parcelled after the inherited time.
 */
class LikedByFriendInteraction constructor(val likerUid: Long,
                                           val likerName: String,
                                           time: Long) : Interaction(time) {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeLong(likerUid)
        dest.writeString(likerName)
    }

    companion object {
        @JvmField
        val CREATOR = object :
            Parcelable.Creator<LikedByFriendInteraction> {
            override fun createFromParcel(source: Parcel): LikedByFriendInteraction {
                // The time is read first because super.writeToParcel wrote it first, but the
                // constructor takes it last, so it is held in a local until then.
                val time = source.readLong()
                return LikedByFriendInteraction(source.readLong(), source.readString()!!, time)
            }

            override fun newArray(size: Int): Array<LikedByFriendInteraction?> =
                arrayOfNulls(size)
        }
    }
}
