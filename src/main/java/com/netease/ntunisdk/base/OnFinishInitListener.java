/*
 * Passed straight to init, unlike the other listeners, which SdkBase stores.
 */
package com.netease.ntunisdk.base;

/** Told by {@link SdkBase#init} when the channel is ready; code 0 is success. */
public interface OnFinishInitListener {
    void finishInit(int code);
}
