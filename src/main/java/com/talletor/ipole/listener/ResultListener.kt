/*
 * Callback with separate success and failure hooks.
 */
package com.talletor.ipole.listener

interface ResultListener {
    fun onSuccess()
    abstract fun onFailure()
}
