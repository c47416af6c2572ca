/*
 * Shows the device's images in a four-column grid with a crop preview above it, lets the user
 * switch folders through a popup, and hands cropped images to a filter screen whose edited results
 * are returned to the host activity. `initView` sets up the shared `ImagePicker` singleton and
 * starts loading images, either at once or after a storage permission grant. `onImagesLoaded` then
 * fills the adapters and previews the first image. A grid tap previews that image and scrolls its
 * cell to the top. `cropImage` goes through the presenter to `cropImageResult`, which launches the
 * filter screen, and the host must forward activity results to `onActivityResult0`. `initView`
 * must run before `initListener` or any method that uses the lateinit picker or grid adapter.
 */
package com.talletor.ipole.widget.croppic.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import com.talletor.ipole.R
import com.talletor.ipole.base.BaseFragment
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.utils.PermissionChecker
import com.talletor.ipole.widget.croppic.ImageRecyclerAdapter
import com.talletor.ipole.widget.croppic.InstaCropper2View
import com.talletor.ipole.widget.croppic.adapter.ImageFolderAdapter
import com.talletor.ipole.widget.croppic.presenter.CropPresenter
import com.talletor.ipole.widget.croppic.view.CropView
import com.talletor.ipole.widget.picker.ImageDataSource
import com.talletor.ipole.widget.picker.ImagePicker
import com.talletor.ipole.widget.picker.bean.ImageFolder
import com.talletor.ipole.widget.picker.bean.ImageItem
import com.talletor.ipole.widget.picker.util.DisplayUtils
import com.talletor.ipole.widget.picker.view.FolderPopUpWindow
import com.talletor.ipole.widget.picker.view.GridSpacingItemDecoration
import com.talletor.lib.imagepicker.core.FilterItemBean
import com.talletor.lib.imagepicker.core.FilterLauncher
import com.talletor.lib.imagepicker.util.FilterType
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionListener
import java.io.File

/**
 * Acts as the `CropView` that receives crop results, and listens both for picker selection changes
 * and for the end of image loading.
 */
class GalleryPickerFragment : BaseFragment<CropView, CropPresenter>(), CropView, ImageRecyclerAdapter.OnImageItemClickListener, ImageDataSource.OnImagesLoadedListener, ImagePicker.ImagePickerListener {

    private lateinit var imagePicker: ImagePicker
    /**
     * Path of a camera photo restored from saved state; `onActivityResult0` uses it when the
     * picker no longer holds the photo file.
     */
    private var takeImagePath: String? = null

    /**
     * Stays null until `onImagesLoaded` runs; `loadData` does nothing while it is null.
     */
    private var mImageFolders: List<ImageFolder>? = null
    private var mImageFolderAdapter: ImageFolderAdapter? = null
    /**
     * Replaced by a new window each time `createPopupFolderList` runs.
     */
    private lateinit var mFolderPopupWindow: FolderPopUpWindow  //ImageSet的PopupWindow
    private lateinit var mRecyclerAdapter: ImageRecyclerAdapter

    val EXTRAS_TAKE_PICKERS = "TAKE"

    private var directPhoto: Boolean? = false

    /**
     * Redraws only the first grid row whose path equals the item's path. The scan starts at 1 when
     * the camera cell occupies position 0. With a null item, as passed from `initView`, no row
     * matches, because a row's path must be non-null, so nothing is redrawn.
     */
    override fun onImageSelected(position: Int, item: ImageItem?, selected: Boolean) {
        imagePicker.getSelectImageCount()
        val start = if (imagePicker.isShowCamera()) 1 else 0
        val count = mRecyclerAdapter.itemCount
        for (i in start until count) {
            val data = mRecyclerAdapter.getItem(i)
            if (data?.path != null && mRecyclerAdapter.getItem(i)?.path == item?.path) {
                mRecyclerAdapter.notifyItemChanged(i)
                return
            }
        }
    }

