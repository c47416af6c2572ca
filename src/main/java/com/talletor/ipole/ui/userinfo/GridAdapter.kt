/*
 * Binds ByAuthorBean entries into grid cells for UserMainActivity. Each cell shows the entry's
 * first picture with its height set to itemWidth. A label checkbox marks the entry as goods or as
 * a multi-picture post, and the right spacer is hidden on the last cell of each row of three.
 */
package com.talletor.ipole.ui.userinfo

import android.content.Context
import android.view.View
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.ByAuthorBean
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.widget.nineview.RatioImageView

class GridAdapter(private val activity: UserMainActivity, private val itemWidth: Int, context: Context?, datas: ArrayList<ByAuthorBean>?) :
    BaseRecyAdapter<ByAuthorBean>(context, datas) {
    override fun getLayoutViewId(position: Int) = R.layout.item_shop_grid
    override fun convert(viewHolder: BaseViewHolder, item: ByAuthorBean, position: Int) {
        // A null goodsId counts as 0, meaning a plain post rather than goods.
        val goodsId = item.goodsId ?: 0
        (viewHolder.getView(R.id.imageView) as RatioImageView).apply {
            layoutParams.height = itemWidth
            setClickEffect(true)
            viewHolder.setImage(activity.getContext0(), AppConfig.toSafeText(item.picList?.firstOrNull()?.path), R.mipmap.header, R.id.imageView)
        }
        // A checked label marks a multi-picture post, and an unchecked but visible label marks
        // goods.
        if (goodsId == 0) {
            if (item.morePic == true) {
                viewHolder.setChecked(R.id.cbLabel, true)
                viewHolder.setVisibility(R.id.cbLabel, View.VISIBLE)
            } else {
                viewHolder.setVisibility(R.id.cbLabel, View.GONE)
            }
        } else {
            viewHolder.setChecked(R.id.cbLabel, false)
            viewHolder.setVisibility(R.id.cbLabel, View.VISIBLE)
        }
        // Positions 2, 5 and 8 end a row of three, so their right spacer is hidden.
        if (position % 3 == 2) {
            viewHolder.setVisibility(R.id.sRight, View.GONE)
        } else {
            viewHolder.setVisibility(R.id.sRight, View.VISIBLE)
        }
    }
}
