/*
 * Carries a user's follower counts, follow state, tags and detail record, and copies them to and
 * from a Parcel. Every field is written after a 1/0 presence flag. Tags and UserDetail objects are
 * written inline through their own writeToParcel and read back through their CREATORs, so those
 * formats must stay in step with this one.
 */
package com.talletor.ipole.bean

import android.os.Parcel
import android.os.Parcelable

data class UserInfoBean(
    var fansNum: Int? = 0,
    var iFollows: Int? = 0,
    var isFollow: Boolean? = false,
    var postNum: Int? = 0,
    var tags: List<Tags>? = null,
    var user: UserDetail? = null
):Parcelable{

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        fansNum?.run{
            parcel.writeInt(1)
            parcel.writeInt(this)
        }?: kotlin.run {
            parcel.writeInt(0)
        }
        iFollows?.run{
            parcel.writeInt(1)
            parcel.writeInt(this)
        }?: kotlin.run {
            parcel.writeInt(0)
        }
        // After the flag, the Boolean is written as an Int: true is 1 and false is 0. So a false
        // isFollow writes 1, 0 and reads back as false, not null.
        isFollow?.run{
            parcel.writeInt(1)
            parcel.writeInt(when(this){
                true -> 1
                else -> 0
            })
        }?: kotlin.run {
            parcel.writeInt(0)
        }
        postNum?.run{
            parcel.writeInt(1)
            parcel.writeInt(this)
        }?: kotlin.run {
            parcel.writeInt(0)
        }
        // After the flag come the list size and then each tag in turn, so two tags write 1, 2,
        // tag, tag. An empty list writes 1, 0 and reads back as an empty list.
        tags?.run{
            parcel.writeInt(1)
            parcel.writeInt(this.size)
            forEach {
                it.writeToParcel(parcel,0)
            }
        }?: kotlin.run {
            parcel.writeInt(0)
        }
        user?.run{
            parcel.writeInt(1)
            this.writeToParcel(parcel,0)
        }?: kotlin.run {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserInfoBean> {
        override fun createFromParcel(parcel: Parcel): UserInfoBean {
            return UserInfoBean(
                if (parcel.readInt()!=0){parcel.readInt()}else{null},
                if (parcel.readInt()!=0){parcel.readInt()}else{null},
                if (parcel.readInt()!=0){parcel.readInt()!=0}else{null},
                if (parcel.readInt()!=0){parcel.readInt()}else{null},
                if (parcel.readInt()!=0){
                    val mutableList = mutableListOf<Tags>()
                    // Reads exactly the count written before the tags; a wrong count would
                    // misalign the user record that follows.
                    repeat(parcel.readInt()){
                        mutableList.add(Tags.createFromParcel(parcel))
                    }
                    mutableList
                } else null,
                if (parcel.readInt()!=0){UserDetail.createFromParcel(parcel)}else{null})
        }

        override fun newArray(size: Int): Array<UserInfoBean?> {
            return arrayOfNulls(size)
        }
    }
}
