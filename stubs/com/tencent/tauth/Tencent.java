/*
 * Stand-in for the QQ SDK (sign-in is not rebuilt). No QQ account is signed in, so login answers
 * onError, unless a test's own call to signIn gives it an account; then it answers onComplete and
 * the open id and expiry are those of that account.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final int NOT_SIGNED_IN = -1;

    private static String sOpenId;
    private static long sExpiresIn;

    private final String mAppId;
    private String mOpenId;
    private long mExpiresIn;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** Only a test calls this: the account the next logins answer with, or null for none. */
    public static void signIn(String openId, long expiresIn) {
        sOpenId = openId;
        sExpiresIn = expiresIn;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        if (sOpenId == null) {
            listener.onError(new UiError(NOT_SIGNED_IN, "not signed in", mAppId));
            return NOT_SIGNED_IN;
        }
        mOpenId = sOpenId;
        mExpiresIn = sExpiresIn;
        JSONObject response = new JSONObject();
        try {
            response.put("openid", mOpenId);
            response.put("expires_in", mExpiresIn);
        } catch (JSONException e) {
            // values are plain
        }
        listener.onComplete(response);
        return 0;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public long getExpiresIn() {
        return mExpiresIn;
    }
}
