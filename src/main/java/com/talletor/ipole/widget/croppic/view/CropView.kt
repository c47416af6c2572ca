/*
 * Receives the list of cropped image items when a crop run delivers its result.
 */
package com.talletor.ipole.widget.croppic.view

import com.talletor.ipole.base.BaseView
import com.talletor.ipole.widget.picker.bean.ImageItem

interface CropView : BaseView {

    fun cropImageResult(images: ArrayList<ImageItem>)

}
