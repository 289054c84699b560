/*
 * Plays a time window of an audio file through one MediaPlayer, driven by a 50 ms Timer that posts
 * to a Handler. Public calls only append SyncActions to a locked queue. Each tick, handleUpdate
 * drains the queue into one pending Action, then advances State by one step. MediaPlayer callbacks
 * set mPrepared, mDuration, mPlayComplete or ERROR, which the next tick reads. release cancels the
 * timer and is final; getState and hasTaskTodo let callers poll progress.
 */
package org.cocos2dx.cpp;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class LAudioTrack implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    private final static String TAG = "LAudioTrack";

    /**
     * Pending step for the next tick; PLAYEND means playback is running and the tick watches for
     * the window's end.
     */
    private enum Action {
        IDLE,
        RELOAD,
        PLAY,
        PLAYEND,
        STOP,
        PAUSE,
        RESUME,
    }

    /**
     * getState returns the ordinal, so this order fixes the numbers callers see: IDLE 0, PAUSED 5,
     * PLAYWAIT 8.
     */
    private enum State {
        IDLE,
        ERROR,
        PREPARING,
        PLAYING,
        PLAYEND,
        PAUSED,
        STOPED,
        RELEASED,
        PLAYWAIT,
    }

    private enum SyncAction {
        PLAY_EFFECT,
        PAUSE,
        RESUME,
        STOP,
        RELESSE,
    }

    private enum Error {
        NONE,
        INIT_ERROR,
        IO_ERROR,
        OTHER,
    }

    private Action mAction = Action.IDLE;

    private State mState = State.IDLE;

    /**
     * The target fields are written by playTrack on the caller's thread and copied into the
     * current ones on a tick.
     */
    private int mTargetBegin; // 目标开始时间，当前数据源（毫秒）

    private int mTargetEnd; // 目标结束时间，当前数据源（毫秒）

    private int mTargetMode; // 目标模式

    private int mTargetTrackId;

    private String mTargetSource; // 目标数据源

    private MediaPlayer mMediaPlayer;

    private int mDuration = 0; // 装载的音频文件的时长, 毫秒

    private boolean mPrepared = false;

    private Timer mTimer;

    private String mSource = ""; // 当前数据源

    private int mBegin; // 当前开始时间，当前数据源（毫秒）

    private int mEnd; // 当前结束时间

    private int mMode;

    private int mTrackId = -1;

    /**
     * Set by onCompletion; it makes the next tick treat the position as the full duration.
     */
    private boolean mPlayComplete = false;

    /**
     * Every add, drain and clear locks the vector itself, because the iteration in handleUpdate is
     * not atomic on its own.
     */
    private Vector<SyncAction> mSyncActions = new Vector<SyncAction>();

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * all handleUpdate calls run on that thread.
     */
    private Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                handleUpdate();
            }
        }
    };

    /**
     * Bit flags that can be combined: CONTINUE lets a play from PLAYWAIT go on without seeking,
     * and KEEP lets the player run past mEnd. Mode 3 sets both.
     */
    private final static int MODE_CONTINUE = 1;
    private final static int MODE_KEEP = 2;

    public LAudioTrack() {
        Log.v("TimerTask", "create " + Thread.currentThread().getId() + "//" + this.mAction);

        // The timer thread only posts message 1, starting at once and then every 50 ms; no state
        // is touched off the handler thread.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                mHandle.sendMessage(message);
            }
        };

        mTimer = new Timer();
        mTimer.schedule(task, 0, 50);
    }

    private void handleUpdate() {
        boolean needRelease = false ;
        synchronized (mSyncActions) {
            // Requests are applied in order, and each overwrites mAction, so only the last one
            // survives a tick. Example: PAUSE then RESUME in the same tick leaves RESUME.
            // needRelease stays set once any RELESSE is seen.
            for(SyncAction action : mSyncActions ) {
                switch (action) {
                    case PLAY_EFFECT:
                        // When the same file is loaded and usable, the player is reused and only
                        // the window changes. Example: "a.mp3" loaded and playTrack("a.mp3", id,
                        // 2.0, 3.5, 0) gives PLAY with mBegin 2000 and mEnd 3500. Anything else
                        // reloads.
                        if (mTargetSource.equals(mSource) && mState != State.ERROR && mState != State.IDLE) {
                            mAction = Action.PLAY;
                            mBegin = mTargetBegin;
                            mEnd = mTargetEnd;
                            mTrackId = mTargetTrackId;
                            mMode = mTargetMode;
                        } else {
                            mAction = Action.RELOAD;
                        }
                        break;
                    case PAUSE:
                        mAction = Action.PAUSE;
                        break;
                    case RESUME:
                        mAction = Action.RESUME;
                        break;
                    case RELESSE:
                        mAction = Action.IDLE;
                        needRelease = true ;
                        break;
                    case STOP:
                        mAction = Action.STOP;
                        break;
                }
            }

            mSyncActions.clear();
        }

        // Ticks already queued before the timer is cancelled hit the RELEASED check below and do
        // nothing.
        if ( needRelease ) {
            innerRelease();
            mState = State.RELEASED ;
            if ( mTimer != null ) {
                mTimer.cancel();
                mTimer = null;
            }
        }

        if ( mState == State.RELEASED )
            return;

        if (mAction == Action.RELOAD) { // 释放并重新装载
            innerRelease();
            mAction = Action.IDLE;
            mState = State.IDLE;

            mSource = mTargetSource;
            mBegin = mTargetBegin;
            mEnd = mTargetEnd;
            mMode = mTargetMode;
            mTrackId = mTargetTrackId;
            // An empty source leaves the track IDLE, with nothing loaded.
            if ( !mSource.equals("")) {
                mAction = Action.PLAY;
                mState = State.PREPARING;
                init();
            }

        } else if (mAction == Action.PLAY) {
            // Until onPrepared runs, the action stays PLAY and is retried every tick.
            if (mPrepared) { // 可以播放
                // In PLAYWAIT the player is still running past the previous end, so only the new
                // window is watched. Example: mode 3, window 0–2 s reaches 2000 ms and waits;
                // playTrack of the same file for 2–4 s then resumes watching with no seek.
                if ((mMode & MODE_CONTINUE) > 0 && mState == State.PLAYWAIT) { // 顺序播放
                    mAction = Action.PLAYEND;
                    mState = State.PLAYING;
                } else {
                    mPlayComplete = false;
                    mAction = Action.PLAYEND;
                    mState = State.PLAYING;
                    mMediaPlayer.seekTo(mBegin);
                    mMediaPlayer.start();
                }
            }
        } else if (mAction == Action.PLAYEND) {
            if (mState == State.PLAYING) {
                int time = mMediaPlayer.getCurrentPosition();
                if ( mPlayComplete ) {
                    time = mDuration ;
                }
                // The end is found by polling, so playback can run past mEnd by about one tick.
                // Example: with mEnd 3500, a tick that reads 3520 ends the window.
                if (time >= mDuration || time >= mEnd) { // 播放完成
                    // In KEEP mode, only an end that falls before the file's end keeps the player
                    // running; reaching the file's end pauses it.
                    if ((mMode & MODE_KEEP) > 0 && time < mDuration ) { // 保持播放，等待下一段
                        mState = State.PLAYWAIT;
                    } else {
                        mAction = Action.IDLE;
                        mState = State.PLAYEND;
                        mMediaPlayer.pause();
                    }
                }
            }
        } else if (mAction == Action.STOP) {
            // The file stays loaded and is not rewound, so a later playTrack of the same source
            // takes the PLAY path and seeks to its begin.
            mAction = Action.IDLE;
            if (mState == State.PLAYING || mState == State.PLAYWAIT) {
                mMediaPlayer.pause();
            }
            mState = State.STOPED;
        } else if (mAction == Action.PAUSE) {
            mAction = Action.IDLE;
            if (mState == State.PLAYING) {
                mState = State.PAUSED;
                mMediaPlayer.pause();
            } else if (mState == State.PREPARING) {
                mState = State.PAUSED;
            } else if (mState == State.PLAYWAIT) {
                mState = State.PAUSED;
                mMediaPlayer.pause();
            }
        } else if (mAction == Action.RESUME) {
            if (mState == State.PAUSED) {
                // A position above 0 marks a pause in mid-play; otherwise PLAY is restored, which
                // seeks to mBegin and starts.
                if (mPrepared && mMediaPlayer.getCurrentPosition() > 0) {
                    if ((mMode & MODE_KEEP) > 0 && mMediaPlayer.getCurrentPosition() >= mEnd) {
                        mAction = Action.PLAYEND;
                        mState = State.PLAYWAIT;
                    } else {
                        mAction = Action.PLAYEND;
                        mState = State.PLAYING;
                    }
                    mPlayComplete = false;
                    mMediaPlayer.start();
                } else {
                    mAction = Action.PLAY;
                }
            } else {
                // A RESUME in any state but PAUSED is ignored.
                mAction = Action.IDLE;
            }
        } else { // IDLE

            mAction = Action.IDLE;
        }
    }

    /**
     * Called for each reload with mSource already set; mPrepared stays false until the
     * asynchronous onPrepared, and a setDataSource failure puts the track in ERROR.
     */
    public void init() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);

        mPrepared = false;
        try {
            Log.d(TAG, "init: " + mSource);
            mMediaPlayer.setDataSource(mSource);

            Log.d(TAG, "init: " + mSource);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            internalError(Error.INIT_ERROR, "视频文件不存在", 0, -1);
        }
    }

    /**
     * Clearing mSource makes the next PLAY_EFFECT compare unequal and reload; mDuration is left as
     * it was.
     */
    public void innerRelease() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mState = State.IDLE;
        mSource = "";
        mBegin = 0;
        mEnd = 0;
        mPrepared = false;
    }

    /**
     * Takes effect on the next tick, not at once.
     */
    public void release() {
        synchronized (mSyncActions) {
            mSyncActions.add(SyncAction.RELESSE);
        }
    }

    public void playTrack(String dataSource, int trackId, double begin, double end, int mode) {
        this.mTargetSource = dataSource;
        this.mTargetTrackId = trackId;
        // Seconds become whole milliseconds, truncated: 1.2345 becomes 1234.
        this.mTargetBegin = (int) (begin * 1000);
        this.mTargetEnd = (int) (end * 1000);
        this.mTargetMode = mode;
        synchronized (mSyncActions) {
            mSyncActions.add(SyncAction.PLAY_EFFECT);
        }
    }

    public void pause() {
        synchronized (mSyncActions) {
            mSyncActions.add(SyncAction.PAUSE);
        }
    }

    public void resume() {
        synchronized (mSyncActions) {
            mSyncActions.add(SyncAction.RESUME);
        }
    }

    public void stop() {
        // 强行进入处理流程，以改变状态
        synchronized (mSyncActions) {
            mSyncActions.add(SyncAction.STOP);
        }
    }

    public boolean isPlaying() {
        return this.mState == State.PLAYING;
    }

    public String getDataSource() {
        return this.mSource;
    }

    public int getTrackId() {
        return mTrackId;
    }

    public int getTargetTrackId() {
        return mTargetTrackId;
    }

    public int getState() {
        return mState.ordinal();
    }

    public void onActivityPause() {
        pause();
    }

    public void onActivityResume() {
        resume();
    }

    public void onActivityChange() {
    }

    private void internalError(Error error, String msg, int what, int extra) {
        // The pending action is dropped, so no task is left to do; a later playTrack sees ERROR
        // and reloads.
        mAction = Action.IDLE;
        mState = State.ERROR;
        mPrepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        this.mDuration = this.mMediaPlayer.getDuration();
        this.mPrepared = true;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Every error path ends in internalError, and the kind only selects the message passed to
        // it. Returning false makes MediaPlayer also call onCompletion, which sets mPlayComplete.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            internalError(Error.OTHER, "other", what, extra);
        } else if (what == MediaPlayer.MEDIA_ERROR_IO) {
            internalError(Error.IO_ERROR, "视频文件不存在", what, extra);
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            if (extra == MediaPlayer.MEDIA_ERROR_IO) {
                internalError(Error.IO_ERROR, "视频文件不存在", what, extra);
            } else {
                internalError(Error.OTHER, "msg", what, extra);
            }
        } else {
            internalError(Error.OTHER, "msg", what, extra);
        }

        return false;
    }

    /**
     * Returns 1 while requests are queued or an action is pending, and 0 when idle or parked in
     * PLAYWAIT. Example: PLAYEND with PLAYING returns 1 because the end is still being watched.
     */
    public int hasTaskTodo() {
        if (mSyncActions.size() > 0)
            return 1;

        if (mAction == Action.IDLE) {
            return 0;
        }

        if (mAction == Action.PLAYEND && mState == State.PLAYWAIT) {
            return 0;
        }

        return 1;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        mPlayComplete = true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

}
