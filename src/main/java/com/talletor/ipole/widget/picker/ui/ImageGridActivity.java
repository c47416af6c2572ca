/*
 * Shows a four-column grid of media-store images, loaded by ImageDataSource once storage read
 * permission is held, with a folder popup that switches which folder the grid shows. The selection
 * lives in the shared ImagePicker instance. This activity registers as its listener, so each
 * selection change repaints the grid and the confirm button, and it unregisters in onDestroy. The
 * confirm button, a tap in single mode and a camera result all end in returnItems, which puts the
 * list in the result and finishes. In single crop mode they first pass through startCrop and then
 * saveCrop, which returns only the cropped file.
 */
package com.talletor.ipole.widget.picker.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.talletor.ipole.R;
import com.talletor.ipole.widget.croppic.ImageRecyclerAdapter;
import com.talletor.ipole.widget.croppic.adapter.ImageFolderAdapter;
import com.talletor.ipole.widget.picker.ImageDataSource;
import com.talletor.ipole.widget.picker.ImagePicker;
import com.talletor.ipole.widget.picker.bean.ImageFolder;
import com.talletor.ipole.widget.picker.bean.ImageItem;
import com.talletor.ipole.widget.picker.util.DisplayUtils;
import com.talletor.ipole.widget.picker.view.CropImageView;
import com.talletor.ipole.widget.picker.view.FolderPopUpWindow;
import com.talletor.ipole.widget.picker.view.GridSpacingItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks images from the media store, folder by folder, as ImagePicker is set up. Multi mode
 * returns the selection with "完成"; single mode returns the tapped image at once, or first
 * shows it under the crop frame when crop is on and returns the cropped file. Optional extra
 * "IMAGES" preselects images. Result 1004 with "extra_result_items" (ArrayList of ImageItem).
 */
