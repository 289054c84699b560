/*
 * Drives one Android MediaPlayer, shown in a SurfaceView, on behalf of native game code, and
 * routes network sources through a local caching proxy. Native code calls the static callAction
 * with an action ordinal. Getters answer at once from cached fields or the player, while commands
 * are posted to the UI thread. The instance keeps an actual state and a requested target state, so
 * a start asked for during asynchronous preparation is carried out from onPrepared. Player and
 * surface events go back to native code on the GL thread as Event ordinals, and the activity must
 * call attachActivity before any action and forward detach, pause and resume.
 */
package org.cocos2dx.cpp;

import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.kingsoft.media.httpcache.KSYProxyService;
import com.kingsoft.media.httpcache.OnCacheStatusListener;
import com.kingsoft.media.httpcache.OnErrorListener;
import com.kingsoft.media.httpcache.stats.OnLogEventListener;
import com.brivilio.SchoolFantasy.App;

import java.io.IOException;

public class LCacheMediaHelper  implements OnCacheStatusListener, OnErrorListener, OnLogEventListener,
		SurfaceHolder.Callback {
	private static String TAG = "LCacheMediaHelper";
	
	/**
	 * Single shared instance created by attachActivity; every static entry point returns -1 or
	 * does nothing while it is null.
	 */
	private static LCacheMediaHelper msInstance;
	/**
	 * Caching proxy obtained in startcache on each attach and shut down in doDetach.
	 */
	private KSYProxyService msProxy;
	
	private AppActivity mActivity;
	private MediaPlayer mVideoPlayer;
	private Rect mVideoRect;
	private String mCurrentDataSource;
	private FrameLayout mLayout;
	private SurfaceView mVideoSurfaceView;
	/**
	 * Ordinals are what triggerEvent sends to native code, so reordering or inserting constants
	 * changes the events native code receives.
	 */
	private enum Event {
		PREPARING, PREPARED, PAUSED, STARTED, COMPLETED, ERROR, SEEKING, SEEKCOMPLETED, 
		BUFFERING_START, BUFFERING_END,
		START, PAUSE, REINIT, RELEASE, RELEASE_VIEW
	};
	public static native void nativeExecuteVideoCallback(int index, int eventIndex);
	
	/**
	 * Set by doPause when playback had been requested, and consumed by doResume, which clears it
	 * whether or not it restarts.
	 */
	private boolean mPlayWhenResume;
	/**
	 * Limits network error reporting to once per loaded source; clear resets it.
	 */
	private boolean isReportedError = false;
	private enum State {
		IDLE, INITED, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, ERROR, END 
	}
	/**
	 * mState is the player's actual state; mTargetState is what the caller last asked for and
	 * outlives asynchronous preparation.
	 */
	private State mState = State.IDLE;
	private State mTargetState = State.IDLE;
	/**
	 * Cached values returned by the getters when the player cannot be queried; clear zeroes them.
	 */
	private int mDuration = 0;
	private int mCurrentPosition = 0;
	private int mBufferPercent = 0;
	/**
	 * Indexed by the action argument of callAction, so ordinals must match what native code
	 * passes; an index out of range throws ArrayIndexOutOfBoundsException in doAction.
	 */
	public enum Action {
		CREATE, 
		REMOVE, 
		PREPARE, 
		START, 
		PAUSE, 
		SET_DATA_SOURCE, 
		GET_BUFFER_PERCENT, 
		GET_DURATION, 
		GET_CURRENT_POSITION, 
		SET_VIDEO_RECT, 
		SEEK_TO, 
		IS_PLAYING, 
		SET_VISIBLE, 
		IS_START, 
		GET_LAST_ERROR, 
		GET_LAST_ERROR_CODE, 
		GET_LAST_ERROR_EXTRA, 
		PRELOAD
	};
	/**
	 * Its ordinal is the result of GET_LAST_ERROR.
	 */
	private enum Error {
		NONE, INIT_ERROR, IO_ERROR , OTHER
	}
	private Error mLastErrorWhat = Error.NONE;
	private int mLastErrorCode = 0;
	private int mLastErrorExtra = 0;
	
	public static void attachActivity(AppActivity activity, FrameLayout layout) {
		if (msInstance == null) {
			msInstance = new LCacheMediaHelper();
		}
		msInstance.doAttach(activity, layout);
	}
	/**
	 * Detaching first releases the player, views and proxy of any earlier activity before the new
	 * activity and layout are stored and a fresh proxy is started.
	 */
	protected void doAttach(AppActivity activity, FrameLayout layout) {
		doDetach();
		this.mActivity = activity;
		this.mLayout = layout;
		startcache();
		mLayout.removeAllViews();
	}
	
	/**
	 * Builds the player, its listeners and a hidden surface only when no player exists; the
	 * surface turns visible in internalStart, and the display is bound once surfaceCreated fires.
	 */
	private void initVideoView() {
		if (mVideoPlayer == null) {
			mVideoPlayer = new MediaPlayer();
			mVideoPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					mBufferPercent = percent;
				}
			});
			mVideoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					if (mState != State.ERROR && mState != State.IDLE) {
						triggerEvent(Event.COMPLETED);
						mState = State.COMPLETED;
						mTargetState = State.COMPLETED;
					}
				}
			});
			mVideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mState = State.PREPARED;
					triggerEvent(Event.PREPARED);
					// A start requested while preparing left mTargetState at STARTED, so playback
					// begins here.
					if (mTargetState == State.STARTED) {
						internalStart();
					}
				}
			});
			mVideoPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
			        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			        	triggerEvent(Event.BUFFERING_START);
			        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			        	triggerEvent(Event.BUFFERING_END);
			        }
			        return false;
				}
			});
			mVideoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (!isReportedError) { 
						// One-line report with the user id setting, both error codes, the source
						// and the last buffer percent.
						String infoBuilder = String.format("uid:%s;video error: %d,%d;source: %s;buffered:%d;", SystemHelper.getSetting("user_id"), what, extra, mCurrentDataSource, mBufferPercent);
						SystemHelper.reportNetError(infoBuilder, 1, "video.example");
						isReportedError = true;
					}
					internalError(Error.OTHER, "", what, extra);
					// Returning false tells MediaPlayer the error was not handled, so it also
					// calls the completion listener, which sees ERROR and ignores it.
					return false;
				}
			});
			mVideoPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				
				@Override
				public void onSeekComplete(MediaPlayer mp) {
					triggerEvent(Event.SEEKCOMPLETED);
				}
			});
			mVideoPlayer.setScreenOnWhilePlaying(true);

			mVideoSurfaceView = new SurfaceView(mActivity);
			mVideoSurfaceView.setFocusable(true);
			mVideoSurfaceView.setFocusableInTouchMode(false);
			mVideoSurfaceView.requestFocus();
			mVideoSurfaceView.getHolder().addCallback(this);

			mVideoSurfaceView
					.getHolder()
					.setType(
							SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			mVideoSurfaceView
					.setVisibility(SurfaceView.INVISIBLE);
			mLayout.addView(mVideoSurfaceView);
		}
	}

	protected void createVideoView(String url, boolean isPreload) {
		// Reloads only for a new URL or when no player exists, so repeating CREATE with the same
		// URL keeps current playback; without an attached activity and layout only the URL is
		// stored.
		if (!url.equals(mCurrentDataSource) || mVideoPlayer == null) {
			// if current view is not attached, not create surface view
			if (mActivity == null || mLayout == null) {
				mCurrentDataSource = url;
			} else {
				mCurrentDataSource = url;
				reloadVideoView();
			}
		}
	}

	protected void reloadVideoView() {
		// clear releases the old player and views first, so this order yields a fresh player,
		// placed at the stored rectangle, in INITED state.
		this.clear();
		this.initVideoView();
		this.reloadVideoRect();

		try {
			// Sources starting with "http" go through the proxy's local URL so they are cached;
			// others, such as file paths, go to the player directly.
			if (mCurrentDataSource.indexOf("http") == 0) {
				mVideoPlayer.setDataSource(msProxy.getProxyUrl(mCurrentDataSource));
			} else {
				mVideoPlayer.setDataSource(mCurrentDataSource);
			}
			mVideoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mState = State.INITED;
		} catch (IOException e) {
			// A failed source leaves ERROR with code 0 and extra -1, which a later start answers
			// by reloading.
			this.internalError(Error.INIT_ERROR, "other", 0, -1);
		}
	}

	/**
	 * Resets both states, error info and cached values, and releases the player and all layout
	 * views; holds the same lock as doAction.
	 */
	protected synchronized void clear() {
		mTargetState = State.IDLE;
		mState = State.IDLE;
		mLastErrorCode = 0;
		mLastErrorWhat = Error.NONE;
		mLastErrorExtra = 0;
		mCurrentPosition = 0;
		mDuration = 0;
		mBufferPercent = 0;
		if (mVideoPlayer != null) {
			mVideoPlayer.release();
			mVideoPlayer = null;
		}
		if (mLayout != null) {
			mLayout.removeAllViews();
			mVideoSurfaceView = null;
		}
		isReportedError = false;
	}

	// // Media Player Control Methods

	protected boolean inPlayState() {
		// These are the states in which MediaPlayer accepts start, pause and position queries.
		if (mVideoPlayer != null
				&& (mState == State.COMPLETED || mState == State.PREPARED
						|| mState == State.PAUSED || mState == State.STARTED)) {
			return true;
		}
		return false;
	}

	protected void prepare() {
		if (mVideoPlayer != null && mState == State.INITED) {
			mState = State.PREPARING;
			mVideoPlayer.prepareAsync();
			this.triggerEvent(Event.PREPARING);
		}
	}

	protected void start() {
		// Native code hears START only on the change from not requested to requested.
		if (!isStart()) {
			this.triggerEvent(Event.START);
		}
		// A player in ERROR or END is rebuilt from the current source and then prepared; since
		// preparation is asynchronous, internalStart below does nothing yet and onPrepared starts
		// playback later.
		if (mState == State.ERROR || mState == State.END) {
			reloadVideoView();
		}
		if (mState == State.INITED) {
			prepare();
		}
		mTargetState = State.STARTED;
		internalStart();
	}

	protected void internalStart() {
		if (mVideoPlayer != null && inPlayState()) {
			mVideoPlayer.start();

			if (mVideoSurfaceView != null) {
				mVideoSurfaceView.setVisibility(SurfaceView.VISIBLE);
			}
			this.mState = State.STARTED;
			this.triggerEvent(Event.STARTED);
		}
	}

	/**
	 * Sets the target to ERROR as well, so a pending start is not carried out by onPrepared.
	 */
	private void internalError(Error error, String errorType, int errorCode,
			int errorExtra) {
		this.mState = State.ERROR;
		this.mTargetState = State.ERROR;
		this.mLastErrorWhat = error;
		this.mLastErrorCode = errorCode;
		this.mLastErrorExtra = errorExtra;
		triggerEvent(Event.ERROR);
	}

	protected void pause() {
		if (isStart()) {
			this.triggerEvent(Event.PAUSE);
		}
		// The target is set even when the player cannot pause yet, so a later onPrepared does not
		// start playback.
		mTargetState = State.PAUSED;

		if (mVideoPlayer != null && inPlayState()) {
			mVideoPlayer.pause();
			mState = State.PAUSED;
			triggerEvent(Event.PAUSED);
		}
	}

	/**
	 * The seek is passed to the player whatever its state; SEEKCOMPLETED comes from the player's
	 * listener.
	 */
	protected void seekTo(int msec) {
		if (mVideoPlayer != null) {
			triggerEvent(Event.SEEKING);
			mVideoPlayer.seekTo(msec);
		}
	}

	protected boolean isPlaying() {
		if (mVideoPlayer != null) {
			return mVideoPlayer.isPlaying();
		}

		return false;
	}

	/**
	 * Reports whether playback was requested, not whether frames are running; isPlaying asks the
	 * player.
	 */
	protected boolean isStart() {
		if (mVideoPlayer != null && mTargetState == State.STARTED) {
			return true;
		}

		return false;
	}

	protected void setVisible(boolean visible) {

	}

	/**
	 * RELEASE is sent only if a player existed.
	 */
	protected void release() {
		if (mVideoPlayer != null) {
			this.triggerEvent(Event.RELEASE);
		}
		clear();
	}

	/**
	 * Places the surface at the SET_VIDEO_RECT rectangle via margins from the top left; for x=10,
	 * y=20, width=320, height=180 it gets margins 10 and 20 and size 320 by 180.
	 */
	protected void reloadVideoRect() {
		if (mVideoSurfaceView != null && mVideoRect != null) {
			FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, // The start width
					FrameLayout.LayoutParams.WRAP_CONTENT); // The start
															// height//
			lParams.leftMargin = mVideoRect.left;
			lParams.topMargin = mVideoRect.top;
			lParams.width = mVideoRect.width();
			lParams.height = mVideoRect.height();
			lParams.gravity = Gravity.TOP | Gravity.LEFT;
			mVideoSurfaceView.setLayoutParams(lParams);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (mVideoRect != null) {
			// Fixes the surface buffer size to the rectangle, not to the size the system reports.
			holder.setFixedSize(mVideoRect.width(), mVideoRect.height());
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (mVideoPlayer != null) {
			mVideoPlayer.setDisplay(holder);
		}

	}

	/*
	 * Pause playback and detach the display when the surface goes away.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		// pause moves a playable player to PAUSED, so the display is detached only in that case.
		if (mVideoPlayer != null) {
			this.pause();
			if (inPlayState()) {
				mVideoPlayer.setDisplay(null);
			}
		}
	}

	public static int callAction(int index, int action, int x, int y,
			int width, int height, String url) {
		if (msInstance == null) return -1;
		return msInstance.doAction(index, action, x, y, width, height, url);
	}
	
	protected synchronized int doAction(int index, int action, final int x, final int y,
			final int width, final int height, final String url) {
		// Returns 0 for a posted command, -1 without an activity or for an unlisted action,
		// otherwise the getter's value; for example action 10 with x=0, y=0, width=640, height=360
		// stores Rect(0,0,640,360) and posts a layout reload.
		int ret = 1;
		final Action act = Action.values()[action];
		// Getters run on the calling thread and read cached fields; commands are posted to the UI
		// thread, where the player and views are touched. Both this and clear() hold the lock, so
		// a getter never reads a player that clear() is releasing.
		switch (act) {
		case SET_VIDEO_RECT:
			mVideoRect = new Rect(x, y, x + width, y + height);
			
			// falls through so the surface layout is reloaded on the UI thread
		case PRELOAD:
		case CREATE:
		case REMOVE:
		case PREPARE:
		case START:
		case PAUSE:
		case SET_DATA_SOURCE:
		case SET_VISIBLE:
		case SEEK_TO:
			// Without an activity nothing is posted and -1 is returned.
			if (mActivity == null) {
				ret = -1;
				break;
			}
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					switch (act) {
					case PRELOAD:
					case CREATE: {
						createVideoView(url, act == Action.PRELOAD);
					}
						break;
					case REMOVE:
						release();
						break;
					case PREPARE:
						prepare();
						break;
					case START:
						start();
						break;
					case PAUSE: {
						pause();
					}
						break;
					case SET_VISIBLE: {
						// x carries the flag for SET_VISIBLE and the milliseconds for SEEK_TO.
						setVisible(x != 0);
					}
						break;
					case SET_VIDEO_RECT:
						reloadVideoRect();
						break;
					case SEEK_TO:
						seekTo(x);
						break;
					}
				}
			});
			ret = 0;
			break;
		case GET_BUFFER_PERCENT:
			// Once the player's own buffering report reaches 100 the proxy is no longer asked;
			// below that the proxy's caching percent for the current source replaces it.
			if (mBufferPercent < 100) {
				mBufferPercent = msProxy.getCachingPercent(mCurrentDataSource);
			}
			ret = mBufferPercent;
			break;
		case GET_CURRENT_POSITION:
			// After completion the full duration counts as the position; outside play states the
			// last cached value is returned.
			if (mState == State.COMPLETED) {
				mCurrentPosition = mVideoPlayer.getDuration();
			} else if (inPlayState()) {
				mCurrentPosition = mVideoPlayer.getCurrentPosition();
			}
			ret = mCurrentPosition;
			break;
		case GET_DURATION:
			if (inPlayState()) {
				mDuration = mVideoPlayer.getDuration();
			}
			ret = mDuration;
			break;
		case IS_PLAYING:
			ret = (isPlaying() ? 1 : 0);
			break;
		case IS_START:
			ret = (isStart() ? 1 : 0);
			break;
		case GET_LAST_ERROR:
			ret = this.mLastErrorWhat.ordinal();
			break;
		case GET_LAST_ERROR_CODE:
			ret = this.mLastErrorCode;
			break;
		case GET_LAST_ERROR_EXTRA:
			ret = this.mLastErrorExtra;
			break;
		default:
			ret = -1;
			break;
		}
		return ret;
	}
	
	public static void detachActivity() {
		if (msInstance != null)
			msInstance.doDetach();
	}
	/**
	 * Clearing the activity and layout makes triggerEvent drop events and commands return -1 until
	 * the next attach.
	 */
	public void doDetach() {
		this.release();
		if (mVideoPlayer != null) {
			mVideoPlayer.release();
		}
		if (msProxy != null) {
			msProxy.shutDownServer();
		}
		if (mLayout != null) {
			mLayout.removeAllViews();
		}
		this.mActivity = null;
		this.mLayout = null;
	}

	public static void onActivityPause() {
		if (msInstance != null) msInstance.doPause();
	}
	public void doPause() {
		// Remembers a requested playback so doResume can restart it.
		if (this.isStart()) {
			mPlayWhenResume = true;
		}
		this.pause();
	}

	public static void onActivityResume() {
		if (msInstance != null) msInstance.doResume();
	}
	public void doResume() {
		if (mVideoPlayer != null && mPlayWhenResume) {
			// start rebuilds the player first if it had entered ERROR.
			this.start();
		}
		mPlayWhenResume = false;
	}
	
	public static void onActivityChange() {
		if (msInstance != null) msInstance.doChange();
	}
	public void doChange() {
		
	}
	
	protected void startcache(){
		// Registers this instance as the proxy's error and log listener; both callbacks below are
		// empty.
		msProxy = App.getProxy(mActivity);
		msProxy.registerErrorListener(this);
		msProxy.registerLogEventListener(this);
		// Caps the cache at 5 files and 200 MiB, that is 200*1024*1024 = 209715200 bytes, before
		// starting the local server.
		msProxy.setMaxFilesCount(5);
		msProxy.setMaxCacheSize(200*1024*1024L);
		msProxy.startServer();
	}

	@Override
	public void OnCacheStatus(String url, long sourceLength,
			int percentsAvailable) {
	   
	}

	@Override
	public void OnError(int errorCode) {
	
	}
	@Override
	public void onLogEvent(String event) {
		
	}
	
	private void triggerEvent(Event eventType) {
		if (mActivity != null) {
			// Every event is sent with index 0, with the ordinal captured in final locals for the
			// runnable; without an activity the event is dropped.
			final int reportid = 0;
			final int event = eventType.ordinal();
			mActivity.runOnGLThread(new Runnable() {
				public void run() {
					nativeExecuteVideoCallback(reportid, event);
				}
			});
		}
	}
}
