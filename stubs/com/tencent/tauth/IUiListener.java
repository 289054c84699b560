/*
 * Stand-in for the QQ SDK (sign-in is not rebuilt): the answer of a login.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onCancel();

    void onError(UiError e);
}
