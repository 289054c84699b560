/*
 * Gives each subclass a freshly started AppActivity. Before the start it resets the recorded
 * native calls and the static state of the video, audio track and speech helpers. It also offers
 * ways to run the main looper and to read or write private fields by reflection.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Starts AppActivity as the native game finds it, with the native side recorded in NativeCalls.
 * The bridges keep static state, so it is cleared before each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.Video.class, NativeCalls.Weixin.class, NativeCalls.ThirdPay.class,
        NativeCalls.System.class, NativeCalls.SchoolOpen.class, SpeedMediaPlayer.class})
public abstract class AppTestCase {
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void startApp() throws Exception {
        NativeCalls.calls.clear();
        // Reset before setup, so the new activity's onCreate starts from empty helper state.
        setStatic(LVideoHelper.class, "mCurrentInstance", null);
        LAudioTrackHelper.sAudioTrack = null;
        LAudioTrackHelper.needPause = false;
        IseHelper.sInstance = null;
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    // Runs everything already posted to the main looper without moving its clock.
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Advances the main looper's clock by the given time and runs whatever falls due.
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Static fields only; the null target is ignored for them. The field must be declared on the
    // type itself, not on a superclass.
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    // Looks on the target's runtime class, so a field declared in a superclass is not found.
    protected static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    protected static Object getField(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
