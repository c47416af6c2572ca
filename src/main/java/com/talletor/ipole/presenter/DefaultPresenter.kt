/*
 * Declares a presenter typed to the plain BaseView that adds no members.
 */
package com.talletor.ipole.presenter

import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.base.BaseView

class DefaultPresenter : BasePresenter<BaseView>()
