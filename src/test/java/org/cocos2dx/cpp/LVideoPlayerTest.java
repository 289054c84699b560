/*
 * Tests LVideoPlayer on its own, gathering the event codes it reports through its event listener
 * into a list that takeEvents reads and clears. The media file takes 50 ms to prepare, so
 * idleFor(50) on the main looper completes preparation. The cases show a start waiting first for
 * preparation and then for a display, and a prepare with no start seeking to where it stands. They
 * also show activity pause and resume, the mapping of MediaPlayer errors to error codes, and a
 * start after an error rebuilding the player.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LVideoPlayerTest {
    private static final String VIDEO = "/sdcard/video/intro.mp4";
    // LVideoPlayer's events
    private static final int PREPARING = 0, PREPARED = 1, PAUSED = 2, STARTED = 3, ERROR = 5, SEEKING = 6,
            SEEKCOMPLETED = 7, START = 10, PAUSE = 11;

    private final List<Integer> events = new ArrayList<>();
    private LVideoPlayer player;
    private SurfaceHolder holder;

    @Before
    public void setUp() {
        // 40000 ms long with a 50 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(40000, 50));
        player = new LVideoPlayer();
        // Each event code is appended in the order the player reports it.
        player.setEventListener(events::add);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A SurfaceView on a set-up activity supplies a holder to pass to setDisplay.
        holder = new SurfaceView(activity).getHolder();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<Integer> takeEvents() {
        // Copies, then clears, so each assertion sees only the events since the previous take.
        List<Integer> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    @Test
    public void playsPausesAndSeeks() {
        assertTrue(player.setDataSource(0, VIDEO));
        player.start();
        // setDataSource plus start reports PREPARING before START, and isStart is already true.
        assertEquals(List.of(PREPARING, START), takeEvents());
        assertTrue(player.isStart());
        idleFor(50);
        // prepared, but no surface yet: the start waits for it
        assertEquals(List.of(PREPARED), takeEvents());
        assertFalse(player.isPlaying());
        player.setDisplay(holder);
        // Giving the display to a prepared player with a pending start plays at once, reporting
        // STARTED without another START.
        assertEquals(List.of(STARTED), takeEvents());
        assertTrue(player.isPlaying());
        assertEquals(40000, player.getDuration());

        idleFor(1000);
        player.pause();
        assertEquals(List.of(PAUSE, PAUSED), takeEvents());
        assertTrue(player.getCurrentPosition() >= 1000);
        player.seekTo(5000);
        idleFor(10);
        assertEquals(List.of(SEEKING, SEEKCOMPLETED), takeEvents());
        // The seek lands exactly on 5000 ms after 10 ms of looper time.
        assertEquals(5000, player.getCurrentPosition());
        player.start();
        assertEquals(List.of(START, STARTED), takeEvents());
    }

    @Test
    public void startAfterPrepareWithADisplayPlaysAtOnce() {
        player.setDisplay(holder);
        player.setDataSource(0, VIDEO);
        player.prepareAsync();
        idleFor(50);
        // prepared with no start asked for: it seeks to where it stands
        assertEquals(List.of(PREPARING, PREPARED, SEEKING, SEEKCOMPLETED), takeEvents());
        player.start();
        assertEquals(List.of(START, STARTED), takeEvents());
    }

    @Test
    public void aStartWaitingOnPreparationWhenTheActivityPausesPlaysOnResume() {
        player.setDisplay(holder);
        player.setDataSource(0, VIDEO);
        player.start();
        // The activity pauses while the start is still waiting for preparation. The events in
        // between are discarded, and the resume then reports only STARTED and plays.
        player.onActivityPause();
        idleFor(50);
        takeEvents();
        player.onActivityResume();
        assertEquals(List.of(STARTED), takeEvents());
        assertTrue(player.isPlaying());
    }

    @Test
    public void onErrorMapsTheMediaErrors() {
        player.setDataSource(0, VIDEO);
        // A null player is passed, so the mapping depends only on the what and extra codes.
        // MEDIA_ERROR_IO maps to 2 and SERVER_DIED to 3. An unknown error whose extra is IO also
        // maps to 2.
        player.onError(null, MediaPlayer.MEDIA_ERROR_IO, 0);
        assertEquals(2, player.getLastError());
        player.onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(3, player.getLastError());
        player.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(2, player.getLastError());
        assertEquals(List.of(ERROR, ERROR, ERROR), takeEvents());
        // an unknown error with another extra changes nothing
        player.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // Here the last error stays 2 and no ERROR event is sent.
        assertEquals(2, player.getLastError());
        assertEquals(List.of(), takeEvents());
    }

    @Test
    public void startAfterAnErrorReinitialisesThePlayer() {
        player.setDataSource(0, VIDEO);
        player.onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        takeEvents();
        // After the error, a start first reports the rebuild, then prepares again and reports
        // PREPARING and START.
        player.start();
        // REINIT is 12
        assertEquals(List.of(12, PREPARING, START), takeEvents());
    }

    @Test
    public void aSourceThatCannotBeSetIsAnInitError() {
        // Makes setDataSource throw an IOException for this path. The player answers false with
        // last error 1 and one ERROR event, and a prepareAsync afterwards reports nothing.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/missing.mp4"), new java.io.IOException("missing"));
        assertFalse(player.setDataSource(0, "/missing.mp4"));
        assertEquals(1, player.getLastError());
        assertEquals(List.of(ERROR), takeEvents());
        player.prepareAsync();
        assertEquals(List.of(), takeEvents());

        // the file turns up: a start rebuilds the player and prepares it
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/missing.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        player.start();
        assertEquals(List.of(12, PREPARING, START), takeEvents());
    }
}
