/*
 * Carries a picture's width, height and path and makes it Parcelable, so it can be flattened into
 * and rebuilt from a Parcel.
 */
package com.talletor.ipole.bean

import android.os.Parcel
import android.os.Parcelable

data class HeadPicture(
        var width: Int = 0,
        var height: Int = 0,
        var path: String? = ""
) : Parcelable {

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<HeadPicture> = object : Parcelable.Creator<HeadPicture> {
            override fun createFromParcel(parcel: Parcel): HeadPicture {
                // Reads in writeToParcel's order (width, height, then path), so the two orders
                // must stay in step.
                return HeadPicture(
                        parcel.readInt(),
                        parcel.readInt(),
                        parcel.readString())
            }

            override fun newArray(size: Int): Array<HeadPicture?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeString(path)
    }

    override fun describeContents(): Int {
        return 0
    }
}
