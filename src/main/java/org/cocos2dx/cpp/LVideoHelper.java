/*
 * Keeps a table of LMediaPlayer objects keyed by integer id and lets native code drive them
 * through callAction, which turns an action number into an Action and calls one instance method on
 * the single shared helper. Commands that touch a view are posted to the UI thread with
 * runOnUiThread, while getters read the player at once on the calling thread. Each newly created
 * player's events go back to native code on the GL thread through nativeExecuteVideoCallback,
 * tagged with that player's id. attachActivity must run first: until then callAction returns -1,
 * and while no activity is bound most commands return early.
 */
package org.cocos2dx.cpp;

import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.widget.FrameLayout;

public class LVideoHelper {

    private static String TAG = "LVideoHelper";

    /**
     * Created lazily by attachActivity and never cleared, so every static entry point is a no-op,
     * or returns -1, until the first attach.
     */
    private static LVideoHelper mCurrentInstance;
    /**
     * Null after doRelease; most instance methods test it and return early rather than post work
     * with no activity.
     */
    private AppActivity mActivity;
    private FrameLayout mLayout;

    /**
     * Last id handed out; because createVideoView pre-increments it, ids start at 1, so 0 from
     * createVideoView can only mean no activity was bound.
     */
    private int mIndex = 0;
    /**
     * Written on the calling thread by put and remove, but read again by id inside UI runnables,
     * so a runnable whose id was removed before it ran finds null and does nothing.
     */
    private SparseArray<LMediaPlayer> mMediaPlayers = new SparseArray<>();

    public static native void nativeExecuteVideoCallback(int index, int eventType);

    /**
     * Reuses the one helper across activities, so players created under an earlier activity
     * survive and are re-bound by initHelper.
     */
    public static void attachActivity(AppActivity activity, FrameLayout layout) {
        if (mCurrentInstance == null) {
            mCurrentInstance = new LVideoHelper();
        }
        mCurrentInstance.initHelper(activity, layout);
    }

    /**
     * Native code sends the ordinal as actionType, so CREATE is 0, SET_VIDEO_RECT is 9 and PRELOAD
     * is 17; inserting or reordering constants changes what every later number means.
     */
    public enum Action {
        CREATE, REMOVE, PREPARE, START, PAUSE,
        SET_DATA_SOURCE, GET_BUFFER_PERCENT, GET_DURATION, GET_CURRENT_POSITION,
        SET_VIDEO_RECT, SEEK_TO, IS_PLAYING,
        SET_VISIBLE, IS_START, GET_LAST_ERROR, GET_LAST_ERROR_CODE, GET_LAST_ERROR_EXTRA, PRELOAD, SET_SPEED, CAN_SET_SEPPD
    }

    /**
     * Re-attaching the same activity does nothing; a new activity first releases the players'
     * video from the old one through doRelease, then points every stored player at the new
     * activity and layout.
     */
    protected void initHelper(AppActivity activity, FrameLayout layout)
    {
        if (mActivity == activity)
        {
            return;
        }
        if(mActivity!=null)
        {
            doRelease(mActivity);
        }
        mActivity = activity;
        mLayout = layout;
        for(int i = 0;i < mMediaPlayers.size();i++)
        {
            mMediaPlayers.valueAt(i).setContext(activity,layout);
        }
    }

