package com.kb.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes, measures and uploads the core's images, and cuts the avatar pictures it posts.
 */
public class PngManager {
    private static final String TAG = "PngManager";

    /**
     * The single instance the core calls into.
     */
    public static PngManager Instance = new PngManager();

    /**
     * Decodes an image from the app's assets, or returns null. The core's flag asks for nothing
     * that decoding needs, so it is not read.
     */
    public Bitmap open(String imgPath, int flag) {
        try {
            InputStream stream = Utils.context.getAssets().open(imgPath);
            try {
                // decodeStream returns null for data it cannot decode. That gives null too,
                // without the log line.
                return BitmapFactory.decodeStream(stream);
            } finally {
                // The stream is closed even when decoding throws.
                stream.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Image " + imgPath + " not found");
            return null;
        }
    }

    public Bitmap openExternal(String imgPath) {
        // Null when the file is missing or cannot be decoded; nothing is logged.
        return BitmapFactory.decodeFile(imgPath);
    }

    public int getWidth(Bitmap obj) {
        return obj.getWidth();
    }

    public int getHeight(Bitmap obj) {
        return obj.getHeight();
    }

    /**
     * The pixel format as Bitmap.Config's ordinal (ALPHA_8 0, RGB_565 1, ARGB_4444 2, ARGB_8888
     * 3, ...), or -1 when the bitmap has none.
     */
    public int getConfig(Bitmap obj) {
        Bitmap.Config config = obj.getConfig();
        // The core reads this number by Bitmap.Config's declaration order, so reordering that enum
        // changes the meaning.
        return config == null ? -1 : config.ordinal();
    }

    /**
     * Uploads into the texture the core has bound; runs on the GL thread, where the core calls it.
     */
    public void loadTexture(Bitmap obj) {
        // Level 0 and border 0; the internal format and type follow the bitmap's own config.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, obj, 0);
    }

    public void close(Bitmap obj) {
        // A recycled bitmap must not be drawn, measured or uploaded again.
        obj.recycle();
    }

    public void removeDirectory(String directory) {
        delete(new File(directory));
    }

    /**
     * Depth first, because a directory can be deleted only once it is empty. listFiles gives null
     * for a plain file, and failed deletes are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        file.delete();
    }

    /**
     * The crop rectangle of the image file, scaled to dstWidth x dstHeight, as JPEG bytes; null when
     * the file cannot be decoded.
     */
    public byte[] getScaledAndCroppedImage(String imgName, int dstWidth, int dstHeight, int cropX, int cropY, int cropWidth, int cropHeight) {
        Bitmap source = BitmapFactory.decodeFile(imgName);
        if (source == null) {
            Log.e(TAG, "Image " + imgName + " not found");
            return null;
        }
        // The crop rectangle must lie inside the source, or createBitmap throws
        // IllegalArgumentException.
        Bitmap cropped = Bitmap.createBitmap(source, cropX, cropY, cropWidth, cropHeight);
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, dstWidth, dstHeight, true);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 90. JPEG has no alpha, so transparent pixels do not survive. For example, a
        // 400x400 crop scaled to 100x100 comes out as 100x100 JPEG bytes.
        scaled.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return stream.toByteArray();
    }
}
