/*
 * One balance entry; typeName is read-only while the other fields stay mutable.
 */
package com.talletor.ipole.bean

data class BalanceDetailBean(
       val typeName:String? = "",
        var amount: Double? = 0.0,
        var updated: Long? = 0,
        var type: Int? = 0
)
