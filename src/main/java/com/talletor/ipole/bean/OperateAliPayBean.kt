/*
 * Carries an account, real name and user id, all nullable with empty or zero defaults.
 */
package com.talletor.ipole.bean

data class OperateAliPayBean(
    var account: String? = "",
    var realName: String? = "",
    var userId: Int? = 0
)
