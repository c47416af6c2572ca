/*
 * Reads the lookup bitmap from the app's drawables once per LookupFilter and hands it to a new
 * TableFilter on each getFilter call. TableFilter writes the bitmap width into the shader text,
 * uploads the bitmap as a texture in onInit, binds it on texture unit 3 before each draw and
 * deletes it in onDestroy. For each pixel, the shader picks the two blue slices around its blue
 * value, reads red and green inside each slice and blends the two reads.
 */
package com.talletor.lib.imagepicker.filters.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.talletor.lib.imagepicker.core.FilterEngine;
import com.talletor.lib.imagepicker.gpuimage.filter.GPUImageFilter;
import com.talletor.lib.imagepicker.gpuimage.gl.OpenGlUtils;
import com.talletor.lib.imagepicker.source.FilterSource;

/**
 * Recolours through a lookup table: path names a drawable holding an 8 x 8 grid of blue
 * slices, red along x and green along y in each slice (the usual 512 x 512 layout, at any
 * square size).
 */
public class LookupFilter implements FilterSource {
    /**
     * Worked example: blue 0.5 gives blueColor 31.5. Floor 31 is slice x 7, y 3, ceil 32 is slice
     * x 0, y 4, and fract mixes the two reads half and half. The 0.5 and 1.0 over 512 terms keep
     * reads on texel centres inside one slice, so r = 0 and r = 1 land on its first and last texel
     * instead of reaching the next slice.
     */
    private static final String LOOKUP_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "void main() {\n"
            + "    highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    highp float blueColor = textureColor.b * 63.0;\n"
            + "    highp vec2 quad1;\n"
            + "    quad1.y = floor(floor(blueColor) / 8.0);\n"
            + "    quad1.x = floor(blueColor) - (quad1.y * 8.0);\n"
            + "    highp vec2 quad2;\n"
            + "    quad2.y = floor(ceil(blueColor) / 8.0);\n"
            + "    quad2.x = ceil(blueColor) - (quad2.y * 8.0);\n"
            + "    highp vec2 texPos1;\n"
            + "    texPos1.x = (quad1.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);\n"
            + "    texPos1.y = (quad1.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);\n"
            + "    highp vec2 texPos2;\n"
            + "    texPos2.x = (quad2.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);\n"
            + "    texPos2.y = (quad2.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);\n"
            + "    lowp vec4 newColor1 = texture2D(inputImageTexture2, texPos1);\n"
            + "    lowp vec4 newColor2 = texture2D(inputImageTexture2, texPos2);\n"
            + "    lowp vec4 newColor = mix(newColor1, newColor2, fract(blueColor));\n"
            + "    gl_FragColor = vec4(newColor.rgb, textureColor.w);\n"
            + "}";

    private final String name;
    private final String path;
    /**
     * Shared by every TableFilter made here and never recycled, so later getFilter calls can reuse
     * it.
     */
    private Bitmap table;

    public LookupFilter(String name, String path) {
        this.name = name;
        this.path = path;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * A new filter each time (a filter belongs to one GL context); the table is read once.
     */
    @Override
    public GPUImageFilter getFilter() {
        if (table == null) {
            Context context = FilterEngine.getInstance().getContext();
            int id = context.getResources().getIdentifier(path, "drawable", context.getPackageName());
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Keeps the resource at its stored pixel size instead of scaling it for screen
            // density, so the width matches the grid the shader expects.
            options.inScaled = false;
            table = BitmapFactory.decodeResource(context.getResources(), id, options);
        }
        return new TableFilter(table);
    }

    private static class TableFilter extends GPUImageFilter {
        private final Bitmap table;
        private int tableTexture = OpenGlUtils.NO_TEXTURE;
        private int uniformTable;

        TableFilter(Bitmap table) {
            // Every 512.0 in the shader becomes the table width, so a 1024 wide table gets
            // 0.5/1024.0 offsets. The 0.125 factors stay fixed, tying the layout to eight slices
            // per row.
            super(NO_FILTER_VERTEX_SHADER, LOOKUP_FRAGMENT_SHADER.replace("512.0", (table == null ? 512 : table.getWidth()) + ".0"));
            this.table = table;
        }

        @Override
        protected void onInit() {
            uniformTable = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
            if (table != null) {
                // recycle is false so the shared bitmap stays usable for filters made later.
                tableTexture = OpenGlUtils.loadTexture(table, OpenGlUtils.NO_TEXTURE, false);
            }
        }

        @Override
        protected void onDestroy() {
            if (tableTexture != OpenGlUtils.NO_TEXTURE) {
                GLES20.glDeleteTextures(1, new int[]{tableTexture}, 0);
            }
            // Reset so that a second destroy does not delete the same texture name again.
            tableTexture = OpenGlUtils.NO_TEXTURE;
        }

        @Override
        protected void onDrawArraysPre() {
            // Unit 3 keeps the table apart from unit 0, where GPUImageFilter.onDraw binds the
            // input image just before calling this.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tableTexture);
            GLES20.glUniform1i(uniformTable, 3);
        }
    }
}
