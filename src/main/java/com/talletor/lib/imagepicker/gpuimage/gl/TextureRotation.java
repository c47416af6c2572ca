/*
 * Picks one of four fixed corner tables for a rotation, copies it and mirrors the copy's s or t
 * values for the requested flips.
 */
package com.talletor.lib.imagepicker.gpuimage.gl;

import com.talletor.lib.imagepicker.gpuimage.Rotation;

/**
 * Texture coordinates for the quad corners bottom-left, bottom-right, top-left, top-right
 * (GPUImageRenderer.VERTICES), with bitmap row 0 at t = 0.
 */
public class TextureRotation {

    /**
     * Bottom corners take t = 1, the bitmap's last row, so the image shows upright on the quad.
     */
    public static final float[] TEXTURE_NO_ROTATION = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    /**
     * The rotated tables reuse the same four coordinate pairs, each assigned to a different
     * corner.
     */
    private static final float[] TEXTURE_ROTATED_90 = {
            1.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
    };

    private static final float[] TEXTURE_ROTATED_180 = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };

    private static final float[] TEXTURE_ROTATED_270 = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    /**
     * A fresh array each time; a flip mirrors s (horizontal) or t (vertical) after rotating.
     */
    public static float[] getCoordinates(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] source;
        switch (rotation) {
            case ROTATION_90:
                source = TEXTURE_ROTATED_90;
                break;
            case ROTATION_180:
                source = TEXTURE_ROTATED_180;
                break;
            case ROTATION_270:
                source = TEXTURE_ROTATED_270;
                break;
            default:
                source = TEXTURE_NO_ROTATION;
        }
        // Copying keeps the static tables unchanged by the flips below, including the public one.
        float[] result = source.clone();
        for (int i = 0; i < result.length; i += 2) {
            // Example: NORMAL with flipHorizontal turns the first pair 0, 1 into 1, 1, so the
            // bottom-left corner shows the bitmap's bottom-right.
            if (flipHorizontal) result[i] = 1.0f - result[i];
            if (flipVertical) result[i + 1] = 1.0f - result[i + 1];
        }
        return result;
    }
}
