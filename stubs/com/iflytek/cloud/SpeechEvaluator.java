/*
 * Stand-in for the iFlytek speech SDK (cloud scoring and the microphone can't be had here).
 * startEvaluating takes a text of a "[type]" header line and the words to read; it calls
 * onBeginOfSpeech, or onError when no word follows the header. stopEvaluating ends the speech with
 * onEndOfSpeech and a last onResult listing the category and the words that were evaluated;
 * cancel drops the evaluation without a result.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class SpeechEvaluator {
    public static final int ERROR_NO_TEXT = 10109;

    private final Map<String, String> mParams = new HashMap<>();
    private String mType;
    private String[] mWords;
    private EvaluatorListener mListener;

    private SpeechEvaluator() {
    }

    public static SpeechEvaluator createEvaluator(Context context, Object initListener) {
        return new SpeechEvaluator();
    }

    public boolean setParameter(String key, String value) {
        mParams.put(key, value);
        return true;
    }

    public int startEvaluating(String text, String params, EvaluatorListener listener) {
        mListener = null;
        String[] lines = text.split("\n", 2);
        String type = lines[0].trim();
        String body = lines.length > 1 ? lines[1].trim() : "";
        if (!type.startsWith("[") || !type.endsWith("]") || body.isEmpty()) {
            listener.onError(new SpeechError(ERROR_NO_TEXT, "no text to evaluate"));
            return ERROR_NO_TEXT;
        }
        mType = type.substring(1, type.length() - 1);
        mWords = body.split("\\s+");
        mListener = listener;
        listener.onBeginOfSpeech();
        return 0;
    }

    public void stopEvaluating() {
        EvaluatorListener listener = mListener;
        if (listener == null) {
            return;
        }
        mListener = null;
        listener.onEndOfSpeech();
        StringBuilder result = new StringBuilder();
        result.append("<xml_result><read_").append(mType).append(" category=\"")
                .append(mParams.get("category")).append("\">");
        for (String word : mWords) {
            result.append("<word content=\"").append(TextUtils.htmlEncode(word)).append("\"/>");
        }
        result.append("</read_").append(mType).append("></xml_result>");
        listener.onResult(new EvaluatorResult(result.toString()), true);
    }

    public void cancel() {
        mListener = null;
    }
}
