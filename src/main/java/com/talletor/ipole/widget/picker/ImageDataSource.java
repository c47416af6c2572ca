/*
 * Runs one media store query in the constructor, on the calling thread, for each image's path and
 * display name, newest first. Each row with a path goes into the "all" folder and into one folder
 * per parent directory. The LinkedHashMap keeps directories in the order their newest image
 * appears. The result is always posted to the main looper, so the listener runs there after the
 * constructor returns, and it gets an empty list when the cursor is null or no row has a path.
 */
package com.talletor.ipole.widget.picker;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import com.talletor.ipole.R;
import com.talletor.ipole.widget.picker.bean.ImageFolder;
import com.talletor.ipole.widget.picker.bean.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the media store's images, newest first, grouped by directory behind an "all images"
 * folder, and hands the folders to the listener on the main thread. A non-null path keeps only
 * the images under it.
 */
public class ImageDataSource {

    public interface OnImagesLoadedListener {
        void onImagesLoaded(List<ImageFolder> imageFolders);
    }

    public ImageDataSource(FragmentActivity activity, String path, final OnImagesLoadedListener listener) {
        final ArrayList<ImageFolder> folders = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
        // path is matched as a substring anywhere in DATA, because of the % on both sides, not
        // only as a prefix.
        String selection = path == null ? null : MediaStore.Images.Media.DATA + " like ?";
        String[] args = path == null ? null : new String[]{"%" + path + "%"};
        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, args, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            ImageFolder all = new ImageFolder();
            all.name = activity.getString(R.string.ip_all_images);
            all.path = "/";
            Map<String, ImageFolder> byDir = new LinkedHashMap<>();
            while (cursor.moveToNext()) {
                ImageItem item = new ImageItem();
                item.path = cursor.getString(0);
                item.name = cursor.getString(1);
                // Rows without a path are skipped before they reach any folder.
                if (item.path == null) continue;
                all.images.add(item);
                File dir = new File(item.path).getParentFile();
                // A file with no parent directory is grouped under "/".
                String dirPath = dir == null ? "/" : dir.getAbsolutePath();
                ImageFolder folder = byDir.get(dirPath);
                if (folder == null) {
                    folder = new ImageFolder();
                    folder.path = dirPath;
                    folder.name = dir == null ? "/" : dir.getName();
                    byDir.put(dirPath, folder);
                }
                folder.images.add(item);
            }
            cursor.close();
            // The "all" folder comes first, followed by the directory folders, and only when at
            // least one image was found.
            if (!all.images.isEmpty()) {
                folders.add(all);
                folders.addAll(byDir.values());
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onImagesLoaded(folders);
            }
        });
    }
}
