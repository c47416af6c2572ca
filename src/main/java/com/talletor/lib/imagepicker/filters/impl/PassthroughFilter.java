/*
 * Hands out the base GPUImageFilter, whose default shaders copy each texel, under the name of
 * FilterType.NONE.
 */
package com.talletor.lib.imagepicker.filters.impl;

import com.talletor.lib.imagepicker.gpuimage.filter.GPUImageFilter;
import com.talletor.lib.imagepicker.source.FilterSource;
import com.talletor.lib.imagepicker.util.FilterType;

/**
 * Draws the image unchanged.
 */
public class PassthroughFilter implements FilterSource {

    @Override
    public GPUImageFilter getFilter() {
        // A fresh filter on each call, so no GL program is shared.
        return new GPUImageFilter();
    }

    @Override
    public String getName() {
        return FilterType.NONE.getName();
    }
}
