package com.brivilio.SchoolFantasy.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.cpp.WeixinHelper;

/**
 * WeChat starts this activity with its answer to a share, a subscribe request or a mini program
 * launch; the answer is handed to WeixinHelper.weixinCallback.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, WeixinHelper.APP_ID).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    /** The code, type and text of an answer, as WeixinHelper's callbacks read them. */
    static Bundle params(BaseResp resp) {
        Bundle params = new Bundle();
        params.putInt("errCode", resp.errCode);
        params.putInt("type", resp.getType());
        params.putString("extra", resp.errStr);
        return params;
    }

    @Override
    public void onResp(BaseResp resp) {
        Bundle params = params(resp);
        if (resp instanceof WXLaunchMiniProgram.Resp) {
            params.putString("content", ((WXLaunchMiniProgram.Resp) resp).extMsg);
        } else if (resp instanceof SubscribeMessage.Resp) {
            params.putString("content", ((SubscribeMessage.Resp) resp).action);
        }
        WeixinHelper.weixinCallback(params);
    }
}
