/*
 * Registers the shared preferences file named by MyApplication.PREFS_NAME with Android backup
 * under the helper key prefs, so those settings are backed up and restored.
 */
package com.garmetec.garmetec;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class MyBackupAgent extends BackupAgentHelper {
    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper sharedPrefs = new SharedPreferencesBackupHelper(this, MyApplication.PREFS_NAME);

        addHelper("prefs", sharedPrefs);
    }
}
