package com.talletor.ipole

import com.talletor.ipole.base.BaseView

/**
 * View contract for screens that need nothing beyond BaseView.
 */
interface PoleBaseContract : BaseView
