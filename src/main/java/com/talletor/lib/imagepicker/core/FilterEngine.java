/*
 * Holds one process-wide registry of image filters and hands out GPUImageFilter instances by id.
 * initialize must run first: it checks the device for OpenGL ES 2.0 and, if that is present,
 * registers a pass-through filter under the NONE id followed by fifteen lookup filters built from
 * FilterType names and paths. getFilterIds and getFilter dereference the registry, so they need a
 * successful initialize first, and getRegistry returns null until then.
 */
package com.talletor.lib.imagepicker.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.util.Log;

import com.talletor.lib.imagepicker.filters.impl.LookupFilter;
import com.talletor.lib.imagepicker.filters.impl.PassthroughFilter;
import com.talletor.lib.imagepicker.gpuimage.filter.GPUImageFilter;
import com.talletor.lib.imagepicker.source.FilterSource;
import com.talletor.lib.imagepicker.util.FilterType;

import java.util.List;

public class FilterEngine {

    private final String TAG = "ImageFilterEngine";
    private static FilterEngine instance;
    private int filterCount = 13;
    private boolean supported = true;

    /**
     * Creates the shared instance lazily; the second null check inside the class lock stops two
     * racing threads from each creating one.
     */
    public static FilterEngine getInstance() {
        if (instance == null) {
            synchronized (FilterEngine.class) {
                if (instance == null) {
                    instance = new FilterEngine();
                }
            }
        }
        return instance;
    }

    private Context context;
    private FilterRegistry registry;

    public FilterEngine() {

    }

    /**
     * Only the first successful call builds the registry; later calls replace the stored context
     * but keep the existing filters. On a device below ES 2.0 it returns before storing the
     * context, so context and registry both stay null.
     */
    public void initialize(Context context) {
        if (!supportsGles2(context)) {
            supported = false;
            Log.e(TAG, "OpenGL ES 2.0 is not supported on this phone.");
            return;
        }
        this.context = context;
        if (registry == null) {
            registry = new FilterRegistry();

            // Registration order becomes the order of getFilterIds: NONE first, then A1 to A5, B1
            // to B5 and C1 to C5, sixteen ids in all.
            registry.register(FilterType.NONE.getIdentifier(), new PassthroughFilter());

            registry.register(FilterType.A1.getIdentifier(), new LookupFilter(FilterType.A1.getName(), FilterType.A1.getPath()));
            registry.register(FilterType.A2.getIdentifier(), new LookupFilter(FilterType.A2.getName(), FilterType.A2.getPath()));
            registry.register(FilterType.A3.getIdentifier(), new LookupFilter(FilterType.A3.getName(), FilterType.A3.getPath()));
            registry.register(FilterType.A4.getIdentifier(), new LookupFilter(FilterType.A4.getName(), FilterType.A4.getPath()));
            registry.register(FilterType.A5.getIdentifier(), new LookupFilter(FilterType.A5.getName(), FilterType.A5.getPath()));

            registry.register(FilterType.B1.getIdentifier(), new LookupFilter(FilterType.B1.getName(), FilterType.B1.getPath()));
            registry.register(FilterType.B2.getIdentifier(), new LookupFilter(FilterType.B2.getName(), FilterType.B2.getPath()));
            registry.register(FilterType.B3.getIdentifier(), new LookupFilter(FilterType.B3.getName(), FilterType.B3.getPath()));
            registry.register(FilterType.B4.getIdentifier(), new LookupFilter(FilterType.B4.getName(), FilterType.B4.getPath()));
            registry.register(FilterType.B5.getIdentifier(), new LookupFilter(FilterType.B5.getName(), FilterType.B5.getPath()));

            registry.register(FilterType.C1.getIdentifier(), new LookupFilter(FilterType.C1.getName(), FilterType.C1.getPath()));
            registry.register(FilterType.C2.getIdentifier(), new LookupFilter(FilterType.C2.getName(), FilterType.C2.getPath()));
            registry.register(FilterType.C3.getIdentifier(), new LookupFilter(FilterType.C3.getName(), FilterType.C3.getPath()));
            registry.register(FilterType.C4.getIdentifier(), new LookupFilter(FilterType.C4.getName(), FilterType.C4.getPath()));
            registry.register(FilterType.C5.getIdentifier(), new LookupFilter(FilterType.C5.getName(), FilterType.C5.getPath()));
        }
    }


    /**
     * Checks if we support OpenGL ES 2.0.
     */
    private boolean supportsGles2(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configInfo = activityManager.getDeviceConfigurationInfo();

        // reqGlEsVersion holds the major version in its upper 16 bits and the minor in the lower
        // 16, so 3.0 reads as 0x30000 and passes, while 1.1 reads as 0x10001 and fails.
        return configInfo.reqGlEsVersion >= 0x20000; // 2.0
    }

    public Context getContext() {
        return context;
    }

    /**
     * 所有支持的滤镜ID列表
     */
    public List<String> getFilterIds() {
        // Returns the registry's own list in registration order, so a caller that changes it
        // changes the registry's list too.
        return registry.getIdentifiers();
    }

    public FilterRegistry getRegistry() {
        return registry;
    }

    /**
     * 返回GPUImageFilter指定ID的滤镜
     */
    public GPUImageFilter getFilter(String filterId) {
        // find gives null for an empty or unregistered id, and this passes that null on instead of
        // falling back to the NONE filter.
        FilterSource source = registry.find(filterId);
        if (source == null) {
            return null;
        }
        return source.getFilter();
    }
}
