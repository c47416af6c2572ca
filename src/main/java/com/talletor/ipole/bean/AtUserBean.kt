/*
 * Carries one user who can be @-mentioned, with avatar, id, name, description and a selection
 * flag, and makes it Parcelable. CREATOR and writeToParcel must keep the same field order, or the
 * fields read back misaligned.
 */
package com.talletor.ipole.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * @用户
 */
data class AtUserBean(
        // 用户头像
        var headPic: String? = "",
        // 用户id
        var userId : Int? = 0,
        // 用户名称
        var userName: String? = "",
        var desc: String? = "",
        // 是否被选中
        var selected: Boolean? = false
        ):Parcelable{
    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<AtUserBean> {
            // Reads fields in the order writeToParcel writes them. For userId and selected, a
            // leading int of 0 means null; otherwise the next int holds the value. For example,
            // selected=true is written as 1,1 and read back as true.
            override fun createFromParcel(parcel: Parcel) = AtUserBean(
                    parcel.readString(),
                    if (parcel.readInt() != 0) parcel.readInt() else null,
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() != 0) parcel.readInt() != 0 else null)

            override fun newArray(size: Int): Array<AtUserBean?> {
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
        dest.writeString(headPic)
        // A presence int comes before the nullable Int because writeInt cannot take null; without
        // it, every later read would shift.
        if (userId !=null){
            dest.writeInt(1)
            dest.writeInt(userId!!)
        }else{
            dest.writeInt(0)
        }
        dest.writeString(userName)
        dest.writeString(desc)
        if (selected !=null){
            dest.writeInt(1)
            // The Boolean is stored as the int 1 or 0.
            dest.writeInt(if (selected!!){1}else{0})
        }else{
            dest.writeInt(0)
        }
    }
}
