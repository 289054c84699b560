/*
 * Static entry points that start MiCommplatform login and payment flows on the UI thread of the
 * current AppActivity and report the outcomes back. Each public method returns 1 as soon as its
 * work is posted to the UI thread and 0 when there is no current activity, so the return value
 * never says whether login or payment succeeded. miLogin reports results through
 * SystemHelper.dispatchMessage as an event name plus a JSON string. miPay reports through
 * SchoolOpenHelper.loginCallback with a status number, the channel "xiaomi" and a message.
 * miBindLogin only logs a successful login.
 */
package com.brivilio.SchoolFantasy;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.SystemHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class XiaoMiUtils {

    /**
     * A type of 1 logs in with the mode string "app" and the caller's uid, and any other type uses
     * "mi_sdk" with no uid. Only code 0 is logged, and failures and account data are dropped.
     */
    public static int miBindLogin(final int type,final String uid){
        AppActivity activity = AppActivity.getCurrentActivity();
        if (activity!=null){
            // The SDK call is posted to the UI thread, so it runs after this method has already
            // returned 1.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (type==1) {
                        MiCommplatform.getInstance().miLogin(AppActivity.getCurrentActivity(), new OnLoginProcessListener() {
                            @Override
                            public void finishLoginProcess(int code, MiAccountInfo miAccountInfo) {
                                if (code == 0) {
                                    // 登陆成功
                                    LeLog.d("mipay","finishLoginProcess: mibindLogin 1");
                                }
                            }
                        }, 0, "app",uid);
                    }else {
                        MiCommplatform.getInstance().miLogin(AppActivity.getCurrentActivity(), new OnLoginProcessListener() {
                            @Override
                            public void finishLoginProcess(int code, MiAccountInfo miAccountInfo) {
                                if (code == 0) {
                                    // 登陆成功
                                    LeLog.d("mipay","finishLoginProcess: mibindLogin 0");
                                }
                            }
                        }, 0, "mi_sdk",null);
                    }


                }
            });
            return 1;
        }
        return 0;
    }
    /**
     * Unlike miBindLogin, this reports both outcomes as events, mi_login_fail or mi_login_success.
     */
    public static int miLogin() {
        AppActivity activity = AppActivity.getCurrentActivity();
        if (activity!=null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MiCommplatform.getInstance().miLogin(AppActivity.getCurrentActivity(), new OnLoginProcessListener() {
                        @Override
                        public void finishLoginProcess(int code, MiAccountInfo miAccountInfo) {
                            // Any nonzero code counts as a failure and is passed through
                            // unchanged, so code 5 is sent as {"code":5}.
                            if (code != 0) {
                                // 登录失败
                                SystemHelper.dispatchMessage("mi_login_fail",
                                        String.format("{\"code\":%d}", code));
                            } else {
                                // 登陆成功
                                try {
                                    // The success payload copies four account values under the
                                    // keys uid, nickname, avatar (the head image) and session.
                                    JSONObject json = new JSONObject();
                                    json.put("uid", miAccountInfo.getUid());
                                    json.put("nickname", miAccountInfo.getNickName());
                                    json.put("avatar", miAccountInfo.getHeadImg());
                                    json.put("session", miAccountInfo.getSessionId());
                                    SystemHelper.dispatchMessage("mi_login_success",
                                            json.toString());
                                }
                                catch (JSONException e)
                                {
                                    SystemHelper.dispatchMessage("mi_login_success",
                                            "{\"code\":-101}");
                                }
                            }
                        }
                    }, 0, "mi_sdk",null);
                }
            });
            return 1;
        }
        return 0;
    }

    // data格式: {"guid":"xxxxxxxxxxx","money_feng":100,"userinfo":""}
    public static int miPay(final String data)
    {
        // Like the login methods, this returns 0 when there is no current activity; no callback
        // fires then.
        AppActivity activity = AppActivity.getCurrentActivity();
        if (activity!=null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        // A payload that is not valid JSON throws here and goes to the outer
                        // catch, which reports -1 with "启动支付失败" and never calls the SDK.
                        JSONObject json = new JSONObject(data);
                        MiBuyInfo miProduct = new MiBuyInfo();
                        // Missing keys fall back to defaults: guid becomes an empty order id,
                        // userinfo becomes an empty string and money_feng becomes 1. For example,
                        // {"guid":"g1","money_feng":100} gives order g1, fee 100 and empty user
                        // info.
                        miProduct.setCpOrderId(json.optString("guid", "")); // 订单号
                        miProduct.setCpUserInfo(json.optString("userinfo")); // 开发者信息
                        miProduct.setFeeValue(json.optInt("money_feng", 1));
                        LeLog.d("mipay",data);
                        MiCommplatform.getInstance().miUniPay(AppActivity.getCurrentActivity(), miProduct, new OnPayProcessListener() {
                            @Override
                            public void finishPayProcess(int code, String orderId) {
                                try
                                {
                                    LeLog.d("mipay","success:  begin" + code);
                                    JSONObject result = new JSONObject();
                                    if (orderId != null) {
                                        result.put("res", orderId);
                                    }

                                    // The SDK code maps to three statuses. 0 gives 1 and -1000
                                    // gives -2. Any other code gives -1 with the code appended to
                                    // the message, so -12 yields "支付错误-12".
                                    if (code == 0) {
                                        SchoolOpenHelper.loginCallback(1, "xiaomi", "");
                                    } else if (code == -1000) {
                                        SchoolOpenHelper.loginCallback(-2, "xiaomi", "");
                                    } else {
                                        // 支付失败
                                        SchoolOpenHelper.loginCallback(-1, "xiaomi", "支付错误" + code);
                                    }
                                }
                                catch (JSONException e)
                                {
                                    // This catch is reached only if putting orderId into the
                                    // result object throws, and it reports the same -1 status as a
                                    // failed payment.
                                    LeLog.d("mipay","fail: -101");
                                    SchoolOpenHelper.loginCallback(-1, "xiaomi", "支付失败");
                                }

                            }
                        });
                    }
                    catch (JSONException e)
                    {
                        SchoolOpenHelper.loginCallback(-1, "xiaomi", "启动支付失败");
                    }
                }
            });
            return 1;
        }
        return 0;
    }

}
