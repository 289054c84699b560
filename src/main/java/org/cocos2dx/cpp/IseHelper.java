/*
 * Scores the pronunciation of one English word with a SpeechEvaluator and lets callers poll the
 * outcome by request id. The static start, stop and cancel entry points post their work to the
 * current AppActivity's UI thread, where the single instance is created on first use and drives
 * the evaluator. The evaluator's listener sets flags and result strings that the static getters
 * read. getStatus turns those flags into codes keyed by the id of the latest start, and
 * sStartingId covers the gap between posting a start and running it.
 */
package org.cocos2dx.cpp;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.cloud.SpeechUtility;

public class IseHelper {

    /**
     * Created only by getInstance; the static getters read it without creating it, so before any
     * start has run they return 4 or "".
     */
    public static IseHelper sInstance;

    private SpeechEvaluator mIse;
    private boolean mIsBeginOfSpeech; // 是否开始录音
    private boolean mIsSpeechFinished; // 是否已经评测完毕
    private boolean mIsError; // 是否有错误
    private String mLastResult = ""; // 最后一次评测的结果
    private String mErrorMsg = ""; // 错误信息
    private int mCurrentId; // 当前录音id
    /**
     * Volatile because the caller's thread writes it and the UI thread and pollers read it. The
     * posted runnable clears it only if it still holds that runnable's own id. Example:
     * startListen(7) then startListen(8) before 7 runs leaves 8; runnable 7 sees 7 ≠ 8 and keeps
     * it, so getStatus(8) still returns 1.
     */
    private static volatile Integer sStartingId; // id whose start is posted but not yet run

    /**
     * Reached from the runnables that startListen, stopListen and cancelListen post to the UI
     * thread; init runs once, when the instance is first created.
     */
    public static IseHelper getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new IseHelper();
            sInstance.init();
        }
        return sInstance;
    }

    public void init()
    {
        // 设置应用appid
        SpeechUtility.createUtility(AppActivity.getCurrentActivity(), "appid=YOUR_APP_ID");

        // 创建评测对象
        mIse = SpeechEvaluator.createEvaluator(AppActivity.getCurrentActivity(), null);
    }

    /**
     * When mIse is null, no flag or id changes, so getStatus for this id returns 4 after
     * sStartingId is cleared, unless mCurrentId already held that id.
     */
    public void innerStartListen(final String word, int currentId)
    {
        if (mIse == null)
        {
            return;
        }
            // 设置语言
            String language = "en_us";
            String grammar = "read_word"; // 题型 句子: read_sentence 词语: read_word 短文: read_chapter
            mIse.setParameter("language", language);
            // 设置需要评测的类型
            mIse.setParameter("category", grammar);
            mIse.setParameter("text_encoding", "utf-8");
        /**
         * 语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
         */
        mIse.setParameter("vad_bos","5000");
        /**
         * 语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入，
         * 自动停止录音
         */
        mIse.setParameter("vad_eos","200");

        mIse.setParameter("speech_timeout","10000");
        // 设置结果等级
        mIse.setParameter("result_level", "complete");
        // 设置音频保存格式与路径
        mIse.setParameter("audio_format", "wav");
        // A failure to build the storage path is only logged; evaluation still starts.
        try {
            mIse.setParameter("ise_audio_path",
                    Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/msc/ise.wav");
        } catch (Exception e) {
            Log.d("misc", "set external storage fail.");
        }

        // The id and flags are reset before startEvaluating, so a poll with the new id sees 1 and
        // not the previous run's result or error.
        mCurrentId = currentId;
        mIsBeginOfSpeech = true;
        mIsSpeechFinished = false;
        mIsError = false;
        mLastResult = "";
        mErrorMsg = "";
            // Example: word "apple" becomes "[word]\napple", which pairs with the read_word
            // category set above.
            mIse.startEvaluating(String.format("[word]\n%s", word), null, mEvaluatorListener);
    }

    public void innerStopListen()
    {
        if (mIse != null) mIse.stopEvaluating();
    }

    public void innerCancelListen()
    {
        if (mIse != null) mIse.cancel();
        // With no result or error arriving, getStatus for the current id then falls through to 2.
        mIsBeginOfSpeech = false;
    }

    public static void startListen(final String word, final int uniqueId)
    {
        AppActivity activity = AppActivity.getCurrentActivity();
        if (activity == null)
        {
            return;
        }

        sStartingId = uniqueId;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance().innerStartListen(word, uniqueId);
                if (Integer.valueOf(uniqueId).equals(sStartingId)) sStartingId = null;
            }
        });
    }

    public static void stopListen()
    {
        AppActivity activity = AppActivity.getCurrentActivity();
        if (activity == null)
        {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance().innerStopListen();
            }
        });
    }

    public static void cancelListen()
    {
        AppActivity activity = AppActivity.getCurrentActivity();
        if (activity == null)
        {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance().innerCancelListen();
            }
        });
    }

     /*
     * 返回值
     * 1 begin of speech
     * 2 recording
     * 3 speech finished
     * 4 no instance, or speech replaced by a newer one
     * 5 speech error */
    public static int getStatus(int id)
    {
        // A start that is posted but not yet run is already at its beginning.
        if (Integer.valueOf(id).equals(sStartingId)) {
            return 1;
        }

        // Reads the field once so every check below uses the same instance.
        IseHelper instance = sInstance;
        if (instance == null) {
            return 4;
        }

        // Any id other than the latest started one returns 4. The error check comes first, so a
        // failed run returns 5 whatever the other flags say.
        if (id == instance.mCurrentId) {
            if (instance.mIsError) {
                return 5;
            }
            if (instance.mIsBeginOfSpeech) {
                return 1;
            }
            if (instance.mIsSpeechFinished) {
                return 3;
            }
            return 2;
        }
        return 4;
    }

    public static String getListenResult()
    {
        IseHelper instance = sInstance;
        if (instance == null) {
            return "";
        }
        // Not keyed by id: it holds the last complete result, and each start resets it to "".
        return instance.mLastResult;
    }

    public static String getErrorMsg()
    {
        IseHelper instance = sInstance;
        if (instance == null) {
            return "";
        }
        return instance.mErrorMsg;
    }

    private EvaluatorListener mEvaluatorListener = new EvaluatorListener() {

        @Override
        public void onResult(EvaluatorResult result, boolean isLast) {
            // Intermediate chunks only end the begin phase; the result and the finished flag are
            // set only on the last chunk.
            mIsBeginOfSpeech = false;
            if (isLast) {
                String results = result.getResultString();
                mLastResult = "" + results;
                mIsSpeechFinished = true;
            }
        }

        @Override
        public void onError(SpeechError error) {
            // A null error changes nothing.
            if(error != null) {
                mIsBeginOfSpeech = false;
                mIsError = true;
                mErrorMsg = error.getErrorDescription();
            }
        }

        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onEndOfSpeech() {
            // 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
            mIsBeginOfSpeech = false;
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };
}
