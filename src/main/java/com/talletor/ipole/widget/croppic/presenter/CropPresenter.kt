/*
 * Crops images through an InstaCropper2View and reports the collected crop files to the attached
 * CropView. startCrop resets the shared lists and picks one of two modes: a single crop of
 * whatever the cropper already shows, or a chain that loads each local picker selection in turn.
 * Each crop runs inside a Flowable subscribed on the io scheduler and observed on the main thread.
 * The chain shares croppedImages, selectedImages, position and maxIndex across its recursive
 * calls.
 */
package com.talletor.ipole.widget.croppic.presenter

import android.net.Uri
import com.talletor.ipole.base.BasePresenter
import com.talletor.ipole.global.MyApplication
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.widget.croppic.InstaCropper2View
import com.talletor.ipole.widget.croppic.view.CropView
import com.talletor.ipole.widget.picker.ImagePicker
import com.talletor.ipole.widget.picker.bean.ImageItem
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription
import java.io.File

class CropPresenter : BasePresenter<CropView>() {

    private var cropperView: InstaCropper2View? = null

    private val ratioA = InstaCropper2View.defaultRatio()
    private val ratioB = InstaCropper2View.minRatio()
    private val ratioC = InstaCropper2View.maxRatio()

    /**
     * Accumulates each distinct crop file of a run. The same list object is emitted every time, so
     * the view gets the whole growing list, not just the newest crop.
     */
    private val croppedImages = ArrayList<ImageItem>()
    private var selectedImages = ArrayList<ImageItem>()

    /**
     * Index into selectedImages of the image the chain is cropping; three selections walk
     * positions 0, 1 and 2.
     */
    private var position = 0

    /**
     * Last valid index of selectedImages, set by startCrop; the chain stops once position reaches
     * it.
     */
    private var maxIndex = 0

    /**
     * Upstream of the latest chained crop, cancelled after the final list is handed to the view.
     */
    private var subscription: Subscription? = null

    /**
     * Crops the cropper's current image once with the given x, y and size, and passes the list to
     * the view when the crop callback yields a new path.
     */
    fun cropImages(cropper: InstaCropper2View?,x: Int, y: Int, size: Int, isInit: Boolean) {
        val images = Flowable.create(FlowableOnSubscribe<ArrayList<ImageItem>> { emitter ->
            cropper?.crop(x,y,size, object : KeyWordListener<File> {
                override fun accept(file: File) {
                    val newImage = ImageItem()
                    newImage.path = file?.path
                    newImage.name = file?.name

                    var isExist = false
                    for (image in croppedImages) {
                        if (image.path == file?.path) {
                            isExist = true
                        }
                    }

                    // Emission and completion happen only for a path not seen before; for a
                    // repeated path the flow stays open with no value.
                    if (!isExist) {
                        croppedImages.add(newImage)
                        emitter.onNext(croppedImages)
                        emitter.onComplete()
                    }
                }
            })
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        images.subscribe(object : Subscriber<ArrayList<ImageItem>> {
            private var upstream: Subscription? = null

            override fun onNext(imageItems: ArrayList<ImageItem>?) {
                handleResult(imageItems)
            }

            // Requests a single item, matching the one value the emitter sends.
            override fun onSubscribe(s: Subscription?) {
                s?.request(1)
                upstream = s
            }

            override fun onComplete() {

            }

            override fun onError(e: Throwable?) {

            }


            fun handleResult(imageItems: ArrayList<ImageItem>?) {
                // Cancels upstream before delivering, since only one result is expected; an empty
                // list is not forwarded.
                upstream?.cancel()
                imageItems ?: return
                if (imageItems.isNotEmpty()) {
                    mView?.cropImageResult(imageItems)
                }
            }
        })
    }

    /**
     * Loads selectedImages[position] into the cropper with fixed ratios, then crops it after a 900
     * ms delay on the application handler; the result either ends the chain or advances position
     * and calls this method again for the next image.
     */
    @Synchronized
    fun cropCurrent(x: Int, y: Int, size: Int) {
        // Needs position within selectedImages; startCrop begins the chain only when the list is
        // non-empty.
        val image = selectedImages[position]
        image.path?.let {
            val imageUri = Uri.fromFile(File(it))
            cropperView?.setRatios(1f, 1f, InstaCropper2View.maxRatio())
            cropperView?.setImageUri(imageUri)
        }

        //加入900毫秒 延时
        MyApplication.myHandler.postDelayed({
            //切图
            val images = Flowable.create(FlowableOnSubscribe<ArrayList<ImageItem>> { emitter ->
                cropperView?.crop(x,y,size, object : KeyWordListener<File> {
                    override fun accept(file: File) {
                        val newImage = ImageItem()
                        newImage.path = file?.path
                        newImage.name = file?.name

                        var isExist = false
                        for (image in croppedImages) {
                            if (image.path == file?.path) {
                                isExist = true
                            }
                        }

                        if (!isExist) {
                            croppedImages.add(newImage)
                            emitter.onNext(croppedImages)
                            emitter.onComplete()
                        }
                    }
                })
            }, BackpressureStrategy.BUFFER)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

            images.subscribe(object : Subscriber<ArrayList<ImageItem>> {
                override fun onNext(imageItems: ArrayList<ImageItem>?) {
                    handleResult(imageItems)
                }

                override fun onSubscribe(s: Subscription?) {
                    s?.request(1)
                    subscription = s
                }

                override fun onComplete() {

                }

                override fun onError(e: Throwable?) {

                }


                fun handleResult(imageItems: ArrayList<ImageItem>?) {
                    imageItems ?: return
                    if (imageItems.isNotEmpty()) {
                        // At the last index the accumulated list goes to the view and the stored
                        // subscription is cancelled. Otherwise, e.g. with maxIndex 2 and position
                        // 0, position becomes 1 and the next image is loaded and cropped.
                        if (position >= maxIndex) {
                            if (imageItems.isNotEmpty()) {
                                mView?.cropImageResult(imageItems)
                            }
                            subscription?.cancel()
                        } else {
                            position++
                            cropCurrent(x, y, size)
                        }
                    }
                }
            })
        }, 900L)
    }

    /**
     * Entry point: clears results and selections and stores the cropper. With isInit false it
     * crops the cropper's current image once; with isInit true it crops every local picker
     * selection in order, starting at 0.
     */
    fun startCrop(cropper: InstaCropper2View?,x: Int, y: Int, size: Int, isInit: Boolean) {
        // Results and picks of a previous run are discarded before cropping starts.
        croppedImages.clear()
        selectedImages.clear()
        cropperView = cropper
        if (!isInit) {
            cropImages(cropper,x, y, size,isInit)
        } else {
            //从0开始切图
            this.position = 0
            val pick = ImagePicker.getInstance()
            val imageList = pick.selectedImages
            // Images whose path starts with http, in any letter case, are left out, so only local
            // files are cropped.
            val images = imageList.filter {
                it.path.startsWith("http", true).not()
            }
            selectedImages.addAll(images)
            // For an empty selection this is -1 and no crop starts; for one image it is 0, so the
            // first result ends the chain.
            this.maxIndex = selectedImages.size - 1
            if (selectedImages.isNotEmpty()) {
                cropCurrent(x, y, size)
            }
        }
    }
}
