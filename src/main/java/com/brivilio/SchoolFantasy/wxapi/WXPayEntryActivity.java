package com.brivilio.SchoolFantasy.wxapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.cocos2dx.cpp.WeixinHelper;

/**
 * WeChat starts this activity with the result of a payment; it is handed to
 * WeixinHelper.weixinPayCallback.
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        WeixinHelper.weixinPayCallback(params(resp));
    }
}
