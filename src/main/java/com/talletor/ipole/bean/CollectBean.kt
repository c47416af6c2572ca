/*
 * Holds a goods id, an op string and a user id for one collect action.
 */
package com.talletor.ipole.bean

data class CollectBean(

    var goodsId:Int? = 0,
    var op:String? = "",
    var userId:Int? = 0
)
