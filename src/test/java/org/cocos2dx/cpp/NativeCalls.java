/*
 * Replaces the native static methods of five helper classes with Robolectric shadows. Each shadow
 * turns its arguments into one space-separated line in the shared calls list. Tests compare that
 * list with expected lines and clear it themselves. String concatenation writes a null argument as
 * "null" and an empty one as nothing, so code -100, type 2, an empty extra and a null content give
 * "weixin -100 2  null".
 */
package org.cocos2dx.cpp;

import com.brivilio.SchoolFantasy.SchoolOpenHelper;
import com.brivilio.SchoolFantasy.ThirdPayHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Test shadows of the native side: each call that reaches it is recorded as one line.
 */
public class NativeCalls {
    /**
     * Static and shared by every shadow and test; nothing here clears it.
     */
    public static final List<String> calls = new ArrayList<>();

    @Implements(LVideoHelper.class)
    public static class Video {
        @Implementation
        protected static void nativeExecuteVideoCallback(int index, int eventType) {
            calls.add("video " + index + " " + eventType);
        }
    }

    @Implements(WeixinHelper.class)
    public static class Weixin {
        @Implementation
        protected static void nativeExecuteCallback(int code, int type, String extra, String content) {
            calls.add("weixin " + code + " " + type + " " + extra + " " + content);
        }

        @Implementation
        protected static void nativeExecutePayCallback(int code, int type, String extra) {
            calls.add("weixinPay " + code + " " + type + " " + extra);
        }
    }

    @Implements(ThirdPayHelper.class)
    public static class ThirdPay {
        @Implementation
        protected static void nativeExecuteCallback(int errCode, int type, String message) {
            calls.add("thirdPay " + errCode + " " + type + " " + message);
        }
    }

    @Implements(SystemHelper.class)
    public static class System {
        /**
         * Naming this class System hides java.lang.System inside it, so code added here has to
         * write java.lang.System in full.
         */
        @Implementation
        protected static void nativeDispatchMessage(String name, String json) {
            calls.add("message " + name + " " + json);
        }
    }

    @Implements(SchoolOpenHelper.class)
    public static class SchoolOpen {
        @Implementation
        protected static void nativeLoginCallback(int code, String platform, String msg) {
            calls.add("login " + code + " " + platform + " " + msg);
        }
    }
}
