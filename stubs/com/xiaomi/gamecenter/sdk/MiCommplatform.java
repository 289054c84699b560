/*
 * Stand-in for the Xiaomi game SDK (sign-in and billing are not rebuilt). miLogin answers not
 * signed in, unless a test's own call to signIn gives it an account. miUniPay answers unpaid,
 * unless a test's own call to answerPayments gives it another code; the last order and login
 * it got are kept.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class MiCommplatform {
    public static final int LOGIN_SUCCESS = 0;
    public static final int LOGIN_FAILED = -102;
    public static final int PAY_SUCCESS = 0;
    public static final int PAY_FAILED = -18003;

    private static final MiCommplatform sInstance = new MiCommplatform();

    private MiAccountInfo mAccount;
    private int mPayCode = PAY_FAILED;
    private MiBuyInfo mLastOrder;
    private String mLastLoginType;
    private String mLastLoginUid;

    public static MiCommplatform getInstance() {
        return sInstance;
    }

    /** Only a test calls this: the account the next logins answer with, or null for none. */
    public void signIn(MiAccountInfo account) {
        mAccount = account;
    }

    /** Only a test calls this: the code the next payments answer with. */
    public void answerPayments(int code) {
        mPayCode = code;
    }

    public MiBuyInfo getLastOrder() {
        return mLastOrder;
    }

    public String getLastLoginType() {
        return mLastLoginType;
    }

    public String getLastLoginUid() {
        return mLastLoginUid;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener, int orientation, String loginType, String uid) {
        mLastLoginType = loginType;
        mLastLoginUid = uid;
        if (mAccount == null) {
            listener.finishLoginProcess(LOGIN_FAILED, null);
        } else {
            listener.finishLoginProcess(LOGIN_SUCCESS, mAccount);
        }
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        mLastOrder = buyInfo;
        listener.finishPayProcess(mPayCode, mPayCode == PAY_SUCCESS ? buyInfo.getCpOrderId() : null);
    }
}
