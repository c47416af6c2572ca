/*
 * Forwards a tag and message to android.util.Log at error, debug or info level; errorWithTag takes
 * a Class and uses its simple name as the tag.
 */
package com.talletor.ipole.utils

import android.util.Log
import com.talletor.ipole.global.MyApplication

object Logger {
    fun errorWithTag(clzz: Class<*>, msg: String) {
        // All output is dropped unless MyApplication.isDebug is true, including errors.
        if (MyApplication.isDebug) {
            Log.e(clzz.getSimpleName(), msg)
        }
    }

    fun debug(tag: String, msg: String) {
        if (MyApplication.isDebug) {
            Log.d(tag, msg)
        }
    }

    fun info(tag: String, msg: String) {
        if (MyApplication.isDebug) {
            Log.i(tag, msg)
        }
    }

    /**
     * Same level as errorWithTag, but the caller supplies the tag string.
     */
    fun error(tag: String, msg: String) {
        if (MyApplication.isDebug) {
            Log.e(tag, msg)
        }
    }
}
