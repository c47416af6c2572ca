/*
 * A view that receives an accusation outcome as a type string.
 */
package com.talletor.ipole.ui.set.contract

import com.talletor.ipole.base.BaseView

interface AccusationView :BaseView{
    fun accusation(type:String)
}
