/*
 * Stand-in for the iFlytek speech SDK (cloud scoring and the microphone can't be had here): the
 * SDK's set-up with the application's parameters.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private final String mParams;

    private SpeechUtility(String params) {
        mParams = params;
    }

    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility(params);
    }
}
