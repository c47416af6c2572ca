package com.talletor.ipole.widget.croppic

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import com.talletor.ipole.R
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.widget.croppic.fragment.GalleryPickerFragment
import com.talletor.ipole.widget.croppic.fragment.ViewPagerAdapter
import com.talletor.ipole.widget.picker.ImagePicker
import com.talletor.ipole.widget.picker.bean.ImageItem

/**
 * Post image picker: hosts the gallery page, whose folder chooser opens from the title. "下一步"
 * (once an image is picked) crops the picked images to the picker's output size and goes on to the filters; the gallery
 * page sets the result (1004 with "extra_result_items", the images of "IMAGES" first).
 */
class ImageMainActivity : AppCompatActivity() {

    private val fragment = GalleryPickerFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_main)
        val images = intent.getSerializableExtra("IMAGES") as ArrayList<ImageItem>?
        fragment.loadSelectedData(images ?: arrayListOf())
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = ViewPagerAdapter(supportFragmentManager, arrayListOf<Fragment>(fragment))
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(viewPager)
        val tvFolder = findViewById<TextView>(R.id.tvFolder)
        tvFolder.setOnClickListener {
            fragment.loadData(object : KeyWordListener<String> {
                override fun accept(t: String) {
                    tvFolder.text = t
                }
            })
        }
        findViewById<TextView>(R.id.tvCancel).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvNext).setOnClickListener {
            val picker = ImagePicker.getInstance()
            if (picker.getSelectImageCount() > 0) {
                fragment.cropImage(picker.outPutX, picker.outPutY, maxOf(picker.outPutX, picker.outPutY))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        fragment.onActivityResult0(requestCode, resultCode, data)
    }
}
