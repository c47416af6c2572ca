/*
 * Holds one lazily created instance with the picker settings, the loaded folders, the folder shown
 * and the selected images. Screens read the settings, store folders through setImageFolders, and
 * change the selection through addSelectedImageItem, which notifies the registered listeners.
 * clear resets this session state but keeps the settings. takePicture remembers its output file so
 * the camera result can be found later, and static helpers give the crop cache folder and ask the
 * media scanner to list a file.
 */
package com.talletor.ipole.widget.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.talletor.ipole.widget.picker.bean.ImageFolder;
import com.talletor.ipole.widget.picker.bean.ImageItem;
import com.talletor.ipole.widget.picker.view.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide picker settings and the current selection, shared by the picker screens and
 * the screens that start them.
 */
public class ImagePicker {

    /**
     * Request and result codes and extra keys shared by the screens that start the picker and the
     * screens that read its results.
     */
    public static final int REQUEST_CODE_TAKE = 1001;
    public static final int RESULT_CODE_ITEMS = 1004;
    public static final int RESULT_CODE_BACK = 1005;
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";
    public static final String EXTRA_IMAGE_ITEMS = "extra_image_items";
    public static final String EXTRA_SELECTED_IMAGE_POSITION = "selected_image_position";
    public static final String EXTRA_IMAGES = "IMAGES";

    private static ImagePicker instance;

    private boolean multiMode = true;
    private int selectLimit = 9;
    private boolean crop = true;
    private boolean showCamera = true;
    private int outPutX = 800;
    private int outPutY = 800;
    private int focusWidth = 280;
    private int focusHeight = 280;
    private CropImageView.Style style = CropImageView.Style.RECTANGLE;
    /**
     * Null until setImageLoader; ImageFolderAdapter calls it without a check, so it must be set
     * before a row with images is bound.
     */
    private GlideImageLoader imageLoader;
    /**
     * Set by takePicture and kept until its next call.
     */
    private File takeImageFile;

    private ArrayList<ImageItem> selectedImages = new ArrayList<>();
    /**
     * Null until setImageFolders is called and again after clear.
     */
    private List<ImageFolder> imageFolders;
    private int currentImageFolderPosition = 0;
    /**
     * Created on the first add and set to null by clear.
     */
    private List<ImagePickerListener> listeners;

    public interface ImagePickerListener {
        void onImageSelected(int position, ImageItem item, boolean isAdd);
    }

    public static ImagePicker getInstance() {
        // The instance is created on the first call and shared from then on.
        if (instance == null) {
            synchronized (ImagePicker.class) {
                if (instance == null) {
                    instance = new ImagePicker();
                }
            }
        }
        return instance;
    }

    public boolean isMultiMode() { return multiMode; }

    public void setMultiMode(boolean multiMode) { this.multiMode = multiMode; }

    public int getSelectLimit() { return selectLimit; }

    public void setSelectLimit(int selectLimit) { this.selectLimit = selectLimit; }

    public boolean isCrop() { return crop; }

    public void setCrop(boolean crop) { this.crop = crop; }

    public boolean isShowCamera() { return showCamera; }

    public void setShowCamera(boolean showCamera) { this.showCamera = showCamera; }

    public int getOutPutX() { return outPutX; }

    public void setOutPutX(int outPutX) { this.outPutX = outPutX; }

    public int getOutPutY() { return outPutY; }

    public void setOutPutY(int outPutY) { this.outPutY = outPutY; }

    public int getFocusWidth() { return focusWidth; }

    public void setFocusWidth(int focusWidth) { this.focusWidth = focusWidth; }

    public int getFocusHeight() { return focusHeight; }

    public void setFocusHeight(int focusHeight) { this.focusHeight = focusHeight; }

    public CropImageView.Style getStyle() { return style; }

    public void setStyle(CropImageView.Style style) { this.style = style; }

    public GlideImageLoader getImageLoader() { return imageLoader; }

