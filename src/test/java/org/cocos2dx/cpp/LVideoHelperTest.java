/*
 * Drives LVideoHelper through callAction, passing an Action ordinal, a video id, four ints and a
 * source path. Each native event comes back as a "video id event" line in NativeCalls. A video
 * must be created, given a rect, have its surface shown and be started before it plays; playing()
 * runs that sequence. The tests cover commands on a playing video and reuse of a path. They also
 * cover missing and empty files, activity pause and resume, calls after the activity is gone, and
 * moving the view to a recreated activity.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;

public class LVideoHelperTest extends AppTestCase {
    private static final String VIDEO = "/sdcard/video/lesson1.mp4";
    private static final String OTHER = "/sdcard/video/lesson2.mp4";
    // LMediaPlayer's events
    private static final int PREPARING = 0, PREPARED = 1, PAUSED = 2, STARTED = 3, ERROR = 5, SEEKING = 6, SEEKCOMPLETED = 7,
            START = 10, PAUSE = 11;

    @Before
    public void addMedia() {
        // Durations of 60000 ms and 30000 ms, each with a 100 ms preparation delay, so idling 100
        // ms after a start is enough to reach PREPARED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(60000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(OTHER), new ShadowMediaPlayer.MediaInfo(30000, 100));
    }

    private static int call(LVideoHelper.Action action, int id, int p1, int p2, int p3, int p4, String source) {
        // callAction receives the ordinal, so the order of Action's constants decides which
        // command runs.
        return LVideoHelper.callAction(id, action.ordinal(), p1, p2, p3, p4, source);
    }

    private static int call(LVideoHelper.Action action, int id) {
        // Shorthand for commands that need no numbers: zeros and an empty source.
        return call(action, id, 0, 0, 0, 0, "");
    }

    private static SurfaceView showSurface(FrameLayout layout) {
        // The video's SurfaceView is taken as the layout's first child. surfaceCreated is then
        // called on each callback registered with its fake holder, so the helper sees a surface.
        SurfaceView view = (SurfaceView) layout.getChildAt(0);
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return view;
    }

    private static MediaPlayer player(int id) throws Exception {
        Object helper = getStaticHelper();
        // The helper keeps its players in the private SparseArray mMediaPlayers, keyed by video
        // id; the MediaPlayer inside that entry is read by reflection.
        android.util.SparseArray<?> players = (android.util.SparseArray<?>) getField(helper, "mMediaPlayers");
        return (MediaPlayer) getField(players.get(id), "mMediaPlayer");
    }

    private static Object getStaticHelper() throws Exception {
        // A static field, so it is read with a null receiver.
        java.lang.reflect.Field field = LVideoHelper.class.getDeclaredField("mCurrentInstance");
        field.setAccessible(true);
        return field.get(null);
    }

    private static void assertEvents(int id, Integer... events) {
        // Builds "video id event;" for each expected event and compares it with the recorded calls
        // joined the same way. For example, id 3 with events 10 and 0 expects "video 3 10;video 3
        // 0;". The list is cleared afterwards, so the next check sees only newer events, and order
        // matters.
        StringBuilder expected = new StringBuilder();
        for (int event : events) {
            expected.append("video ").append(id).append(' ').append(event).append(';');
        }
        assertEquals(expected.toString(), String.join(";", NativeCalls.calls) + (NativeCalls.calls.isEmpty() ? "" : ";"));
        NativeCalls.calls.clear();
    }

    /** A video placed and playing, its events so far taken. */
    private static int playing() throws Exception {
        // Creates the video at 0,0 with size 320 by 180, shows its surface and starts it. It idles
        // 100 ms for preparation, then drops the events so far.
        int id = call(LVideoHelper.Action.CREATE, 0, 0, 0, 0, 0, VIDEO);
        call(LVideoHelper.Action.SET_VIDEO_RECT, id, 0, 0, 320, 180, null);
        showSurface(AppActivityTest.videoLayout());
        call(LVideoHelper.Action.START, id);
        idleFor(100);
        NativeCalls.calls.clear();
        return id;
    }

    @Test
    public void createPlacesAndPlaysAVideo() throws Exception {
        int id = call(LVideoHelper.Action.CREATE, 0, 0, 0, 0, 0, VIDEO);
        // SET_VIDEO_RECT answers 1, and its first two numbers become the view's left and top
        // margins.
        assertEquals(1, call(LVideoHelper.Action.SET_VIDEO_RECT, id, 10, 20, 300, 200, null));
        FrameLayout layout = AppActivityTest.videoLayout();
        SurfaceView view = showSurface(layout);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.topMargin);

        call(LVideoHelper.Action.START, id);
        idle();
        // Right after START only START and PREPARING have reached the native side; the rest waits
        // for the 100 ms preparation delay.
        assertEvents(id, START, PREPARING);
        idleFor(100);
        // a new player seeks to its start before it plays
        assertEvents(id, PREPARED, SEEKING, STARTED, SEEKCOMPLETED);
        assertEquals(1, call(LVideoHelper.Action.IS_PLAYING, id));
        assertEquals(1, call(LVideoHelper.Action.IS_START, id));
        // The duration reported is the 60000 ms registered for this path.
        assertEquals(60000, call(LVideoHelper.Action.GET_DURATION, id));
        idleFor(1000);
        assertTrue(call(LVideoHelper.Action.GET_CURRENT_POSITION, id) >= 1000);
    }

    @Test
    public void commandsActOnThePlayer() throws Exception {
        int id = playing();

        // The speed is passed as a percentage: 150 arrives as 1.5.
        call(LVideoHelper.Action.SET_SPEED, id, 150, 0, 0, 0, null);
        assertEquals(1.5f, player(id).getPlaybackParams().getSpeed(), 0.001f);
        assertEquals(1, call(LVideoHelper.Action.CAN_SET_SEPPD, id));

        call(LVideoHelper.Action.SEEK_TO, id, 5000, 0, 0, 0, null);
        idle();
        // A contains check, because further events of the seek may follow SEEKING.
        assertTrue(NativeCalls.calls.contains("video " + id + " " + SEEKING));
        NativeCalls.calls.clear();

        call(LVideoHelper.Action.PAUSE, id);
        idle();
        assertEvents(id, PAUSE, PAUSED);
        assertEquals(0, call(LVideoHelper.Action.IS_PLAYING, id));

        call(LVideoHelper.Action.START, id);
        idle();
        assertEvents(id, START, STARTED);
        // Hiding the video with 0 pauses it, so the same PAUSE and PAUSED events arrive as for a
        // direct pause.
        call(LVideoHelper.Action.SET_VISIBLE, id, 0, 0, 0, 0, null);
        idle();
        assertEvents(id, PAUSE, PAUSED);

        call(LVideoHelper.Action.REMOVE, id);
        idle();
        // After REMOVE, IS_START answers 0 and no events were sent.
        assertEquals(0, call(LVideoHelper.Action.IS_START, id));
        assertEquals(0, NativeCalls.calls.size());
    }

    @Test
    public void createReusesTheSamePathAndReleasesOthers() throws Exception {
        int first = call(LVideoHelper.Action.CREATE, 0, 0, 0, 0, 0, VIDEO);
        // CREATE with the same path returns the same id. PRELOAD of another path gets a new id and
        // releases the first player.
        assertEquals(first, call(LVideoHelper.Action.CREATE, 0, 0, 0, 0, 0, VIDEO));
        int second = call(LVideoHelper.Action.PRELOAD, 0, 0, 0, 0, 0, OTHER);
        assertNotEquals(first, second);
        // the first player is gone: its getters answer 0
        assertEquals(0, call(LVideoHelper.Action.GET_DURATION, first));

        // a preloaded player sends no events
        call(LVideoHelper.Action.SET_VIDEO_RECT, second, 0, 0, 320, 180, null);
        call(LVideoHelper.Action.START, second);
        idleFor(200);
        // A preloaded video sends no events, even through START and 200 ms of playing, yet
        // IS_START answers 1.
        assertEquals(Arrays.asList(), NativeCalls.calls);
        assertEquals(1, call(LVideoHelper.Action.IS_START, second));
    }

    @Test
    public void aMissingFileEndsInAnErrorAfterTheRetries() throws Exception {
        String missing = "/sdcard/video/missing.mp4";
        int id = call(LVideoHelper.Action.CREATE, 0, 0, 0, 0, 0, missing);
        call(LVideoHelper.Action.SET_VIDEO_RECT, id, 0, 0, 320, 180, null);
        call(LVideoHelper.Action.START, id);
        idle();
        // The missing file reports ERROR right after START; GET_LAST_ERROR answers 1 and the extra
        // answers -1.
        assertEvents(id, START, ERROR);
        assertEquals(1, call(LVideoHelper.Action.GET_LAST_ERROR, id));
        assertEquals(-1, call(LVideoHelper.Action.GET_LAST_ERROR_EXTRA, id));

        int empty = call(LVideoHelper.Action.CREATE, 0, 0, 0, 0, 0, "");
        call(LVideoHelper.Action.SET_VIDEO_RECT, empty, 0, 0, 320, 180, null);
        call(LVideoHelper.Action.START, empty);
        idle();
        // An empty source gets only START and never plays.
        assertEvents(empty, START);
        assertEquals(0, call(LVideoHelper.Action.IS_PLAYING, empty));
    }

    @Test
    public void activityPauseAndResumePauseAndRestartTheVideo() throws Exception {
        int id = playing();
        // Playing 2000 ms first gives a position that resume must not go back before.
        idleFor(2000);
        int position = call(LVideoHelper.Action.GET_CURRENT_POSITION, id);

        controller.pause();
        idle();
        assertEvents(id, PAUSE, PAUSED);
        assertEquals(0, call(LVideoHelper.Action.IS_PLAYING, id));

        controller.resume();
        idle();
        // Resume seeks back to where the pause left the player before it plays again, so the
        // position is at least the one saved.
        assertEvents(id, START, SEEKING, STARTED, SEEKCOMPLETED);
        assertEquals(1, call(LVideoHelper.Action.IS_PLAYING, id));
        assertTrue(player(id).getCurrentPosition() >= position);
    }

    @Test
    public void commandsAfterTheActivityIsGoneDoNothing() throws Exception {
        int id = call(LVideoHelper.Action.CREATE, 0, 0, 0, 0, 0, VIDEO);
        idle();
        // After the activity is destroyed, REMOVE still answers 1 while CREATE answers 0, which is
        // no id.
        controller.pause().stop().destroy();
        assertEquals(1, call(LVideoHelper.Action.REMOVE, id));
        assertEquals(0, call(LVideoHelper.Action.CREATE, 0, 0, 0, 0, 0, OTHER));
    }

    @Test
    public void aRecreatedActivityGetsTheVideo() throws Exception {
        int id = call(LVideoHelper.Action.CREATE, 0, 0, 0, 0, 0, VIDEO);
        call(LVideoHelper.Action.SET_VIDEO_RECT, id, 0, 0, 320, 180, null);
        FrameLayout oldLayout = AppActivityTest.videoLayout();

        // Recreating moves the video's view out of the old layout into the new one, built on the
        // new activity.
        controller.recreate();
        FrameLayout newLayout = AppActivityTest.videoLayout();
        assertSame(controller.get(), newLayout.getContext());
        call(LVideoHelper.Action.START, id);
        idle();

        assertEquals(0, oldLayout.getChildCount());
        assertEquals(1, newLayout.getChildCount());
        assertSame(controller.get(), newLayout.getChildAt(0).getContext());
    }
}
