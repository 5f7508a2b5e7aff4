/*
 * Checks Sdk360 from the game's side: each test builds a fresh Activity and Sdk360, records every
 * listener call as text in events, and checks those texts, the props and the intents of the pages.
 * Calls made without a mock reach the shown Matrix, which answers at once by function code. The
 * helper answering swaps in Mockito static mocks of Matrix that reply with a chosen string and
 * capture the intent; pages opened through those mocks are never started, so pagesOpened sees only
 * unmocked ones. Robolectric supplies the Activity, Settings and the log records read back through
 * ShadowLog.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.netease.ntunisdk.base.OrderInfo;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.stubbing.Answer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The game's side: its Activity, its listeners and the channel's stand-in, unless a test answers. */
@RunWith(RobolectricTestRunner.class)
public class Sdk360Test {
    private Activity game;
    private Sdk360 sdk;
    /**
     * Listener calls in the order they happened, as "login 0", "order 3 reason" or "exit"; tests
     * clear it to drop the events of setup steps.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = newSdk(game);
    }

    /**
     * Every Sdk360 made here reports into the same events list, including the extra ones some
     * tests build.
     */
    private Sdk360 newSdk(Activity activity) {
        Sdk360 sdk = new Sdk360(activity);
        sdk.setLoginListener(code -> events.add("login " + code));
        sdk.setLogoutListener(code -> events.add("logout " + code));
        sdk.setOrderListener(order -> events.add("order " + order.getOrderStatus() + " " + order.getOrderErrReason()));
        sdk.setExitListener(() -> events.add("exit"));
        return sdk;
    }

    /** Runs the job with every channel call answering data; returns the intent of the last call. */
    private Intent answering(String data, Runnable job) {
        // A one-slot array, because the lambda cannot assign a local variable; it ends up holding
        // the intent of the last mocked call, or null if no mocked call was made.
        Intent[] asked = new Intent[1];
        Answer<Void> answer = invocation -> {
            asked[0] = invocation.getArgument(1);
            ((IDispatcherCallback) invocation.getArgument(2)).onFinished(data);
            return null;
        };
        // The mock lives only inside this block, so calls after it reach Matrix's own code again;
        // the reply is given on the same thread before Matrix returns.
        try (MockedStatic<Matrix> matrix = mockStatic(Matrix.class)) {
            matrix.when(() -> Matrix.invokeActivity(any(), any(), any())).thenAnswer(answer);
            matrix.when(() -> Matrix.execute(any(), any(), any())).thenAnswer(answer);
            job.run();
        }
        return asked[0];
    }

    /** The function codes of the pages the channel opened, newest first. */
    private List<Integer> pagesOpened() {
        List<Integer> pages = new ArrayList<>();
        for (Intent i; (i = shadowOf(game).getNextStartedActivity()) != null; ) {
            pages.add(i.getIntExtra("function_code", 0));
        }
        return pages;
    }

    private static OrderInfo order(String etc, float price, int count) {
        OrderInfo order = new OrderInfo();
        order.setOrderId("order-1");
        order.setOrderEtc(etc);
        order.setProductId("gem");
        order.setProductName("Gems");
        order.setProductPrice(price);
        order.setCount(count);
        order.setProductExchangeRatio(10);
        return order;
    }

    /**
     * Logs in through Matrix first so the pay is not refused as logged out, then clears the login
     * event so only the order's text is returned.
     */
    private String payAnswer(String data) {
        sdk.login();
        events.clear();
        answering(data, () -> sdk.checkOrder(order("7|s", 1, 1)));
        return events.toString();
    }

