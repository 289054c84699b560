/*
 * Forwards analytics events and user sign-ins from the game to the Umeng and Zhuge SDKs. init sets
 * which backends are on. track and setUser check the master flag, move onto the current
 * AppActivity's UI thread and call the per-backend helpers, and each helper returns early when its
 * own flag is off. Event values arrive as JSON text, which each helper converts into the form its
 * SDK takes.
 */
package com.brivilio.SchoolFantasy;

import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class StatHelper {
    public static boolean enableStat;
    public static boolean enableUmeng;
    public static boolean enableZhuge;

    public static void init(final AppActivity mActivity) {
        enableZhuge = false;
        enableUmeng = true;
        // enableStat is the master switch that track and setUser check; with these values only
        // Umeng receives data.
        enableStat = enableZhuge || enableUmeng;
    }

    /**
     * Pushes queued Zhuge events out before the activity goes away; nothing happens when Zhuge is
     * off.
     */
    public static void destory(AppActivity mActivity) {
        if (enableZhuge) {
            ZhugeSDK.getInstance().flush(mActivity.getApplicationContext());
        }
    }

    public static void track(final String eventId, final String eventVal) {
        // Calls are dropped, not queued, when stats are off or no activity is current.
        if (!enableStat) return;
        final AppActivity mActivity = AppActivity.getCurrentActivity();
        if (mActivity == null) return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                trackUmeng(mActivity, eventId, eventVal);
                trackZhuge(mActivity, eventId, eventVal);
            }
        });
    }

    public static void trackZhuge(AppActivity mActivity, String eventId, String eventVal) {
        if (!enableZhuge) return;
        // Invalid or empty JSON leaves object null, and the event still goes to Zhuge, just
        // without properties.
        JSONObject object = null;
        try {
            object = new JSONObject(eventVal);
        } catch (JSONException e) {
            // do nothing
        }
        ZhugeSDK.getInstance().track(mActivity.getApplicationContext(), eventId, object);
    }

    public static void trackUmeng(AppActivity mActivity, String eventId, String eventVal) {
        if (!enableUmeng) return;
        // Copies top-level JSON fields into a flat map. Strings, ints and doubles are kept as they
        // are and anything else is stored as its string form, so {"level":3,"ok":true} becomes
        // level=3, ok="true". A parse error keeps whatever fields were copied before it.
        Map<String, Object> values = new HashMap<>();
        try {
            JSONObject object = new JSONObject(eventVal);
            Iterator<String> it = object.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object value = object.get(key);
                if (value instanceof String || value instanceof Integer || value instanceof Double) {
                    values.put(key, value);
                } else {
                    if (value != null) {
                        values.put(key, String.valueOf(value));
                    } else {
                        values.put(key, "");
                    }
                }
            }
        } catch (JSONException e) {
            // do nothing
        }
        Log.d("cocos2dx umeng", "onEvent: " + eventId + ":" + values.toString());
        // With no attributes (an empty object or unparseable text) the plain onEvent call is used
        // instead of onEventObject.
        if (values.isEmpty()) {
            MobclickAgent.onEvent(mActivity.getApplicationContext(), eventId);
        } else {
            MobclickAgent.onEventObject(mActivity.getApplicationContext(), eventId, values);
        }
    }

    public static void setUser(final String userId, final String eventVal) {
        if (!enableStat) return;
        final AppActivity mActivity = AppActivity.getCurrentActivity();
        if (mActivity == null) return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setUserZhuge(mActivity, userId, eventVal);
                setUserUmeng(mActivity, userId, eventVal);
            }
        });
    }

    public static void setUserZhuge(AppActivity mActivity, String userId, String eventVal) {
        if (!enableZhuge) return;
        JSONObject object = null;
        try {
            object = new JSONObject(eventVal);
        } catch (JSONException e) {
            // do nothing
        }
        // Zhuge attaches the parsed JSON as user properties, or none when the text failed to
        // parse.
        ZhugeSDK.getInstance().identify(mActivity.getApplicationContext(), userId, object);
    }

    public static void setUserUmeng(AppActivity mActivity, String userId, String eventVal) {
        if (!enableUmeng) return;
        // Umeng only records the id; eventVal is not used here.
        MobclickAgent.onProfileSignIn(userId);
    }
}
