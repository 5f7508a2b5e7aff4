// Stand-in for the channel's SDK, not the SDK itself: the Activity that stands for its pages.
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
