/*
 * Passes payment requests from native code to the imported payment utility on the UI thread, and
 * sends results back to native code on the GL thread through nativeExecuteCallback, keyed by the
 * callback id cbid. Both paths do nothing when there is no current activity.
 */
package org.cocos2dx.cpp;

import com.brivilio.SchoolFantasy.XiaoMiUtils;

public class MipayHelper {
    public static final long APP_ID = 0L;
    private static final String TAG = "cocos2d-MipayHelper";

    public static native void nativeExecuteCallback(int cbid, int error_code, String msg);

    /**
     * With no current activity the result is dropped, so the native callback for cbid never runs.
     */
    public static void triggerCallback(final int cbid, final int error_code, final String msg){
        AppActivity activity = AppActivity.getCurrentActivity();
        if(activity!=null){
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    nativeExecuteCallback(cbid,error_code,msg);
                }
            };
            activity.runOnGLThread(run);
        }
    }


    public static void realPay(final String msg){
        XiaoMiUtils.miPay(msg);
    }

    public static void pay(final String msg){
        AppActivity activity = AppActivity.getCurrentActivity();
        if(activity==null){
            return;
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                realPay(msg);
            }
        };
        activity.runOnUiThread(run);

    }



}
