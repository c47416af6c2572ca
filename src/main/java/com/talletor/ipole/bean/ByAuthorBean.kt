/*
 * Carries one post's author, text, counters, flags and picture, tag and mention lists, and moves
 * it between Android components through a Parcel. The secondary constructor reads values in
 * exactly the order writeToParcel writes them, so any field added, removed or reordered must
 * change both in step. Nullable numbers, booleans and lists each get an Int presence flag before
 * the value, so null comes back as null rather than as a default. Items inside the three lists are
 * written and read by the parcel code of HeadPicture, Tags and Ats.
 */
package com.talletor.ipole.bean

import android.os.Parcel
import android.os.Parcelable

data class ByAuthorBean(
    var userHeadPic:String? = "",
    var userName:String? = "",
    var collected:Boolean? = false,
    var commentCount:Int? = 0,
    var desc:String? = "",
    var goodsId:Int? = 0,
    var likeCount:Int? = 0,
    var liked:Boolean? = false,
    var picList:List<HeadPicture>?,
    var postId:Int? = 0,
    var tags:List<Tags>?,
    var unLikeCount:Int? = 0,
    var unLiked:Boolean? = false,
    var updated:Long? = 0,
    var morePic:Boolean? = false,
    var ats:List<Ats>? = null):Parcelable{
    /**
     * Mirrors writeToParcel field for field; a mismatch shifts every later read and yields wrong
     * values or a failed read.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        readNullableBoolean(parcel),
        readNullableInt(parcel),
        parcel.readString(),
        readNullableInt(parcel),
        readNullableInt(parcel),
        readNullableBoolean(parcel),
        readNullableList(parcel) { HeadPicture.CREATOR.createFromParcel(it) as HeadPicture },
        readNullableInt(parcel),
        readNullableList(parcel) { Tags.CREATOR.createFromParcel(it) as Tags },
        readNullableInt(parcel),
        readNullableBoolean(parcel),
        readNullableLong(parcel),
        readNullableBoolean(parcel),
        readNullableList(parcel) { Ats.CREATOR.createFromParcel(it) as Ats }) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Strings need no presence flag because Parcel's string methods already carry null
        // themselves.
        parcel.writeString(userHeadPic)
        parcel.writeString(userName)
        writeNullableBoolean(parcel, collected)
        writeNullableInt(parcel, commentCount)
        parcel.writeString(desc)
        writeNullableInt(parcel, goodsId)
        writeNullableInt(parcel, likeCount)
        writeNullableBoolean(parcel, liked)
        // Items get no flag of their own, so each list element is written as a bare body after the
        // count.
        writeNullableList(parcel, picList) { it.writeToParcel(parcel, 0) }
        writeNullableInt(parcel, postId)
        writeNullableList(parcel, tags) { it.writeToParcel(parcel, 0) }
        writeNullableInt(parcel, unLikeCount)
        writeNullableBoolean(parcel, unLiked)
        writeNullableLong(parcel, updated)
        writeNullableBoolean(parcel, morePic)
        writeNullableList(parcel, ats) { it.writeToParcel(parcel, 0) }
    }

    // Each nullable value is preceded by a presence flag (1 = present, 0 = null).
    private fun writeNullableBoolean(parcel: Parcel, value: Boolean?) {
        if (value != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (value) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
    }

    private fun writeNullableInt(parcel: Parcel, value: Int?) {
        if (value != null) {
            parcel.writeInt(1)
            parcel.writeInt(value)
        } else {
            parcel.writeInt(0)
        }
    }

    private fun writeNullableLong(parcel: Parcel, value: Long?) {
        if (value != null) {
            parcel.writeInt(1)
            parcel.writeLong(value)
        } else {
            parcel.writeInt(0)
        }
    }

    /**
     * A two-item list writes 1, then 2, then both item bodies; a null list writes only 0.
     */
    private fun <T> writeNullableList(parcel: Parcel, value: List<T>?, writeItem: (T) -> Unit) {
        if (value != null) {
            parcel.writeInt(1)
            parcel.writeInt(value.size)
            for (item in value) {
                writeItem(item)
            }
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android's Parcelable lookup finds it when rebuilding instances.
     */
    companion object CREATOR : Parcelable.Creator<ByAuthorBean> {
        override fun createFromParcel(parcel: Parcel): ByAuthorBean {
            return ByAuthorBean(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<ByAuthorBean?> {
            return arrayOfNulls(size)
        }

        /**
         * Example: the Ints 1 then 0 read back as false, while a lone 0 gives null.
         */
        private fun readNullableBoolean(parcel: Parcel): Boolean? =
            if (parcel.readInt() != 0) parcel.readInt() != 0 else null

        private fun readNullableInt(parcel: Parcel): Int? =
            if (parcel.readInt() != 0) parcel.readInt() else null

        private fun readNullableLong(parcel: Parcel): Long? =
            if (parcel.readInt() != 0) parcel.readLong() else null

        private fun <T> readNullableList(parcel: Parcel, readItem: (Parcel) -> T): ArrayList<T>? {
            // A flag of 1 followed by a count of 0 gives an empty list, kept distinct from null.
            if (parcel.readInt() == 0) {
                return null
            }
            var count = parcel.readInt()
            val list = ArrayList<T>(count)
            while (count != 0) {
                list.add(readItem(parcel))
                count--
            }
            return list
        }
    }
}
