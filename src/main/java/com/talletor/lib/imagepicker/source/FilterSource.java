/*
 * Supplies one filter and its display name to the registry.
 */
package com.talletor.lib.imagepicker.source;

import com.talletor.lib.imagepicker.gpuimage.filter.GPUImageFilter;

public interface FilterSource {
    GPUImageFilter getFilter();
    String getName();
}
