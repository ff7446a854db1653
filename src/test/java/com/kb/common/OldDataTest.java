/*
 * Checks the move of old data at start-up: with storage permission granted before the activity
 * starts, files and folders under the old external folder go into the files folder, while Caches
 * stays behind and is not copied. beforeStart lays out one top-level file, one nested file and one
 * cache file; the test then checks both folders after setup.
 */
package com.kb.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** With storage permission held, the old external folder moves into the files folder. */
public class OldDataTest extends ShellTestCase {

    /**
     * The old external data folder, kept so the test can check what is left in it after the move.
     */
    private File oldDir;

    @Override
    protected void beforeStart() throws Exception {
        // Granted in beforeStart because the move happens while the activity starts; granting
        // later would come too late.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        oldDir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.kb.mob");
        new File(oldDir, "profiles").mkdirs();
        new File(oldDir, "Caches").mkdirs();
        Files.write(new File(oldDir, "save.dat").toPath(), "saved game".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(oldDir, "profiles/me.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(oldDir, "Caches/tmp.bin").toPath(), new byte[]{1});
    }

    @Test
    public void theOldFilesMoveAndTheCachesStay() throws Exception {
        File files = app.getFilesDir();
        assertEquals("saved game", new String(Files.readAllBytes(new File(files, "save.dat").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(files, "profiles/me.json").exists());
        assertFalse(new File(files, "Caches").exists());
        assertFalse(new File(oldDir, "save.dat").exists());
        assertFalse(new File(oldDir, "profiles").exists());
        assertTrue(new File(oldDir, "Caches/tmp.bin").exists());
    }
}
