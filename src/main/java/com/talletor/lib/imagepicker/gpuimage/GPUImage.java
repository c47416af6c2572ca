/*
 * Wraps a GPUImageRenderer and the GLTextureView it draws into, keeping the current filter, bitmap
 * and scale type so that callers can change any of them and trigger a redraw. Each setter passes
 * the change to the renderer, which queues GL work for its own thread, and then asks the view to
 * render. renderBitmap borrows the current filter for an offscreen pass at the source's full size,
 * then hands the filter and cached image back to the on-screen renderer.
 */
package com.talletor.lib.imagepicker.gpuimage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;

import com.talletor.lib.imagepicker.gpuimage.filter.GPUImageFilter;

public class GPUImage {
    private final Context context;
    private final GPUImageRenderer renderer;
    private Bitmap image;
    private GLTextureView textureView;

    private ScaleType scaleType = ScaleType.CENTER_CROP;
    private GPUImageFilter filter;

    public enum ScaleType {
        CENTER_INSIDE, CENTER_CROP
    }

    public GPUImage(final Context context) {
        // Fails outright on devices below OpenGL ES 2.0, so callers must check support first or
        // catch IllegalStateException.
        if (!supportsGles2(context)) {
            throw new IllegalStateException("OpenGL ES 2.0 is not supported on this phone.");
        }

        this.context = context;
        filter = new GPUImageFilter();
        renderer = new GPUImageRenderer(filter);
    }

    private boolean supportsGles2(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configInfo = activityManager.getDeviceConfigurationInfo();

        return configInfo.reqGlEsVersion >= 0x20000; // 2.0
    }

    /**
     * Configures the view for an ES 2.0 context with 8-bit RGBA and a 16-bit depth buffer before
     * attaching the renderer, then asks for a first frame.
     */
    public void setView(final GLTextureView view) {
        textureView = view;
        textureView.setEGLContextClientVersion(2);
        textureView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        textureView.setRenderer(renderer);
        textureView.setRenderMode(0);
        textureView.requestRender();
    }

    public void setBackgroundColor(float red, float green, float blue, float alpha) {
        renderer.setBackgroundColor(red, green, blue, alpha);
    }

    public void requestRender() {
        if (textureView != null) {
            textureView.requestRender();
        }
    }

    public void setFilter(final GPUImageFilter filter) {
        // A null filter is replaced by a plain GPUImageFilter, so the renderer always has one to
        // draw with.
        this.filter = filter == null ? new GPUImageFilter() : filter;
        renderer.setFilter(this.filter);
        requestRender();
    }

    public void setImage(final Bitmap bitmap) {
        if (image == bitmap) {
            // 相同不做响应
            return;
        }

        // The renderer also keeps this reference so it can reload the texture after its surface is
        // rebuilt.
        image = bitmap;
        renderer.setImage(image);
        requestRender();
    }

    public void setRotation(final Rotation rotation) {
        renderer.setRotation(rotation);
        requestRender();
    }

    public void deleteImage() {
        renderer.deleteTexture();
        requestRender();
    }

    /**
     * Switching scale type drops both the texture and the cached image, so nothing is drawn until
     * setImage is called again; clearing image also lets setImage accept the same bitmap that was
     * shown before.
     */
    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        renderer.setScaleType(scaleType);
        renderer.deleteTexture();
        image = null;
        requestRender();
    }


    /**
     * Renders the cached image, so an image must have been set, because renderBitmap reads the
     * source's size.
     */
    public Bitmap getBitmap() {
        return renderBitmap(image);
    }

    /**
     * 将源图按尺寸绘制滤镜，返回一个bitmap,并不会影响到当前的缓存bitmap以及GlTextureView
     */
    public Bitmap renderBitmap(Bitmap source) {
        if (textureView != null) {
            // Remove old texture
            renderer.deleteTexture();
            // The filter is destroyed on the GL thread, which owns its program, and that thread
            // then wakes the waiting caller.
            renderer.runOnDraw(new Runnable() {
                @Override
                public void run() {
                    synchronized (filter) {
                        filter.destroy();
                        filter.notify();
                    }
                }
            });
            // Wait for completion
            synchronized (filter) {
                requestRender();
                try {
                    filter.wait();
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Bind image and filter to our own temporary renderer
        GPUImageRenderer imageRenderer = new GPUImageRenderer(filter);
        imageRenderer.setRotationAndFlip(Rotation.NORMAL, renderer.isFlipHorizontal(), renderer.isFlipVertical());
        OffscreenRenderer offscreenRenderer = new OffscreenRenderer(source.getWidth(), source.getHeight());
        offscreenRenderer.setRenderer(imageRenderer);
        imageRenderer.setImage(source);

        // Render image and destroy all resources
        Bitmap result = offscreenRenderer.getBitmap();
        filter.destroy();
        imageRenderer.deleteTexture();
        offscreenRenderer.destroy();

        // restore
        renderer.setFilter(filter);
        if (image != null) {
            renderer.setImage(image);
        }
        requestRender();

        return result;
    }

    /**
     * The queued work runs on the GL thread after the filter has drawn the next frame.
     */
    void runOnDrawEnd(final Runnable runnable) {
        renderer.runOnDrawEnd(runnable);
    }
}
