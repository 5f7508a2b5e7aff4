// Stand-in for the channel's SDK, not the SDK itself: the answer of one of its pages.
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
    void onFinished(String data);
}
