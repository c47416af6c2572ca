/*
 * Quarter-turn steps that TextureRotation.getCoordinates turns into corner orders.
 */
package com.talletor.lib.imagepicker.gpuimage;

public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
