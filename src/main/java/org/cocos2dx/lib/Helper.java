/*
 * Reports the device display's width and height in pixels, read from the context's display metrics
 * and returned as floats.
 */
package org.cocos2dx.lib;

import android.content.Context;

/**
 * Display sizes of the device.
 */
public class Helper {

    public static float getWidthInPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float getHeightInPx(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
