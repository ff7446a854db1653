package com.kb.common;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backs up the auth_prefs SharedPreferences file under the key mobprefs. Renaming either value
 * breaks restore of existing backups.
 */
public class PreferencesBackuper extends BackupAgentHelper {
    // A key to uniquely identify the set of backup data
    static final String PREFS_BACKUP_KEY = "mobprefs";
    // Allocate a helper and add it to the backup agent
    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper helper =
                new SharedPreferencesBackupHelper(this, Utils.PREFS_KEY_AUTH);
        addHelper(PREFS_BACKUP_KEY, helper);
    }
}
