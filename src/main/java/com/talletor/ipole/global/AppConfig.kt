/*
 * Holds process-wide mutable settings, the server base URL read from a system property, and four
 * synchronized helpers that turn null into an empty string.
 */
package com.talletor.ipole.global

object AppConfig {
    var enabled: Boolean = false
    var state: Int = 1
    var maxCount: Int = 0

    /**
     * Server base URL (ends in /): the system property ipole.prefix, else this machine.
     */
    val prefix: String
        get() = System.getProperty("ipole.prefix") ?: "http://127.0.0.1:8080/"

    /**
     * Returns "" when v is null or empty, otherwise the same text; the three helpers below do
     * exactly the same.
     */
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
