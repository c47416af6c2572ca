/*
 * Holds one goods record; deleteBtn and dataType are non-null Ints defaulting to zero, while the
 * other fields are nullable.
 */
package com.talletor.ipole.bean

data class KeyGoods(
    var id: Int? = 0,
    var goodsId: Int? = 0,
    var title: String? = "",
    var headPics: String? = "",
    var desc: String? = "",
    var deleteBtn: Int = 0,
    var dataType: Int = 0,
    var userName: String? = ""
)
