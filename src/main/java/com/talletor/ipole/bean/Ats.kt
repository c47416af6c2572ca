/*
 * Pairs a user id with a user name and makes the pair Parcelable, using the same null-flag layout
 * as AtUserBean.
 */
package com.talletor.ipole.bean

import android.os.Parcel
import android.os.Parcelable

data class Ats(
        var userId: Int? = 0,
        var userName: String? = ""
): Parcelable{


    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<Ats> {
            // Reads a presence int, then the id only if that int is non-zero, then the name,
            // mirroring writeToParcel. A null id is written as a single 0, so it reads back as
            // null.
            override fun createFromParcel(parcel: Parcel) = Ats(
                    if (parcel.readInt() != 0) parcel.readInt() else null,
                    parcel.readString())

            override fun newArray(size: Int): Array<Ats?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * 返回	内容描述信息
     * @return 一个数字的掩码，含有CONTENTS_FILE_DESCRIPTOR, PARCELABLE_WRITE_RETURN_VALUE
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * 写入外部提供的Parcel中
     * @param dest parcel
     * @param flags 本对象如何被写入的附件标志
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (userId != null) {
            dest.writeInt(1)
            dest.writeInt(userId!!)
        } else {
            dest.writeInt(0)
        }
        dest.writeString(userName)
    }
}
