/*
 * Carries an upload, as the uploader's uid and name, along with the time inherited from
 * Interaction, and round-trips all three through an Android Parcel. The write order is time, uid,
 * name, and the CREATOR must read in that same order.
 */
package io.utk.ui.features.contentlist.model.interaction

import android.os.Parcel
import android.os.Parcelable

/**
 * Adds the uploader, parcelled after the inherited time.
 */
class UploadInteraction constructor(val uploaderUid: Long,
                                    val uploaderName: String,
                                    time: Long) : Interaction(time) {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeLong(uploaderUid)
        dest.writeString(uploaderName)
    }

    companion object {
        @JvmField
        val CREATOR = object :
            Parcelable.Creator<UploadInteraction> {
            override fun createFromParcel(source: Parcel): UploadInteraction {
                // The time comes first in the parcel but last in the constructor, so it is read
                // into a local before the uid and name.
                val time = source.readLong()
                return UploadInteraction(source.readLong(), source.readString()!!, time)
            }

            override fun newArray(size: Int): Array<UploadInteraction?> =
                arrayOfNulls(size)
        }
    }
}
