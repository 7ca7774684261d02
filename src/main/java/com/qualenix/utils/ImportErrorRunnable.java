package com.qualenix.utils;

import com.qualenix.photomeasures.lite.R;

/**
 * Runs on the UI thread after a failed import: closes the progress dialog and shows the import
 * error alert.
 */
class ImportErrorRunnable implements Runnable {
    final ImportPhotoRunnable parent;
    ImportErrorRunnable(ImportPhotoRunnable parent) {
        this.parent = parent;
    }
    @Override
    public void run() {
        parent.host.dismissProgress();
        AppContextHolder.showAlert(parent.host, AppContextHolder.getString(R.string.kErrorImportPhoto),false);
    }
}
