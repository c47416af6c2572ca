/*
 * Collects images through Builder, keeps only filter ids that FilterEngine has registered, and
 * starts ImageFilterActivity for a result with the images, filter ids and start position as intent
 * extras.
 */
package com.talletor.lib.imagepicker.core;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.util.ArraySet;

import com.talletor.lib.imagepicker.ui.ImageFilterActivity;

import java.util.ArrayList;
import java.util.List;

public class FilterLauncher {

    // 被滤镜的图片
    private ArrayList<FilterItemBean> images = new ArrayList<>();
    private ArrayList<String> filters = new ArrayList<>();
    private int position;

    public FilterLauncher(Builder builder) {
        images.addAll(builder.images);
        // Needs FilterEngine initialized, since the available ids come from its registry.
        List<String> filterIds = retainAvailableFilters(builder.filterIds);
        filters.addAll(filterIds);
        position = builder.position;
    }

    private List<String> retainAvailableFilters(List<String> filterIds) {
        // With no requested ids, every registered filter is offered in registration order;
        // otherwise the requested order is kept and unknown ids are dropped, so a request of p, q,
        // p where only p is registered yields p, p.
        if (filterIds == null || filterIds.size() == 0) {
            return FilterEngine.getInstance().getFilterIds();
        } else {
            // Copied into an ArraySet so each membership check is a lookup rather than a scan of
            // the list.
            ArraySet<String> source = new ArraySet<>(FilterEngine.getInstance().getFilterIds());
            List<String> valids = new ArrayList<>();
            for (String filterId : filterIds) {
                if (source.contains(filterId)) {
                    valids.add(filterId);
                }
            }

            return valids;
        }
    }

    /**
     * The outcome comes back to the given activity together with requestCode.
     */
    public void launch(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ImageFilterActivity.class);
        intent.putExtra("image", images);
        intent.putStringArrayListExtra("filter", filters);
        intent.putExtra("position", position);
        activity.startActivityForResult(intent, requestCode);
    }

    public static class Builder {
        /**
         * Only addImages sets anything here, so position stays 0 and filterIds stays empty unless
         * they are set from this package, which makes build offer every registered filter.
         */
        int position;
        List<String> filterIds = new ArrayList<>();
        List<FilterItemBean> images = new ArrayList<>();

        public Builder() {

        }

        public Builder addImages(List<FilterItemBean> images) {
            if (images != null) {
                this.images.addAll(images);
            }
            return this;
        }

        public FilterLauncher build() {
            return new FilterLauncher(this);
        }
    }

}
