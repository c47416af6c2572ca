/*
 * Callback that receives a single value of type T.
 */
package com.talletor.ipole.listener

interface KeyWordListener<T> {
    fun accept(t:T)
}
