/*
 * Callback that receives an integer code and optional data.
 */
package com.talletor.ipole.listener

interface ResultCallback<in T> {
    fun callBack(code:Int,data:T?)
}
