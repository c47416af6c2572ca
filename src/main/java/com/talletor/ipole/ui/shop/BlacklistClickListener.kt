/*
 * Handles the blacklist confirmation dialog's buttons: the right button asks the presenter to
 * update the shown user, and BlacklistCallback then finishes the activity.
 */
package com.talletor.ipole.ui.shop

import android.view.View
import com.talletor.ipole.R

class BlacklistClickListener(val listener: DialogItemListener) : View.OnClickListener {

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvLeft -> {
            }
            R.id.tvRight -> {

                listener.activity.mPresenter?.updateUserInfo(listener.activity.userId, BlacklistCallback(this))
            }
        }
    }

}
