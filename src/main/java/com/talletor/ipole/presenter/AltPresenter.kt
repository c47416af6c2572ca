/*
 * Declares a presenter bound to PoleBaseContract that adds no members of its own.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.PoleBaseContract
import com.talletor.ipole.base.BasePresenter

class AltPresenter : BasePresenter<PoleBaseContract>()