    /**
     * Needs at least one UniSdk360 entry; with none, get(-1) throws.
     */
    private String lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UniSdk360");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void initSetsFeaturesAndTheFlagFromTheLaunchIntent() {
        // Only the Activity launched with SHOW_CHAT_FROM_QINJIA set to true should make init call
        // setFlag(1).
        Activity fromChat = Robolectric.buildActivity(Activity.class,
                new Intent().putExtra(Sdk360.SHOW_CHAT_FROM_QINJIA, true)).get();
        Activity noIntent = Robolectric.buildActivity(Activity.class).get();
        // The intent is set to null after building, so init must cope with an Activity that has no
        // launch intent.
        noIntent.setIntent(null);
        try (MockedStatic<Matrix> matrix = mockStatic(Matrix.class)) {
            int[] codes = new int[1];
            Sdk360 chat = newSdk(fromChat);
            // Adding 10 tells a call with code 0 (giving 10) apart from no call at all (leaving
            // 0).
            chat.init(code -> codes[0] = code + 10);
            matrix.verify(() -> Matrix.setFlag(1));
            matrix.verify(() -> Matrix.init(fromChat));
            assertEquals(10, codes[0]);
            for (String feature : new String[] {"FEATURE_HAS_MANAGER", "FEATURE_EXIT_VIEW", "FEATURE_HAS_RANK"}) {
                assertEquals(1, chat.getPropInt(feature, 0));
            }
            sdk.init(code -> { });
            newSdk(noIntent).init(code -> { });
            // Twice: once for setUp's Activity, which has no extra, and once for the Activity with
            // no intent.
            matrix.verify(() -> Matrix.setFlag(0), org.mockito.Mockito.times(2));
        }
    }

    @Test
    public void loginStoresTheTokenAndTellsTheGame() {
        sdk.login();
        assertEquals("[login 0]", events.toString());
        // Only the prefix is checked, because Matrix numbers its tokens with a counter.
        assertTrue(sdk.getLoginSession().startsWith("token-"));
        assertEquals("0", sdk.getLoginUid());
        assertEquals(List.of(257), pagesOpened());
    }

    @Test
    public void loginFailsOnAnErrorEmptyOrDatalessAnswer() {
        // An errno other than 0, an empty answer, and errno 0 without data must each give login
        // code 4.
        for (String data : new String[] {"{\"errno\":5}", "", "{\"errno\":0}"}) {
            answering(data, sdk::login);
        }
        assertEquals("[login 4, login 4, login 4]", events.toString());
        assertFalse(sdk.hasLogin());
    }

    @Test
    public void loginPageIsLandscapeOnlyForOrientationTwo() {
        // With SCR_ORIENTATION unset the extra must be true; each getBooleanExtra default is the
        // opposite of the expected value, so a missing extra fails.
        assertTrue(answering("", sdk::login).getBooleanExtra("screen_orientation", false));
        sdk.setPropInt("SCR_ORIENTATION", 1);
        assertFalse(answering("", sdk::login).getBooleanExtra("screen_orientation", true));
    }

    @Test
    public void sessionAndUidReadNotLoginUntilLoggedIn() {
        assertEquals("not_login", sdk.getLoginSession());
        assertEquals("", sdk.getLoginUid());
        answering("{\"errno\":0,\"data\":{\"access_token\":\"abc\"}}", sdk::login);
        assertEquals("abc", sdk.getLoginSession());
        assertEquals("0", sdk.getLoginUid());
    }

    @Test
    public void payOpensThePayPageAndHandsTheOrderBackOnce() {
        sdk.setPropStr("APP_NAME", "Game");
        sdk.setPropStr("PAY_CB_URL", "https://localhost/notify");
        sdk.login();
        // Discards the login page so that the next started activity is the pay page.
        pagesOpened();
        events.clear();
        sdk.checkOrder(order("42|sess", 6.0f, 2));
        // Matrix answers the pay page with error_code 1 and a message, which must give status 3
        // with that message, once.
        assertEquals("[order 3 stand-in: no payment was taken]", events.toString());
        Intent pay = shadowOf(game).getNextStartedActivity();
        assertEquals(1025, pay.getIntExtra("function_code", 0));
        // 6.0 yuan × count 2 × 100 = 1200 fen.
        assertEquals("1200", pay.getStringExtra("amount"));
        assertEquals("10", pay.getStringExtra("rate"));
        assertEquals("Gems", pay.getStringExtra("product_name"));
        assertEquals("https://localhost/notify", pay.getStringExtra("notify_uri"));
        assertEquals("Game", pay.getStringExtra("app_name"));
        assertEquals("order-1", pay.getStringExtra("app_order_id"));
    }

    @Test
    public void payWhenLoggedOutIsRefusedAtOnce() {
        OrderInfo order = order("42|sess", 1, 1);
        sdk.checkOrder(order);
        // Status 6 is reported at once, with no page opened and no UIN stored.
        assertEquals("[order 6 not login]", events.toString());
        assertEquals("", sdk.getPropStr("UIN"));
        assertEquals(List.of(), pagesOpened());
    }

    @Test
    public void payTakesUinAndSessionFromTheEtcSplitAtTheFirstBar() {
        sdk.login();
        Intent pay = answering("{\"error_code\":0}", () -> sdk.checkOrder(order("123|abc", 1, 1)));
        assertEquals("123", pay.getStringExtra("qihoo_user_id"));
        assertEquals("abc", pay.getStringExtra("access_token"));
        // With no bar, the whole etc becomes the session and the uin from the order before is
        // kept.
        answering("{\"error_code\":0}", () -> sdk.checkOrder(order("xyz", 1, 1)));
        assertEquals("123", sdk.getLoginUid());
        assertEquals("xyz", sdk.getLoginSession());
        answering("{\"error_code\":0}", () -> sdk.checkOrder(order("9|a|b", 1, 1)));
        assertEquals("9", sdk.getLoginUid());
        assertEquals("a|b", sdk.getLoginSession());
    }

    @Test
    public void payAmountIsInWholeFen() {
        sdk.login();
        Intent pay = answering("{\"error_code\":0}", () -> sdk.checkOrder(order("1|s", 0.53f, 1)));
        // A price with fractional fen, 0.53 × 1 × 100, must come out as the whole-number text 53.
        assertEquals("53", pay.getStringExtra("amount"));
    }

    @Test
    public void payAnswerSetsTheOrderStatus() {
        // Each call logs in again through payAnswer, so every answer is read by a logged-in
        // Sdk360.
        assertEquals("[order 2 null]", payAnswer("{\"error_code\":0}"));
        assertEquals("[order 3 cancelled]", payAnswer("{\"error_code\":-1,\"error_msg\":\"cancelled\"}"));
        // error_code 1 without error_msg must be treated as a bad answer (status 5), unlike the
        // message-bearing answer in the pay-page test, which gives 3.
        assertTrue(payAnswer("{\"error_code\":1}").startsWith("[order 5 json error:"));
        assertEquals("[order 1 null]", payAnswer("{\"error_code\":77}"));
        assertTrue(payAnswer("not json").startsWith("[order 5 json error:"));
    }

    @Test
    public void payWithAnExpiredTokenLogsOutFirst() {
        // The logout event must come before the order event, and the reason text is what the order
        // listener receives.
        assertEquals("[logout 0, order 3 登录信息已失效，请重新登录]", payAnswer("{\"error_code\":4009911}"));
        assertFalse(sdk.hasLogin());
        // Concatenating the two props gives "" only when SESSION and UIN are both empty.
        assertEquals("", sdk.getPropStr("SESSION") + sdk.getPropStr("UIN"));
    }

    @Test
    public void accountSwitchLogsOutThenInWithANewSession() {
        // Set before the switch, so DEVICE_ID can be checked against it afterwards.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        sdk.login();
        String oldSession = sdk.getLoginSession();
        events.clear();
        sdk.openManager();
        assertEquals("[logout 0, login 0]", events.toString());
        assertNotEquals(oldSession, sdk.getLoginSession());
        assertEquals("device-1", sdk.getPropStr("DEVICE_ID"));
        // Newest first: 258 is the switch page, and 257 is the earlier login at the start of this
        // test, not a second login page.
        assertEquals(List.of(258, 257), pagesOpened());
    }

    @Test
    public void accountSwitchCancelReportsNothingAndErrorOrBadAnswerFails() {
        sdk.login();
        events.clear();
        // Of these four answers, only two may produce login 4 and none a logout, and the earlier
        // login must stay in place.
        for (String data : new String[] {"{\"errno\":-1}", "{}", "not json", "{\"errno\":3}"}) {
            answering(data, sdk::openManager);
        }
        assertEquals("[login 4, login 4]", events.toString());
        assertTrue(sdk.hasLogin());
    }

    @Test
    public void exitPageReturnsAtOnceAndTheUserLeaves() {
        assertTrue(sdk.openExitView());
        assertEquals("[exit]", events.toString());
        assertEquals(List.of(2050), pagesOpened());
    }

    @Test
    public void exitPageLeavesTheGameRunningUnlessWhichIsOneOrTwo() {
        // Only which 1 leaves here; which 0, an empty object and text that is not JSON keep the
        // game running.
        for (String data : new String[] {"{\"which\":1}", "{\"which\":0}", "{}", "not json"}) {
            answering(data, sdk::openExitView);
        }
        assertEquals("[exit]", events.toString());
    }

    @Test
    public void exitDestroysTheChannel() {
        try (MockedStatic<Matrix> matrix = mockStatic(Matrix.class)) {
            sdk.exit();
            matrix.verify(() -> Matrix.destroy(game));
        }
    }

    @Test
    public void rankUploadSendsTheScoreAsTextAndLogsSuccess() {
        // Runs unmocked: Matrix parses the score text and answers status 1, which must be logged
        // as the success text.
        sdk.updateRank("level", 12);
        assertEquals("更新积分成功", lastLog());
        Intent upload = answering("{\"errno\":0,\"data\":{\"status\":1}}", () -> sdk.updateRank("level", 12));
        assertEquals(516, upload.getIntExtra("function_code", 0));
        // The score travels as Double.toString text, so 12 becomes "12.0".
        assertEquals("12.0", upload.getStringExtra("score"));
        assertEquals("level", upload.getStringExtra("topnid"));
    }

    @Test
    public void rankUploadLogsFailures() {
        // status 0 and a non-zero errno must log two different failure texts.
        answering("{\"errno\":0,\"data\":{\"status\":0}}", () -> sdk.updateRank("level", 1));
        assertEquals("更新积分失败", lastLog());
        answering("{\"errno\":2}", () -> sdk.updateRank("level", 1));
        assertEquals("上传积分失败", lastLog());
    }

    @Test
    public void antiAddictionOpensRealNameRegistrationForAnUnregisteredUser() {
        sdk.login();
        // The mocked pay stores uin 9001 from the etc; the real-name check below then uses that
        // uin.
        answering("{\"error_code\":0}", () -> sdk.checkOrder(order("9001|s", 1, 1)));
        sdk.antiAddiction("s");
        sdk.antiAddiction("s");
        // The first query finds 9001 unregistered and opens page 260, which Matrix records; the
        // second finds it registered and opens nothing, and 257 is the login page.
        assertEquals(List.of(260, 257), pagesOpened());
    }

    @Test
    public void antiAddictionWithAnEmptyRetOpensNothing() {
        // With an empty ret list no page may open; the query must carry the token passed in, not
        // the session.
        Intent query = answering("{\"error_code\":0,\"content\":{\"ret\":[]}}", () -> sdk.antiAddiction("t"));
        assertEquals(2052, query.getIntExtra("function_code", 0));
        assertEquals("t", query.getStringExtra("access_token"));
    }

    @Test
    public void realNameRegistrationOpensWithTheLoginUid() {
        sdk.login();
        Intent page = answering("", sdk::doSdkRealNameRegister);
        assertEquals(260, page.getIntExtra("function_code", 0));
        // Login through Matrix leaves uid "0", which the page must carry as qihoo_user_id.
        assertEquals("0", page.getStringExtra("qihoo_user_id"));
    }

    @Test
    public void forumPageOpensWithoutACallback() {
        // The forum page takes no callback, so events stays empty; with false, its orientation
        // extra must be false.
        sdk.doSdkBBS(false);
        Intent forum = shadowOf(game).getNextStartedActivity();
        assertEquals(2049, forum.getIntExtra("function_code", 0));
        assertFalse(forum.getBooleanExtra("screen_orientation", true));
        assertEquals("[]", events.toString());
    }

    @Test
    public void channelAndVersions() {
        assertEquals("360_assistant", sdk.getChannel());
        assertEquals("360_assistant", Sdk360.getChannelSts());
        assertEquals("1.2.2_424", sdk.getSDKVersion());
        assertEquals("1.2.2_424", sdk.getUniSDKVersion());
    }
}
