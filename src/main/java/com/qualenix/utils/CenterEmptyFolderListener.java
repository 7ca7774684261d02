/*
 * Positions the empty-folder view after the watched view is laid out: its left margin becomes half
 * the watched view's width plus 10 dp, e.g. 300 + 20 = 320 px for a 600 px view if 10 dp is 20 px.
 */
package com.qualenix.utils;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.qualenix.photomeasures.lite.R;

class CenterEmptyFolderListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final FileBrowserActivity activity;
    final View view;
    CenterEmptyFolderListener(FileBrowserActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }
    @Override
    public void onGlobalLayout() {
        // Removed first so the margin is set only on the first layout pass.
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

        int halfx = (view.getWidth() / 2);

        View emptyFolder = activity.findViewById(R.id.empty_folder);
        if (emptyFolder != null)
        {
            //yes this set the left margin
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)emptyFolder.getLayoutParams();
            params.leftMargin = halfx + AppContextHolder.dpToPx(10);
            emptyFolder.setLayoutParams(params);
        }

    }
}
