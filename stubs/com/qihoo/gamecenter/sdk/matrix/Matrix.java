// Stand-in for the channel's SDK, not the SDK itself: no sign-in or payment service is reached.
// Each page answers as a user who goes through it would; payment is never taken.
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.HashSet;
import java.util.Set;

public class Matrix {
    private static int flag;
    private static Activity activity;
    private static int tokensIssued;
    private static final Set<String> registeredUsers = new HashSet<>();

    public static void setFlag(int value) {
        flag = value;
    }

    public static void init(Activity act) {
        activity = act;
    }

    public static void destroy(Activity act) {
        activity = null;
    }

    /** Opens the page and answers by its function_code. */
    public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
        context.startActivity(intent);
        if (callback == null) {
            return;
        }
        switch (intent.getIntExtra("function_code", 0)) {
        case 257: // login
        case 258: // account switch
            tokensIssued++;
            callback.onFinished("{\"errno\":0,\"data\":{\"access_token\":\"token-" + tokensIssued
                    + "\",\"expires_in\":3600}}");
            break;
        case 1025: // pay
            callback.onFinished("{\"error_code\":1,\"error_msg\":\"stand-in: no payment was taken\"}");
            break;
        case 2050: // exit page: the user leaves the game
            callback.onFinished("{\"which\":2}");
            break;
        case 260: // real-name registration
            registeredUsers.add(intent.getStringExtra("qihoo_user_id"));
            callback.onFinished("{\"errno\":0}");
            break;
        }
    }

    /** Answers without a page. */
    public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
        switch (intent.getIntExtra("function_code", 0)) {
        case 516: // score upload
            int status = 1;
            try {
                Double.parseDouble(intent.getStringExtra("score"));
            } catch (NumberFormatException | NullPointerException e) {
                status = 0;
            }
            callback.onFinished("{\"errno\":0,\"data\":{\"status\":" + status + "}}");
            break;
        case 2052: // anti-addiction query
            int registered = registeredUsers.contains(intent.getStringExtra("qihoo_user_id")) ? 1 : 0;
            callback.onFinished("{\"error_code\":0,\"content\":{\"ret\":[{\"status\":" + registered + "}]}}");
            break;
        }
    }
}
