/*
 * Called through SdkBase.exitDone, which skips the call when no listener is set.
 */
package com.netease.ntunisdk.base;

/** Told when the user chose to leave the game on the channel's exit page. */
public interface OnExitListener {
    void exitDone();
}
