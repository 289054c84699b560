/*
 * Stand-in for the Xiaomi game SDK (billing is not rebuilt): the answer of a payment.
 */
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int code, String orderId);
}
