/*
 * Gives one list row per ImageFolder, reusing convertView. Each row gets the name, the image count
 * with a suffix, the first image as cover loaded through the shared ImagePicker loader, and a
 * check mark only on the row at selectIndex. Setting selectIndex or calling refreshData redraws
 * every row.
 */
package com.talletor.ipole.widget.croppic.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.talletor.ipole.R
import com.talletor.ipole.widget.picker.ImagePicker
import com.talletor.ipole.widget.picker.bean.ImageFolder

/**
 * Folder rows: cover, name, image count, and a mark on the selected folder.
 */
class ImageFolderAdapter(private val activity: Activity, folders: List<ImageFolder>?) : BaseAdapter() {

    private var folders: List<ImageFolder> = folders ?: listOf()
    /**
     * Covers load as squares a sixth of the screen width, for example 180 px on a 1080 px screen.
     */
    private val coverSize = activity.resources.displayMetrics.widthPixels / 6

    /**
     * Not checked against the count; an index past the end marks no row.
     */
    var selectIndex = 0
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    fun refreshData(folders: List<ImageFolder>?) {
        this.folders = folders ?: listOf()
        notifyDataSetChanged()
    }

    override fun getCount(): Int = folders.size

    override fun getItem(position: Int): ImageFolder = folders[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(activity).inflate(R.layout.adapter_folder_list_item, parent, false)
        val folder = getItem(position)
        view.findViewById<TextView>(R.id.tv_folder_name).text = folder.name
        view.findViewById<TextView>(R.id.tv_image_count).text = "${folder.images.size}张"
        // For a folder without images, the cover view is left untouched.
        folder.images.firstOrNull()?.let {
            ImagePicker.getInstance().imageLoader.displayImage(activity, it.path, view.findViewById<ImageView>(R.id.iv_cover), coverSize, coverSize)
        }
        // The visibility is set on every bind, so a recycled row drops the mark it showed before.
        view.findViewById<View>(R.id.iv_folder_check).visibility = if (position == selectIndex) View.VISIBLE else View.INVISIBLE
        return view
    }
}
