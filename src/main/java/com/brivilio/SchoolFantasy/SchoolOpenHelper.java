package com.brivilio.SchoolFantasy;

import org.cocos2dx.cpp.AppActivity;

/**
 * Hands login and payment results of the third-party platforms to the native side on the GL thread.
 */
public class SchoolOpenHelper {

    public static void loginCallback(final int code, final String platform, final String msg) {
        final AppActivity mActivity = AppActivity.getCurrentActivity();
        if (mActivity != null) {
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    SchoolOpenHelper.nativeLoginCallback(code, platform, msg);
                }
            });
        }
    }

    public static native void nativeLoginCallback(int code, String platform, String msg);
}
