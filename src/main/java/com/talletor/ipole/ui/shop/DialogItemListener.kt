/*
 * Handles the user-level menu of ShopDetailActivity: position 0 opens a blacklist confirmation
 * dialog, and position 1 opens the report screen for the shown user.
 */
package com.talletor.ipole.ui.shop

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import com.talletor.ipole.R
import com.talletor.ipole.ui.set.ReportBackActivity
import com.talletor.ipole.utils.DialogBuilder
import com.talletor.ipole.utils.SelectDialog.ItemSelectListener

class DialogItemListener(val activity: ShopDetailActivity) : ItemSelectListener  {

    override fun onItemPicked(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        when(position){
            0->{
                // The dialog is built once and cached on the activity, so later picks reuse the
                // same instance and its BlacklistClickListener.
                if(activity.dialog == null){
                    activity.dialog = DialogBuilder(activity.getContext0())
                        .setLayoutRes(R.layout.dialog_take_black)
                        .setSize(R.dimen.dp293, R.dimen.dp207)
                        .setDimAmount(0.5f)
                        .setClickListener(BlacklistClickListener(this), R.id.tvLeft, R.id.tvRight)
                }
                activity.dialog?.show()
            }
            1->{
                val intent = Intent(activity.getContext0(), ReportBackActivity::class.java)
                // ReportBackActivity gets the target as type USER, with activity.userId as its id.
                intent.putExtra("targetType", "USER")
                intent.putExtra("targetId", activity.userId)
                activity.startActivity(intent)
            }
        }
    }

}
