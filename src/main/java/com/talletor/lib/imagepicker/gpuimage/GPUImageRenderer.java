/*
 * Renders a bitmap through a GPUImageFilter onto a GL surface. Other threads never touch GL
 * directly: setFilter, setImage and deleteTexture queue Runnables that onDrawFrame drains on the
 * GL thread before drawing, and runOnDrawEnd tasks run after drawing. calculateVertices turns
 * output size, image size, rotation, flips and scale type into the vertex and texture coordinates
 * the filter draws with, and it reruns whenever any of these change. The kept input bitmap lets
 * onSurfaceChanged rebuild the filter and texture for a new surface.
 */
package com.talletor.lib.imagepicker.gpuimage;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.talletor.lib.imagepicker.gpuimage.filter.GPUImageFilter;
import com.talletor.lib.imagepicker.gpuimage.gl.OpenGlUtils;
import com.talletor.lib.imagepicker.gpuimage.gl.TextureRotation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GPUImageRenderer implements GLTextureView.Renderer {
    /**
     * Four x,y corners spanning the full clip space from -1 to 1; center crop uses them as they
     * are, and center inside shrinks them.
     */
    public static final float[] VERTICES = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Notified after every surface size change, so a thread waiting on it resumes once the output
     * size and coordinates are set.
     */
    public final Object lock = new Object();

    private GPUImageFilter filter;

    /**
     * A value of -1 means no texture, and onDrawFrame skips the filter draw while it holds.
     */
    private int glTextureId = -1;
    private SurfaceTexture surfaceTexture = null;
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer textureBuffer;

    private int outputWidth;
    private int outputHeight;
    private int imageWidth;
    private int imageHeight;

    private Rotation rotation;
    private boolean flipHorizontal;
    private boolean flipVertical;
    private GPUImage.ScaleType scaleType = GPUImage.ScaleType.CENTER_CROP;

    private float backgroundRed = 0;
    private float backgroundGreen = 0;
    private float backgroundBlue = 0;
    private float backgroundAlpha = 0;


    /**
     * Filled from any thread under each queue's own lock and drained on the GL thread, runOnDraw
     * before the frame is drawn and runOnDrawEnd after.
     */
    private final Queue<Runnable> runOnDraw;
    private final Queue<Runnable> runOnDrawEnd;

    /**
     * The last queued filter and image tasks, kept so a newer call can remove one that has not run
     * yet.
     */
    private Runnable filterChangeTask;
    private Runnable bitmapLoadTask;
    private Bitmap inputBitmap;

    public GPUImageRenderer(final GPUImageFilter filter) {
        this.filter = filter;
        runOnDraw = new LinkedList<Runnable>();
        runOnDrawEnd = new LinkedList<Runnable>();

        // Direct buffers in native byte order at four bytes per float, the layout GL reads.
        vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(VERTICES).position(0);

        textureBuffer = ByteBuffer.allocateDirect(TextureRotation.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        // Sets the initial rotation and fills both buffers; the values are recomputed once a
        // surface and an image supply real sizes.
        setRotationAndFlip(Rotation.NORMAL, false, false);
    }

    public void setRotation(final Rotation rotation) {
        this.rotation = rotation;
        calculateVertices();
    }

    public void setRotationAndFlip(final Rotation rotation, final boolean horizontalFlip,
                                   final boolean verticalFlip) {
        // Flips are stored before setRotation because it recomputes the texture coordinates from
        // them.
        flipHorizontal =  horizontalFlip;
        flipVertical = verticalFlip;
        setRotation(rotation);
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }

    protected void removeRunOnDraw(final Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.remove(runnable);
        }
    }

    protected void runOnDraw(final Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.add(runnable);
        }
    }

    protected void runOnDrawEnd(final Runnable runnable) {
        synchronized (runOnDrawEnd) {
            runOnDrawEnd.add(runnable);
        }
    }

    @Override
    public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
        // The clear color is applied only here, so a setBackgroundColor made after the surface
        // exists takes effect with the next new surface.
        GLES20.glClearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
        // Runs on every size change, re-initializing the filter and reloading the texture from
        // inputBitmap before the new size is applied.
        initializeRendering();

        outputWidth = width;
        outputHeight = height;
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(filter.getProgram());
        filter.onOutputSizeChanged(width, height);
        calculateVertices();

        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public boolean onDrawFrame(final GL10 gl) {
        // Order matters: queued tasks such as a filter swap or texture load or delete run before
        // drawing so this frame uses them, and end tasks run after, when the drawn pixels can be
        // read.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        runAll(runOnDraw);
        if (glTextureId != -1) {
            filter.onDraw(glTextureId, vertexBuffer, textureBuffer);
        }
        runAll(runOnDrawEnd);

        if (surfaceTexture != null) {
            surfaceTexture.updateTexImage();
        }

        return true;
    }

    @Override
    public void release() {
        filter.destroy();
        GLES20.glDeleteTextures(1, new int[]{glTextureId}, 0);
        glTextureId = -1;
    }

    public void setBackgroundColor(float red, float green, float blue, float alpha) {
        backgroundRed = red;
        backgroundGreen = green;
        backgroundBlue = blue;
        backgroundAlpha = alpha;
    }

    /**
     * Only the latest pending change survives. The task destroys the old filter, unless it is the
     * same object, before initializing the new one at the current output size.
     */
    public void setFilter(final GPUImageFilter filter) {
        if (filterChangeTask != null) {
            removeRunOnDraw(filterChangeTask);
            filterChangeTask = null;
        }

        runOnDraw(filterChangeTask = new Runnable() {
            @Override
            public void run() {
                final GPUImageFilter oldFilter = GPUImageRenderer.this.filter;
                GPUImageRenderer.this.filter = filter;
                if (oldFilter != null && oldFilter != GPUImageRenderer.this.filter) {
                    oldFilter.destroy();
                }

                GPUImageRenderer.this.filter.init();
                GLES20.glUseProgram(GPUImageRenderer.this.filter.getProgram());

                GPUImageRenderer.this.filter.onOutputSizeChanged(outputWidth, outputHeight);
            }
        });
    }


    public void setImage(final Bitmap bitmap) {
        // Only the newest pending bitmap is uploaded. The reference is also kept so a rebuilt
        // surface can load it again, and a null bitmap clears the texture on the next frame.
        if (bitmapLoadTask != null) {
            removeRunOnDraw(bitmapLoadTask);
            bitmapLoadTask = null;
        }

        // keep image reference
        inputBitmap = bitmap;

        runOnDraw(bitmapLoadTask = new Runnable() {
            @Override
            public void run() {
                loadTexture(bitmap);
            }
        });
    }

    protected void initializeRendering() {
        filter.init();
        loadTexture(inputBitmap);
    }

    protected void loadTexture(final Bitmap bitmap) {
        // A null bitmap leaves no texture and a zero image size, so nothing is drawn.
        if (bitmap == null) {
            glTextureId = -1;
            imageWidth = 0;
            imageHeight = 0;
            return;
        }

        glTextureId = OpenGlUtils.loadTexture(bitmap, glTextureId, false);

        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        // Coordinates depend on the image size, so they are recomputed after each upload.
        calculateVertices();
    }

    /**
     * Deletes the texture on the GL thread at the start of the next frame, which stops drawing.
     */
    protected void deleteTexture() {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Only the GL texture is removed; inputBitmap stays, so the next surface change
                // loads it again.
                GLES20.glDeleteTextures(1, new int[]{glTextureId}, 0);
                glTextureId = -1;
            }
        });
    }

    private void runAll(Queue<Runnable> queue) {
        // The queue lock is held while tasks run, so threads queuing new work wait until the drain
        // finishes.
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    private void calculateVertices() {
        float displayWidth = outputWidth;
        float displayHeight = outputHeight;

        // At 90 or 270 degrees the image lies sideways, so output width and height swap before
        // fitting.
        if (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
            displayWidth = outputHeight;
            displayHeight = outputWidth;
        }

        // The larger of the two scale factors makes the image cover the display. Example: a
        // 1000x1000 image on a 1080x1920 output at NORMAL gives ratio max(1.08, 1.92) = 1.92, a
        // 1920x1920 scaled image, u_ratio 1920/1080 ≈ 1.778 and v_ratio 1.0.
        float imageRatio = Math.max(displayWidth / imageWidth, displayHeight / imageHeight);

        // Adjust image size
        int r_imageWidth = Math.round(imageWidth * imageRatio);
        int r_imageHeight = Math.round(imageHeight * imageRatio);

        // Calculate ratio
        float u_ratio = r_imageWidth / displayWidth;
        float v_ratio = r_imageHeight / displayHeight;

        // Default vertices fill the viewport
        float[] vertices = VERTICES;

        float[] textureCords = TextureRotation.getCoordinates(rotation, flipHorizontal, flipVertical);

        // Scale all dimension (CenterCrop only)
        if (scaleType == GPUImage.ScaleType.CENTER_CROP) {
            // Left-Right
            float scaleL = (1 - 1 / u_ratio) / 2.0f;
            // Trims the overflow evenly from both sides in texture space. In the example scaleL =
            // (1 - 1/1.778) / 2 ≈ 0.219 and scaleU = 0, so x coordinates become about 0.219 and
            // 0.781, and the middle 56.25% of the width fills the view.
            float scaleU = (1 - 1 / v_ratio) / 2.0f;

            textureCords = new float[]{
                    adjustCoordinate(textureCords[0], scaleL),
                    adjustCoordinate(textureCords[1], scaleU),
                    adjustCoordinate(textureCords[2], scaleL),
                    adjustCoordinate(textureCords[3], scaleU),
                    adjustCoordinate(textureCords[4], scaleL),
                    adjustCoordinate(textureCords[5], scaleU),
                    adjustCoordinate(textureCords[6], scaleL),
                    adjustCoordinate(textureCords[7], scaleU),
            };
        } else {
            // Center inside keeps the full texture coordinates and shrinks the quad instead. In
            // the example x stays ±1 and y becomes ±1/1.778 = ±0.5625, a 1080x1080 area centered
            // in the 1080x1920 output.
            vertices = new float[]{
                    VERTICES[0] / v_ratio, VERTICES[1] / u_ratio,
                    VERTICES[2] / v_ratio, VERTICES[3] / u_ratio,
                    VERTICES[4] / v_ratio, VERTICES[5] / u_ratio,
                    VERTICES[6] / v_ratio, VERTICES[7] / u_ratio,
            };
        }


        // Each buffer is rewound to position 0 after filling so the next draw reads from its
        // start.
        vertexBuffer.clear();
        vertexBuffer.put(vertices).position(0);
        textureBuffer.clear();
        textureBuffer.put(textureCords).position(0);
    }

    private float adjustCoordinate(float coordinate, float delta) {
        // Maps an edge coordinate of 0 to delta and any other value, expected to be 1, to 1 -
        // delta, which pulls both edges inward by the same amount.
        return coordinate == 0.0f ? delta : (1.0f - delta);
    }

    @Override
    protected void finalize() throws Throwable {
        inputBitmap = null;
        super.finalize();
    }
}