    public void setImageLoader(GlideImageLoader imageLoader) { this.imageLoader = imageLoader; }

    public File getTakeImageFile() { return takeImageFile; }

    public List<ImageFolder> getImageFolders() { return imageFolders; }

    public void setImageFolders(List<ImageFolder> imageFolders) { this.imageFolders = imageFolders; }

    public int getCurrentImageFolderPosition() { return currentImageFolderPosition; }

    public void setCurrentImageFolderPosition(int position) { currentImageFolderPosition = position; }

    /**
     * The images of the folder shown now; empty before any folder is loaded.
     */
    public ArrayList<ImageItem> getCurrentImageFolderItems() {
        // A position past the end also gives an empty list. Otherwise the folder's own list is
        // returned, not a copy.
        if (imageFolders == null || currentImageFolderPosition >= imageFolders.size()) {
            return new ArrayList<>();
        }
        return imageFolders.get(currentImageFolderPosition).images;
    }

    public int getSelectImageCount() { return selectedImages.size(); }

    /**
     * Returns the live list, so changes the caller makes change the selection.
     */
    public ArrayList<ImageItem> getSelectedImages() { return selectedImages; }

    /**
     * Keeps a copy, so later changes to the selection leave the caller's list alone.
     */
    public void setSelectedImages(ArrayList<ImageItem> images) {
        selectedImages = images == null ? new ArrayList<ImageItem>() : new ArrayList<>(images);
    }

    /**
     * Uses ImageItem's equals through contains.
     */
    public boolean isSelect(ImageItem item) { return selectedImages.contains(item); }

    public void clearSelectedImages() { selectedImages.clear(); }

    /**
     * Adds or removes the item and tells every listener; position is the item's place in the
     * list the user tapped.
     */
    public void addSelectedImageItem(int position, ImageItem item, boolean isAdd) {
        if (isAdd) {
            // Adding an item already selected changes nothing, but the listeners are still told.
            if (!selectedImages.contains(item)) selectedImages.add(item);
        } else {
            selectedImages.remove(item);
        }
        if (listeners != null) {
            // The loop runs over a copy, so a listener can remove itself during the callback
            // without a ConcurrentModificationException.
            for (ImagePickerListener l : new ArrayList<>(listeners)) {
                l.onImageSelected(position, item, isAdd);
            }
        }
    }

    public void addOnImageSelectedListener(ImagePickerListener l) {
        if (listeners == null) listeners = new ArrayList<>();
        listeners.add(l);
    }

    public void removeOnImageSelectedListener(ImagePickerListener l) {
        if (listeners != null) listeners.remove(l);
    }

    /**
     * Forgets listeners, folders and the selection; the settings stay.
     */
    public void clear() {
        listeners = null;
        imageFolders = null;
        // A new list rather than clear(), so a list returned earlier by getSelectedImages keeps
        // its items.
        selectedImages = new ArrayList<>();
        currentImageFolderPosition = 0;
    }

    public static File getCropCacheFolder(Context context) {
        // mkdirs runs on every call; an existing folder is fine, and the result is not checked.
        File folder = new File(context.getCacheDir(), "ImagePicker/cropTemp");
        folder.mkdirs();
        return folder;
    }

    /**
     * Opens the camera writing into a new file in DCIM/Camera (the cache without external
     * storage), kept as getTakeImageFile; the result arrives with requestCode in the activity's
     * onActivityResult.
     */
    public void takePicture(Activity activity, int requestCode) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // Falls back to the app cache when external storage is not mounted or the Camera folder
        // neither exists nor can be made.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !(dir.isDirectory() || dir.mkdirs())) {
            dir = activity.getCacheDir();
        }
        takeImageFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, "com.talletor.ipole.FileProvider", takeImageFile);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(takeImageFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Asks the media scanner to list the file in the gallery.
     */
    public static void addToGallery(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        context.sendBroadcast(intent);
    }
}
