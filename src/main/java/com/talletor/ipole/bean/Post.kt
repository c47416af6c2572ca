/*
 * Holds a post record with nullable fields and makes it Parcelable by hand, so it can be passed
 * between Android components. writeToParcel writes the fields in declaration order. Each nullable
 * non-string field is preceded by an int flag: 1 means a value follows and 0 means null.
 * createFromParcel reads the fields back in that same order, so the two methods must always be
 * changed together. Nested HeadPicture and User values are written by their own writeToParcel and
 * read back through their CREATOR.
 */
package com.talletor.ipole.bean

import android.os.Parcel
import android.os.Parcelable

data class Post(
    var categoryId: Int? = 0,
    var created: Long? = 0,
    var desc: String? = "",
    var headPics: String? = "",
    var headPictures: List<HeadPicture>? = listOf(),
    var id: Int? = 0,
    var status: Int? = 0,
    var title: String? = "",
    var updated: Long? = 0,
    var user: User? = User(),
    var userId: Int? = 0,
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<Post> {
        override fun createFromParcel(parcel: Parcel): Post {
            // Arguments are positional and each read consumes bytes from the parcel, so their
            // order must match writeToParcel exactly; one mismatch shifts every later field.
            return Post(
                if (parcel.readInt() != 0) {
                    parcel.readInt()
                } else {
                    null
                },
                if (parcel.readInt() != 0) {
                    parcel.readLong()
                } else {
                    null
                },
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) {
                    val list = arrayListOf<HeadPicture>()
                    // The count is read once before looping; e.g. flag 1 then count 2 reads two
                    // HeadPicture entries, and count 0 yields an empty list rather than null.
                    for (i in 0 until parcel.readInt()) {
                        list.add(HeadPicture.CREATOR.createFromParcel(parcel))
                    }
                    list
                } else {
                    null
                },
                if (parcel.readInt() != 0) {
                    parcel.readInt()
                } else {
                    null
                },
                if (parcel.readInt() != 0) {
                    parcel.readInt()
                } else {
                    null
                },
                parcel.readString(),
                if (parcel.readInt() != 0) {
                    parcel.readLong()
                } else {
                    null
                },
                if (parcel.readInt() != 0) {
                    User.CREATOR.createFromParcel(parcel)
                } else {
                    null
                },
                if (parcel.readInt() != 0) parcel.readInt() else null)
        }

        override fun newArray(size: Int): Array<Post?> {
            return arrayOfNulls(size)
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        categoryId?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        created?.let {
            parcel.writeInt(1)
            parcel.writeLong(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(desc)
        parcel.writeString(headPics)
        headPictures?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            // Pictures are written inline one after another, so HeadPicture.CREATOR must read back
            // exactly what its writeToParcel writes.
            it.forEach { headPicture -> headPicture.writeToParcel(parcel, 0) }
        } ?: parcel.writeInt(0)
        id?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        status?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(title)
        updated?.let {
            parcel.writeInt(1)
            parcel.writeLong(it)
        } ?: parcel.writeInt(0)
        user?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        userId?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
    }
}
