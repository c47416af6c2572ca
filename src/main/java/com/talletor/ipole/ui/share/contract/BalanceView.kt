/*
 * Callbacks that a balance presenter uses to return balance data, wallet details, Alipay info,
 * withdrawal completion and a lottery amount; each data callback accepts null.
 */
package com.talletor.ipole.ui.share.contract

import com.talletor.ipole.bean.BalanceBean
import com.talletor.ipole.bean.BalanceDetailBean
import com.talletor.ipole.bean.OperateAliPayBean
import com.talletor.ipole.base.BaseView

interface BalanceView :BaseView{
    fun showBalance(balanceInfo: BalanceBean?)
    fun balance(myWallet: List<BalanceDetailBean>?)
    fun operateAliPay(aliPayInfo: OperateAliPayBean?)
    fun withdraw()
    fun lottery(lotteryMonery: Double?)
}
