package io.utk.ui.features.contentlist.model.interaction

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcels only the time, so subclasses lose their own fields when passed through a Parcel and come
 * back as a plain Interaction.
 */
open class Interaction constructor(open val time: Long) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(time)
    }

    companion object {
        @JvmField
        val CREATOR = object :
            Parcelable.Creator<Interaction> {
            override fun createFromParcel(source: Parcel) =
                Interaction(source.readLong())

            override fun newArray(size: Int): Array<Interaction?> =
                arrayOfNulls(size)
        }
    }

}
