/*
 * Receives payment requests from the game and reports the outcome back to native code. pay moves
 * to the UI thread and realPay parses the request. Any request that parses as JSON is answered
 * through triggerCallback with error code 1, type 0 and an unsupported-payment-type message, which
 * is delivered on the GL thread where nativeExecuteCallback runs.
 */
package com.brivilio.SchoolFantasy;

import android.widget.Toast;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;

public class ThirdPayHelper {
    private static final String TAG = "cocos2d-ThirdPayHelper";
    private static int isTriggerCallback = 0;

    public ThirdPayHelper() {
    }

    public static void triggerCallback(final int errCode, final int type, final String message) {
        // While isTriggerCallback is positive, no result reaches native code.
        if (ThirdPayHelper.isTriggerCallback > 0) {
            return;
        }
        final AppActivity mActivity = AppActivity.getCurrentActivity();
        if (mActivity != null) {
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    ThirdPayHelper.nativeExecuteCallback(errCode, type, message);
                }
            });
        }
    }

    public static void pay(final String data) {
        final AppActivity mActivity = AppActivity.getCurrentActivity();
        if (mActivity == null) return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ThirdPayHelper.realPay(data);
            }
        });
    }

    public static void realPay(final String data) {
        final AppActivity mActivity = AppActivity.getCurrentActivity();
        if (mActivity == null) return;
        try {
            JSONObject object = new JSONObject(data);
            triggerCallback(1, 0, "不支持的支付类型");
        } catch (Exception e) {
            // Text that is not valid JSON shows a toast with the parser's message, and no native
            // callback is made.
            Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public static native void nativeExecuteCallback(int errCode, int type, String message);

}
