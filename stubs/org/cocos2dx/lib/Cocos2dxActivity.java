/*
 * Stand-in for the cocos2d-x engine's activity (the engine is native and not part of this project).
 * It gives the engine's root FrameLayout as content, and runOnGLThread posts to a Handler that
 * stands in for the GL thread; it shares the main looper.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    private static final Handler sGLThread = new Handler(Looper.getMainLooper());

    protected FrameLayout mFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFrameLayout = new FrameLayout(this);
        setContentView(mFrameLayout);
    }

    public void runOnGLThread(Runnable runnable) {
        sGLThread.post(runnable);
    }
}
