package com.talletor.ipole.bean

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * A topic tag. selected is the local pick state of tag pickers; it travels with the tag between
 * screens (Parcelable in tag lists, Serializable when a list is put as one extra).
 */
data class Tags(
        var id: Int? = 0,
        var name: String? = "",
        var userId: Int? = 0,
        var selected: Boolean = false,
        var headPic: String? = ""
) : Parcelable, Serializable {

    /**
     * Layout: id flag and value, name, userId flag and value, selected as 1 or 0, headPic. createFromParcel
     * reads in the same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (id != null) {
            parcel.writeInt(1)
            parcel.writeInt(id!!)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(name)
        if (userId != null) {
            parcel.writeInt(1)
            parcel.writeInt(userId!!)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(if (selected) 1 else 0)
        parcel.writeString(headPic)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Tags> {
        override fun createFromParcel(parcel: Parcel): Tags {
            return Tags(
                    if (parcel.readInt() != 0) parcel.readInt() else null,
                    parcel.readString(),
                    if (parcel.readInt() != 0) parcel.readInt() else null,
                    parcel.readInt() != 0,
                    parcel.readString())
        }

        override fun newArray(size: Int): Array<Tags?> {
            return arrayOfNulls(size)
        }
    }
}
