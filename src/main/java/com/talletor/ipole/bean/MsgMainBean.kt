/*
 * Groups message entries into day, week, month and earlier lists, each empty by default.
 */
package com.talletor.ipole.bean

data class MsgMainBean(
    var day: List<MsgListBean> = emptyList(),
    var earlier: List<MsgListBean> = emptyList(),
    var month: List<MsgListBean> = emptyList(),
    var week: List<MsgListBean> = emptyList()
)
