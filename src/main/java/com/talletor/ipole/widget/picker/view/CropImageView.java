/*
 * Draws one bitmap scaled to cover a centred focus frame, dims what lies outside the frame,
 * outlines it, and lets a drag move the image without uncovering the frame. setFocus,
 * setImageBitmap and size changes all rerun layoutImage, which resets the scale and offset, so any
 * drag is lost. frame, scale, dx and dy form one mapping shared by drawing, touch and saving:
 * bitmap pixel x appears at dx + x * scale in the view. Saving inverts that mapping to choose the
 * source rectangle. decode is a static helper that loads a file sized and rotated for this view.
 */
package com.talletor.ipole.widget.picker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows an image under a focus frame (rectangle or circle) of the focus width:height ratio. The
 * image covers the frame and can be dragged; saveBitmapToFile writes what the frame holds.
 */
public class CropImageView extends View {

    public enum Style {
        RECTANGLE, CIRCLE
    }

    private Bitmap bitmap;
    private Style style = Style.RECTANGLE;
    /**
     * Ratio terms only; setFocus keeps them at least 1, so the layout divisions never divide by
     * zero.
     */
    private int focusWidth = 1;
    private int focusHeight = 1;
    private final RectF frame = new RectF();
    /**
     * scale maps bitmap pixels to view pixels, and dx, dy are where the bitmap's top-left corner
     * is drawn. lastX, lastY hold the previous touch point for drags.
     */
    private float scale = 1, dx, dy, lastX, lastY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFocus(Style style, int focusWidth, int focusHeight) {
        this.style = style;
        this.focusWidth = Math.max(1, focusWidth);
        this.focusHeight = Math.max(1, focusHeight);
        layoutImage();
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        layoutImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        layoutImage();
    }

    /**
     * The frame takes 90% of the view along its tighter side; the image is centred at the
     * smallest scale that still covers it.
     */
    private void layoutImage() {
        // Waits for both an image and a measured size; onSizeChanged calls it again once the view
        // is laid out.
        if (bitmap == null || getWidth() == 0) return;
        // In a 1000x1600 view with a 4:3 focus: min(900, 1440*4/3=1920) gives fw 900, so fh is
        // 675.
        float fw = Math.min(getWidth() * 0.9f, getHeight() * 0.9f * focusWidth / focusHeight);
        float fh = fw * focusHeight / focusWidth;
        frame.set((getWidth() - fw) / 2, (getHeight() - fh) / 2, (getWidth() + fw) / 2, (getHeight() + fh) / 2);
        // The larger ratio makes both sides cover the frame. A 2000x1000 bitmap in a 900x675 frame
        // gets max(0.45, 0.675), so it is drawn 1350x675 and the extra width spills past the
        // frame's sides.
        scale = Math.max(fw / bitmap.getWidth(), fh / bitmap.getHeight());
        dx = frame.centerX() - bitmap.getWidth() * scale / 2;
        dy = frame.centerY() - bitmap.getHeight() * scale / 2;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        // Scaling is done by the destination rectangle, not by a matrix.
        canvas.drawBitmap(bitmap, null, new RectF(dx, dy, dx + bitmap.getWidth() * scale, dy + bitmap.getHeight() * scale), paint);
        Path outside = new Path();
        // Inverse fill paints everything outside the frame shape.
        outside.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        if (style == Style.CIRCLE) {
            outside.addOval(frame, Path.Direction.CW);
        } else {
            outside.addRect(frame, Path.Direction.CW);
        }
        Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
        dim.setColor(0x99000000);
        canvas.drawPath(outside, dim);
        dim.setColor(Color.WHITE);
        dim.setStyle(Paint.Style.STROKE);
        // Switched back to normal fill so the white stroke outlines just the frame.
        outside.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawPath(outside, dim);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
            // Clamped to [frame.right - w, frame.left], so no gap opens inside the frame. With w
            // 1350 and a frame from 50 to 950, dx stays in [-400, 50]; dy is bounded the same way.
            dx = Math.min(frame.left, Math.max(frame.right - w, dx + event.getX() - lastX));
            dy = Math.min(frame.top, Math.max(frame.bottom - h, dy + event.getY() - lastY));
            invalidate();
        }
        // Updated on every event, DOWN included, so the first MOVE measures from the touch-down
        // point.
        lastX = event.getX();
        lastY = event.getY();
        // Returning true keeps the MOVE events of the gesture coming to this view.
        return true;
    }

    /**
     * Writes the framed part at outX x outY into a new file in folder: PNG outside a circle
     * left transparent for CIRCLE, JPEG for RECTANGLE. Returns null without an image or on a
     * write error. Before layout, the centred part of the image is taken.
     */
    public File saveBitmapToFile(File folder, int outX, int outY) {
        if (bitmap == null) return null;
        Rect src;
        if (frame.isEmpty()) {
            // Largest centred rectangle of the focus ratio: a 2000x1000 bitmap with a 1:1 focus
            // gives s 1000, a 1000x1000 rectangle starting at x 500.
            float s = Math.min((float) bitmap.getWidth() / focusWidth, (float) bitmap.getHeight() / focusHeight);
            int w = Math.round(focusWidth * s), h = Math.round(focusHeight * s);
            src = new Rect((bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, (bitmap.getWidth() + w) / 2, (bitmap.getHeight() + h) / 2);
        } else {
            // Inverts the draw mapping: view x = dx + bitmapX * scale, so bitmapX = (x - dx) /
            // scale.
            src = new Rect(Math.round((frame.left - dx) / scale), Math.round((frame.top - dy) / scale),
                    Math.round((frame.right - dx) / scale), Math.round((frame.bottom - dy) / scale));
        }
        // Exactly outX by outY; the source is stretched per axis if their ratio differs from the
        // focus ratio.
        Bitmap out = Bitmap.createBitmap(outX, outY, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        boolean circle = style == Style.CIRCLE;
        if (circle) {
            Path clip = new Path();
            clip.addOval(new RectF(0, 0, outX, outY), Path.Direction.CW);
            canvas.clipPath(clip);
        }
        canvas.drawBitmap(bitmap, src, new RectF(0, 0, outX, outY), paint);
        File file = new File(folder, "IMG_" + System.currentTimeMillis() + (circle ? ".png" : ".jpg"));
        try (FileOutputStream os = new FileOutputStream(file)) {
            out.compress(circle ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, os);
            return file;
        } catch (IOException e) {
            return null;
        } finally {
            // The output bitmap is recycled on both the success and the error path; the view's own
            // bitmap is kept.
            out.recycle();
        }
    }

    /**
     * Decodes the file at most maxSize on its longer side (in powers of two) and turned upright
     * by its EXIF orientation; null when it can't be read.
     */
    public static Bitmap decode(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles until the longer side fits: 5000 px with maxSize 2048 tries 1 and 2, then stops
        // at 4, since 5000/4 is 1250.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return null;
        int degrees = 0;
        try {
            // A missing tag or an IOException leaves 0 degrees; orientations other than the three
            // rotations are treated as 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (IOException ignored) {
        }
        if (degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
