/*
 * Wraps one private SharedPreferences file with typed get and put calls. Writes use apply, so they
 * return before the data reaches disk. clear uses commit, and its result tells whether the wipe
 * was written.
 */
package com.talletor.ipole.utils

import android.content.Context
import android.content.SharedPreferences

class PrefsStore(context: Context) {
    private val prefsName = "ipole"
    private val firstRunKey = "isFirst"
    /**
     * Every instance opens the same file named by prefsName, so a value put through one instance
     * can be read through another.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    /**
     * The nullable return passes on whatever SharedPreferences gives back for the key.
     */
    fun getString(key: String, defValue: String): String? {
        return prefs.getString(key, defValue)
    }

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun getInt(key: String, defValue: Int): Int {
        return prefs.getInt(key, defValue)
    }

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return prefs.getBoolean(key, defValue)
    }

    fun clear(): Boolean {
        return prefs.edit().clear().commit()
    }

}
