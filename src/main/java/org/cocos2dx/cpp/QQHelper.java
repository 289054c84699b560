/*
 * Starts a login through the imported login SDK, posted to the current activity's GL thread. On
 * success it only logs the open id and expiry, and cancel and error are ignored, so no result
 * reaches native code.
 */
package org.cocos2dx.cpp;

import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class QQHelper {

    public static void doLogin() {
        AppActivity activity = AppActivity.getCurrentActivity();
        if(activity == null) {
            return;
        }
        Runnable runFunc = new Runnable() {
            @Override
            public void run() {
                // Looked up again when the runnable runs, so the login uses whichever activity is
                // current at that moment.
                AppActivity activity = AppActivity.getCurrentActivity();
                final Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",activity);
                    mTencent.login(activity, "get_info,add_topic", new IUiListener () {
                        public void onComplete(Object response) {
                            Log.d("qqloing", String.format("%s, %s", mTencent.getOpenId(), mTencent.getExpiresIn())) ;
                        }
                        public void onCancel() {
                        }
                        public void onError(UiError e) {
                        }
                    });
            }
        };
        activity.runOnGLThread(runFunc);
    }

}
