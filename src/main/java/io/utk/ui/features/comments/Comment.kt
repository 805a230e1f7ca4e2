/*
 * Holds one comment with its author, parent, depth, points and timestamps, and makes it Parcelable
 * so it can pass between Android components. The parcel constructor and writeToParcel must handle
 * the twelve fields in the same order and with the same types, or values shift into the wrong
 * fields. CREATOR rebuilds instances from that stream, and CommentComparator orders comments by
 * post time.
 */
package io.utk.ui.features.comments

import android.os.Parcel
import android.os.Parcelable

import io.utk.content.model.Content
import io.utk.util.Helper

import java.util.Comparator

data class Comment(private val content: Content?, val id: Long, val authorUid: Long, private val authorRank: Int, val authorName: String,
                   val authorAvatar: String, val comment: String, private val parent: Long, val depth: Int, private val points: Int,
                   val timePosted: Long, private val timeModified: Long) : Parcelable {
    /**
     * The !! asserts throw if the parcel holds null for author name, avatar or comment text.
     * Content is read back through Java serialization.
     */
    constructor(parcel: Parcel) : this(
            parcel.readSerializable() as Content?,
            parcel.readLong(),
            parcel.readLong(),
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readLong(),
            parcel.readLong()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(content)
        parcel.writeLong(id)
        parcel.writeLong(authorUid)
        parcel.writeInt(authorRank)
        parcel.writeString(authorName)
        parcel.writeString(authorAvatar)
        parcel.writeString(comment)
        parcel.writeLong(parent)
        parcel.writeInt(depth)
        parcel.writeInt(points)
        parcel.writeLong(timePosted)
        parcel.writeLong(timeModified)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Comment> {
        override fun createFromParcel(parcel: Parcel): Comment {
            return Comment(parcel)
        }

        override fun newArray(size: Int): Array<Comment?> {
            return arrayOfNulls(size)
        }
    }

    class CommentComparator : Comparator<Comment> {
        override fun compare(c1: Comment, c2: Comment): Int {
            // Arguments are passed as (c2, c1), which reverses the order Helper.compare gives for
            // timePosted.
            return Helper.compare(c2.timePosted, c1.timePosted)
        }
    }
}
