/*
 * Holds a user's profile fields and copies them into an Android Parcel and back. Strings are
 * written directly. Each nullable Int is written after a 1/0 presence flag, so a null value comes
 * back as null. writeToParcel and createFromParcel must keep the same field order.
 */
package com.talletor.ipole.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 个人信息
 */
data class User(
    var description: String? = "",
    var headPic: String? = "",
    var id: Int? = 0,
    var mobile: String? = "",
    var name: String? = "",
    var sex: Int? = 0,
    var status: Int? = 0
):Parcelable{

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(description)
        parcel.writeString(headPic)
        // A present id writes flag 1 and then the value, so id 7 gives 1, 7. A null id writes only
        // 0, which createFromParcel reads back as null.
        id?.run {
            parcel.writeInt(1)
            parcel.writeInt(this)
        }?: kotlin.run {
            parcel.writeInt(0)
        }
        parcel.writeString(mobile)
        parcel.writeString(name)
        sex?.run {
            parcel.writeInt(1)
            parcel.writeInt(this)
        }?: kotlin.run {
            parcel.writeInt(0)
        }
        status?.run {
            parcel.writeInt(1)
            parcel.writeInt(this)
        }?: kotlin.run {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User {
            // The reads follow the constructor's parameter order, which matches the write order;
            // moving any field on one side shifts every later read.
            return User(
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt()!=0){parcel.readInt()}else{null},
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt()!=0){parcel.readInt()}else{null},
                if (parcel.readInt()!=0){parcel.readInt()}else{null})
        }

        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }
}
