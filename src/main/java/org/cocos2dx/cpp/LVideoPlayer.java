/*
 * Wraps an Android MediaPlayer in its own state machine. It tracks the lifecycle in mState and
 * reports changes to one listener as Event ordinals. Callers set a data source, call prepareAsync
 * or start, and attach a surface with setDisplay. A start requested before preparation finishes or
 * before a surface exists is kept in flags, and onPrepared or setDisplay carries it out later.
 * After an error, start rebuilds the player from the stored source, and the activity pause and
 * resume hooks save and restore the intent to play.
 */
package org.cocos2dx.cpp;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

public class LVideoPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

    private static final String TAG = "LVideoPlayer";

    /**
     * Each event arrives as the ordinal of the private Event enum, so the receiver must follow its
     * declaration order: 0 is PREPARING and 12 is REINIT.
     */
    public interface OnEventListener {

        void onEvent(int event);
    }

    /**
     * Kept separately from MediaPlayer's internal state; most control and query methods check it
     * before calling into MediaPlayer.
     */
    private static enum State {
        IDLE,
        INITED,
        PREPARING,
        PREPARED,
        STARTED,
        STOPED,
        PAUSED,
        COMPLETED,
        END,
        ERROR,
    }

    /**
     * getLastError returns this ordinal, so NONE is 0, INIT_ERROR 1, IO_ERROR 2 and OTHER 3.
     */
    private static enum Error {
        NONE,
        INIT_ERROR,
        IO_ERROR,
        OTHER
    }

    /**
     * START and PAUSE report what the caller asked for; STARTED and PAUSED report that playback
     * actually changed.
     */
    private static enum Event {
        PREPARING,
        PREPARED,
        PAUSED,
        STARTED,
        COMPLETED,
        ERROR,
        SEEKING,
        SEEKCOMPLETED,
        BUFFERING_START,
        BUFFERING_END,
        START,
        PAUSE,
        REINIT
    }

    /**
     * Kept together with mSource so reInitMedia can repeat setDataSource after a release.
     */
    private int mSourceType = 0;
    private MediaPlayer mMediaPlayer;
    private State mState = State.IDLE;
    private String mSource;
    private SurfaceHolder mHolder;
    private OnEventListener mListener;
    private boolean mPlayWhenPrepared = false;    //准备好就play,pause后不应该为true
    private boolean mPlayWhenResume = false;     //resume时需要调用play
    private Error mLastErrorWhat = Error.NONE;
    private String mLastErrorMessage;
    private int mBufferPercent;
    private int mDuration;
    private int mCurrentPosition;
    private boolean mHasDisplay = false;           //已设置显示surface
    private boolean mPlayWhenSetDisplay = false;   //设置显示surface后开始播放

    public LVideoPlayer() {
        init();
    }


    /**
     * Every MediaPlayer callback is routed to this object; reattaching mHolder lets a rebuilt
     * player keep the surface the previous one used.
     */
    public void init() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        if (null != mHolder) {
            mMediaPlayer.setDisplay(mHolder);
        }
    }


    //设置监听
    public void setEventListener(OnEventListener listener) {
        this.mListener = listener;
    }


    /**
     * On failure the state becomes ERROR with INIT_ERROR and false is returned; a later success
     * clears only INIT_ERROR and leaves other recorded errors in place.
     */
    public boolean setDataSource(int type, String url) {
        boolean is = true;
        mSourceType = type;
        mSource = url;
        try {
            mMediaPlayer.setDataSource(url);
            mState = State.INITED;
            if (mLastErrorWhat == Error.INIT_ERROR) mLastErrorWhat = Error.NONE;

        } catch (Exception e) {
            internalError(Error.INIT_ERROR, "视频文件不存在");
            is = false;

        }
        return is;
    }


    /**
     * While playing, the player pauses and restarts around the surface swap; otherwise it runs a
     * start that was deferred for lack of a surface, or re-seeks to the current position.
     */
    public void setDisplay(SurfaceHolder sh) {
        if (null != mMediaPlayer) {
            mHasDisplay = true;
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mMediaPlayer.setDisplay(sh);
                mMediaPlayer.start();

            } else {
                mMediaPlayer.setDisplay(sh);
                if (mPlayWhenSetDisplay) {
                    internalStart();

                } else {
                    seekTo(getCurrentPosition());
                }
            }
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mPlayWhenSetDisplay = false;
            mHolder = sh;
        }
    }

    /**
     * The surface is not detached from MediaPlayer here. The flag is set after pause() because
     * pause clears mPlayWhenSetDisplay, so the next setDisplay resumes playback.
     */
    public void removeDisplay() {
        mHasDisplay = false;
        if (mState == State.STARTED) {
            pause();
            mPlayWhenSetDisplay = true;
        }
        mHolder = null;
    }

    public void prepareAsync() {
        // While the last setDataSource has failed, preparation is skipped and the state is left
        // unchanged.
        if (this.mLastErrorWhat != Error.INIT_ERROR) {
            mMediaPlayer.prepareAsync();
            mState = State.PREPARING;
            triggerEvent(Event.PREPARING);
        }
    }


    /**
     * In ERROR the player is rebuilt, and it recurses once only if setDataSource succeeded (state
     * INITED); a failed rebuild stays in ERROR and does not loop. From INITED, prepareAsync moves
     * to PREPARING, so the last check arms mPlayWhenPrepared and onPrepared starts playback.
     */
    public void start() {

        if (mState == State.ERROR) {
            this.reInitMedia();
            if (mState == State.INITED) {
                this.start();
            }
        } else {
            if (mState == State.INITED) {
                this.prepareAsync();
            }

            // isStart is checked before mPlayWhenPrepared is set, so a first call while PREPARING
            // emits START and a repeated call does not.
            if (!isStart()) {
                triggerEvent(Event.START);
            }

            if (mState == State.COMPLETED || mState == State.PAUSED || mState == State.PREPARED) {
                this.internalStart();
            }

            if (mState == State.PREPARING || mState == State.INITED || mState == State.IDLE) {
                mPlayWhenPrepared = true;
            }

        }

    }

    /**
     * With no stored source the player stays released, with mMediaPlayer null and state END. The
     * pending-play flags are cleared so a rebuild never plays by itself; start re-arms them
     * afterwards.
     */
    public void reInitMedia() {
        release();
        if ((mSource != null)) {
            init();
            setDataSource(mSourceType, mSource);

            triggerEvent(Event.REINIT);
        }
        mPlayWhenPrepared = false;
        mPlayWhenSetDisplay = false;

    }

    /**
     * PAUSE is also emitted for a start still pending on preparation or a surface, and that
     * pending start is cancelled.
     */
    public void pause() {
        mPlayWhenSetDisplay = false;

        if (isStart()) {
            triggerEvent(Event.PAUSE);
        }

        if (mState == State.STARTED) {
            mMediaPlayer.pause();
            mState = State.PAUSED;
            triggerEvent(Event.PAUSED);
        }

        if (mState == State.PREPARING || mState == State.INITED || mState == State.IDLE) {
            mPlayWhenPrepared = false;
        }
    }


    public void seekTo(int msec) { //跳到指定位置, 不能播放
        if (mState == State.COMPLETED || mState == State.PAUSED || mState == State.PREPARED || mState == State.STARTED) {
            mMediaPlayer.seekTo(msec);
            triggerEvent(Event.SEEKING);
        }
    }


    public int getBufferPercent() { //获取缓冲区百分比
        return mBufferPercent;
    }

    /**
     * Refreshes the cached value only in states where MediaPlayer can report it; otherwise, and
     * after release, the last cached value is returned (0 before any read).
     */
    public int getDuration() { //获取播放时长
        if (mMediaPlayer == null) {
        } else if (mState == State.COMPLETED || mState == State.PAUSED || mState == State.PREPARED || mState == State.STARTED) {
            mDuration = mMediaPlayer.getDuration();
        }
        return mDuration;
    }

    public int getLastError() {

        return mLastErrorWhat.ordinal();
    }


    /**
     * Same caching as getDuration; setDisplay and onPrepared use it to seek back to where playback
     * stood, and the value survives reInitMedia.
     */
    public int getCurrentPosition() { //获取当前播放位置
        if ((mMediaPlayer == null)) {
        } else if (mState == State.COMPLETED || mState == State.PAUSED || mState == State.PREPARED || mState == State.STARTED) {
            mCurrentPosition = mMediaPlayer.getCurrentPosition();
        }

        return mCurrentPosition;
    }

    public boolean isPlaying() { //获取当前播放状态
        return mMediaPlayer.isPlaying();
    }

    /**
     * For example, PAUSED after removeDisplay (mPlayWhenSetDisplay true) counts as started, while
     * plain PAUSED does not.
     */
    public boolean isStart() { //sdk中没有的获取开始状态的方法, 自己添加
        boolean is = false;
        if (mState == State.STARTED) {
            is = true;
        } else if (mState == State.PREPARED || mState == State.PREPARING || mState == State.PAUSED) {
            if (mPlayWhenPrepared || mPlayWhenSetDisplay) {
                is = true;
            }
        }
        return is;
    }


    /**
     * After this, mMediaPlayer is null until init runs again, which only reInitMedia does.
     */
    public void release() {
        mMediaPlayer.release();
        mMediaPlayer = null;
        this.mState = State.END;
    }


    /**
     * Stores in mPlayWhenResume whether playback was running or waiting on preparation, then
     * clears the pending flags so nothing starts while in the background; a start waiting only on
     * a surface is not stored.
     */
    public void onActivityPause() {
        if (mState == State.STARTED) {
            pause();
            mPlayWhenResume = true;
        }
        if (mState == State.PREPARING || mState == State.INITED || mState == State.IDLE) {
            if (mPlayWhenPrepared) mPlayWhenResume = true;
        }
        mPlayWhenPrepared = false;
        mPlayWhenSetDisplay = false;
    }

    /**
     * Before preparation it re-arms mPlayWhenPrepared; once prepared it starts directly.
     * mPlayWhenResume is used up on every call.
     */
    public void onActivityResume() {
        if ((mState == State.PREPARING || mState == State.INITED || mState == State.IDLE) && mPlayWhenResume) {
            mPlayWhenPrepared = true;
        }

        // For STARTED, internalStart does nothing, since it only acts on COMPLETED, PAUSED or
        // PREPARED. PREPARED is where a start that waited on preparation stands if it finished in
        // the background.
        if ((mState == State.PAUSED || mState == State.STARTED || mState == State.COMPLETED || mState == State.PREPARED) && mPlayWhenResume) {
            internalStart();
        }
        mPlayWhenResume = false;
    }

    /**
     * mPlayWhenPrepared is left as is here; reInitMedia clears it when start recovers.
     */
    private void internalError(Error what, String message) {
        mState = State.ERROR;
        this.mLastErrorWhat = what;
        this.mLastErrorMessage = message;
        mPlayWhenSetDisplay = false;
        triggerEvent(Event.ERROR);
    }

    private void triggerEvent(Event event) {
        if (mListener != null) {
            mListener.onEvent(event.ordinal());
        }
    }

    /**
     * seekTo accepts COMPLETED, so the rewind to 0 happens before start. Without a surface, the
     * state stays as it is and the start waits on mPlayWhenSetDisplay.
     */
    private void internalStart() {
        if (mState == State.COMPLETED) {
            seekTo(0); ///回调complete后要置0,当前调用了start
        }

        if (mState == State.COMPLETED || mState == State.PAUSED || mState == State.PREPARED) {
            if (mHasDisplay) {
                mMediaPlayer.start();
                mState = State.STARTED;
                triggerEvent(Event.STARTED);
            } else {
                mPlayWhenSetDisplay = true;
            }
        }
    }


    /**
     * Without a requested start, it seeks to the cached position (0 on a first prepare). The flag
     * is cleared after internalStart, so a start deferred for a surface moves to
     * mPlayWhenSetDisplay.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

        mState = State.PREPARED;
        triggerEvent(Event.PREPARED);
        if (mPlayWhenPrepared) {
            this.internalStart();
        } else {
            seekTo(getCurrentPosition());
        }
        mPlayWhenPrepared = false;
    }


    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

    }

    /**
     * Stores MediaPlayer's 0–100 buffered percentage for getBufferPercent.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mBufferPercent = percent;
    }


    @Override
    public void onSeekComplete(MediaPlayer mp) {
        triggerEvent(Event.SEEKCOMPLETED);
    }


    /**
     * Only buffering start and end are forwarded; returning false reports the info as not handled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            triggerEvent(Event.BUFFERING_START);

        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            triggerEvent(Event.BUFFERING_END);
        }

        return false;
    }


    /**
     * MEDIA_ERROR_UNKNOWN with any extra other than MEDIA_ERROR_IO records no error and leaves the
     * state unchanged.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            internalError(Error.OTHER, "other");
        } else if (what == MediaPlayer.MEDIA_ERROR_IO) {
            internalError(Error.IO_ERROR, "视频文件不存在");
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            if (extra == MediaPlayer.MEDIA_ERROR_IO) {
                internalError(Error.IO_ERROR, "视频文件不存在");
            }
        } else {
            internalError(Error.OTHER, "msg");
        }
        return false; //返回True错误内部处理，oncomplete不会被回调
    }


    /**
     * Completion delivered after an error, or while only INITED, leaves the state unchanged, so
     * start can still take the recovery path.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        if (mState != State.ERROR && mState != State.INITED) {
            mState = State.COMPLETED;
            triggerEvent(Event.COMPLETED);
        }
    }


}