public class ImageGridActivity extends AppCompatActivity implements ImageDataSource.OnImagesLoadedListener,
        ImageRecyclerAdapter.OnImageItemClickListener, ImagePicker.ImagePickerListener {

    /**
     * Shared picker from ImagePicker.getInstance(). clear() is called on it at every creation, and
     * it supplies the mode, limit, crop settings and selection read below.
     */
    private ImagePicker imagePicker;
    private ImageRecyclerAdapter adapter;
    private ImageFolderAdapter folderAdapter;
    /**
     * Folders from the last load. It stays null until onImagesLoaded runs, so showFolders does
     * nothing before then.
     */
    private List<ImageFolder> folders;
    private TextView btnOk;
    private TextView tvDir;
    private View footer;
    private RecyclerView recycler;
    /**
     * Its visibility doubles as the crop-mode flag: the confirm button, the back key and updateOk
     * all branch on whether it is VISIBLE.
     */
    private CropImageView cropView;
    /**
     * Camera file path restored from the saved state. onActivityResult falls back to it when the
     * picker has no take-image file.
     */
    private String takeImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_grid);
        // Restored before anything else, so a camera result delivered to the recreated activity
        // still finds the path.
        if (savedInstanceState != null) takeImagePath = savedInstanceState.getString("takeImagePath");
        imagePicker = ImagePicker.getInstance();
        // clear() runs before the preselected images are applied, so the IMAGES extra is not wiped
        // by it.
        imagePicker.clear();
        imagePicker.addOnImageSelectedListener(this);
        // Unchecked cast; without the extra, the selection is left as clear() made it.
        ArrayList<ImageItem> images = (ArrayList<ImageItem>) getIntent().getSerializableExtra(ImagePicker.EXTRA_IMAGES);
        if (images != null) {
            imagePicker.setSelectedImages(images);
        }
        btnOk = findViewById(R.id.btn_ok);
        tvDir = findViewById(R.id.tv_dir);
        footer = findViewById(R.id.footer_bar);
        recycler = findViewById(R.id.recycler);
        cropView = findViewById(R.id.cv_crop);
        // Starts empty; onImagesLoaded fills it with the current folder's items.
        adapter = new ImageRecyclerAdapter(this, null);
        adapter.setOnImageItemClickListener(this);
        recycler.setLayoutManager(new GridLayoutManager(this, 4));
        // Four columns with a 2 dp gap only between cells (includeEdge false). The span count here
        // must match the layout manager's 4.
        recycler.addItemDecoration(new GridSpacingItemDecoration(4, DisplayUtils.dp2px(this, 2), false));
        recycler.setAdapter(adapter);
        folderAdapter = new ImageFolderAdapter(this, null);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the crop view is up, the same button confirms the crop instead of
                // returning the selection.
                if (cropView.getVisibility() == View.VISIBLE) {
                    saveCrop();
                } else {
                    returnItems(imagePicker.getSelectedImages());
                }
            }
        });
        tvDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFolders();
            }
        });
        // Set before any load so the button shows the preselected count in multi mode, or follows
        // the crop view in single mode.
        updateOk();
        // The loader is started only with read permission. Otherwise the grid stays empty until
        // onRequestPermissionsResult starts it under request code 1.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // The instance is not kept; the loaded folders arrive through onImagesLoaded on this
            // activity.
            new ImageDataSource(this, null, this);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1, the one sent from onCreate, is handled.
        if (requestCode != 1) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new ImageDataSource(this, null, this);
        } else {
            Toast.makeText(this, "权限被禁止，无法选择本地图片", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onImagesLoaded(List<ImageFolder> imageFolders) {
        folders = imageFolders;
        // The picker gets the folders before the grid asks it for the current folder's items.
        imagePicker.setImageFolders(imageFolders);
        adapter.refreshData(imagePicker.getCurrentImageFolderItems());
        folderAdapter.refreshData(imageFolders);
    }

    private void showFolders() {
        // Nothing to show before the first load or when the load found no folder.
        if (folders == null || folders.isEmpty()) return;
        final FolderPopUpWindow popup = new FolderPopUpWindow(this, folderAdapter);
        popup.setOnItemClickListener(new FolderPopUpWindow.OnFolderItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The popup highlight and the picker's current folder are kept at the same index,
                // so the next popup opens on the folder the grid shows.
                folderAdapter.setSelectIndex(position);
                imagePicker.setCurrentImageFolderPosition(position);
                popup.dismiss();
                ImageFolder folder = (ImageFolder) adapterView.getAdapter().getItem(position);
                adapter.refreshData(folder.images);
                tvDir.setText(folder.name);
            }
        });
        // Keeps the list clear of the footer bar. The footer must already be laid out, or
        // getHeight is 0.
        popup.setMargin(footer.getHeight());
        popup.showAtLocation(footer, Gravity.NO_GRAVITY, 0, 0);
        // Scrolls the list to the chosen folder after the popup is shown.
        popup.setSelection(folderAdapter.getSelectIndex());
    }

    @Override
    public void onImageSelected(int position, ImageItem item, boolean isAdd) {
        // Notifies the whole range with payload 1 rather than a single position; the adapter
        // decides what that payload redraws.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1);
        updateOk();
    }

    @Override
    public void onImageItemClick(View view, ImageItem item, int position) {
        // Only single mode acts on a tap here; in multi mode this method does nothing.
        if (!imagePicker.isMultiMode()) {
            if (imagePicker.isCrop()) {
                startCrop(item);
            } else {
                returnItems(imagePicker.getSelectedImages());
            }
        }
    }

    private void updateOk() {
        if (imagePicker.isMultiMode()) {
            int count = imagePicker.getSelectImageCount();
            // The label gets the count and the limit, for example 2 and 9. The button is disabled
            // at 0, so it cannot return an empty selection.
            btnOk.setText(getString(R.string.ip_select_complete, count, imagePicker.getSelectLimit()));
            btnOk.setEnabled(count > 0);
            btnOk.setVisibility(View.VISIBLE);
        } else {
            // In single mode the button is shown only while the crop view is.
            btnOk.setVisibility(cropView.getVisibility());
        }
    }

    private void startCrop(ImageItem item) {
        cropView.setFocus(imagePicker.getStyle(), imagePicker.getFocusWidth(), imagePicker.getFocusHeight());
        // Decoded to at most 2048 px on its longer side, then laid out under the frame by
        // setImageBitmap.
        cropView.setImageBitmap(CropImageView.decode(item.path, 2048));
        cropView.setVisibility(View.VISIBLE);
        btnOk.setText(R.string.ip_complete);
        btnOk.setEnabled(true);
        btnOk.setVisibility(View.VISIBLE);
    }

    private void saveCrop() {
        // Output size comes from the picker's outPutX and outPutY. On a null file the crop view
        // stays open and nothing is returned.
        File file = cropView.saveBitmapToFile(ImagePicker.getCropCacheFolder(this), imagePicker.getOutPutX(), imagePicker.getOutPutY());
        if (file == null) return;
        ImageItem item = new ImageItem();
        item.path = file.getAbsolutePath();
        item.name = file.getName();
        ArrayList<ImageItem> result = new ArrayList<>();
        result.add(item);
        returnItems(result);
    }

    private void returnItems(ArrayList<ImageItem> items) {
        Intent data = new Intent();
        // The result carries a new ArrayList holding the given items.
        data.putExtra(ImagePicker.EXTRA_RESULT_ITEMS, new ArrayList<>(items));
        setResult(ImagePicker.RESULT_CODE_ITEMS, data);
        finish();
    }

    /**
     * A photo from the camera tile is selected (alone in single mode), then cropped or returned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != ImagePicker.REQUEST_CODE_TAKE || resultCode != Activity.RESULT_OK) return;
        File file = imagePicker.getTakeImageFile();
        // The picker's take-image file wins; the saved path is used only when it is null, and with
        // neither the result is dropped.
        if (file == null && takeImagePath != null) file = new File(takeImagePath);
        if (file == null) return;
        // Added to the gallery before being selected and returned.
        ImagePicker.addToGallery(this, file);
        ImageItem item = new ImageItem();
        item.path = file.getAbsolutePath();
        item.name = file.getName();
        if (!imagePicker.isMultiMode()) imagePicker.clearSelectedImages();
        imagePicker.addSelectedImageItem(0, item, true);
        if (!imagePicker.isMultiMode() && imagePicker.isCrop()) {
            startCrop(item);
        } else {
            returnItems(imagePicker.getSelectedImages());
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves crop mode and restores the button. Only a back press outside crop mode
        // closes the activity, and no result is set on that path.
        if (cropView.getVisibility() == View.VISIBLE) {
            cropView.setVisibility(View.GONE);
            updateOk();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        File takeFile = imagePicker.getTakeImageFile();
        // Prefers the live camera file, else keeps the path restored earlier, so the path survives
        // repeated recreation.
        outState.putString("takeImagePath", takeFile != null ? takeFile.getAbsolutePath() : takeImagePath);
    }

    @Override
    protected void onDestroy() {
        // Removes this activity from the shared picker's listeners before it is destroyed.
        imagePicker.removeOnImageSelectedListener(this);
        super.onDestroy();
    }
}
