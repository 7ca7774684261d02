/*
 * ScrollView subclass that adds nothing beyond the two constructors; the (Context, AttributeSet)
 * one lets it be declared in XML layouts.
 */
package com.qualenix.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewTwoFingers extends ScrollView {
    public ScrollViewTwoFingers(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ScrollViewTwoFingers(Context context) {
        super(context);
    }
}
