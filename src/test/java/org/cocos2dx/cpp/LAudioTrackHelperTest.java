/*
 * Plays segments of registered audio files through LAudioTrackHelper's static calls and follows
 * its state codes. It ticks the track's timer with play(), which sleeps and then idles the looper,
 * until waitForState sees the expected state. The tests cover plain, keep and continue modes,
 * pause and stop from the game and from the activity, and empty, missing and destroyed tracks. The
 * private media player is read by reflection to tell reuse from reload.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * LAudioTrack's ticks come from a real 50 ms timer that posts to the main looper; each step here
 * lets the timer post, then runs the looper with the media clock moved on.
 */
public class LAudioTrackHelperTest extends AppTestCase {
    private static final String LESSON = "/sdcard/audio/lesson.mp3";
    private static final String SONG = "/sdcard/audio/song.mp3";
    // LAudioTrack's states
    private static final int IDLE = 0, ERROR = 1, PLAYING = 3, PLAYEND = 4, PAUSED = 5, STOPED = 6, PLAYWAIT = 8;

    @Before
    public void createTrack() {
        // Lesson lasts 10000 ms and song 5000 ms, each with a 20 ms preparation delay; a path with
        // no info, such as missing.mp3, is expected to end in ERROR.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LESSON), new ShadowMediaPlayer.MediaInfo(10000, 20));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(5000, 20));
        LAudioTrackHelper.createInstance();
    }

    @After
    public void destroyTrack() {
        // One test destroys the track itself, so teardown destroys it only while sAudioTrack is
        // still set.
        if (LAudioTrackHelper.sAudioTrack != null) {
            LAudioTrackHelper.destoryInstance();
        }
    }

    /** Runs the track for about the given media time, tick by tick. */
    private static void play(long millis) throws InterruptedException {
        // Each step sleeps 60 ms, longer than the 50 ms timer period, so a tick has been posted
        // before the looper advances 50 ms. For example, 200 ms runs four steps, at t = 0, 50, 100
        // and 150.
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(60);
            idleFor(50);
        }
    }

    private static void waitForState(int state) throws InterruptedException {
        // Gives up after 100 steps, about 5000 ms of media time, and the assertion then reports
        // the state that was reached.
        for (int i = 0; i < 100 && LAudioTrackHelper.getCurrentState() != state; i++) {
            play(50);
        }
        assertEquals(state, LAudioTrackHelper.getCurrentState());
    }

    private static Object mediaPlayer() throws Exception {
        // Read by reflection so tests can compare player instances and read their positions.
        return getField(LAudioTrackHelper.sAudioTrack, "mMediaPlayer");
    }

    @Test
    public void playsASegmentAndStopsAtItsEnd() throws Exception {
        // Start and end are in seconds and the last argument is the mode. A task is pending with
        // target id 7 as soon as the call returns, before any tick.
        LAudioTrackHelper.playTrack(LESSON, 7, 1.0, 1.5, 0);
        assertEquals(1, LAudioTrackHelper.hasTaskTodo());
        assertEquals(7, LAudioTrackHelper.getTargetTrackId());
        waitForState(PLAYING);
        assertEquals(1, LAudioTrackHelper.isPlaying());
        assertEquals(7, LAudioTrackHelper.getCurrentTrackId());
        assertEquals(LESSON, LAudioTrackHelper.getDataSource());

        waitForState(PLAYEND);
        assertEquals(0, LAudioTrackHelper.isPlaying());
        assertEquals(0, LAudioTrackHelper.hasTaskTodo());
        int position = ((android.media.MediaPlayer) mediaPlayer()).getCurrentPosition();
        // A segment from 1.0 s to 1.5 s has stopped at or past 1500 ms.
        assertTrue(position >= 1500);
    }

    @Test
    public void theModesOfASecondSegmentOnTheSamePath() throws Exception {
        // In mode 2 the 0.0 to 0.5 s segment ends in PLAYWAIT, not PLAYEND.
        LAudioTrackHelper.playTrack(LESSON, 1, 0.0, 0.5, 2);
        waitForState(PLAYWAIT);
        Object player = mediaPlayer();
        // keep: the player runs on while it waits for the next segment
        assertEquals(0, LAudioTrackHelper.hasTaskTodo());
        assertTrue(((android.media.MediaPlayer) player).isPlaying());

        // continue and keep: carries on from where it is, without a seek back
        LAudioTrackHelper.playTrack(LESSON, 2, 0.5, 1.0, 3);
        waitForState(PLAYING);
        assertEquals(2, LAudioTrackHelper.getCurrentTrackId());
        assertTrue(((android.media.MediaPlayer) player).getCurrentPosition() >= 500);
        waitForState(PLAYWAIT);

        // a plain segment on the same path seeks on the same player
        LAudioTrackHelper.playTrack(LESSON, 3, 3.0, 3.2, 0);
        waitForState(PLAYING);
        // Same object, not just an equal one: the path was not reloaded.
        assertEquals(player, mediaPlayer());
        assertTrue(((android.media.MediaPlayer) player).getCurrentPosition() >= 3000);
        waitForState(PLAYEND);

        // another path reloads
        LAudioTrackHelper.playTrack(SONG, 4, 0.0, 0.2, 0);
        waitForState(PLAYING);
        assertEquals(SONG, LAudioTrackHelper.getDataSource());
        // A reference comparison: a new player was built for the other path.
        assertTrue(player != mediaPlayer());
    }

    @Test
    public void pauseResumeAndStop() throws Exception {
        LAudioTrackHelper.playTrack(LESSON, 1, 0.0, 5.0, 0);
        waitForState(PLAYING);
        LAudioTrackHelper.pause();
        waitForState(PAUSED);
        LAudioTrackHelper.resume();
        waitForState(PLAYING);

        // An activity pause and resume moves the track through PAUSED and back to PLAYING, just
        // like the direct calls above.
        controller.pause();
        waitForState(PAUSED);
        controller.resume();
        waitForState(PLAYING);

        LAudioTrackHelper.stop();
        waitForState(STOPED);
        // Once stopped, an activity pause and resume does not restart the track; it is still
        // STOPED after 200 ms of ticks.
        controller.pause();
        controller.resume();
        play(200);
        assertEquals(STOPED, LAudioTrackHelper.getCurrentState());
    }

    @Test
    public void emptyAndMissingPaths() throws Exception {
        LAudioTrackHelper.playTrack(LESSON, 1, 0.0, 5.0, 0);
        waitForState(PLAYING);
        // An empty path drops the player: the state goes to IDLE, the player becomes null, the
        // data source is empty and no task is left.
        LAudioTrackHelper.playTrack("", 2, 0.0, 1.0, 0);
        waitForState(IDLE);
        assertNull(mediaPlayer());
        assertEquals("", LAudioTrackHelper.getDataSource());
        assertEquals(0, LAudioTrackHelper.hasTaskTodo());

        LAudioTrackHelper.playTrack("/sdcard/audio/missing.mp3", 3, 0.0, 1.0, 0);
        // A path with no media info ends in ERROR with no task pending, and a later valid path
        // still plays.
        waitForState(ERROR);
        assertEquals(0, LAudioTrackHelper.hasTaskTodo());
        LAudioTrackHelper.playTrack(SONG, 4, 0.0, 1.0, 0);
        waitForState(PLAYING);

        LAudioTrackHelper.destoryInstance();
        // A second destroy is harmless. Afterwards the getters answer state 0 and track id -1.
        LAudioTrackHelper.destoryInstance();
        assertEquals(0, LAudioTrackHelper.getCurrentState());
        assertEquals(-1, LAudioTrackHelper.getCurrentTrackId());
    }
}
