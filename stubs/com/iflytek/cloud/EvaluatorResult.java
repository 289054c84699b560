/*
 * Stand-in for the iFlytek speech SDK: the result text of an evaluation.
 */
package com.iflytek.cloud;

public class EvaluatorResult {
    private final String mResult;

    public EvaluatorResult(String result) {
        mResult = result;
    }

    public String getResultString() {
        return mResult;
    }
}
