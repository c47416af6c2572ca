package com.talletor.ipole.widget.croppic

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.Toast
import com.talletor.ipole.R
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.widget.picker.ImagePicker
import com.talletor.ipole.widget.picker.bean.ImageItem

/**
 * Picker grid, four cells a row. With the camera shown, position 0 is the camera tile and image
 * positions are one ahead of the list. A tap selects the image (only it in single mode, toggled
 * up to the limit in multi mode) before the click listener hears of it. When a long-click
 * listener is set, a long press switches multi mode and reports the new mode. Payload 1
 * rebinds only the selected marks.
 */
class ImageRecyclerAdapter(private val activity: Activity, images: ArrayList<ImageItem>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnImageItemClickListener {
        fun onImageItemClick(view: View?, item: ImageItem?, position: Int)
    }

    private val imagePicker = ImagePicker.getInstance()
    private var images: ArrayList<ImageItem> = ArrayList(images ?: arrayListOf())
    private val itemSize = activity.resources.displayMetrics.widthPixels / 4
    private var listener: OnImageItemClickListener? = null
    private var longClickListener: KeyWordListener<Boolean>? = null

    fun setOnImageItemClickListener(listener: OnImageItemClickListener) {
        this.listener = listener
    }

    fun setItemLongClickListener(listener: KeyWordListener<Boolean>) {
        longClickListener = listener
    }

    fun refreshData(images: ArrayList<ImageItem>?) {
        this.images = ArrayList(images ?: arrayListOf())
        notifyDataSetChanged()
    }

    /**
     * index counts images only, not the camera tile.
     */
    fun addImage(item: ImageItem, index: Int) {
        images.add(index, item)
        notifyDataSetChanged()
    }

    fun getItem(position: Int): ImageItem? {
        val index = if (imagePicker.isShowCamera()) position - 1 else position
        return images.getOrNull(index)
    }

    override fun getItemViewType(position: Int): Int = if (imagePicker.isShowCamera() && position == 0) 0 else 1

    override fun getItemCount(): Int = images.size + if (imagePicker.isShowCamera()) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 0) R.layout.adapter_camera_item else R.layout.adapter_image_list_item
        val view = LayoutInflater.from(activity).inflate(layout, parent, false)
        view.layoutParams.height = itemSize
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            getItem(position)?.let { bindMark(holder.itemView, it) }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        val item = getItem(position)
        if (item == null) {
            view.setOnClickListener { takePicture() }
            return
        }
        imagePicker.imageLoader.displayImage(activity, item.path, view.findViewById<ImageView>(R.id.iv_thumb), itemSize, itemSize)
        bindMark(view, item)
        view.setOnClickListener {
            val pos = holder.adapterPosition
            select(pos, item)
            listener?.onImageItemClick(view, item, pos)
        }
        view.setOnLongClickListener {
            longClickListener?.let {
                imagePicker.setMultiMode(!imagePicker.isMultiMode())
                notifyItemRangeChanged(0, itemCount, 1)
                it.accept(imagePicker.isMultiMode())
            } != null
        }
    }

    private fun bindMark(view: View, item: ImageItem) {
        val selected = imagePicker.isSelect(item)
        view.findViewById<View>(R.id.mask).visibility = if (selected) View.VISIBLE else View.GONE
        val check = view.findViewById<CheckBox>(R.id.cb_check)
        check.visibility = if (imagePicker.isMultiMode()) View.VISIBLE else View.GONE
        check.isChecked = selected
    }

    private fun select(position: Int, item: ImageItem) {
        val selected = imagePicker.isSelect(item)
        if (!imagePicker.isMultiMode()) {
            for (old in ArrayList(imagePicker.selectedImages)) {
                if (old != item) imagePicker.addSelectedImageItem(-1, old, false)
            }
            imagePicker.addSelectedImageItem(position, item, true)
        } else if (!selected && imagePicker.getSelectImageCount() >= imagePicker.selectLimit) {
            Toast.makeText(activity, activity.getString(R.string.ip_select_limit, imagePicker.selectLimit), Toast.LENGTH_SHORT).show()
        } else {
            imagePicker.addSelectedImageItem(position, item, !selected)
        }
    }

    private fun takePicture() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), 2)
        } else {
            imagePicker.takePicture(activity, ImagePicker.REQUEST_CODE_TAKE)
        }
    }
}
