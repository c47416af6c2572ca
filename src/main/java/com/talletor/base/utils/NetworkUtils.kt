package com.talletor.base.utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * Network state checks.
 */
object NetworkUtils {

    /**
     * True when the active network is connected.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val info = manager?.activeNetworkInfo
        return info != null && info.isConnected
    }
}
