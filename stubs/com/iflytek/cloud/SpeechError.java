/*
 * Stand-in for the iFlytek speech SDK: the error an evaluation ends in.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {

    public SpeechError(int errorCode, String description) {
        super(description + " (" + errorCode + ")");
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
