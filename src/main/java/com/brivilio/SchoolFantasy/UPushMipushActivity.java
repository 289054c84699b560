/*
 * Handles a tapped push notification that arrives through the Xiaomi channel of Umeng push.
 * onMessage reads the message body as JSON and relaunches AppActivity in a fresh task. It passes
 * on the umpush and umpush_data fields from the body's extra object.
 */
package com.brivilio.SchoolFantasy;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.umeng.message.UmengNotifyClickActivity;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小米 Activity
 */
public class UPushMipushActivity extends UmengNotifyClickActivity {
    private static String TAG = UPushMipushActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upush_xiaomi);
    }

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        String body  = intent.getStringExtra("body");
        Log.i(TAG,body);
        try {
            JSONObject bodyJson;
            JSONObject extra;
            bodyJson = new JSONObject(body);
            // optJSONObject yields null when extra is missing or is not an object, and the app
            // then opens without push extras. optString gives "" for an absent field.
            extra = bodyJson.optJSONObject("extra");

            Intent pushIntent = new Intent(this, AppActivity.class);
            if (extra != null) {
                pushIntent.putExtra("umpush", extra.optString("umpush"));
                pushIntent.putExtra("umpush_data", extra.optString("umpush_data"));
            }
            // CLEAR_TASK only takes effect together with NEW_TASK. Together they discard the
            // existing task, so AppActivity starts anew and can read the push extras.
            pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(pushIntent);
        } catch (JSONException e) {
            // A body that is not valid JSON still opens the app, just without push data.
            Intent pushIntent = new Intent(this, AppActivity.class);
            pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(pushIntent);
        }
    }
}
