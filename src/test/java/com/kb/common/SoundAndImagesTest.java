/*
 * Drives NativeManager's sound, vibration and image calls under Robolectric, using the app and
 * activity controller inherited from ShellTestCase. A SoundPool shadow is installed for the whole
 * class so that samples loaded from assets can be found again by a key built from their byte
 * length. One test follows a short sample and a looping music track through load, play, pause,
 * resume and stop, then checks one vibration. The other decodes an asset image and a PNG written
 * to app storage, cuts a JPEG thumbnail from the PNG and removes the folder holding it.
 */
package com.kb.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;

/** Sound, images. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SoundAndImagesTest.ShadowAssetSoundPool.class)
public class SoundAndImagesTest extends ShellTestCase {

    /** The host's SoundPool loads only by path: a sample from the assets is known by its length. */
    @Implements(SoundPool.class)
    public static class ShadowAssetSoundPool extends ShadowSoundPool {
        /**
         * Replaces the descriptor-based load so that an asset sample goes through the shadow's
         * path-based load and its playbacks are recorded.
         */
        @Implementation
        protected int _load(FileDescriptor fd, long offset, long length, int priority) {
            return load("asset of " + length + " bytes", priority);
        }
    }

    @Test
    public void soundsLoadPlayStopAndPauseWithTheApp() throws Exception {
        // Gives every music source a 60000 ms duration and no preparation delay, so the
        // MediaPlayer shadow has media info for whatever path the manager opens.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Read from the asset's descriptor so it matches the length the shadow receives in _load.
        long clickLength = app.getAssets().openFd("sounds/click.wav").getLength();
        int click = NativeManager.Instance.loadSound("sounds/click.wav", false);
        int music = NativeManager.Instance.loadSound("music/theme.wav", true);
        assertTrue(click > 0);
        assertTrue(music < 0);
        assertEquals(0, NativeManager.Instance.loadSound("sounds/missing.wav", false));

        NativeManager.Instance.play(click, 0.5f, 0.25f, true);
        // Takes the first playback recorded under the asset's key, which is the play call just
        // made.
        ShadowSoundPool.Playback played = shadowOf(SoundManager.Instance.mSoundPool).getPathPlaybacks("asset of " + clickLength + " bytes").get(0);
        assertEquals(0.5f, played.leftVolume, 0);
        assertEquals(0.25f, played.rightVolume, 0);
        // A looping play reaches SoundPool as loop -1, which repeats without end.
        assertEquals(-1, played.loop);

        NativeManager.Instance.play(music, 1, 1, true);
        // Music players are kept under their negative id.
        MediaPlayer player = SoundManager.Instance.mMusic.get(music);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        controller.pause();
        assertFalse(player.isPlaying());
        controller.resume();
        assertTrue(player.isPlaying());
        // After an explicit stop, a pause and resume of the activity must leave the track silent,
        // so resuming restarts only music that was playing.
        NativeManager.Instance.stopSound(music);
        assertFalse(player.isPlaying());
        controller.pause();
        controller.resume();
        assertFalse(player.isPlaying());

        NativeManager.Instance.vibrate();
        // A single vibration lasts 100 ms.
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void imagesAreDecodedMeasuredUploadedFreedCutAndRemoved() throws Exception {
        Bitmap board = NativeManager.Instance.open("images/board.png", 0);
        assertEquals(40, NativeManager.Instance.getWidth(board));
        assertEquals(20, NativeManager.Instance.getHeight(board));
        // The config comes back as the ordinal of Bitmap.Config.
        assertEquals(Bitmap.Config.ARGB_8888.ordinal(), NativeManager.Instance.getConfig(board));
        assertNull(NativeManager.Instance.open("images/missing.png", 0));
        NativeManager.Instance.loadTexture(board);
        NativeManager.Instance.close(board);
        // Closing recycles the bitmap even after it has been uploaded as a texture.
        assertTrue(board.isRecycled());

        File folder = new File(app.getFilesDir(), "avatars/old");
        folder.mkdirs();
        File picture = new File(folder, "picture.png");
        // Left half red, right half (x 50 to 99) blue; PNG at quality 100 keeps these colours
        // exact on disk.
        Bitmap source = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        for (int x = 50; x < 100; x++)
            for (int y = 0; y < 50; y++)
                source.setPixel(x, y, Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap external = NativeManager.Instance.openExternal(picture.getPath());
        assertEquals(100, NativeManager.Instance.getWidth(external));

        // The blue half only, made 10 x 10
        byte[] jpeg = NativeManager.Instance.getScaledAndCroppedImage(picture.getPath(), 10, 10, 50, 0, 50, 50);
        // FF D8 is JPEG's start-of-image marker, so the bytes are JPEG even though the source is
        // PNG.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, new byte[]{jpeg[0], jpeg[1]});
        Bitmap cut = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(10, cut.getWidth());
        assertEquals(10, cut.getHeight());
        // JPEG is lossy, so the centre pixel is checked against thresholds; a crop of the red half
        // would fail because its red would be above 200.
        int pixel = cut.getPixel(5, 5);
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60);

        NativeManager.Instance.removeDirectory(new File(app.getFilesDir(), "avatars").getPath());
        assertFalse(new File(app.getFilesDir(), "avatars").exists());
    }
}
