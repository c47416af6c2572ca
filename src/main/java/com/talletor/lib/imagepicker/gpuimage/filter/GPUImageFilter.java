package com.talletor.lib.imagepicker.gpuimage.filter;

import android.opengl.GLES20;

import com.talletor.lib.imagepicker.gpuimage.gl.OpenGlUtils;

import java.nio.FloatBuffer;

/**
 * Draws the input texture through a shader program; this base one draws it unchanged. Its GL
 * members run on the thread that owns the GL context.
 */
public class GPUImageFilter {
    public static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    private final String vertexShader;
    private final String fragmentShader;
    protected int program;
    protected int attribPosition;
    protected int uniformTexture;
    protected int attribTextureCoordinate;
    protected int outputWidth;
    protected int outputHeight;
    private boolean initialized;

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /**
     * Builds the program (again, after destroy) in the current GL context.
     */
    public final void init() {
        program = OpenGlUtils.loadProgram(vertexShader, fragmentShader);
        attribPosition = GLES20.glGetAttribLocation(program, "position");
        uniformTexture = GLES20.glGetUniformLocation(program, "inputImageTexture");
        attribTextureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        onInit();
        initialized = true;
    }

    /** Subclasses look up their own uniforms and make their GL objects here. */
    protected void onInit() {
    }

    public final void destroy() {
        initialized = false;
        GLES20.glDeleteProgram(program);
        onDestroy();
    }

    protected void onDestroy() {
    }

    public int getProgram() {
        return program;
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /**
     * Draws textureId on the quad in cubeBuffer with the coordinates in textureBuffer; nothing
     * is drawn before init.
     */
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(program);
        if (!initialized) {
            return;
        }
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(attribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate);
        if (textureId != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(uniformTexture, 0);
        }
        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /** Subclasses bind their extra textures and uniforms here, just before drawing. */
    protected void onDrawArraysPre() {
    }
}
