/*
 * Pages through its own list of images, one per ViewPager page, with a position counter in the
 * title. Delete removes the current page from the list and makes the pager rebuild all pages;
 * deleting the last image leaves at once. The list is kept across recreation in the saved state.
 * onBackPressed, reached from the back button, the back key and the last delete, is the only place
 * that sets the result.
 */
package com.talletor.ipole.widget.picker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletor.ipole.R;
import com.talletor.ipole.widget.picker.ImagePicker;
import com.talletor.ipole.widget.picker.bean.ImageItem;

import java.util.ArrayList;

/**
 * Pages through "extra_image_items" from "selected_image_position"; "删除" drops the image shown.
 * Leaving returns the list that is left: result 1005 with "extra_image_items".
 */
public class ImagePreviewDelActivity extends AppCompatActivity {

    private ArrayList<ImageItem> images;
    private ViewPager pager;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview_del);
        // Saved state wins over the intent, so deletions made before a recreation are kept.
        ArrayList<ImageItem> given = (ArrayList<ImageItem>) (savedInstanceState != null
                ? savedInstanceState.getSerializable(ImagePicker.EXTRA_IMAGE_ITEMS)
                : getIntent().getSerializableExtra(ImagePicker.EXTRA_IMAGE_ITEMS));
        // A copy: removing here must leave the caller's list alone until it takes the result.
        images = given == null ? new ArrayList<ImageItem>() : new ArrayList<>(given);
        title = findViewById(R.id.tv_des);
        pager = findViewById(R.id.viewpager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(ImagePreviewDelActivity.this);
                // Loaded through the picker's configured image loader, with 0 and 0 as its size
                // arguments.
                ImagePicker.getInstance().getImageLoader().displayImage(ImagePreviewDelActivity.this, images.get(position).path, imageView, 0, 0);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes notifyDataSetChanged drop and recreate every page, which is
                // needed because a deletion shifts every later index.
                return POSITION_NONE;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle();
            }
        });
        // The start index is read from the intent even after recreation; ViewPager clamps an index
        // beyond the last page to the last page.
        pager.setCurrentItem(getIntent().getIntExtra(ImagePicker.EXTRA_SELECTED_IMAGE_POSITION, 0), false);
        // onPageSelected does not fire when the start page is already current, such as index 0, so
        // the counter is set here too.
        updateTitle();
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.btn_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (images.isEmpty()) return;
                // Removes by the current index. Deleting page 3 of 3 leaves 2 images; the pager
                // then clamps to the new last page and the title reads 2/2.
                images.remove(pager.getCurrentItem());
                if (images.isEmpty()) {
                    onBackPressed();
                } else {
                    // Must run before updateTitle so getCurrentItem already reflects the clamped
                    // index.
                    pager.getAdapter().notifyDataSetChanged();
                    updateTitle();
                }
            }
        });
    }

    private void updateTitle() {
        // One-based page over count: index 0 of 3 images reads 1/3.
        title.setText((pager.getCurrentItem() + 1) + "/" + images.size());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ImagePicker.EXTRA_IMAGE_ITEMS, images);
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // Sent on every exit, even when nothing was deleted, so the caller always gets the
        // remaining list.
        data.putExtra(ImagePicker.EXTRA_IMAGE_ITEMS, images);
        setResult(ImagePicker.RESULT_CODE_BACK, data);
        finish();
    }
}
