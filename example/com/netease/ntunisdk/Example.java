/*
 * Runs one whole game session through Sdk360 in order (init, login, pay, account switch, rank
 * upload, real-name check, exit) and prints what each listener and getter reports. With Matrix
 * unmocked, each page answers at once on the calling thread, so each listener line prints before
 * the call that caused it returns. The order is needed: the pay must follow the login, and the
 * real-name check follows the pay so that it uses the uin the pay took from its etc.
 */
package com.netease.ntunisdk;

import android.app.Activity;

import com.netease.ntunisdk.base.OrderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Plays the game's part against the channel's stand-in and prints what comes back. Robolectric is
 * the Android host; run it with: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void play() {
        // setup() takes the Activity through create, start and resume, so the channel can start
        // its pages from it.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Sdk360 sdk = new Sdk360(game);
        // The listeners are set before init because SdkBase drops any result that arrives while
        // its listener is null.
        sdk.setLoginListener(code -> System.out.println("loginDone: " + code));
        sdk.setLogoutListener(code -> System.out.println("logoutDone: " + code));
        sdk.setOrderListener(order -> System.out.println("order " + order.getOrderId() + ": status "
                + order.getOrderStatus() + ", " + order.getOrderErrReason()));
        sdk.setExitListener(() -> System.out.println("exitDone: the player leaves"));
        sdk.setPropStr("APP_NAME", "Example Game");
        sdk.setPropStr("PAY_CB_URL", "https://localhost/pay/notify");

        sdk.init(code -> System.out.println("finishInit: " + code));
        sdk.login();
        // Matrix's login answer carries only a token, so this prints a token-N session and uid 0.
        System.out.println("session: " + sdk.getLoginSession() + ", uid: " + sdk.getLoginUid());

        OrderInfo order = new OrderInfo();
        order.setOrderId("order-1");
        // The text before the first bar becomes the uin, so after the pay getLoginUid reads 10001.
        order.setOrderEtc("10001|" + sdk.getLoginSession());
        order.setProductId("gems-60");
        order.setProductName("60 gems");
        order.setProductPrice(6.0f);
        order.setProductExchangeRatio(10);
        // Matrix answers the pay page with error_code 1 and a message, so the listener prints
        // status 3 with that message.
        sdk.checkOrder(order);

        // The account switch issues a fresh token, so the next line prints a different session
        // from the one above.
        sdk.openManager();
        System.out.println("session after the switch: " + sdk.getLoginSession());
        sdk.updateRank("level", 42);
        // Matrix parses the score text 42.0 and answers status 1, so the newest UniSdk360 entry is
        // the success text.
        System.out.println("rank upload: " + lastLog("UniSdk360"));
        // Uin 10001 has not been through the real-name page yet, so the query makes Sdk360 open
        // it.
        sdk.antiAddiction(sdk.getLoginSession());
        System.out.println("real-name page: " + lastLog("doSdkRealNameRegister_log"));
        // Matrix answers the exit page with which 2, so exitDone prints before this prints true.
        System.out.println("openExitView: " + sdk.openExitView());
        sdk.exit();
        System.out.println("exit: the channel is torn down");
    }

    /**
     * Gives the newest message ShadowLog holds for the tag, or "none" when it holds none, so an
     * empty log does not throw.
     */
    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.isEmpty() ? "none" : logs.get(logs.size() - 1).msg;
    }
}
