/*
 * Stand-in for the iFlytek speech SDK (cloud scoring and the microphone can't be had here): the
 * SDK's set-up, which needs nothing here.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
