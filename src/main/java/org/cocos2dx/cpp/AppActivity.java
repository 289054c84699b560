/*
 * Starts the game activity and stores it in a static field that the static bridges read through
 * getCurrentActivity. It then creates the utility and analytics helpers, starts statistics and
 * adds a frame layout for video inside the engine's layout. Pause and resume are passed on to the
 * video and audio track helpers. Destroy detaches the video helper and ends statistics.
 */
package org.cocos2dx.cpp;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.brivilio.SchoolFantasy.StatHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxUMengHelper;
import org.cocos2dx.lib.Cocos2dxUtilsHelper;

/**
 * The launcher activity. It keeps the current instance for the static bridges and sets the
 * helpers going; the video layout sits inside the engine's layout.
 */
public class AppActivity extends Cocos2dxActivity {
    private static AppActivity sCurrentActivity;

    public static AppActivity getCurrentActivity() {
        return sCurrentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before the helpers start. The bridges do nothing while this is null.
        sCurrentActivity = this;
        new Cocos2dxUtilsHelper(this);
        new Cocos2dxUMengHelper(this);
        StatHelper.init(this);

        FrameLayout videoLayout = new FrameLayout(this);
        // mFrameLayout is the engine's root layout. addView appends the video layout as its last
        // child, so it is drawn above the earlier ones.
        mFrameLayout.addView(videoLayout);
        LVideoHelper.attachActivity(this, videoLayout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LVideoHelper.onActivityPause();
        LAudioTrackHelper.onActivityPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LVideoHelper.onActivityResume();
        LAudioTrackHelper.onActivityResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LVideoHelper.detachActivity(this);
        StatHelper.destory(this);
    }
}
