/*
 * Imports one photo from a Uri off the UI thread: reads EXIF when possible, processes the image,
 * saves its info and bitmap under the activity's encoded file name and directory, then posts to
 * host's UI thread. Success posts RefreshThenLaunchRunnable, which refreshes the list and opens
 * the editor; any exception posts ImportErrorRunnable, which calls cancelImport and shows an
 * alert. activity does the work and host receives the UI posts.
 */
package com.qualenix.utils;

import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

/** Imports a photo in the background, then opens it in the editor or reports the failure. */
class ImportPhotoRunnable implements Runnable {
    final FileBrowserActivity activity;
    final Uri imageUri;
    final FileBrowserActivity host;

    ImportPhotoRunnable(FileBrowserActivity activity, Uri imageUri, FileBrowserActivity host) {
        this.activity = activity;
        this.imageUri = imageUri;
        this.host = host;
    }

    @Override
    public void run() {

        boolean error = false;

        try {
            ExifInterface ei = null;
            InputStream in = null;
            // EXIF data is optional: a read failure is reported and the import goes on without it
            try {
                // From API 26 the EXIF reader takes a stream from the content resolver; earlier it
                // gets the Uri's path as a file path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    in = activity.getContentResolver().openInputStream(imageUri);
                    ei = new ExifInterface(in);
                } else {
                    String image = imageUri.getPath();
                    ei = new ExifInterface(image);
                }
            } catch (IOException e) {
                ErrorReporter.report(e);
            } finally {
                // If close throws, the outer catch treats it as a failed import.
                if (in != null) {
                    in.close();
                }
            }

            activity.beginImport();

            ImageProcessor.ProcessedImage processed = ImageProcessor
                    .process(imageUri,
                            ei,
                            activity.fileNameEncoder.encode(),
                            activity.directoryEncoder.encode());

            ImageData imageData = new ImageData();
            imageData.values = processed.imageData;


            ImageProcessor.saveImageInfo(imageData,
                    activity.fileNameEncoder.encode(),
                    activity.directoryEncoder.encode());
            ImageProcessor.saveImage(processed.bitmap,
                    processed.imageData,
                    activity.fileNameEncoder.encode(),
                    activity.directoryEncoder.encode());

            ImageProcessor.finish(processed.bitmap, null);
            host.runOnUiThread(new RefreshThenLaunchRunnable(this));
        }
        catch (Exception e) {
            // Any exception from beginImport onward, or from closing the stream, lands here and
            // switches to the error path.
            error = true;
        }

        if (error) {
            host.runOnUiThread(new ImportErrorRunnable(this));
        }

    }
}
