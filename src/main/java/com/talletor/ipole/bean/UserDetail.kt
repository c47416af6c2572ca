package com.talletor.ipole.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * The user part of user/{id}/homePage. Written inline by UserInfoBean.writeToParcel and read back
 * by createFromParcel, in the same order.
 */
data class UserDetail(
        var id: Int? = 0,
        var authorId: Int? = 0,
        var name: String? = "",
        var headPic: String? = "",
        var description: String? = "",
        var email: String? = "",
        var mobile: String? = "",
        var sex: Int? = 2,
        var url: String? = ""
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        writeNullableInt(parcel, id)
        writeNullableInt(parcel, authorId)
        parcel.writeString(name)
        parcel.writeString(headPic)
        parcel.writeString(description)
        parcel.writeString(email)
        parcel.writeString(mobile)
        writeNullableInt(parcel, sex)
        parcel.writeString(url)
    }

    private fun writeNullableInt(parcel: Parcel, value: Int?) {
        if (value != null) {
            parcel.writeInt(1)
            parcel.writeInt(value)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserDetail> {
        override fun createFromParcel(parcel: Parcel): UserDetail {
            return UserDetail(
                    readNullableInt(parcel),
                    readNullableInt(parcel),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    readNullableInt(parcel),
                    parcel.readString())
        }

        override fun newArray(size: Int): Array<UserDetail?> {
            return arrayOfNulls(size)
        }

        private fun readNullableInt(parcel: Parcel): Int? =
                if (parcel.readInt() != 0) parcel.readInt() else null
    }
}
