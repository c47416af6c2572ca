/*
 * Carries an integer code and two strings, each defaulting to zero or empty.
 */
package com.talletor.ipole.bean

data class EventRefresh(var code: Int=0, var refresh: String = "", var name: String = "")
