/*
 * The view listens to its own SurfaceTexture. When the texture becomes available a GLThread
 * starts, size changes and requestRender post work to that thread, and destruction stops the
 * thread and waits for it to end. The thread owns the EGL display, context and window surface,
 * calls the Renderer's create, change and draw methods and finally release, then tears EGL down.
 * The renderer, client version and config spec are read by the thread, so they must be set before
 * the surface becomes available.
 */
package com.talletor.lib.imagepicker.gpuimage;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView that renders with a Renderer on its own GL thread while its surface exists,
 * like GLSurfaceView. Mode 0 draws when requestRender is called (and on size changes); mode 1
 * draws continuously. Frames where onDrawFrame returns false are not shown.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        boolean onDrawFrame(GL10 gl);

        /** Called on the GL thread before its context goes away. */
        void release();
    }

    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    /**
     * Sent as the context's client version; it stays 2 unless changed before the thread starts.
     */
    private int clientVersion = 2;
    private int[] configSpec;
    private Renderer renderer;
    /**
     * Only 0 waits for requests; any other value draws without waiting.
     */
    private int renderMode = 0;
    private GLThread thread;

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setEGLContextClientVersion(int version) {
        clientVersion = version;
    }

    public void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
        configSpec = new int[]{EGL10.EGL_RED_SIZE, red, EGL10.EGL_GREEN_SIZE, green, EGL10.EGL_BLUE_SIZE, blue,
                EGL10.EGL_ALPHA_SIZE, alpha, EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, stencil,
                EGL10.EGL_RENDERABLE_TYPE, 4 /* EGL_OPENGL_ES2_BIT */, EGL10.EGL_NONE};
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        // Wakes the thread so that a switch to continuous drawing takes effect at once. Before the
        // thread exists, this does nothing.
        requestRender();
    }

    public void requestRender() {
        // Read once into a local, since the surface callbacks can set thread to null.
        GLThread t = thread;
        if (t != null) {
            t.request(-1, -1);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Without a renderer no thread starts, and a renderer set afterwards is not used until the
        // surface becomes available again.
        if (renderer == null) return;
        thread = new GLThread(surface, width, height);
        thread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        GLThread t = thread;
        if (t != null) {
            t.request(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        GLThread t = thread;
        // Cleared first so that requestRender calls from here on do nothing.
        thread = null;
        if (t != null) {
            t.finish();
            try {
                // Blocks the UI thread until the GL thread has called release and destroyed its
                // EGL objects. Returning true afterwards lets the SurfaceTexture be released only
                // once GL has stopped using it.
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private class GLThread extends Thread {
        private final SurfaceTexture surface;
        private int width;
        private int height;
        /**
         * Both start true, so the first pass calls onSurfaceChanged with the starting size and
         * draws one frame.
         */
        private boolean sizeChanged = true;
        private boolean dirty = true;
        private boolean done;

        GLThread(SurfaceTexture surface, int width, int height) {
            this.surface = surface;
            this.width = width;
            this.height = height;
        }

        /** A new size (or -1, -1 for none) and a frame to draw. */
        synchronized void request(int newWidth, int newHeight) {
            // A negative width means redraw only. For example, request(1080, 1920) stores a new
            // size and marks it changed, while request(-1, -1) only sets dirty.
            if (newWidth >= 0) {
                width = newWidth;
                height = newHeight;
                sizeChanged = true;
            }
            // Several requests made before the thread wakes collapse into one frame.
            dirty = true;
            notifyAll();
        }

        synchronized void finish() {
            done = true;
            notifyAll();
        }

        @Override
        public void run() {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(display, new int[2]);
            EGLConfig[] configs = new EGLConfig[1];
            egl.eglChooseConfig(display, configSpec, configs, 1, new int[1]);
            EGLContext context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT,
                    new int[]{EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL10.EGL_NONE});
            EGLSurface eglSurface = egl.eglCreateWindowSurface(display, configs[0], surface, null);
            // On failure the renderer gets no calls at all, not even release.
            if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE
                    || !egl.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
                Log.e("GLTextureView", "EGL setup failed: " + egl.eglGetError());
                egl.eglTerminate(display);
                return;
            }
            GL10 gl = (GL10) context.getGL();
            renderer.onSurfaceCreated(gl, configs[0]);
            while (true) {
                int w;
                int h;
                boolean resize;
                synchronized (this) {
                    // Waits only in mode 0 with nothing to draw; an interrupt is treated as a
                    // finish request.
                    while (!done && !dirty && renderMode == 0) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            done = true;
                        }
                    }
                    // done wins over a pending frame, so nothing is drawn after finish.
                    if (done) break;
                    // Copies the state under the lock and draws outside it, so request and finish
                    // never wait for a frame. A request made during a draw sets dirty again and
                    // causes one more pass.
                    w = width;
                    h = height;
                    resize = sizeChanged;
                    sizeChanged = false;
                    dirty = false;
                }
                if (resize) {
                    renderer.onSurfaceChanged(gl, w, h);
                }
                // On false nothing is swapped, so the last shown frame stays on screen.
                if (renderer.onDrawFrame(gl)) {
                    egl.eglSwapBuffers(display, eglSurface);
                }
            }
            // release runs while the context is still current, before the context is unbound and
            // destroyed.
            renderer.release();
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(display, eglSurface);
            egl.eglDestroyContext(display, context);
            egl.eglTerminate(display);
        }
    }
}
