/*
 * Stand-in for the Zhuge analytics SDK, which StatHelper keeps switched off. Events and users are
 * logged and kept until flush.
 */
package com.zhuge.analysis.stat;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ZhugeSDK {
    private static final String TAG = "ZhugeSDK";
    private static final ZhugeSDK sInstance = new ZhugeSDK();

    private final List<String> mPending = new ArrayList<>();

    public static ZhugeSDK getInstance() {
        return sInstance;
    }

    public void track(Context context, String eventName, JSONObject properties) {
        mPending.add("track " + eventName + " " + properties);
    }

    public void identify(Context context, String userId, JSONObject properties) {
        mPending.add("identify " + userId + " " + properties);
    }

    public void flush(Context context) {
        for (String record : mPending) {
            Log.d(TAG, record);
        }
        mPending.clear();
    }
}
