/*
 * Represents a user profile with its counts, timestamps and follow flags, and lets it be sent
 * through a Parcel. The follows flag is the only mutable field: setFollows changes it and
 * doesFollow reads it. getBioHtml turns the bio into HTML by censoring it, running it through a
 * BB-code processor, and then replacing [br] tags with line breaks.
 */
package io.utk.ui.features.user.model

import android.os.Parcel
import android.os.Parcelable

import io.utk.util.RemoveAgeFromString

import org.kefirsf.bb.BBProcessorFactory

data class User(
        val uid: Long,
        val displayName: String?,
        val avatarUrl: String?,
        val bannerUrl: String?,
        val bio: String?,
        val email: String?,
        val diamonds: Int,
        val followers: Int,
        val totalLikes: Int,
        val rank: Int,
        val firstSeen: Long,
        val lastSeen: Long,
        private var follows: Boolean,
        private val isFollowed: Boolean,
        val isMe: Boolean
) : Parcelable {
    /**
     * Because follows is a primary-constructor property of a data class, it takes part in equals
     * and hashCode. A user can therefore compare differently after this call.
     */
    fun setFollows(value: Boolean) {
        follows = value
    }

    fun doesFollow(): Boolean {
        return follows
    }

    // The server may send the literal string "null" for a missing bio
    fun getBioHtml(): String {
        return if (bio == null || bio == "null") {
            "No Bio"
        } else {
            // Censoring runs before BB processing. Any literal [br] still in the processed output
            // is then replaced with <br>.
            BBProcessorFactory.getInstance().create()
                    .process(RemoveAgeFromString.censorKeepingStructure(bio))
                    .replace("(\\[br\\])".toRegex(), "<br>")
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(uid)
        parcel.writeString(displayName)
        parcel.writeString(avatarUrl)
        parcel.writeString(bannerUrl)
        parcel.writeString(bio)
        parcel.writeString(email)
        parcel.writeInt(diamonds)
        parcel.writeInt(followers)
        parcel.writeInt(totalLikes)
        parcel.writeInt(rank)
        parcel.writeLong(firstSeen)
        parcel.writeLong(lastSeen)
        // Each boolean is written as 1 or 0 and read back as true when non-zero, in the same order
        // of the three flags.
        parcel.writeInt(if (follows) 1 else 0)
        parcel.writeInt(if (isFollowed) 1 else 0)
        parcel.writeInt(if (isMe) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User {
            return User(
                    parcel.readLong(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readLong(),
                    parcel.readLong(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }
}