    /**
     * If several players match the url, the loop overwrites index each time, so the one latest in
     * key order is reused; an empty url never matches, so it always makes a new player.
     */
    protected int createVideoView(final String url, final boolean preload) {

        // Reuse a player that already has this source and release all others
        int index = -1;
        for (int i = 0; i < mMediaPlayers.size(); i++) {
            if(url.equals(mMediaPlayers.valueAt(i).getDataSource()) &&!url.equals(""))
            {
                index = mMediaPlayers.keyAt(i);
            }
        }
        for (int i = 0; i < mMediaPlayers.size(); i++) {
            if(mMediaPlayers.keyAt(i) != index)
            {
                release(mMediaPlayers.keyAt(i));
            }
        }
        // The loops above have already run, so with no activity players may be removed from the
        // table even though 0 is returned.
        if (mActivity == null) {
            return 0;
        }
        final int id;
        if(index >= 0)
        {
            id = index;
        }
        else
        {
            id = ++mIndex;
        }
        // A reused player keeps the listener set when it was first created, so events keep
        // arriving under the same id.
        if(index >= 0)
        {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LMediaPlayer controller = mMediaPlayers.get(id);
                    if (controller != null) {
                        controller.createVideo(url, mActivity,mLayout);
                        if(!preload)
                        {
                            controller.attachVideoLink();
                        }
                    }
                }
            });
        }
        else
        {
            // The player is put in the table now, on the calling thread, so the returned id is
            // valid for prepare, start and the getters before the UI runnable has run.
            final LMediaPlayer controller = new LMediaPlayer();

            mMediaPlayers.put(id, controller);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LMediaPlayer controller = mMediaPlayers.get(id);
                    if (controller != null) {
                        controller.createVideo(url, mActivity,mLayout);
                        if(!preload)
                        {
                            controller.attachVideoLink();
                        }
                        controller.setEventListener(new LMediaPlayer.OnEventListener() {
                            @Override
                            public void onEvent(int eventType) {
                                // Events are handed to the GL thread so the native callback runs
                                // there rather than on the thread that raised them.
                                mActivity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        nativeExecuteVideoCallback(id, eventType);
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }
        return id;
    }

    protected void prepare(final int index) {
        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LMediaPlayer controller = mMediaPlayers.get(index);
                if (controller != null) {
                    controller.prepareAsync();
                }
            }
        });
    }

    protected void start(final int index) {
        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LMediaPlayer controller = mMediaPlayers.get(index);
                if (controller != null) {
                    controller.start();
                }
            }
        });
    }

    protected void pause(final int index) {
        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LMediaPlayer controller = mMediaPlayers.get(index);
                if (controller != null) {
                    controller.pause();
                }
            }
        });
    }

    protected void setDataSource(final int index, final int type, final String dataSource) {

    }

    /**
     * Read directly, not posted, so the answer reflects the player's state at the moment of the
     * call; an unknown id gives 0.
     */
    protected int getBufferPercent(final int index) {
        LMediaPlayer controller = mMediaPlayers.get(index);
        if (controller != null) {
            return controller.getBufferPercent();
        }
        return 0;
    }

    protected int getLastError(final int index) {
        LMediaPlayer controller = mMediaPlayers.get(index);
        if (controller != null) {
            return controller.getLastError();
        }
        return 0;
    }

    protected int getLastErrorCode(final int index) {
        LMediaPlayer controller = mMediaPlayers.get(index);
        if (controller != null) {
            return controller.getLastErrorCode();
        }
        return 0;
    }

    protected int getLastErrorExtra(final int index) {
        LMediaPlayer controller = mMediaPlayers.get(index);
        if (controller != null) {
            return controller.getLastErrorExtra();
        }
        return 0;
    }

    protected int getDuration(final int index) {
        LMediaPlayer controller = mMediaPlayers.get(index);
        if (controller != null) {
            return controller.getDuration();
        }
        return 0;
    }

    protected int getCurrentPosition(final int index) {
        LMediaPlayer controller = mMediaPlayers.get(index);
        if (controller != null) {
            return controller.getCurrentPosition();
        }
        return 0;
    }

    /**
     * speed arrives in hundredths: 150 becomes 150 / 100.0f = 1.5f and 50 becomes 0.5f.
     */
    protected void setSpeed(final int index,final int speed){
        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LMediaPlayer controller = mMediaPlayers.get(index);
                if (controller != null) {
                    controller.setSpeed(speed/100.0f);
                }
            }
        });

    }

    /**
     * msec is passed through unchanged to the player's seekTo.
     */
    protected void seekTo(final int index, final int msec) {

        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LMediaPlayer controller = mMediaPlayers.get(index);
                if (controller != null) {
                    controller.seekTo(msec);
                }
            }
        });
    }

    protected boolean isPlaying(final int index) {
        LMediaPlayer controller = mMediaPlayers.get(index);
        if (controller != null) {
            return controller.isPlaying();
        }
        return false;
    }

    protected boolean isStart(final int index) {
        LMediaPlayer controller = mMediaPlayers.get(index);
        if (controller != null) {
            return controller.isStart();
        }
        return false;
    }

    /**
     * Only hiding has an effect, and it pauses the player; visible = true posts a runnable that
     * does nothing.
     */
    protected void setVisible(final int index, final boolean visible) {
        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!visible) {
                    LMediaPlayer controller = mMediaPlayers.get(index);
                    if (controller != null) {
                        controller.pause();
                    }
                }
            }
        });

    }

    /**
     * Unlike release, the player stays in the table with its id; only its video link is released,
     * so REMOVE leaves getters working.
     */
    protected void releaseView(int index)
    {
        final LMediaPlayer controller = mMediaPlayers.get(index);
        if(controller!= null && mActivity != null)
        {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    controller.releaseVideoLink();
                }
            });
        }
    }

    /**
     * The entry leaves the table at once, so later lookups by this id see null even before
     * destoryVideo runs on the UI thread.
     */
    protected void release(final int index) {
        final LMediaPlayer controller = mMediaPlayers.get(index);
        if(controller!= null)
        {
            mMediaPlayers.remove(index);
        }
        // With no activity bound, doRelease has already released its video.
        if (controller != null && mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    controller.destoryVideo();
                }
            });
        }
    }

    /**
     * The rect is stored immediately on the calling thread so it holds even with no activity, then
     * set again on the UI thread and applied there by reloadVideoRect.
     */
    protected void setVideoRect(final int index, final int left, final int top, final int width, final int height) {
        LMediaPlayer controller = mMediaPlayers.get(index);
        if (controller != null) {
            controller.setVideoRect(left, top, width, height);
        }

        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LMediaPlayer controller = mMediaPlayers.get(index);
                if (controller != null) {
                    controller.setVideoRect(left, top, width, height);
                    controller.reloadVideoRect();
                }
            }
        });
    }
    /**
     * Only releases if activity is the one currently bound, so detaching a stale activity after a
     * newer attach does nothing.
     */
    public static void detachActivity(AppActivity activity)
    {
        if(mCurrentInstance!= null)
        {
            mCurrentInstance.doRelease(activity);
        }
    }

    /**
     * Players keep their table entries; only their video is released, so a later initHelper can
     * re-bind them with setContext.
     */
    public void doRelease(AppActivity activity)
    {
        if(mActivity == activity)
        {
            for (int i = 0; i < mMediaPlayers.size(); i++) {
                mMediaPlayers.valueAt(i).releaseVideo();
            }
            mActivity = null;
            mLayout = null;
        }
    }

    public static void onActivityPause()
    {
        if(mCurrentInstance!= null)
        {
            mCurrentInstance.doPause();
        }
    }
    /**
     * Forwards the pause to every stored player on the calling thread, not through runOnUiThread.
     */
    public void doPause()
    {
        for (int i = 0; i < mMediaPlayers.size(); i++) {
            mMediaPlayers.valueAt(i).onActivityPause();
        }
    }
    public static void onActivityResume()
    {
        if(mCurrentInstance!= null)
        {
            mCurrentInstance.doResume();
        }
    }

    /**
     * Forwards the resume to every stored player on the calling thread, the same way as doPause.
     */
    public void doResume()
    {
        for (int i = 0; i < mMediaPlayers.size(); i++) {
            mMediaPlayers.valueAt(i).onActivityResume();
        }
    }


    public static void onActivityChange()
    {
        if(mCurrentInstance!= null)
        {
            mCurrentInstance.doChange();
        }
    }

    /**
     * Forwards the change to every stored player on the calling thread, the same way as doPause.
     */
    public void doChange()
    {
        for (int i = 0; i < mMediaPlayers.size(); i++) {
            mMediaPlayers.valueAt(i).onActivityChange();
        }
    }
    /**
     * Returns the new id for CREATE and PRELOAD (0 with no activity), the value for getters, 1 or
     * 0 for yes/no queries, 1 for commands, and -1 when no helper exists or for an action not
     * handled.
     */
    public static int callAction(int id, int actionType, int param1, int param2, int param3, int param4, String dataSource) {
        Log.d("MediaPlayer",String.format("callAction: %d,%d",id,actionType));
        if(mCurrentInstance == null)
        {
            return -1;
        }

        // Maps the number to its constant by ordinal; 3 selects START.
        Action action = Action.values()[actionType];
        Log.d("MediaPlayer","call Action"+action.toString());
        switch (action) {
            case CREATE:
                return mCurrentInstance.createVideoView(dataSource, false);
            case PRELOAD:
                return mCurrentInstance.createVideoView(dataSource, true);
            case REMOVE:
                // REMOVE uses releaseView, so the id stays in the table; only createVideoView
                // frees entries, through release.
                mCurrentInstance.releaseView(id);
                break;
            case PREPARE:
                mCurrentInstance.prepare(id);
                break;
            case START:
                mCurrentInstance.start(id);
                break;
            case PAUSE:
                mCurrentInstance.pause(id);
                break;
            case SET_DATA_SOURCE:
                break;
            case GET_BUFFER_PERCENT:
                Log.d("MediaPlayer","get percent can set speed."+mCurrentInstance.getBufferPercent(id));
                return mCurrentInstance.getBufferPercent(id);
            case GET_DURATION:
                return mCurrentInstance.getDuration(id);
            case CAN_SET_SEPPD:
                Log.d("MediaPlayer","call can set speed.");
                // Answered from the device's API level alone, 1 from API 23 up, without looking up
                // any player.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?1:0;
            case GET_CURRENT_POSITION:
                return mCurrentInstance.getCurrentPosition(id);
            case SET_VIDEO_RECT:
                mCurrentInstance.setVideoRect(id, param1, param2, param3, param4);
                break;
            case SEEK_TO:
                mCurrentInstance.seekTo(id, param1);
                break;
            case IS_PLAYING:
                Log.d("MediaPlayer","is playing"+mCurrentInstance.isPlaying(id));
                return mCurrentInstance.isPlaying(id)?1:0;
            case SET_VISIBLE:
                mCurrentInstance.setVisible(id, param1 != 0);
                break;
            case IS_START:
                return mCurrentInstance.isStart(id)?1:0;
            case GET_LAST_ERROR:
                return mCurrentInstance.getLastError(id);
            case GET_LAST_ERROR_CODE:
                return mCurrentInstance.getLastErrorCode(id);
            case GET_LAST_ERROR_EXTRA:
                return mCurrentInstance.getLastErrorExtra(id);
            case SET_SPEED:
                mCurrentInstance.setSpeed(id,param1);
                break;
            default:
                return -1;
        }
        return 1;
    }
}
