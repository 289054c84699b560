/*
 * Passes a debug message and its tag straight to Android's Log.d.
 */
package com.brivilio.SchoolFantasy;

import android.util.Log;

public class LeLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
