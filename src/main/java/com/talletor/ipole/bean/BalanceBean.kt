/*
 * Balance figures for one account; each nullable field defaults to empty or zero.
 */
package com.talletor.ipole.bean

data class BalanceBean (
        var account: String? = "",
        var availableNum: Int? = 0,
        var income: Double? = 0.0,
        var inviteId: Int? = 0,
        var restAmount: Double? = 0.0,
        var userId: Int? = 0
)
