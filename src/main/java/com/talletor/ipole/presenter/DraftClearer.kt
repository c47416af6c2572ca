/*
 * An Rx map step that writes its Boolean input into UserSession.firstInstall2; clearDraft passes
 * it false.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.api.UserSession
import io.reactivex.functions.Function

internal object DraftClearer : Function<Boolean, Unit> {
        override fun apply(t: Boolean) {
            UserSession.firstInstall2 = t
        }
    }
