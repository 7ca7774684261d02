/*
 * Radio group that, once inflated, gives each child a background by position: a left, middle or
 * right segment drawable, or a standalone button drawable for a single child.
 */
package com.qualenix.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import com.qualenix.photomeasures.lite.R;

public class SegmentedControl extends RadioGroup {
    private void applyBackgrounds() {

        int count = super.getChildCount();
        // With four children, child 0 gets left, 1 and 2 middle, 3 right; with two the middle loop
        // runs zero times; with none nothing changes.
        if (count > 1) {
            View first = super.getChildAt(0);
            first.setBackgroundResource(R.drawable.segment_radio_left);

            for (int i = 1; i < (count - 1); i++) {
                View child = super.getChildAt(i);
                child.setBackgroundResource(R.drawable.segment_radio_middle);
            }

            View last = super.getChildAt(count - 1);
            last.setBackgroundResource(R.drawable.segment_radio_right);
        } else if (count == 1) {
            View child = super.getChildAt(0);
            child.setBackgroundResource(R.drawable.segment_button);
        }

    }

    /**
     * Runs once the XML children exist; children added later in code keep their own backgrounds.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.applyBackgrounds();
    }

    public SegmentedControl(Context context) {
        super(context);
    }

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
