/*
 * Collects a feedback category, a text message and up to nine images, then hands them to
 * FeedbackPresenter. The four category rows act as a single-choice group: selected() checks
 * exactly one box, and typeSelect keeps that row's label. The image grid is an ImagePickerAdapter
 * that shares selImageList with this activity. Position -1 opens ImageGridActivity, and any other
 * position removes that image. onActivityResult replaces the list contents with what the picker
 * returns. Submitting sends everything under the tag "feedback", and backData closes the page when
 * that tag comes back.
 */
package com.talletor.ipole.ui.set

import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.widget.CheckBox
import com.talletor.ipole.R
import com.talletor.ipole.adapter.ImagePickerAdapter
import com.talletor.ipole.base.BaseActivity
import com.talletor.ipole.base.BaseView
import com.talletor.ipole.presenter.FeedbackPresenter
import com.talletor.ipole.widget.picker.ImagePicker
import com.talletor.ipole.widget.picker.bean.ImageItem
import com.talletor.ipole.widget.picker.ui.ImageGridActivity
import kotlinx.android.synthetic.main.activity_feed_back.*
import java.io.Serializable

/**
 * 反馈意见页面
 */
class FeedBackActivity : BaseActivity<BaseView, FeedbackPresenter>(), ImagePickerAdapter.OnItemClickListener {

    /**
     * The adapter holds this same list object, so later updates change its contents in place
     * (clear, addAll, removeAt) instead of assigning a new list.
     */
    private var selImageList = arrayListOf<ImageItem>()               //当前选择的所有图片
    private var recyAdapter: ImagePickerAdapter? = null
    private val maxImgCount = 9                                       //允许选择图片最大数
    /**
     * Stays empty until a category row is tapped, so submitting with no category sends "".
     */
    private var typeSelect: String? = ""

    override fun layoutResID(): Int {
        return R.layout.activity_feed_back
    }

    override fun loadPresenter(): FeedbackPresenter {
        return FeedbackPresenter()
    }

    override fun initView() {
        tvBarTitle.text = getString(R.string.feed_back)
        tvRight.text = getString(R.string.submit_feedback)
    }

    override fun initData() {
        // The list is created before the adapter so that both refer to the same instance from the
        // start.
        selImageList = arrayListOf()
        recyAdapter = ImagePickerAdapter(this, selImageList, maxImgCount)
        recyAdapter?.setOnItemClickListener(this)
        // Shows the images in three columns.
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        recyclerView.setHasFixedSize(true)
        recyclerView.isFocusable = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.adapter = recyAdapter
    }

    override fun initListener() {
        tvBack.setOnClickListener(this)
        tvFeedBack.setOnClickListener(this)
        tvRight.setOnClickListener(this)
        llSystem.setOnClickListener(this)
        llInterface.setOnClickListener(this)
        llLogic.setOnClickListener(this)
        llOther.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvBack -> {
                finish()
            }
            R.id.llSystem -> {
                selected(cbSystem)
                typeSelect = getString(R.string.system_issue)
            }
            R.id.llInterface -> {
                selected(cbInterface)
                typeSelect = getString(R.string.interface_vision)
            }
            R.id.llLogic -> {
                selected(cbLogic)
                typeSelect = getString(R.string.interaction_logic)
            }
            R.id.llOther -> {
                selected(cbOther)
                typeSelect = getString(R.string.other)
            }
            // The title-bar button and the in-page button both submit in the same way.
            R.id.tvRight, R.id.tvFeedBack -> {
                hideSoftKeyboard()
                // Trimmed, so a message of only whitespace is sent as an empty string.
                val content = etContent.text.toString().trim()
                // The "feedback" tag is the value backData matches to close the page.
                mPresenter?.submitFeedback("feedback", selImageList, content, typeSelect)
            }

        }
    }

    /**
     * Only the "feedback" tag is handled, and data is ignored; any other tag does nothing.
     */
    override fun <T> backData(methodType: String, data: T) {
        when (methodType) {
            "feedback" -> {
                finish()
            }
        }
    }

    override fun onItemClick(view: View?, position: Int) {
        // The adapter reports -1 for the add tile.
        if (position == -1) { //添加图片
            val imagePicker = ImagePicker.getInstance()
            imagePicker.isMultiMode = true
            imagePicker.isShowCamera = false
            //打开图片选择
            val intent = Intent(getContext0(), ImageGridActivity::class.java)
            // Passes the current selection to the picker under the key "IMAGES".
            intent.putExtra("IMAGES", selImageList as Serializable)
            startActivityForResult(intent, 100)
        } else {
            // Ignores stale positions. For example, position 3 with two images left removes
            // nothing.
            if (selImageList.size > 0 && position < selImageList.size) {
                selImageList.removeAt(position)
                // Hands the list back to the adapter after the removal.
                recyAdapter?.images = selImageList
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is checked first, then the request code inside each branch.
        if (resultCode == 1004) {
            // 从图片选择页返回
            if (data != null && requestCode == 100) {
                val images = data.getSerializableExtra("extra_result_items") as ArrayList<ImageItem>?
                if (images != null) {
                    // Clearing before adding means the returned list becomes the whole selection
                    // rather than being added to it, and the adapter keeps the same list object.
                    selImageList.clear()
                    selImageList.addAll(images)
                    recyAdapter?.images = selImageList
                }
            }
        } else if (resultCode == 1005) {
            // 从图片预览页返回
            if (data != null && requestCode == 101) {
                val images = data.getSerializableExtra("extra_image_items") as ArrayList<ImageItem>?
                if (images != null) {
                    selImageList.clear()
                    selImageList.addAll(images)
                    recyAdapter?.images = selImageList
                }
            }
        }
    }

    /**
     * Looks up each box by id and checks only the one whose id matches box. For example, passing
     * cbLogic leaves cbLogic checked and the other three unchecked.
     */
    private fun selected(box: CheckBox) {
        findViewById<CheckBox>(R.id.cbSystem).isChecked = box.id == R.id.cbSystem
        findViewById<CheckBox>(R.id.cbInterface).isChecked = box.id == R.id.cbInterface
        findViewById<CheckBox>(R.id.cbLogic).isChecked = box.id == R.id.cbLogic
        findViewById<CheckBox>(R.id.cbOther).isChecked = box.id == R.id.cbOther
    }
}
