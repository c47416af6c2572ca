/*
 * Shows a decoded image so that cropRect, a region in image pixels, fills a frame centred in a
 * square view, and dims the view outside that frame. frameRatio picks the frame's shape, and
 * resetCrop sizes cropRect to the largest centred region of that shape. Drag and pinch move or
 * resize cropRect through moveCrop, which keeps it inside the image. onDraw stretches cropRect
 * onto frameRect with a matrix, so the two need the same ratio for an undistorted picture. crop
 * later reads cropRect back to write those pixels to a file.
 */
package com.talletor.ipole.widget.croppic

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.widget.picker.ImagePicker
import com.talletor.ipole.widget.picker.view.CropImageView
import java.io.File
import java.io.FileOutputStream

/**
 * Square cropper: the frame has the image's width:height ratio held between the min and max
 * ratio (the default ratio before an image is set), fills the view's width, and shows the part
 * of the image under it. Drag moves and pinch zooms the image inside the frame.
 */
class InstaCropper2View @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    companion object {
        /** Square. */
        @JvmStatic
        fun defaultRatio() = 1f

        /** 4:5 portrait. */
        @JvmStatic
        fun minRatio() = 0.8f

        /** 1.91:1 landscape. */
        @JvmStatic
        fun maxRatio() = 1.91f
    }

    /**
     * defaultRatio is used only while no bitmap is set; minRatio and maxRatio clamp the image's
     * own ratio.
     */
    private var defaultRatio = defaultRatio()
    private var minRatio = minRatio()
    private var maxRatio = maxRatio()
    /**
     * Null until setImageUri decodes something; gestures, drawing and crop all return early while
     * it is null.
     */
    private var bitmap: Bitmap? = null
    /** The framed part, in image pixels. */
    private val cropRect = RectF()
    /**
     * The previous touch position, stored on every event including the down event, so the first
     * move is measured from where the finger landed.
     */
    private var lastX = 0f
    private var lastY = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Black at 0x99 alpha, drawn over the area outside the frame.
     */
    private val dimPaint = Paint().apply { color = 0x99000000.toInt() }

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val b = bitmap ?: return false
            // The ratio is taken from the current cropRect, so zooming never changes the frame's
            // shape.
            val ratio = cropRect.width() / cropRect.height()
            // The widest crop of this ratio that fits the image, for example a 3000x2000 image at
            // ratio 1 gives min(3000, 2000) = 2000.
            val maxW = minOf(b.width.toFloat(), b.height * ratio)
            // Spreading the fingers gives a scaleFactor above 1, which shrinks cropRect and so
            // zooms in. The width is held between a fifth of maxW and maxW, which is 400 to 2000
            // in the example above.
            val w = (cropRect.width() / detector.scaleFactor).coerceIn(maxW / 5, maxW)
            val h = w / ratio
            val cx = cropRect.centerX()
            val cy = cropRect.centerY()
            cropRect.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2)
            // Resizing about the centre can push the rect past an image edge; a zero move clamps
            // it back and redraws.
            moveCrop(0f, 0f)
            return true
        }
    })

    fun setRatios(defaultRatio: Float, minRatio: Float, maxRatio: Float) {
        this.defaultRatio = defaultRatio
        this.minRatio = minRatio
        this.maxRatio = maxRatio
        resetCrop()
    }

    fun setImageUri(uri: Uri) {
        // The uri's path is read as a file path; a uri without one leaves bitmap null.
        bitmap = uri.path?.let { CropImageView.decode(it, 2048) }
        resetCrop()
    }

    private fun frameRatio(): Float {
        val b = bitmap ?: return defaultRatio
        // A 4000x3000 image gives 1.33, which is kept; a 1000x3000 image gives 0.33, which becomes
        // 0.8. The maxOf keeps the upper bound from falling below minRatio, since coerceIn throws
        // when min exceeds max.
        return (b.width.toFloat() / b.height).coerceIn(minRatio, maxOf(minRatio, maxRatio))
    }

    /** The largest centred part of the image with the frame's ratio. */
    private fun resetCrop() {
        val b = bitmap
        if (b != null) {
            val ratio = frameRatio()
            // For 4000x3000 at 1.33, w = min(4000, 3000*1.33) = 4000 and h = 3000, so the whole
            // image is used. For 1000x3000 at 0.8, w = 1000 and h = 1250, so top = 875.
            val w = minOf(b.width.toFloat(), b.height * ratio)
            val h = w / ratio
            cropRect.set((b.width - w) / 2, (b.height - h) / 2, (b.width + w) / 2, (b.height + h) / 2)
        }
        invalidate()
    }

    /**
     * The frame fills the width unless it would then be too tall. In a 1080 square view at ratio
     * 0.8, h = 1350 > 1080, so h = 1080, w = 864 and left = 108.
     */
    private fun frameRect(): RectF {
        val ratio = frameRatio()
        var w = width.toFloat()
        var h = w / ratio
        if (h > height) {
            h = height.toFloat()
            w = h * ratio
        }
        return RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
    }

    private fun moveCrop(dx: Float, dy: Float) {
        val b = bitmap ?: return
        // left is clamped to [0, image width minus crop width]; maxOf keeps that range valid when
        // the crop is wider than the image.
        val x = (cropRect.left + dx).coerceIn(0f, maxOf(0f, b.width - cropRect.width()))
        val y = (cropRect.top + dy).coerceIn(0f, maxOf(0f, b.height - cropRect.height()))
        cropRect.offsetTo(x, y)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height spec is ignored, so the view is always a square of the given width.
        val size = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas) {
        val b = bitmap ?: return
        val frame = frameRect()
        val matrix = Matrix()
        // Image parts that map outside the frame are drawn too, and the four dim rects below cover
        // them.
        matrix.setRectToRect(cropRect, frame, Matrix.ScaleToFit.FILL)
        canvas.drawBitmap(b, matrix, paint)
        // Full-width bands cover the areas above and below the frame; the next two rects fill its
        // left and right sides.
        canvas.drawRect(0f, 0f, width.toFloat(), frame.top, dimPaint)
        canvas.drawRect(0f, frame.bottom, width.toFloat(), height.toFloat(), dimPaint)
        canvas.drawRect(0f, frame.top, frame.left, frame.bottom, dimPaint)
        canvas.drawRect(frame.right, frame.top, width.toFloat(), frame.bottom, dimPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (bitmap == null) return false
        // The scale detector sees every event first; a drag applies only with one pointer and no
        // pinch in progress.
        scaleDetector.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_MOVE && event.pointerCount == 1 && !scaleDetector.isInProgress) {
            // unit converts screen pixels to image pixels, for example a 2000-wide crop in a
            // 1000-wide frame gives 2. Moving the finger right makes lastX - x negative, so the
            // crop moves left and the image follows the finger.
            val unit = cropRect.width() / frameRect().width()
            moveCrop((lastX - event.x) * unit, (lastY - event.y) * unit)
        }
        lastX = event.x
        lastY = event.y
        // Returning true keeps the rest of the gesture coming to this view.
        return true
    }

    /**
     * Writes the framed part as a JPEG in the picker's crop folder and hands the file to the
     * listener, scaled down (never up) to fit x by y with its longer side at most size. Nothing
     * is called back without an image or when the file can't be written.
     */
    fun crop(x: Int, y: Int, size: Int, listener: KeyWordListener<File>) {
        val b = bitmap ?: return
        // The crop is truncated to whole pixels; a crop under one pixel wide or high is empty and
        // writes nothing.
        val src = Rect(cropRect.left.toInt(), cropRect.top.toInt(), cropRect.right.toInt(), cropRect.bottom.toInt())
        if (src.isEmpty) return
        // A 2000x2000 source with x = y = 800 and size 1080 gives min(1, 0.4, 0.4, 0.54) = 0.4, so
        // the output is 800x800.
        val scale = minOf(1f, x.toFloat() / src.width(), y.toFloat() / src.height(), size.toFloat() / maxOf(src.width(), src.height()))
        // maxOf(1) keeps each side at least one pixel after scaling.
        val out = Bitmap.createBitmap(maxOf(1, (src.width() * scale).toInt()), maxOf(1, (src.height() * scale).toInt()), Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(b, src, RectF(0f, 0f, out.width.toFloat(), out.height.toFloat()), paint)
        val file = File(ImagePicker.getCropCacheFolder(context), "IMG_${System.currentTimeMillis()}.jpg")
        val written = try {
            // written is compress's result; an IOException, including failing to open the file,
            // counts as false.
            FileOutputStream(file).use { out.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        } catch (e: java.io.IOException) {
            false
        }
        // Only the scaled copy is recycled; the displayed bitmap stays usable.
        out.recycle()
        if (written) listener.accept(file)
    }
}
