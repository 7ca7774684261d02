package com.qualenix.utils;

import com.qualenix.photomeasures.lite.R;

/**
 * Runs on the UI thread after a failed import: closes the progress dialog, drops the photo the
 * import added and shows the import error alert.
 */
class ImportErrorRunnable implements Runnable {
    final ImportPhotoRunnable parent;
    ImportErrorRunnable(ImportPhotoRunnable parent) {
        this.parent = parent;
    }
    @Override
    public void run() {
        parent.host.dismissProgress();
        parent.activity.cancelImport();
        AppContextHolder.showAlert(parent.host, AppContextHolder.getString(R.string.kErrorImportPhoto),false);
    }
}
