/*
 * Runs one payment per launch. It reads a JSON order from the intent extra "data", starts
 * MiCommplatform's unified pay with it, reports the outcome through SchoolOpenHelper.loginCallback
 * and then finishes itself. The parsing defaults and the status mapping match XiaoMiUtils.miPay.
 * Each reported result, including a parse failure, is followed by finish().
 */
package com.brivilio.SchoolFantasy;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class XiaomiPayActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra uses miPay's format, for example {"guid":"g1","money_feng":100,"userinfo":""}.
        // A missing money_feng sets a fee value of 1.
        String data = getIntent().getStringExtra("data");
        try
        {
            JSONObject json = new JSONObject(data);
            MiBuyInfo miProduct = new MiBuyInfo();
            miProduct.setCpOrderId(json.optString("guid", "")); // 订单号
            miProduct.setCpUserInfo(json.optString("userinfo")); // 开发者信息
            miProduct.setFeeValue(json.optInt("money_feng", 1));
            LeLog.d("mipay",data);
            // Nothing finishes the activity until this listener fires, so the activity stays open
            // for the whole pay flow.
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

                        // Each branch sends its status before calling finish(), so the callback
                        // runs while the activity is still alive.
                        if (code == 0) {
                            SchoolOpenHelper.loginCallback(1, "xiaomi", "");
                            XiaomiPayActivity.this.finish();
                        } else if (code == -1000) {
                            SchoolOpenHelper.loginCallback(-2, "xiaomi", "");
                            XiaomiPayActivity.this.finish();
                        } else {
                            // 支付失败
                            SchoolOpenHelper.loginCallback(-1, "xiaomi", "支付错误" + code);
                            XiaomiPayActivity.this.finish();
                        }
                    }
                    catch (JSONException e)
                    {
                        LeLog.d("mipay","fail: -101");
                        SchoolOpenHelper.loginCallback(-1, "xiaomi", "支付失败");
                        XiaomiPayActivity.this.finish();
                    }

                }
            });
        }
        catch (JSONException e)
        {
            // Invalid JSON reports -1 and closes the activity at once, because no pay flow was
            // started.
            SchoolOpenHelper.loginCallback(-1, "xiaomi", "启动支付失败");
            finish();
        }
    }
}
