package org.cocos2dx.cpp;

/**
 * Hands named messages with a JSON payload to the native side on the GL thread.
 */
public class SystemHelper {

    public static void dispatchMessage(final String name, final String json) {
        final AppActivity mActivity = AppActivity.getCurrentActivity();
        if (mActivity != null) {
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    SystemHelper.nativeDispatchMessage(name, json);
                }
            });
        }
    }

    public static native void nativeDispatchMessage(String name, String json);
}
