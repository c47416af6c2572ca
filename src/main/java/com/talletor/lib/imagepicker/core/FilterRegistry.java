/*
 * Keeps filter sources in a map keyed by identifier, plus a separate list of identifiers in
 * registration order; FilterEngine fills it once, and it then serves lookups and listings.
 */
package com.talletor.lib.imagepicker.core;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.talletor.lib.imagepicker.source.FilterSource;

import java.util.ArrayList;
import java.util.List;

/**
 * 滤镜的注册
 *
 */

public class FilterRegistry {

    private ArrayMap<String, FilterSource> sources = new ArrayMap<>();
    private List<String> identifiers = new ArrayList<>();

    public FilterRegistry() {

    }

    /**
     * Both structures are updated together; registering an identifier twice lists it twice, while
     * the map keeps only the second source.
     */
    public void register(String identifier, FilterSource source) {
        identifiers.add(identifier);
        sources.put(identifier, source);
    }

    public FilterSource find(String identifier) {
        // Null and empty identifiers return null without touching the map.
        if (TextUtils.isEmpty(identifier)) {
            return null;
        }
        return sources.get(identifier);
    }

    public List<String> getIdentifiers() {
        return identifiers;
    }

    public String getName(String identifier){
        FilterSource filterSource = find(identifier);
        if(filterSource!=null){
            return filterSource.getName();
        }
        // Unknown or empty identifiers give an empty name rather than null.
        return "";
    }


}
