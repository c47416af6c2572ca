/*
 * Result callback that ignores both the code and the data it receives.
 */
package com.talletor.ipole.ui.main

import com.talletor.ipole.listener.ResultCallback

class EmptyStringCallback : ResultCallback<String> {
    override fun callBack(result_code: Int, data: String?) {}
}
