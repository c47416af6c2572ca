/*
 * Creates or refills 2D textures from bitmaps and builds shader programs, logging compile and link
 * errors and returning 0 for a failed program.
 */
package com.talletor.lib.imagepicker.gpuimage.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

/**
 * Texture and shader helpers; they run on a thread with a current GL context.
 */
public class OpenGlUtils {
    /**
     * Marks a texture that has not been made yet; loadTexture and its callers test for it.
     */
    public static final int NO_TEXTURE = -1;
    private static final String TAG = "OpenGlUtils";

    /**
     * Uploads the bitmap into usedTexId, or into a new texture when it is NO_TEXTURE, and returns
     * the texture id.
     */
    public static int loadTexture(Bitmap bitmap, int usedTexId, boolean recycle) {
        int[] textures = new int[1];
        if (usedTexId == NO_TEXTURE) {
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            // Linear filtering without mipmaps, plus edge clamping, keeps a bitmap of any size
            // complete as an OpenGL ES 2.0 texture.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, usedTexId);
            // Replaces pixels within the existing storage starting at 0, 0, so the bitmap must fit
            // inside the size the texture was first given.
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
            textures[0] = usedTexId;
        }
        if (recycle) {
            // After this, the caller can no longer use the bitmap.
            bitmap.recycle();
        }
        return textures[0];
    }

    /**
     * Compiles and links the two shaders; 0 when either fails (the log says why).
     */
    public static int loadProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(vertexSource, GLES20.GL_VERTEX_SHADER);
        int fragment = loadShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER);
        if (vertex == 0 || fragment == 0) {
            // GL ignores a delete of shader 0, so this frees whichever shader did compile.
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // Attached shaders are only marked for deletion and live as long as the program, so
        // deleting them right after the link is enough.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        if (linked[0] <= 0) {
            Log.d(TAG, "Linking failed");
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(String source, int type) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // The info log is read before the shader is deleted, since the log goes with it.
        if (compiled[0] == 0) {
            Log.d(TAG, "Compilation failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
