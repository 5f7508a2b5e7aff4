/*
 * Passes tag and message unchanged to Android's Log.i at info level.
 */
package com.netease.ntunisdk.base;

import android.util.Log;

public class UniSdkUtils {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
