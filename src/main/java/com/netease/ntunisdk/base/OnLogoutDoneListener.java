/*
 * Called through SdkBase.logoutDone, which does nothing while no listener is set.
 */
package com.netease.ntunisdk.base;

/** Told when the account is logged out; code 0 is success. */
public interface OnLogoutDoneListener {
    void logoutDone(int code);
}
