package com.apps.ips.rubricscorer2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.scoring.RubricDataManager;

/**
 * Saves all data to a dated backup file in the app's Backups folder (RubricDataManager
 * exportToFile), which can be sent on through the FileProvider, and restores all data from a
 * backup file the user picks (RubricDataManager importFromFile).
 */
public class SettingsBackup extends SettingsScreen {

    static final int REQUEST_RESTORE_FILE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout cardLayout = buildPage(getString(R.string.data_backup_prefs), getString(R.string.backup_info));
        addRow(cardLayout, getString(R.string.backup_save), getString(R.string.backup_save_summary), v -> saveBackup());
        addRow(cardLayout, getString(R.string.backup_restore), getString(R.string.backup_restore_summary), v -> {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("*/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, REQUEST_RESTORE_FILE);
        });
    }

    /** Writes the backup, then offers to send it on. */
    void saveBackup() {
        File folder = new File(getExternalFilesDir(null), "Backups");
        folder.mkdirs();
        String date = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US).format(new Date());
        File file = new File(folder, "RubricScorerBackup_" + date + ".txt");
        new RubricDataManager().exportToFile(this, file.getPath());
        // exportToFile reports no failure, so the file itself is checked.
        if (!file.exists()) {
            Toast.makeText(this, getString(R.string.backup_failed), Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.backup_saved, file.getName()))
                .setPositiveButton(getString(R.string.backup_share), (dialog, which) -> {
                    Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.backup_share_subject) + " " + date);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType("text/plain");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, getString(R.string.backup_share)));
                })
                .setNegativeButton(getString(R.string.ok), null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_RESTORE_FILE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.backup_restore))
                .setMessage(getString(R.string.backup_restore_warning))
                .setPositiveButton(getString(R.string.backup_restore), (dialog, which) -> {
                    try (InputStream in = getContentResolver().openInputStream(uri)) {
                        new RubricDataManager().importFromFile(this, in);
                        Toast.makeText(this, getString(R.string.backup_restored), Toast.LENGTH_LONG).show();
                    } catch (IOException | RuntimeException e) {
                        // A file that is not a whole backup leaves the data as it was.
                        Toast.makeText(this, getString(R.string.backup_failed), Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }
}
