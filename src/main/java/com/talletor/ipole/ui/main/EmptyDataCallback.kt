/*
 * Listener that accepts a string and ignores it, for callers needing one.
 */
package com.talletor.ipole.ui.main

import com.talletor.ipole.listener.KeyWordListener

class EmptyDataCallback : KeyWordListener<String> {
    override fun accept(data: String) {
    }
}
