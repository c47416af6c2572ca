package com.talletor.ipole.presenter

import com.talletor.ipole.base.BasePresenter

/**
 * Presenter with no view contract and no members of its own.
 */
class DefaultPresenter : BasePresenter<Any>()
