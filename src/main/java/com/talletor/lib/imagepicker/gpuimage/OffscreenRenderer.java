package com.talletor.lib.imagepicker.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders into a width x height pixel buffer on the thread that creates it (which must not have
 * another GL context current), for reading back as a bitmap.
 */
public class OffscreenRenderer {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private final int width;
    private final int height;
    private final EGL10 egl;
    private final EGLDisplay display;
    private final EGLConfig config;
    private final EGLContext context;
    private final EGLSurface surface;
    private final GL10 gl;
    private GPUImageRenderer renderer;

    public OffscreenRenderer(int width, int height) {
        this.width = width;
        this.height = height;
        egl = (EGL10) EGLContext.getEGL();
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);
        EGLConfig[] configs = new EGLConfig[1];
        egl.eglChooseConfig(display, new int[]{EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_RENDERABLE_TYPE, 4 /* EGL_OPENGL_ES2_BIT */, EGL10.EGL_NONE}, configs, 1, new int[1]);
        config = configs[0];
        context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        surface = egl.eglCreatePbufferSurface(display, config,
                new int[]{EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE});
        egl.eglMakeCurrent(display, surface, surface, context);
        gl = (GL10) context.getGL();
    }

    /** Sets the renderer up for this buffer's surface and size. */
    public void setRenderer(GPUImageRenderer renderer) {
        this.renderer = renderer;
        renderer.onSurfaceCreated(gl, config);
        renderer.onSurfaceChanged(gl, width, height);
    }

    /**
     * Draws a frame and reads it back, rows turned top side up (GL reads from the bottom).
     */
    public Bitmap getBitmap() {
        renderer.onDrawFrame(gl);
        IntBuffer buffer = IntBuffer.allocate(width * height);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        int[] read = buffer.array();
        int[] pixels = new int[width * height];
        for (int i = 0; i < height; i++) {
            System.arraycopy(read, i * width, pixels, (height - i - 1) * width, width);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(IntBuffer.wrap(pixels));
        return bitmap;
    }

    /** Frees the buffer and its GL context; the renderer's own clean-up is the caller's. */
    public void destroy() {
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(display, surface);
        egl.eglDestroyContext(display, context);
        egl.eglTerminate(display);
    }
}
