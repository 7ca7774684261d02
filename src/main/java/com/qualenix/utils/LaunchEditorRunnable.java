/*
 * Opens the Editor activity on the just-imported photo through the activity's launchActivity with
 * request code 102.
 */
package com.qualenix.utils;

import android.content.Intent;
import android.os.Bundle;

import com.qualenix.photomeasures.Editor;

class LaunchEditorRunnable implements Runnable {
    final RefreshThenLaunchRunnable owner;
    LaunchEditorRunnable(RefreshThenLaunchRunnable owner) {
        this.owner = owner;
    }
    @Override public void run() {
        Intent intent = new Intent(owner.parent.host, Editor.class);
        Bundle bundle = new Bundle();
        // The encoders run again here, so dA and fA match the saved photo only while they return
        // what the import used.
        bundle.putString("dA", owner.parent.activity.directoryEncoder.encode());
        bundle.putString("fA", owner.parent.activity.fileNameEncoder.encode());
        intent.putExtras(bundle);
        owner.parent.activity.launchActivity(intent, 102);
    }
}
