/*
 * Binds ByAuthorBean entries into item_shop_grid cells for ShopDetailActivity. Each image's height
 * is set to itemWidth, and the image loads the first picture path, falling back to
 * R.mipmap.header. A check-box label and a right spacer are toggled per entry and position.
 */
package com.talletor.ipole.ui.shop

import android.content.Context
import android.view.View
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseRecyAdapter
import com.talletor.ipole.base.BaseViewHolder
import com.talletor.ipole.bean.ByAuthorBean
import com.talletor.ipole.global.AppConfig
import com.talletor.ipole.widget.nineview.RatioImageView

class ShopGridAdapter(val activity: ShopDetailActivity, val itemWidth: Int, context: Context, beans: ArrayList<ByAuthorBean>?) : BaseRecyAdapter<ByAuthorBean>(context, beans){

    override fun getLayoutViewId(viewType: Int): Int {
        return R.layout.item_shop_grid
    }

    override fun convert(holder: BaseViewHolder, entity: ByAuthorBean, position: Int) {
        val postId = entity.goodsId ?: 0

        val imageView= holder.getView(R.id.imageView) as RatioImageView
        imageView.layoutParams.height = itemWidth
        imageView.setClickEffect(true)
        holder.setImage(activity.getContext0(), AppConfig.toSafeText(entity.picList?.firstOrNull()?.path), R.mipmap.header, R.id.imageView)
        // Entries without a goodsId show the label checked only when morePic is true and hide it
        // otherwise; entries with a goodsId always show it unchecked.
        if(postId==0) {
            if((entity.morePic == true)){
                holder.setChecked(R.id.cbLabel, true)
                holder.setVisibility(R.id.cbLabel, View.VISIBLE)
            }else{
                holder.setVisibility(R.id.cbLabel, View.GONE)
            }
        }else{
            holder.setChecked(R.id.cbLabel, false)
            holder.setVisibility(R.id.cbLabel, View.VISIBLE)
        }
        // sRight is hidden at positions 2, 5, 8 and so on; for example, position 5 gives 5 % 3 =
        // 2.
        if (position % 3 == 2) { holder.setVisibility(R.id.sRight, View.GONE) } else { holder.setVisibility(R.id.sRight, View.VISIBLE) }
    }
}
