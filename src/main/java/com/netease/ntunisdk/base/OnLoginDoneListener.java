/*
 * Called through SdkBase.loginDone; the tests also see failure code 4.
 */
package com.netease.ntunisdk.base;

/** Told the result of a login; code 0 is success. */
public interface OnLoginDoneListener {
    void loginDone(int code);
}
