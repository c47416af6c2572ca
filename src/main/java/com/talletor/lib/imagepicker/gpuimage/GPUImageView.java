/*
 * Presents a GLTextureView inside a FrameLayout and forwards filter, image, rotation, scale and
 * background changes to a GPUImage bound to that view. It can force a width-to-height ratio during
 * measurement, and capture reads back the last drawn frame as a Bitmap. In layout-editor preview
 * no GPUImage is created, so the forwarding methods work only in a running app.
 */
package com.talletor.lib.imagepicker.gpuimage;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLES20;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import com.talletor.lib.imagepicker.gpuimage.filter.GPUImageFilter;

import java.nio.IntBuffer;
import java.util.concurrent.Semaphore;

public class GPUImageView extends FrameLayout {

    private float mRatio;
    private GPUImage mGPUImage;
    private GPUImageFilter mFilter;
    private GLTextureView mGLTextureView;

    public GPUImageView(Context context) {
        super(context);
        init(context, null);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GPUImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GPUImageView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs);
    }

    public GPUImage getGPUImage() {
        return mGPUImage;
    }

    @Override
    public void setBackgroundColor(final int color) {
        super.setBackgroundColor(color);
        // Converts 0-255 channels to the 0-1 floats GL expects, so 0xFF336699 gives 0.2, 0.4, 0.6
        // and 1.0. The GL side applies the color only when its surface is created.
        setBackgroundColor(Color.red(color) / 255f,
                Color.green(color) / 255f,
                Color.blue(color) / 255f,
                Color.alpha(color) / 255f);
    }

    public void setBackgroundColor(float red, float green, float blue, float alpha) {
        mGPUImage.setBackgroundColor(red, green, blue, alpha);
    }

    public void setRatio(float ratio) {
        mRatio = ratio;
        // Only the texture is dropped; the renderer keeps the bitmap and reloads it the next time
        // onSurfaceChanged runs.
        mGPUImage.deleteImage();
        requestLayout();
    }

    public void setScaleType(final GPUImage.ScaleType scaleType) {
        mGPUImage.setScaleType(scaleType);
    }

    public void requestRender() {
        mGLTextureView.requestRender();
    }

    public void setRotation(final Rotation rotation) {
        mGPUImage.setRotation(rotation);
    }

    public void setFilter(final GPUImageFilter filter) {
        // The filter is kept here so getFilter reports what the caller passed, even a null for
        // which GPUImage substituted a default.
        mFilter = filter;
        mGPUImage.setFilter(filter);
    }

    public GPUImageFilter getFilter() {
        return mFilter;
    }

    @Override
    public void draw(Canvas canvas) {
        // Each view draw also asks GL for a frame, so invalidating this view refreshes the
        // filtered image.
        requestRender();
        super.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // mRatio is width over height, and 0 means no constraint. Example: at 1080x1920 with ratio
        // 1, 1080/1 < 1920, so height becomes 1080; with ratio 0.5, 2160 is not below 1920, so
        // width becomes round(1920 * 0.5) = 960.
        if (mRatio != 0) {
            if (widthSize / mRatio < heightSize) {
                heightSize = Math.round(widthSize / mRatio);
            } else {
                widthSize = Math.round(heightSize * mRatio);
            }

            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setBitmap(Bitmap bitmap, boolean copy) {
        // Copying gives GPUImage a new object on each call, so its same-reference check never
        // skips the upload, and later changes to the caller's bitmap do not reach the view.
        if (bitmap != null && copy) {
            bitmap = bitmap.copy(bitmap.getConfig(),false);
        }
        mGPUImage.setImage(bitmap);
    }

    /**
     * Blocks the caller until the GL thread has drawn a frame and read its pixels, so it must not
     * be called on the GL thread. The size comes from the texture view's last measurement.
     */
    public Bitmap capture() throws InterruptedException {
        final Semaphore semaphore = new Semaphore(0);

        // Take picture on OpenGL thread
        final int width = mGLTextureView.getMeasuredWidth();
        final int height = mGLTextureView.getMeasuredHeight();

        final int[] pixels = new int[width * height];

        mGPUImage.runOnDrawEnd(new Runnable() {

            @Override
            public void run() {
                final IntBuffer pixelBuffer = IntBuffer.allocate(width * height);
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
                final int[] pixelArray = pixelBuffer.array();

                // Flip the rows so the image is right-side up.
                for (int i = 0; i < height; i++) {
                    for (int j = 0; j < width; j++) {
                        // glReadPixels returns the bottom row first, so GL row i goes to bitmap
                        // row height - i - 1; with a height of 3, row 0 lands in row 2.
                        pixels[(height - i - 1) * width + j] = pixelArray[i * width + j];
                    }
                }

                // Releasing the permit lets the waiting caller build the Bitmap from pixels.
                semaphore.release();
            }
        });

        requestRender();
        semaphore.acquire();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(IntBuffer.wrap(pixels));

        return bitmap;
    }

    private void init(Context context, AttributeSet attrs) {
        mGLTextureView = new GLTextureView(context, attrs);
        // In edit mode the GL view is created but neither added nor given a GPUImage, so mGPUImage
        // stays null there.
        if (!isInEditMode()) {
            addView(mGLTextureView);
            mGPUImage = new GPUImage(context);
            mGPUImage.setView(mGLTextureView);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Uses the view bounds as the outline for elevation shadows.
            setOutlineProvider(ViewOutlineProvider.BOUNDS);
        }
    }
}
