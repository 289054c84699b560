/*
 * Wraps an Android MediaPlayer whose picture is drawn into a SurfaceView added to a
 * caller-supplied FrameLayout. It keeps two states: mState for what the player has reached and
 * mTargetState for what the caller asked for. start only records the wish; playback begins in
 * internalStart, which needs both a playback state and a surface holder and is reached from start,
 * onPrepared or surfaceCreated, whichever completes last. Failures go through internalError, which
 * swaps in a new player up to twice before reporting. Events reach the OnEventListener as Event
 * ordinals unless mDisableEvent is set.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class LMediaPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback
{
    private static final String TAG = "LMediaPlayer";
    /**
     * Receives Event ordinals, so the order of the Event constants is the contract with the
     * listener.
     */
    public interface OnEventListener {
        void onEvent(int id);
    }


    private FrameLayout mParentLayout;
    private SurfaceView mSurfaceView;
    private Activity mActivity;
    private MediaPlayer mMediaPlayer;

    private OnEventListener mListener;
    private SurfaceHolder mHolder;
    private String mSource = "";
    /**
     * Null keeps the view off-screen and makes start return without doing anything.
     */
    private Rect mVideoRect;
    /**
     * Stored so internalStart can reapply it after each start.
     */
    private float   mSpeed = 1.0f;
    private int     mSourceType = 0;

    private String mLastErrorMessage;

    private enum Event {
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
        REINIT,
        RELEASE,
        RELEASE_VIEW,
    }

    private enum State {
        IDLE,
        INITED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        COMPLETED,
        ERROR,
        END,
    }

    /**
     * getLastError returns the ordinal, so the order here matters to callers.
     */
    private enum Error{
        NONE,
        INIT_ERROR,
        IO_ERROR,
        OTHER,
    }
    private State mState = State.IDLE;
    /**
     * The state the caller asked for; pending work in onPrepared and surfaceCreated checks it for
     * STARTED.
     */
    private State mTargetState = State.IDLE;

    private boolean mPlayWhenPrepared = false;
    private boolean mPlayWhenResume = false;
    private boolean mPlayWhenSetDisplay = false;
    private Error   mLastErrorWhat = Error.NONE;
    private int     mLastErrorCode = 0;
    private int     mLastErrorExtra = 0;
    private int     mDuration = 0;
    private int     mCurrentPosition = 0;
    /**
     * A pending seek in milliseconds, where -1 means none; while it is 0 or more,
     * getCurrentPosition reports it instead of the player's position.
     */
    private int     mTargetPosition = -1;
    private int     mResumePosition = -1;
    private int     mBufferPercent = 0;
    /**
     * Set by innerReleaseVideo and releaseVideoLink and cleared only by attachVideoLink.
     */
    private boolean mDisableEvent = false;
    private boolean mIsLoading = false;

    private boolean isReportedError = false;


    /**
     * Counts reloads done by internalError; reset only in createVideo.
     */
    private int mErrorReloadTimes = 0;

    /**
     * Takes the new activity and layout; reloads only when they differ and a surface already exists.
     */
    public void setContext(Activity context, FrameLayout layout){
        if(mActivity!= context || layout != mParentLayout) {
            mActivity = context;
            mParentLayout = layout;
            if (mSurfaceView != null) {
                reloadVideo();
            }
        }
    }

    public void createVideo(String path, Activity context, FrameLayout layout) {
        // Any change of activity, layout or path drops the old player and views; the same path on
        // the same layout keeps the existing player and state.
        if(mActivity!= context || layout != mParentLayout || !mSource.equals(path)) {
            innerReleaseVideo();
        }
        mActivity = context;
        mParentLayout = layout;
        mSource = path;

        mErrorReloadTimes = 0;

        mLastErrorCode = 0;
        mLastErrorMessage = "";
        mLastErrorWhat = Error.NONE;
        mLastErrorExtra = 0;
        // Rebuilds only when the player or surface is missing, so a repeated call for the current
        // video does not restart loading.
        if (mMediaPlayer == null || mSurfaceView == null) {
            initVideo();
        }

    }
    /**
     * Always makes a new MediaPlayer, but a SurfaceView only if none exists, which needs mActivity
     * and mParentLayout to be set. With a non-empty source it leaves mState at INITED, otherwise
     * IDLE, and it does not prepare.
     */
    public void initVideo(){
        mMediaPlayer = new MediaPlayer();
        mState = State.IDLE;
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);


        if (mSurfaceView == null) {
            mSurfaceView = new SurfaceView(mActivity);
            mSurfaceView.setFocusable(true);
            mSurfaceView.setFocusableInTouchMode(false);
            mSurfaceView.requestFocus();
            // The display is attached in surfaceCreated once the surface is ready, not here.
            mSurfaceView.getHolder().addCallback(this);
            mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            mSurfaceView.setZOrderOnTop(false);
            mSurfaceView.setZOrderMediaOverlay(false);
            reloadVideoRect();
            mParentLayout.addView(mSurfaceView);

        }
       if(mSource!=null && !mSource.equals("") ){
           setVideoDataSource(mSource);
       }
        Log.d(TAG, "initVideo: ");

    }

    /**
     * Display is attached here only if a holder already exists; otherwise surfaceCreated attaches
     * it. Any exception goes to internalError, which may replace the player.
     */
    public boolean setVideoDataSource(String path) {
        Log.d(TAG, "setVideoDataSource: " + path);
        mSource = path;

        try {
            mBufferPercent = 0;
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if(mHolder != null) {
                mMediaPlayer.setDisplay(mHolder);
                mMediaPlayer.setScreenOnWhilePlaying(true);
            }
            mState = State.INITED;
        } catch (Exception e) {
            internalError(Error.INIT_ERROR,"视频文件不存在", 0,-1);
            return false;
        }
        return true;
    }

    public void releaseVideo()
    {
        innerReleaseVideo();
        triggerEvent(Event.RELEASE);
    }

    public void destoryVideo(){
        releaseVideo();
        mActivity = null;
        mParentLayout = null;
    }

    /**
     * stop is only called in playback states, where MediaPlayer allows it. removeAllViews clears
     * every child of the layout, not only the surface. Setting mTargetPosition to 0 makes the next
     * start seek to the beginning, and END makes start reload the player.
     */
    public void innerReleaseVideo()
    {
        mTargetPosition  = 0;
        mDisableEvent = true;
        if (mMediaPlayer != null) {
            if (isInPlaybackState()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        Log.d(TAG, "innerReleaseVideo: " + mParentLayout);

        if(mParentLayout != null)
        {
            mSurfaceView = null;
            mParentLayout.removeAllViews();
        }
        mState = State.END;
        mTargetState = State.END;
    }

    public void attachVideoLink()
    {
        mDisableEvent = false;
    }
    /**
     * Clearing mVideoRect moves the surface off-screen and blocks start until setVideoRect is
     * called again.
     */
    public void releaseVideoLink()
    {
        mTargetPosition  = 0;
        mDisableEvent = true;
        pause();
        mVideoRect = null;
        reloadVideoRect();

    }

    /**
     * Replaces only the MediaPlayer and keeps the SurfaceView; setVideoDataSource reattaches the
     * current holder to the new player.
     */
    public void reloadMediaOnly(){

        if (mMediaPlayer != null) {
            if (isInPlaybackState()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;

        }

        initVideo();
        if(isInPlaybackState()) {
            prepareAsync();
        }
        // start sees the INITED state left by initVideo and calls prepareAsync, so playback
        // resumes once onPrepared fires.
        if(mTargetState == State.STARTED) {
            start();
        }


    }

    public void reloadVideo(){
        if(mActivity == null || mParentLayout == null) return ;
        // Read before release, since releasing the player loses whether it was playing.
        boolean playing = isPlaying();
        innerReleaseVideo();

        initVideo();
        if(isInPlaybackState()) {
            prepareAsync();
        }
        if(playing) {
            start();
        }

    }

    public void setEventListener(OnEventListener listener){
        mListener = listener;

    }


    public String getDataSource(){
        return mSource;
    }

    /**
     * Acts only in INITED; the state stays PREPARING until onPrepared moves it on.
     */
    public void prepareAsync(){
            Log.d(TAG, String.format("prepareAsync before: %s, %s",mTargetState.toString(),mState.toString()));
        try {
            if(mState == State.INITED) {
                Log.d(TAG, "real call prepareAsync");
                mMediaPlayer.prepareAsync();
                mState = State.PREPARING;
                triggerEvent(Event.PREPARING);
            }

        } catch (Exception e) {
            internalError(Error.INIT_ERROR,"视频加载失败",0,-1);
        }
            Log.d(TAG, String.format("prepareAsync after: %s, %s",mTargetState.toString(),mState.toString()));
    }

    public void start(){
        Log.d(TAG, "start: call . " + mState);
        if(mVideoRect==null) return;
        // START fires only when neither state nor intent is STARTED, so repeated calls send it
        // once.
        if(!isStart()){
            triggerEvent(Event.START);
        }

        mTargetState = State.STARTED;
        if(mState == State.ERROR || mState == State.END){
            // reloadMediaOnly itself calls start because the target is now STARTED; the recursive
            // call here runs only if the state is still INITED afterwards.
            reloadMediaOnly();
            if(mState == State.INITED){
                start();
            }
        }else{




            if(mState == State.INITED) {
                prepareAsync();
            }

            // While preparation is pending this is false, and onPrepared performs the start later.
            if (isInPlaybackState() ) {

                internalStart();
            }

        }

    }

    /**
     * PAUSE fires if start had been asked for, PAUSED only if the player was actually playing; the
     * target always becomes PAUSED so a pending onPrepared or surfaceCreated does not start
     * playback.
     */
    public void pause(){

        if(isStart()){
            triggerEvent(Event.PAUSE);
        }

        if(isPlaying()) {
            mMediaPlayer.pause();
            mState = State.PAUSED;
            triggerEvent(Event.PAUSED);
        }
        mTargetState = State.PAUSED;

    }

    public void seekTo(int msec){
        // Ignored without a holder or outside playback states; mIsLoading stays true until
        // onSeekComplete.
        if(isInPlaybackState() && mHolder != null) {
            mIsLoading = true;
            mMediaPlayer.seekTo(msec);
            triggerEvent(Event.SEEKING);
        }
    }

    public void setSpeed(float speed){
        mSpeed = speed;
        // Playback parameters need API 23 (M) or later; when not playing, internalStart applies
        // the stored speed after start.
        if(isPlaying() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(speed));
        }
    }
    public int getBufferPercent(){
        return mBufferPercent;
    }

    public int getDuration(){
        if(isInPlaybackState()){
            // Outside playback states the last value read is returned, 0 if never read.
            mDuration = mMediaPlayer.getDuration();
        }
        return mDuration;
    }
    public int getLastError(){
        return mLastErrorWhat.ordinal();
    }
    public int getLastErrorCode(){
        return mLastErrorCode;
    }

    public int getLastErrorExtra(){
        return mLastErrorExtra;
    }

    public int getCurrentPosition() {
        if(isInPlaybackState()) {
            mCurrentPosition = mMediaPlayer.getCurrentPosition();
        }
        // For example, after onCompletion mTargetPosition is 0, so this returns 0 even though the
        // player sits at the end.
        return mTargetPosition >= 0 ? mTargetPosition : mCurrentPosition;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public boolean isStart(){
        // True for a pending start as well as a running one.
        return mState == State.STARTED || mTargetState == State.STARTED;
    }

    public void onActivityPause() {
        Log.d(TAG, "pause and ." + isStart());
        if(isStart())
        {
            // mCurrentPosition is refreshed only by getCurrentPosition, so this is the position as
            // of the caller's last query.
            mResumePosition = mCurrentPosition;
            mPlayWhenResume = true;
            pause();
        }
    }

    public void onActivityChange() {
        Log.d(TAG, "onActivityChange: ");
        reloadVideo();
    }

    public void onActivityResume() {

        Log.d(TAG, "resume and ." + mPlayWhenResume);
        if(mPlayWhenResume)
        {
            // A saved position of 12000 becomes a pending seek, and internalStart seeks to 12000
            // before starting; a value of 0 or less is not turned into a seek.
            if(mResumePosition > 0) {
                mTargetPosition = mResumePosition;
                mResumePosition = 0;
            }
            start();
        }
        mPlayWhenResume = false;

        try {
            if (mSurfaceView != null) {
                mSurfaceView.requestLayout();
            }
        }catch (Exception ex){
        }
    }
    private void internalError(Error what, String msg, int errorCode,int extra){
        Log.d(TAG, "error "+msg + "," + errorCode + ","  + extra + "," + mErrorReloadTimes);
        mState = State.ERROR;
        // Retry by reloading the player a limited number of times before reporting the error
        if (mErrorReloadTimes < 2) {
            ++mErrorReloadTimes;
            reloadMediaOnly();
            return;
        }

        mTargetState = State.ERROR;
        mLastErrorWhat = what;
        mLastErrorMessage = msg;
        mLastErrorCode = errorCode;
        mLastErrorExtra = extra;
        triggerEvent(Event.ERROR);

    }
    private void triggerEvent(Event id){
        // Suppressed while mDisableEvent is set, including the events raised during release.
        if(mListener != null && !mDisableEvent) {
            mListener.onEvent(id.ordinal());
        }
    }

    private boolean isInPlaybackState() {
        return (mMediaPlayer != null &&
                (mState == State.PREPARED ||
                mState == State.STARTED  ||
                mState == State.PAUSED ||
                mState == State.COMPLETED));
    }

    /**
     * A pending seek is issued and cleared before start; the speed is set after start because
     * setSpeed only applies it while playing.
     */
    private void internalStart(){
        if (isInPlaybackState() && mHolder != null){

            if(mTargetPosition >= 0 ){
                seekTo(mTargetPosition);
                mTargetPosition = -1;
            }

            Log.d(TAG, "real call start");
            mMediaPlayer.start();
            setSpeed(mSpeed);
            mState = State.STARTED;

            triggerEvent(Event.STARTED);

        }
    }
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onPrepared: ");
        mState = State.PREPARED;

        triggerEvent(Event.PREPARED);
        // Completes a start that was asked for during preparation; a holder is still needed, else
        // surfaceCreated finishes it.
        if(mTargetState == State.STARTED){
            internalStart();
        }

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        Log.d(TAG, "onBufferingUpdate: ");
        // A jump straight to 100 from a low value keeps the previous percentage
        mBufferPercent = (percent==100 && mBufferPercent<=10)?mBufferPercent:percent;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onSeekComplete: ");

        mIsLoading = false;

        triggerEvent(Event.SEEKCOMPLETED);

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {

    }
    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {


        if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START){
            mIsLoading = true;
            triggerEvent(Event.BUFFERING_START);
        }else if(what==MediaPlayer.MEDIA_INFO_BUFFERING_END){
            mIsLoading = false;
            triggerEvent(Event.BUFFERING_END);
        }
        // Returning false leaves the info unhandled for MediaPlayer.
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // MEDIA_ERROR_IO can also arrive as the extra of MEDIA_ERROR_UNKNOWN.
        if(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED){
            internalError(Error.OTHER,"other", what, extra);
        }
        else if(what == MediaPlayer.MEDIA_ERROR_IO){
            internalError(Error.IO_ERROR,"视频文件不存在", what, extra);
        }
        else if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN){
            if(extra == MediaPlayer.MEDIA_ERROR_IO) {
                internalError(Error.IO_ERROR,"视频文件不存在", what, extra);
            }else{
                internalError(Error.OTHER,"msg", what, extra);
            }
        }else{
            internalError(Error.OTHER,"msg", what, extra);
        }
        // Returning false lets MediaPlayer go on to call onCompletion, which checks mState before
        // acting.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Ignored after an error or release, so a failed or released player is not reported as
        // finished.
        if(mState != State.ERROR && mState != State.END) {
            mState = State.COMPLETED;
            mTargetState = State.COMPLETED;
            triggerEvent(Event.COMPLETED);
            // The next start seeks back to the beginning.
            mTargetPosition  = 0;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Without a rect the buffer is sized 0x0.
        if(mVideoRect != null){
            surfaceHolder.setFixedSize(mVideoRect.width(),mVideoRect.height());
        }else{
            surfaceHolder.setFixedSize(0, 0);
        }

        Log.d(TAG, "surfaceCreated: ");
        mHolder = surfaceHolder;
        // Assumes a player exists whenever the surface is created, as initVideo builds the player
        // before adding the view.
        mMediaPlayer.setDisplay(mHolder);
        mMediaPlayer.setScreenOnWhilePlaying(true);

        // Finishes a start that was waiting only for the surface.
        if(mTargetState == State.STARTED){
            internalStart();
        }




    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged: ");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "surfaceDestroyed: ");
        // Without a holder, internalStart and seekTo do nothing until the surface returns.
        mHolder = null;
        if(mMediaPlayer != null) {
            // pause sets the target to PAUSED, so a recreated surface will not start playback by
            // itself.
            if(isStart()) {
                pause();
            }
        }

    }

    public void setVideoRect(int x, int y, int w,int h){
        // Converts size to corners; for example (10, 20, 300, 200) gives right 310 and bottom 220.
        // It takes effect at the next reloadVideoRect or surfaceCreated.
        mVideoRect = new Rect(x,y,x+w,y+h);
    }
    /**
     * Positions the surface through top-left margins in the FrameLayout and sizes its buffer to
     * the rect; returns false when there is no surface yet.
     */
    public boolean reloadVideoRect(){
        if(mSurfaceView == null) return false;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Without a video rect, move the view off-screen
        Rect rect = mVideoRect != null ? mVideoRect : new Rect(4000,4000,0,0);
        lp.leftMargin =  rect.left;
        lp.topMargin = rect.top;
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        mSurfaceView.setLayoutParams(lp);
        Log.d(TAG, "reloadVideoRect: " + rect);
        mSurfaceView.getHolder().setFixedSize(rect.width(), rect.height());
        mSurfaceView.requestLayout();
        return true;
    }

}