    /**
     * Stores the folders in both this fragment and the picker. The grid shows the first folder's
     * images, or is cleared when the list is null or empty.
     */
    override fun onImagesLoaded(imageFolders: MutableList<ImageFolder>?) {
        this.mImageFolders = imageFolders
        imagePicker.setImageFolders(imageFolders)
        if (imageFolders == null || imageFolders.size == 0) {
            mRecyclerAdapter.refreshData(null)
        } else {
            mRecyclerAdapter.refreshData(imageFolders[0]?.images)
        }
        mRecyclerAdapter.setOnImageItemClickListener(this@GalleryPickerFragment)
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = GridLayoutManager(getContext0(), 4)
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).addItemDecoration(GridSpacingItemDecoration(4, DisplayUtils.dp2px(getContext0(), 1f), false))
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mRecyclerAdapter
        mImageFolderAdapter?.refreshData(mImageFolders)
        // Previews the first item of the current folder; with an empty folder `getOrNull` yields
        // null and the preview is left as it is.
        currentImage(0)
    }

    /**
     * `position` counts the camera cell when it is shown, so one is subtracted to index the
     * folder's items: a tap at 3 previews item 2. The app bar is expanded so the cropper is
     * visible, and the scroll is deferred 300 ms through the presenter.
     */
    override fun onImageItemClick(view: View?, item: ImageItem?, position: Int) {
        currentImage(if (imagePicker.isShowCamera()) position - 1 else position)
        this.view!!.findViewById<AppBarLayout>(R.id.mAppBarContainer).setExpanded(true, true)
        mPresenter?.runDelayed(300, object : KeyWordListener<Boolean> {
            override fun accept(next: Boolean) {
                smoothMoveToPosition(position)
            }
        })
    }

    /**
     * Uses `getOrNull`, so a negative or out-of-range index, such as -1, loads nothing. The
     * cropper's ratios are reset before the new image is set.
     */
    private fun currentImage(position: Int) {
        val imagePath = imagePicker.getCurrentImageFolderItems().getOrNull(position)?.path
        imagePath?.let {
            val uri = Uri.fromFile(File(it))
            transformationRatio(imagePicker.isCrop())
            view!!.findViewById<InstaCropper2View>(R.id.mInstaCropper).setImageUri(uri)
        }
    }

    /**
     * If the target cell is already attached, the list scrolls by that child's top offset to bring
     * it to the top. Example: first visible position 8, target 10, 12 children attached gives
     * child index 2. Otherwise `smoothScrollToPosition` only brings the cell on screen.
     */
    private fun smoothMoveToPosition(position: Int) {
        // 判断目标项是否已经显示在界面上
        //第一个可见位置
        val firstItem = view!!.findViewById<RecyclerView>(R.id.mRecyclerView).getChildLayoutPosition(view!!.findViewById<RecyclerView>(R.id.mRecyclerView).getChildAt(0))
        if (position - firstItem >= 0 && position - firstItem < view!!.findViewById<RecyclerView>(R.id.mRecyclerView).childCount) {
            val top = view!!.findViewById<RecyclerView>(R.id.mRecyclerView).getChildAt(position - firstItem).top
            view!!.findViewById<RecyclerView>(R.id.mRecyclerView).smoothScrollBy(0, top)
        } else {
            view!!.findViewById<RecyclerView>(R.id.mRecyclerView).smoothScrollToPosition(position)
        }
        // After 200 ms the rows are rebound with payload 1, which lets the adapter do a partial
        // rebind instead of a full one.
        mPresenter?.runDelayed(200, object : KeyWordListener<Boolean> {
            override fun accept(next: Boolean) {
                mRecyclerAdapter.notifyItemRangeChanged(0, mRecyclerAdapter.itemCount - 1, 1)
            }
        })
    }

    /**
     * Reuses `main_layout`, so the layout is inflated only once across repeated calls.
     */
    override fun createView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (main_layout == null) {
            main_layout = inflater?.inflate(R.layout.fragment_gallery_picker, container, false)
        }
        if (savedInstanceState != null) takeImagePath = savedInstanceState.getString("takeImagePath")
        return main_layout
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The `isInitialized` check is needed because state can be saved before `initView` has
        // assigned the picker. When the picker has no photo file, the restored path is saved
        // again, so it survives repeated recreation.
        val takeFile = if (::imagePicker.isInitialized) imagePicker.getTakeImageFile() else null
        outState.putString("takeImagePath", takeFile?.absolutePath ?: takeImagePath)
    }

    override fun initData() {
    }

    override fun loadPresenter(): CropPresenter? {
        return CropPresenter()
    }

    /**
     * The callback receives the name of the chosen folder. The popup is rebuilt on each call
     * before it is shown.
     */
    fun loadData(d: KeyWordListener<String>?) {
        if (mImageFolders == null) {
            Log.i("ImageGridActivity", "您的手机没有图片")
            return
        }
        createPopupFolderList(d)
        mImageFolderAdapter?.refreshData(mImageFolders)  //刷新数据
        if (mFolderPopupWindow.isShowing) {
            mFolderPopupWindow.dismiss()
        } else {
            mFolderPopupWindow.showAtLocation(view!!.findViewById<CoordinatorLayout>(R.id.parent), Gravity.NO_GRAVITY, 0, 0)
            // The list selection is one less than the adapter's `selectIndex` unless that index is
            // 0: a `selectIndex` of 3 selects row 2.
            var index = mImageFolderAdapter?.selectIndex ?: 0
            if (index != 0) index--
            mFolderPopupWindow.setSelection(index)
        }
    }

    /**
     * Tapping a folder records its index in both the folder adapter and the picker. This matters
     * because `currentImage` reads the current folder's items from the picker. The tap then closes
     * the popup, refills the grid and reports the folder name.
     */
    private fun createPopupFolderList(callback: KeyWordListener<String>?) {
        mFolderPopupWindow = FolderPopUpWindow(getContext0(), mImageFolderAdapter)
        mFolderPopupWindow.setOnItemClickListener(object : FolderPopUpWindow.OnFolderItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                mImageFolderAdapter?.selectIndex = i
                imagePicker.setCurrentImageFolderPosition(i)
                mFolderPopupWindow.dismiss()
                val imageFolder = adapterView.adapter.getItem(i) as ImageFolder
                imageFolder?.let {
                    mRecyclerAdapter.refreshData(imageFolder.images)
                    callback?.let {
                        it.accept(imageFolder.name)
                    }
                }
            }
        })
        mFolderPopupWindow.setMargin(0)
    }

    /**
     * Has an effect on the picker only if called before `initView`, which reads this list.
     * `onActivityResult0` also puts these items ahead of the edited ones.
     */
    fun loadSelectedData(images: ArrayList<ImageItem>) {
        imagesSelecteds.clear()
        imagesSelecteds.addAll(images)
    }

    private var imagesSelecteds = arrayListOf<ImageItem>()

    override fun refreshData(isRefresh: Boolean) {
    }

    /**
     * `clear` resets the shared singleton before this fragment registers as its listener;
     * `onDestroy` removes that registration. The camera cell is turned on, which shifts every grid
     * position by one.
     */
    override fun initView() {
        imagePicker = ImagePicker.getInstance()
        imagePicker.clear()
        imagePicker.addOnImageSelectedListener(this)
        imagePicker.setShowCamera(true)
        if (imagesSelecteds.isEmpty()) {
            imagePicker.setMultiMode(false)
        } else {
            imagePicker.setMultiMode(false)
            imagePicker.setSelectedImages(imagesSelecteds)
        }
        mImageFolderAdapter = ImageFolderAdapter(getActivity0(), null)
        mRecyclerAdapter = ImageRecyclerAdapter(getActivity0(), null)
        onImageSelected(0, null, false)
        // `ImageDataSource` loads the images and calls back `onImagesLoaded`. Without storage
        // permission, a request with code 1 is sent instead and answered through `listener`.
        if (PermissionChecker.hasPermission(getContext0(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ImageDataSource(getActivity0() as FragmentActivity, null, this@GalleryPickerFragment)
        } else {
            AndPermission.with(getActivity0()).requestCode(1).permission(*arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)).callback(listener).start()
        }
    }

    private fun getImageData() {
        ImageDataSource(getActivity0() as FragmentActivity, null, this@GalleryPickerFragment)
    }

    /**
     * When code 1 is granted, the same load is started as in `initView`; when it is denied, a
     * toast is shown.
     */
    private val listener = object : PermissionListener {
        override fun onSucceed(requestCode: Int, grantPermissions: MutableList<String>) {
            when (requestCode) {
                1 -> if (!grantPermissions.isEmpty()) {
                    getImageData()
                }
            }
        }

        override fun onFailed(requestCode: Int, deniedPermissions: MutableList<String>) {
            when (requestCode) {
                1 -> showToast("权限被禁止，无法打开相机")
            }
        }
    }

    /**
     * A long press on a grid item passes the adapter's boolean to `transformationRatio`. This
     * needs `mRecyclerAdapter`, so it must run after `initView`.
     */
    override fun initListener() {
        mRecyclerAdapter.setItemLongClickListener(object : KeyWordListener<Boolean> {
            override fun accept(next: Boolean) {
                transformationRatio(next)
            }
        })
    }

    /**
     * Applies ratios 1f, 1f and the cropper's default ratio to the preview.
     */
    private fun transformationRatio(b: Boolean) {
        if (b) {
            view!!.findViewById<InstaCropper2View>(R.id.mInstaCropper)?.setRatios(1f, 1f, InstaCropper2View.defaultRatio())
        } else {
            view!!.findViewById<InstaCropper2View>(R.id.mInstaCropper)?.setRatios(1f, 1f, InstaCropper2View.defaultRatio())
        }
    }

    /**
     * Request code used to launch the filter screen in `cropImageResult` and matched in
     * `onActivityResult0`.
     */
    private val FILTER_REQ = 0x1001

    /**
     * The host activity must forward its results here. Results with extras come from the filter
     * screen; results without extras come from the camera.
     */
    fun onActivityResult0(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data != null && data!!.getExtras() != null) {
            // Acts only on `FILTER_REQ` with result code 2004. An empty or missing item list
            // finishes the activity without setting a result.
            if (resultCode != 1005 && requestCode == FILTER_REQ && resultCode == 2004) {   //编辑
                //美图编辑返回
                val mImageItems = data!!.getSerializableExtra("filter_result_items") as List<FilterItemBean>?
                if (mImageItems.isNullOrEmpty()) {      //取消
                    getActivity0().finish()
                    return
                }
                // The returned list holds the earlier selected items first, then one item per
                // edited image built from its new local path. It is sent with result code 1004.
                val selectImages = arrayListOf<ImageItem>()

                selectImages.addAll(imagesSelecteds)
                for (itemBean in mImageItems) {
                    val imageItem = ImageItem()
                    imageItem.path = itemBean.newLocalPath
                    imageItem.name = itemBean.name
                    selectImages.add(imageItem)
                }
                val intent2 = Intent()
                intent2.putExtra("extra_result_items", selectImages)
                getActivity0().setResult(1004, intent2)
                getActivity0().finish()
            }
        } else {    //拍照返回
            // Handles request code 1001 with `RESULT_OK`. It returns early if neither the picker's
            // photo file nor a restored path exists.
            if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
                val contextWrapper = getContext0()
                val imageFile: File = imagePicker.getTakeImageFile() ?: File(takeImagePath ?: return)
                ImagePicker.addToGallery(contextWrapper, imageFile)
                val imageItem = ImageItem()
                imageItem.name = imageFile.name
                imageItem.path = imageFile.absolutePath
                // The photo is inserted at index 0 of the first folder and of the grid, then
                // previewed. In crop mode it is also selected at index 0.
                mImageFolders?.firstOrNull()?.images?.add(0, imageItem)
                if (imagePicker.isCrop()) {
                    imagePicker.addSelectedImageItem(0, imageItem, true)
                    view!!.findViewById<InstaCropper2View>(R.id.mInstaCropper)?.setRatios(1f, 1f, InstaCropper2View.defaultRatio())
                } else {
                    view!!.findViewById<InstaCropper2View>(R.id.mInstaCropper)?.setRatios(1f, 1f, InstaCropper2View.defaultRatio())
                }
                mRecyclerAdapter.addImage(imageItem, 0)
                val uri = Uri.fromFile(imageFile)
                view!!.findViewById<InstaCropper2View>(R.id.mInstaCropper)?.setImageUri(uri)
            }
        }
    }

    /**
     * The presenter crops the cropper's contents using the width and height factors and the
     * maximum width. The loading indicator shown here is hidden in `cropImageResult`.
     */
    fun cropImage(factorWidth: Int, factorHeight: Int, maxWidth: Int) {
        view!!.findViewById<AppBarLayout>(R.id.mAppBarContainer).setExpanded(true, true)
        showLoading()
        mPresenter?.startCrop(view!!.findViewById<InstaCropper2View>(R.id.mInstaCropper), factorWidth, factorHeight, maxWidth, imagePicker.isCrop())
    }

    override fun onNetworkLazyLoad() {
    }

    override fun onClick(v: View?) {
    }

    /**
     * Each cropped image becomes a filter item with no filter applied, whose original path is the
     * cropped file. The filter screen's answer comes back through `onActivityResult0` under
     * `FILTER_REQ`.
     */
    override fun cropImageResult(mImageItems: ArrayList<ImageItem>) {
        hideLoading()
        val items = arrayListOf<FilterItemBean>()
        for (imageItem in mImageItems) {
            val itemBean = FilterItemBean()
            itemBean.filterId = FilterType.NONE.identifier
            itemBean.originPath = imageItem.path
            itemBean.name = imageItem.name
            items.add(itemBean)
        }
        FilterLauncher.Builder().addImages(items).build().launch(getActivity0(), FILTER_REQ)
    }

    /**
     * Unregisters from the shared picker so it no longer calls back into a destroyed fragment.
     */
    override fun onDestroy() {
        imagesSelecteds.clear()
        imagePicker.removeOnImageSelectedListener(this)
        super.onDestroy()
    }
}
