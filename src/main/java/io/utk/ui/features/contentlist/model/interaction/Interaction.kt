package io.utk.ui.features.contentlist.model.interaction

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcels the time; each subclass writes its own fields after it and has a CREATOR of its own.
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
