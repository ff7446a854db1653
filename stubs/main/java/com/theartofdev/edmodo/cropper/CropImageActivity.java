/*
 * Unlike the library's screen, which shows a crop frame the user can move and resize, this shows
 * no frame: the cut is fixed at the centre as soon as the picture is read, so the user only
 * chooses which picture to use.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * REPLACEMENT for the image cropper library's screen, which no registry serves: reads the source
 * picture (or lets the user pick one first), cuts its centred rectangle of the asked aspect ratio,
 * scales it down to fit the requested size, writes it in the asked format to the app's cache and
 * finishes with its Uri. A failure finishes with CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the error.
 */
public class CropImageActivity extends Activity {

    private static final int PICK_IMAGE_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source != null) {
            crop(source);
        } else if (savedInstanceState == null) {
            // The library's picker is a chooser that also offers the camera; here only a content
            // picker for images opens.
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, PICK_IMAGE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_IMAGE_REQUEST_CODE)
            return;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            crop(data.getData());
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void crop(Uri source) {
        Intent result = new Intent();
        try {
            Bitmap picture;
            InputStream in = getContentResolver().openInputStream(source);
            try {
                picture = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (picture == null)
                throw new IOException("Not an image: " + source);

            Intent options = getIntent();
            int aspectX = options.getIntExtra(CropImage.EXTRA_ASPECT_X, picture.getWidth());
            int aspectY = options.getIntExtra(CropImage.EXTRA_ASPECT_Y, picture.getHeight());
            int width = picture.getWidth();
            int height = picture.getHeight();
            // The largest rectangle of the asked ratio, centred
            if ((long) width * aspectY > (long) height * aspectX)
                width = (int) ((long) height * aspectX / aspectY);
            else
                height = (int) ((long) width * aspectY / aspectX);
            Bitmap cut = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2,
                    (picture.getHeight() - height) / 2, width, height);

            int reqWidth = options.getIntExtra(CropImage.EXTRA_WIDTH, 0);
            int reqHeight = options.getIntExtra(CropImage.EXTRA_HEIGHT, 0);
            if (reqWidth > 0 && reqHeight > 0 && (width > reqWidth || height > reqHeight)) {
                float scale = Math.min((float) reqWidth / width, (float) reqHeight / height);
                cut = Bitmap.createScaledBitmap(cut, Math.max(1, Math.round(width * scale)),
                        Math.max(1, Math.round(height * scale)), true);
            }

            String formatName = options.getStringExtra(CropImage.EXTRA_FORMAT);
            Bitmap.CompressFormat format = formatName == null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(formatName);
            File out = new File(getCacheDir(), "cropped." + format.name().toLowerCase());
            OutputStream stream = new FileOutputStream(out);
            try {
                cut.compress(format, 90, stream);
            } finally {
                stream.close();
            }
            result.setData(Uri.fromFile(out));
            setResult(RESULT_OK, result);
        } catch (IOException | RuntimeException e) {
            result.putExtra(CropImage.EXTRA_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }
}
