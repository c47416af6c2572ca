/*
 * One collect entry: goods and post ids, head picture, morePic flag, non-null selection state.
 */
package com.talletor.ipole.bean

data class CollectListBean (
    var goodsId:Int? = 0,
    var headPic:String? = "",
    var morePic:Boolean? = false,
    var postId:Int? = 0,
    var selected:Boolean = false
)
