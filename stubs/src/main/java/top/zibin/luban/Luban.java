// Stand-in for the Luban image compression library (top.zibin.luban), which no registry serves: re-encodes images smaller with BitmapFactory / Bitmap.compress.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Luban.with(context).load(paths).get() compresses each image and returns the files in the order of
 * the paths. An image is scaled down until its longer side is at most {@link #MAX_SIDE} pixels and
 * written as JPEG at quality {@link #QUALITY} into the app's cache dir. A file of at most
 * {@link #IGNORE_BELOW_KB} KB, or one whose re-encoded form would not be smaller, comes back as it is.
 * A missing or unreadable image throws IOException.
 */
public final class Luban {
    static final int MAX_SIDE = 1280;
    static final int QUALITY = 75;
    static final int IGNORE_BELOW_KB = 100;
    static final String CACHE_DIR = "luban_disk_cache";

    private Luban() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private final List<String> paths = new ArrayList<>();

        Builder(Context context) {
            this.context = context;
        }

        public Builder load(List<String> list) {
            paths.addAll(list);
            return this;
        }

        /** Compresses every loaded image on the calling thread. */
        public List<File> get() throws IOException {
            File dir = new File(context.getCacheDir(), CACHE_DIR);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            List<File> files = new ArrayList<>();
            for (int i = 0; i < paths.size(); i++) {
                files.add(compress(new File(paths.get(i)), new File(dir, System.currentTimeMillis() + "_" + i + ".jpg")));
            }
            return files;
        }
    }

    static File compress(File source, File target) throws IOException {
        if (!source.isFile()) throw new IOException("no such image: " + source);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("not an image: " + source);
        if (source.length() <= IGNORE_BELOW_KB * 1024L) return source;

        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (longer / (options.inSampleSize * 2) >= MAX_SIDE) options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
        if (bitmap == null) throw new IOException("cannot decode: " + source);

        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > MAX_SIDE) {
            float scale = (float) MAX_SIDE / side;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            if (scaled != bitmap) bitmap.recycle();
            bitmap = scaled;
        }
        try (OutputStream out = new FileOutputStream(target)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) throw new IOException("cannot encode: " + source);
        } finally {
            bitmap.recycle();
        }
        if (target.length() >= source.length()) {
            target.delete();
            return source;
        }
        return target;
    }
}
