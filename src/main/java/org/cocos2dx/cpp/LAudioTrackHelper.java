/*
 * Exposes one shared LAudioTrack instance through static calls that can be made without holding a
 * reference. Every call other than creation returns early or gives a default value when no
 * instance exists. Queries return ints rather than booleans, with 1 or 0 for playing.
 * onActivityPause records in needPause whether audio was playing and pauses it, and
 * onActivityResume resumes only in that case.
 */
package org.cocos2dx.cpp;

public class LAudioTrackHelper {
    /**
     * Volatile so the unlocked null check in innerCreateInstance sees an instance fully built by
     * another thread.
     */
    public static volatile LAudioTrack sAudioTrack = null;
    /**
     * Set by onActivityPause and cleared by onActivityResume, so a second resume without a pause
     * does nothing.
     */
    public static boolean needPause = false;

    /**
     * Double-checked creation: returns true if an instance already existed, even if another thread
     * made it while this one waited for the lock, and false only when this call created it.
     */
    public static boolean innerCreateInstance() {
        if (sAudioTrack != null) {
            return true;

        } else {
            synchronized (LAudioTrackHelper.class) {
                if (sAudioTrack == null) {
                    sAudioTrack = new LAudioTrack();
                } else {
                    return true;
                }

            }

        }
        return false;
    }

    public static void createInstance() {
        innerCreateInstance();
    }

    public static void destoryInstance() {
        if (sAudioTrack == null) return;
        sAudioTrack.release();
        sAudioTrack = null;
    }

    public static void playTrack(String path, int trackId, double begin, double end, int mode) {
        if (sAudioTrack == null) return;
        sAudioTrack.playTrack(path, trackId, begin, end, mode);
    }

    public static void pause() {
        if (sAudioTrack == null) return;
        sAudioTrack.pause();
    }


    public static void resume() {
        if (sAudioTrack == null) return;
        sAudioTrack.resume();
    }

    public static int isPlaying() {
        // Without an instance, reports 0, the same value as "not playing".
        if (sAudioTrack == null) return 0;
        return sAudioTrack.isPlaying() ? 1 : 0;
    }

    public static String getDataSource() {
        if (sAudioTrack == null) return "";
        return sAudioTrack.getDataSource();
    }

    public static int getCurrentTrackId() {
        // -1 marks "no instance", as opposed to any id the track reports.
        if (sAudioTrack == null) return -1;
        return sAudioTrack.getTrackId();
    }

    public static int getTargetTrackId() {
        if (sAudioTrack == null) return -1;
        return sAudioTrack.getTargetTrackId();
    }

    public static int getCurrentState() {
        if (sAudioTrack == null) return 0;
        return sAudioTrack.getState();
    }

    public static int hasTaskTodo() {
        if (sAudioTrack == null) return 0;
        return sAudioTrack.hasTaskTodo();
    }

    public static void stop() {
        if (sAudioTrack == null) return;
        sAudioTrack.stop();
    }

    public static void onActivityPause() {
        if (sAudioTrack == null) return;
        needPause = sAudioTrack.isPlaying();
        if (needPause) {
            sAudioTrack.pause();
        }
    }


    public static void onActivityResume() {
        if(sAudioTrack == null) return;
        if (needPause) {
            sAudioTrack.resume();
        }
        needPause = false;

    }

}
