/*
 * Groups four nullable lists that default to null rather than empty; goods and postVos share
 * KeyGoods elements.
 */
package com.talletor.ipole.bean

data class SearchKeyBean(
    var goods: List<KeyGoods>? = null,
    var postVos: List<KeyGoods>? = null,
    var tags: List<KeyTags>? = null,
    var userVos: List<KeyUser>? = null

)
