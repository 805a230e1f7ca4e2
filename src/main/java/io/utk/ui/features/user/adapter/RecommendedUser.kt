/*
 * Holds a recommended user's id, name, mutual-followings count, rank and last-online time, and
 * lets the whole object be sent through a Parcel.
 */
package io.utk.ui.features.user.adapter

import android.os.Parcel
import android.os.Parcelable

data class RecommendedUser(
        val uid: Long,
        val displayName: String,
        val mutualFollowings: Int,
        private val rank: Int,
        private val lastOnline: Long
): Parcelable {

    /**
     * The write order here (long, string, int, int, long) must match the read order in
     * createFromParcel exactly, because a Parcel is read back in sequence.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(uid)
        parcel.writeString(displayName)
        parcel.writeInt(mutualFollowings)
        parcel.writeInt(rank)
        parcel.writeLong(lastOnline)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RecommendedUser> {
        override fun createFromParcel(parcel: Parcel): RecommendedUser {
            return RecommendedUser(
                    parcel.readLong(),
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readLong())
        }

        override fun newArray(size: Int): Array<RecommendedUser?> {
            return arrayOfNulls(size)
        }
    }
}
