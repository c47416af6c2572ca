/*
 * Wraps Glide requests that load a resource id or URL into an ImageView. Some calls add a
 * placeholder or error image, or rounded corners. One loads only the bitmap to report its
 * height-to-width ratio, and another clears Glide's disk cache. Every method starts its own
 * request through Glide.with(context), so requests share no state here.
 */
package com.talletor.ipole.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.talletor.ipole.global.MyApplication
import com.talletor.ipole.listener.KeyWordListener

object GlideUtils {

    fun loadResImage(context: Context, resId: Int, imageView: ImageView) {
        Glide.with(context).load(resId).into(imageView)
    }

    fun loadImage(context: Context, url: String?, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    fun loadImageWithPlaceholder(context: Context, url: String?,
                                 placeRes: Int, imageView: ImageView) {
        // The same drawable serves as both placeholder and error image, so a failed or null URL
        // leaves the placeholder showing.
        val options = RequestOptions()
                .placeholder(placeRes)
                .error(placeRes)
        Glide.with(context).load(url).apply(options).into(imageView)
    }

    fun loadImageWithDrawable(context: Context, url: String?,
                                 placeRes: Drawable, imageView: ImageView) {
        val options = RequestOptions()
            .placeholder(placeRes)
                .error(placeRes)
        Glide.with(context).load(url).apply(options).into(imageView)
    }

    fun loadImageWithError(context: Context, url: String?,
                           errorRes: Int, imageView: ImageView) {
        val options = RequestOptions()
                .error(errorRes)
        Glide.with(context).load(url).apply(options).into(imageView)
    }

    /**
     * 加载图片并回调其高宽比
     */
    fun loadImageRatio(context: Context, url: String?,
                       singleListener: KeyWordListener<Float>) {
        // Loads the bitmap into a custom target instead of a view, so the caller gets no image,
        // only the ratio from its decoded size.
        Glide.with(context).asBitmap().load(url)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        val w = resource.width.toFloat()
                        // Height is divided by width: a 1080 x 1920 bitmap yields 1920 / 1080 ≈
                        // 1.78. Because w is a Float, this is float division.
                        val ratio = resource.height / w
                        Logger.error("比例：", ratio.toString())
                        singleListener.accept(ratio)
                    }
                })
    }

    fun loadRoundedImage(context: Context, url: String?,
                         placeRes: Int, dpValue: Int, imageView: ImageView) {
        // Converts dp to pixels with +0.5 rounding. For example, 8 dp at density 2.75 gives 22.0 +
        // 0.5 = 22.5, which truncates to a 22 px corner radius.
        val options = RequestOptions()
            .placeholder(placeRes)
                .error(placeRes)
                .transform(RoundedCorners((dpValue * context.resources.displayMetrics.density + 0.5f).toInt()))
        Glide.with(context).load(url).apply(options).into(imageView)
    }

    /**
     * 清理磁盘缓存
     */
    fun clearDiskCache2() {
        // Glide requires clearDiskCache to run off the main thread, so callers must invoke this
        // from a background thread.
        Glide.get(MyApplication.appContext).clearDiskCache()
    }
}
