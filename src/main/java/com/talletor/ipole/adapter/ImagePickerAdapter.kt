package com.talletor.ipole.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.talletor.ipole.R
import com.talletor.ipole.utils.GlideUtils
import com.talletor.ipole.widget.picker.bean.ImageItem

/**
 * Picked images followed by an "add" tile while fewer than maxImgCount are held. A tap on an
 * image (iv_img) reports its position, on the add tile position -1; the delete mark (imgDel)
 * reports its image's position.
 */
class ImagePickerAdapter(private val context: Context, images: List<ImageItem>, private val maxImgCount: Int) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

    /** The shown cells: the images, then an empty item for the add tile when there is room. */
    val datas: MutableList<ImageItem> = arrayListOf()
    private var isAdded = false
    private var listener: OnItemClickListener? = null

    /** The images in their shown order, without the add tile. */
    var images: List<ImageItem>
        get() = ArrayList(if (isAdded) datas.subList(0, datas.size - 1) else datas)
        set(value) {
            datas.clear()
            datas.addAll(value)
            isAdded = datas.size < maxImgCount
            if (isAdded) datas.add(ImageItem())
            notifyDataSetChanged()
        }

    init {
        this.images = images
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun getItemCount(): Int = datas.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_image, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val ivImg = holder.itemView.findViewById<ImageView>(R.id.iv_img)
        val imgDel = holder.itemView.findViewById<ImageView>(R.id.imgDel)
        val addTile = isAdded && position == datas.size - 1
        if (addTile) {
            Glide.with(context).clear(ivImg)
            ivImg.setImageResource(android.R.drawable.ic_input_add)
            ivImg.scaleType = ImageView.ScaleType.CENTER
            imgDel.visibility = View.GONE
        } else {
            ivImg.scaleType = ImageView.ScaleType.CENTER_CROP
            GlideUtils.loadImage(context, datas[position].path, ivImg)
            imgDel.visibility = View.VISIBLE
        }
        ivImg.setOnClickListener { listener?.onItemClick(it, if (addTile) -1 else holder.adapterPosition) }
        imgDel.setOnClickListener { listener?.onItemClick(it, holder.adapterPosition) }
    }
}
