package com.talletor.ipole.global

object AppConfig {
    var enabled: Boolean = false
    var state: Int = 1
    var maxCount: Int = 0

    val prefix: String
        get() = if (MyApplication.isDebug) "" else ""

    @Synchronized
    fun toSafeText(v: String?): String {
        return if (v.isNullOrEmpty()) "" else "$v"
    }

    @Synchronized
    fun toSafeString(v: String?): String {
        return if (v.isNullOrEmpty()) "" else "$v"
    }

    @Synchronized
    fun toSafeValue(v: String?): String {
        return if (v.isNullOrEmpty()) "" else "$v"
    }

    @Synchronized
    fun toSafeName(v: String?): String {
        return if (v.isNullOrEmpty()) "" else "$v"
    }
}
