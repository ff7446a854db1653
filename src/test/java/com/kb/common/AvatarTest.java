/*
 * Takes an avatar through NativeManager.showImageLibrary. A dialog offers the camera or the
 * gallery, the chosen picture goes to CropImageActivity, and the cropped result reaches the engine
 * as JPEG bytes in SetImageDataToProfile. Native graphics mode makes bitmaps really decode and
 * hold pixels. The MediaStore shadow reads bitmaps from the content resolver's streams, so the
 * cropper sees the actual picture. The first two tests grant permissions up front; the last one
 * walks through the explanation, the request and a cancelled pick.
 */
package com.kb.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.kb.mob.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** The avatar, from the camera or the gallery, cropped square to 512. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AvatarTest.ShadowImagesMedia.class)
public class AvatarTest extends ShellTestCase {

    /** The host's MediaStore gives a made-up bitmap; Android decodes the entry's stream. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowImagesMedia {
        /**
         * Decoding whatever stream the resolver opens serves both a picked file URI and a stream
         * registered for a MediaStore entry.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** A 1200 x 800 picture: red in its centred square, blue at the sides. */
    private static byte[] picture() {
        // Columns 200 to 999 turn red: an 800-wide block with (1200 - 800) / 2 = 200 blue columns
        // on each side, so the red part is the centred 800 x 800 square.
        Bitmap picture = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        for (int x = 200; x < 1000; x++)
            for (int y = 0; y < 800; y++)
                picture.setPixel(x, y, Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the pure red and blue reach the cropper unchanged.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private AlertDialog choices() {
        NativeManager.Instance.showImageLibrary();
        idleMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 must be the camera and item 1 the gallery, because pick chooses by these
        // positions.
        assertEquals(app.getString(R.string.take_photo), shadowOf(dialog).getItems()[0].toString());
        assertEquals(app.getString(R.string.choose_photo), shadowOf(dialog).getItems()[1].toString());
        return dialog;
    }

    private ShadowActivity.IntentForResult pick(AlertDialog dialog, int which) {
        shadowOf(dialog).clickOnItem(which);
        idleMain();
        // Clicking an item starts the chosen screen for a result, and that screen is taken off the
        // queue here.
        return shadowOf(app).getNextStartedActivityForResult();
    }

    /** Runs the cropper on what the game asked for and hands its result back. */
    private void crop() {
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        // The game must start the cropper with CropImage's request code. The same intent is then
        // run as a real CropImageActivity, and its result is handed back to the game.
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, request.requestCode);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, request.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(app).receiveResult(request.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    @Test
    public void aGalleryPictureIsCroppedSquareTo512AndSentAsJpeg() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ShadowActivity.IntentForResult gallery = pick(choices(), 1);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());

        File supplied = new File(app.getCacheDir(), "supplied.png");
        try (FileOutputStream out = new FileOutputStream(supplied)) {
            out.write(picture());
        }
        // The gallery's answer points at the PNG written into the cache directory.
        shadowOf(app).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(supplied)));
        crop();

        byte[] jpeg = (byte[]) await("SetImageDataToProfile").args[0];
        Bitmap avatar = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(512, avatar.getWidth());
        assertEquals(512, avatar.getHeight());
        // The corners and the centre must all be red. That holds only if the 1200 x 800 picture
        // was cut to its centred 800 x 800 square before scaling to 512; a crop that reached the
        // blue sides would show blue at 2,2 or 509,509.
        for (int[] point : new int[][]{{2, 2}, {509, 509}, {256, 256}}) {
            int pixel = avatar.getPixel(point[0], point[1]);
            assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60);
        }
    }

    @Test
    public void aPhotoIsTakenIntoANewMediaStoreEntryWhichIsCropped() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ShadowActivity.IntentForResult camera = pick(choices(), 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera intent names the MediaStore entry the photo should go to. Registering the
        // picture under that URI gives the entry its contents.
        Uri entry = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(app.getContentResolver()).registerInputStream(entry, new ByteArrayInputStream(picture()));

        // A camera result carries no data, so the game must crop the entry it created; the cropper
        // request's source extra confirms this.
        shadowOf(app).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // peek leaves the request queued, so crop can still take it.
        ShadowActivity.IntentForResult request = shadowOf(app).peekNextStartedActivityForResult();
        assertEquals(entry, request.intent.getParcelableExtra("source"));
        crop();
        await("SetImageDataToProfile");
    }

    @Test
    public void missingPermissionsAreAskedFirstAndACancelledPickSendsNothing() throws Exception {
        NativeManager.Instance.showImageLibrary();
        idleMain();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        // Without permissions, the first dialog is an explanation. Accepting it requests both
        // permissions at once.
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMain();
        assertEquals(2, shadowOf(app).getLastRequestedPermission().requestedPermissions.length);
        // The permission request shows up as a screen started for a result with request code 100.
        assertEquals(100, shadowOf(app).getNextStartedActivityForResult().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Both results are 0, PackageManager.PERMISSION_GRANTED, so the game goes on to the choice
        // dialog.
        app.onRequestPermissionsResult(100, PERMISSIONS, new int[]{0, 0});
        idleMain();
        ShadowActivity.IntentForResult gallery = pick(ShadowAlertDialog.getLatestAlertDialog(), 1);

        shadowOf(app).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        idleMain();
        // A cancelled gallery pick starts no cropper and sends no image.
        assertNull(shadowOf(app).getNextStartedActivityForResult());
        assertEquals(0, count("SetImageDataToProfile"));
    }
}
