/*
 * Decodes each incoming image at a reduced size for the preview pages, then lets the effect strip
 * and the page list carry the chosen filter id. The pages wrap the same FilterItemBean objects
 * that save later reads filterId from. On confirm, save decodes each file again at full size,
 * renders it through GPUImage with its filter, writes a JPEG into the cache and sends the same
 * items list back. That items list is the one state shared by the pages, save and the result.
 */
package com.talletor.lib.imagepicker.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.talletor.lib.imagepicker.R;
import com.talletor.lib.imagepicker.core.FilterEngine;
import com.talletor.lib.imagepicker.core.FilterItemBean;
import com.talletor.lib.imagepicker.gpuimage.GPUImage;
import com.talletor.lib.imagepicker.gpuimage.filter.GPUImageFilter;
import com.talletor.lib.imagepicker.ui.effect.EffectIndicatorView;
import com.talletor.lib.imagepicker.ui.preview.FilterPreviewAdapter;
import com.talletor.lib.imagepicker.ui.preview.PreviewPageRecyclerView;
import com.talletor.lib.imagepicker.util.FilterType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Filter screen started by FilterLauncher: the images of "image" as pages from "position", the
 * filters of "filter" in a strip below. A filter chosen in the strip applies to the page shown.
 * "完成" renders each image through its filter into a new file (newLocalPath and name; an image
 * left without a filter, or when GL can't render, keeps its own file) and returns result 2004 with "filter_result_items";
 * "取消" returns 2004 with an empty list.
 */
public class ImageFilterActivity extends AppCompatActivity implements EffectIndicatorView.EffectSelectListener {
    /**
     * Both buttons use this code, so a caller tells cancel apart only by an empty list, which is
     * also what confirm sends when no images came in.
     */
    public static final int RESULT_CODE_FILTER = 2004;
    public static final String EXTRA_RESULT = "filter_result_items";

    private ArrayList<FilterItemBean> items;
    private PreviewPageRecyclerView previewList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wd_activity_image_filter);
        items = (ArrayList<FilterItemBean>) getIntent().getSerializableExtra("image");
        // A missing extra leaves an empty list, so the screen opens with no pages and confirm
        // returns an empty list.
        if (items == null) items = new ArrayList<>();
        // The screen width in pixels bounds the preview decode only; save reads the originals
        // again without this limit.
        int size = getResources().getDisplayMetrics().widthPixels;
        List<PreviewDisplayBean> pages = new ArrayList<>();
        for (FilterItemBean item : items) {
            pages.add(new PreviewDisplayBean(decode(item.originPath, size), item));
        }
        previewList = findViewById(R.id.filter_preview_list);
        FilterPreviewAdapter adapter = new FilterPreviewAdapter();
        previewList.setAdapter(adapter);
        adapter.setBitmapData(pages);
        EffectIndicatorView indicator = findViewById(R.id.filter_effect_indicator);
        indicator.setFilterList(getIntent().getStringArrayListExtra("filter"));
        previewList.setIndicator(indicator);
        int position = getIntent().getIntExtra("position", 0);
        // An out-of-range position leaves the list at its first page and skips the indicator
        // update.
        if (position >= 0 && position < pages.size()) {
            previewList.scrollToPosition(position);
            PreviewDisplayBean page = pages.get(position);
            // A file that could not be decoded has a null bitmap, so the indicator is not filled
            // for it.
            if (page.bitmap != null) {
                indicator.updateIndicator(page.bitmap, page.itemBean.filterId);
            }
        }
        findViewById(R.id.filter_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends an empty list rather than the incoming items.
                finishWith(new ArrayList<FilterItemBean>());
            }
        });
        findViewById(R.id.filter_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    public void selectEffect(String filter) {
        // The page list applies the picked filter id to the page being shown.
        previewList.applyFilterById(filter);
    }

    private void save() {
        File dir = new File(getCacheDir(), "filter");
        // The result of mkdirs is not checked; if the folder is missing, opening the file throws
        // and the catch below keeps the original path.
        dir.mkdirs();
        for (int i = 0; i < items.size(); i++) {
            FilterItemBean item = items.get(i);
            // Set first, so items that are skipped or fail still point at their source file.
            item.newLocalPath = item.originPath;
            GPUImageFilter filter = FilterEngine.getInstance().getFilter(item.filterId);
            // Decodes at full size, with no sample size. Images are skipped when the id has no
            // filter, when it is the NONE id, or when the file can't be decoded.
            Bitmap source = filter == null || FilterType.NONE.getIdentifier().equals(item.filterId) ? null : BitmapFactory.decodeFile(item.originPath);
            if (source == null) continue;
            // The time in milliseconds plus the index keeps names apart within one save.
            File file = new File(dir, "filter_" + System.currentTimeMillis() + "_" + i + ".jpg");
            // try-with-resources closes the stream before the catch runs, so the delete there
            // works on a closed file.
            try (FileOutputStream os = new FileOutputStream(file)) {
                GPUImage gpuImage = new GPUImage(this);
                gpuImage.setFilter(filter);
                gpuImage.renderBitmap(source).compress(Bitmap.CompressFormat.JPEG, 90, os);
                // Path and name change only after compress has returned; a failure leaves the item
                // on its original file.
                item.newLocalPath = file.getAbsolutePath();
                item.name = file.getName();
            } catch (IOException | RuntimeException | LinkageError e) {
                // Without a working GL (or file) the image keeps its own file.
                file.delete();
                Log.w("ImageFilterActivity", "filter not rendered: " + e);
            }
        }
        // All items go back, each with newLocalPath set to either the rendered file or the
        // original.
        finishWith(items);
    }

    private void finishWith(ArrayList<FilterItemBean> result) {
        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT, result);
        setResult(RESULT_CODE_FILTER, data);
        finish();
    }

    /** Decodes at most about maxSize on the longer side; null when the file can't be read. */
    private static Bitmap decode(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size while the next step would still leave the longer side at or
        // above maxSize. For example, 4000 x 3000 with maxSize 1080: 4000 / 2 = 2000 ≥ 1080 gives
        // 2, then 4000 / 4 = 1000 < 1080 stops, so the result is 2000 x 1500.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        // The second pass decodes pixels with the sample size; it returns null when the file can't
        // be read.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
