package com.qualenix.utils;

import android.content.Intent;

import com.qualenix.photomeasures.Editor;

/**
 * Opens the tapped photo in the editor, with its directory and file name under "dA" and "fA" and
 * request code 102, as for an imported photo.
 */
class OpenEntryRunnable implements Runnable {
    final Files files;
    final FSEntry entry;
    OpenEntryRunnable(Files files, FSEntry entry) {
        this.files = files;
        this.entry = entry;
    }
    @Override public void run() {
        Intent intent = new Intent(files.activity, Editor.class);
        // The editor gets the physical names, which locate the files under storage. The shown name
        // is not passed.
        intent.putExtra("dA", entry.getPhysicalDirectory());
        intent.putExtra("fA", entry.getPhysicalName());
        files.activity.launchActivity(intent, 102);
    }
}
