/*
 * Connects the UniSdk base class to the Qihoo 360 game center SDK (Matrix). Each feature builds an
 * Intent for ContainerActivity, choosing the operation with a numeric function_code and usually an
 * orientation flag. It hands the Intent to Matrix.invokeActivity or Matrix.execute and turns the
 * JSON string returned in the dispatcher callback into the base class callbacks loginDone,
 * checkOrderDone, logoutDone and exitDone. Login state is kept in the shared properties SESSION,
 * UIN and LOGIN_STAT: login, account switch and payment write them, and payment, anti-addiction
 * and real-name registration read them. init must run first, because it sets the Matrix launch
 * flag and calls Matrix.init.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * myCtx is cast to Activity in init and exit, so the context given to the constructor must be an
 * Activity for those calls to work.
 */
public class Sdk360 extends SdkBase {
    private final static String TAG = "UniSdk360";
    /**
     * Boolean Intent extra read in init: when the launching Intent carries it as true, Matrix gets
     * flag 1 instead of 0.
     */
    public static final String SHOW_CHAT_FROM_QINJIA = "show_im_from_qinjia";

    public Sdk360(Context ctx) {
        super(ctx);
    }

    /**
     * SCR_ORIENTATION defaults to 2, so an unset property counts as landscape; any other stored
     * value, such as 1, gives portrait.
     */
    protected boolean isLandscape() {
        return getPropInt("SCR_ORIENTATION", 2) == 2;
    }

    @Override
    public void init(final OnFinishInitListener initListener) {
        // These flags advertise that openManager (account switch), openExitView and updateRank are
        // backed by this channel.
        setPropInt("FEATURE_HAS_MANAGER", 1);
        setPropInt("FEATURE_EXIT_VIEW", 1);
        setPropInt("FEATURE_HAS_RANK", 1);
        Activity act = (Activity) myCtx;
        Intent intent = act.getIntent();
        // A null launching Intent is treated the same as a normal launch.
        boolean showIM = intent == null ? false : intent.getBooleanExtra(SHOW_CHAT_FROM_QINJIA, false);
        // 1: launched to show IM, 0: normal launch
        if (showIM) {
            Matrix.setFlag(1);
        } else {
            Matrix.setFlag(0);
        }
        // The flag is set before Matrix.init, and finishInit(0) is reported straight away, without
        // waiting on any SDK callback.
        Matrix.init(act);
        initListener.finishInit(0);
    }

    @Override
    public void exit() {
        Matrix.destroy((Activity) myCtx);
        super.exit();
    }

    /**
     * function_code 257 selects the login screen; the transparent-background flag is passed
     * through as given.
     */
    private Intent getLoginIntent(boolean isLandScape, boolean isBgTransparent) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putBoolean("login_bg_transparent", isBgTransparent);
        bundle.putInt("function_code", 257);
        Intent intent = new Intent(myCtx, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public void login() {
        Intent intent = getLoginIntent(isLandscape(), true);
        // Any failure path reports loginDone(4): empty data, a nonzero errno, or a JSONException.
        // A response without errno reads as 0 through optInt, and it fails only if the "data"
        // object is also missing, because getJSONObject then throws.
        Matrix.invokeActivity(myCtx, intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                UniSdkUtils.i(TAG, "qihoo login callback");
                try {
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject json = new JSONObject(data);
                        int errorCode = json.optInt("errno");
                        if (errorCode == 0) {
                            JSONObject content = json.getJSONObject("data");
                            String accessToken = content.optString("access_token");
                            setPropStr("SESSION", accessToken);
                            // The login response supplies only an access token, so UIN is set to
                            // the placeholder "0"; getPayIntent may overwrite it later from the
                            // order's etc field.
                            setPropStr("UIN", "0");
                            setPropInt("LOGIN_STAT", 1);

                            loginDone(0);
                        } else {
                            loginDone(4);
                        }

                    } else {
                        loginDone(4);
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "json error:" + e.getMessage());
                    loginDone(4);
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public String getLoginSession() {
        // Callers get the literal "not_login" instead of a stale SESSION value whenever hasLogin
        // is false.
        return hasLogin() ? getPropStr("SESSION") : "not_login";
    }

    @Override
    public String getLoginUid() {
        return hasLogin() ? getPropStr("UIN") : "";
    }

    /**
     * Parses the order's etc field as uin|session and stores both parts into the shared properties
     * before the bundle is built. For example, "12345|abc" sets UIN "12345" and SESSION "abc".
     * With no '|', indexOf gives -1, so substring(0) stores the whole string as SESSION and UIN is
     * left as it was. An empty or null etc changes neither.
     */
    protected Intent getPayIntent(OrderInfo order) {
        // 登录信息:  uin|session_id
        String etc = order.getOrderEtc();

        if (!TextUtils.isEmpty(etc)) {
            if (etc.indexOf('|') >= 0) {
                setPropStr("UIN", etc.substring(0, etc.indexOf('|')));
            }
            setPropStr("SESSION", etc.substring(etc.indexOf('|') + 1));
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandscape());
        // The token is sent as "" if the base class reports no login, even when SESSION holds a
        // value.
        bundle.putString("access_token", hasLogin() ? getPropStr("SESSION") : "");
        bundle.putString("qihoo_user_id", getPropStr("UIN"));
        // Amount is in fen, rounded to the nearest fen, as a float price such as 0.53 is held just
        // under its value. Price 6.0 with count 2 gives 6.0 × 100 × 2 = "1200".
        String money = Integer.toString(Math.round(order.getProductPrice() * 100.0f * order.getCount()));
        Log.i("sdk test", "qihoo test payment, mone=" + money);
        /** 设置金额，以分为单位 */
        bundle.putString("amount", money);
        /** 设置游戏币比例，用于充值界面的描述 */
        bundle.putString("rate", Integer.toString(order.getProductExchangeRatio()));
        bundle.putString("product_name", order.getProductName());
        bundle.putString("product_id", order.getProductId());
        /** 设置支付结果的 notify_uri */
        bundle.putString("notify_uri", getPropStr("PAY_CB_URL"));
        /** 设置应用名称 */
        bundle.putString("app_name", getPropStr("APP_NAME"));
        bundle.putString("app_user_name", "玩家");
        // The same UIN value fills both qihoo_user_id and app_user_id, so after a plain login both
        // are "0" unless the etc field supplied a user id.
        bundle.putString("app_user_id", getPropStr("UIN"));
        /** 应用自定义数据域 */
        bundle.putString("app_ext_1", order.getOrderDesc());
        /** 应用订单号 */
        bundle.putString("app_order_id", order.getOrderId());

        Intent intent = new Intent(myCtx, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * A user who is not logged in gets status 6 and an immediate checkOrderDone, with no SDK
     * screen shown.
     */
    @Override
    public void checkOrder(final OrderInfo order) {
        if (!hasLogin()) {
            order.setOrderStatus(6);
            order.setOrderErrReason("not login");
            checkOrderDone(order);
            return;
        }
        Log.i(TAG, "try 360 order");
        Intent intent = getPayIntent(order);
        // getPayIntent sets no function_code, so the payment operation (1025) and the transparent
        // background are added here as extras next to the bundle values.
        intent.putExtra("function_code", 1025);
        intent.putExtra("login_bg_transparent", true);
        Matrix.invokeActivity(myCtx, intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                UniSdkUtils.i(TAG, "qihoo checkOrder callback, result is " + data);
                // Status 1 is the default and stays in place for any error_code not handled below.
                order.setOrderStatus(1);
                try {
                    JSONObject jsonRes = new JSONObject(data);
                    // getInt throws if error_code is missing, and getString below throws if
                    // error_msg is missing. Either one ends in the catch block, where status 5
                    // replaces any status set in the switch.
                    int errorCode = jsonRes.getInt("error_code");
                    switch (errorCode) {
                    case 0: // 支付成功
                        order.setOrderStatus(2);
                        break;
                    case -1: // 用户支付中取消
                    case 1: // 支付失败, 原因, errorMsg
                        order.setOrderStatus(3);
                        order.setOrderErrReason(jsonRes.getString("error_msg"));
                        break;
                    case 4010201: // access token失效
                    case 4009911: // 登录信息已失效，请重新登录.
                        // An expired token clears the common properties and reports a logout
                        // before the order fails with status 3, so hasLogin is false for the next
                        // checkOrder.
                        resetCommonProp();
                        logoutDone(0);
                        order.setOrderStatus(3);
                        order.setOrderErrReason("登录信息已失效，请重新登录");
                        break;
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "json error:" + e.getMessage());
                    order.setOrderStatus(5);
                    order.setOrderErrReason("json error:" + e.getMessage());
                    e.printStackTrace();
                }

                checkOrderDone(order);
            }
        });
    }

    /**
     * Nothing happens here. Logout is reported only from checkOrder on an expired token and from
     * the account-switch callback.
     */
    @Override
    public void logout() {
    }

    /**
     * Returns true when errno is absent or equals -1, because optInt defaults to -1. JSON that
     * cannot be parsed is swallowed and gives false, so the caller then takes its normal path.
     */
    private boolean isCancelLogin(String data) {
        // 通用判断当前是否是取消登录的回调
        try {
            JSONObject jsonobj = new JSONObject(data);
            int errno = jsonobj.optInt("errno", -1);
            if (-1 == errno) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Callback for the account-switch screen. A cancel result is ignored and the current login
     * stays in place. Because isCancelLogin already catches a missing errno, the optInt default of
     * 0 below only matters for data that isCancelLogin could not parse, and that data throws again
     * here.
     */
    private IDispatcherCallback mAccountSwitchCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            if (isCancelLogin(data)) {
                // 取消登录
            } else {
                Log.d(TAG, "mAccountSwitchCallback");
                try {
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject json = new JSONObject(data);
                        int errorCode = json.optInt("errno");
                        if (errorCode == 0) {
                            // The old account is cleared and logoutDone(0) is sent before the new
                            // session is stored and loginDone(0) is sent, so listeners see a
                            // logout followed by a login.
                            resetCommonProp();
                            logoutDone(0);
                            JSONObject content = json.getJSONObject("data");
                            String accessToken = content.optString("access_token");
                            setPropStr("SESSION", accessToken);
                            setPropStr("UIN", "0");
                            // Unlike login, a switch also records DEVICE_ID from getDeviceId.
                            setPropStr("DEVICE_ID", getDeviceId());
                            setPropInt("LOGIN_STAT", 1);

                            loginDone(0);
                        } else {
                            loginDone(4);
                        }

                    } else {
                        loginDone(4);
                    }

                } catch (JSONException e) {
                    // As in login(), a parse failure, or errno 0 with no "data", reports a failed
                    // login.
                    Log.e(TAG, "json error:" + e.getMessage());
                    loginDone(4);
                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * function_code 258 opens the account-switch screen. Its result goes to the shared
     * mAccountSwitchCallback field, so every switch uses the same handler.
     */
    protected void doSdkSwitchAccount(boolean isLandScape) {
        Intent intent = getSwitchAccountIntent(isLandScape);
        Matrix.invokeActivity(myCtx, intent, mAccountSwitchCallback);
    }

    private Intent getSwitchAccountIntent(boolean isLandScape) {
        Intent intent = new Intent(myCtx, ContainerActivity.class);
        intent.putExtra("screen_orientation", isLandScape);
        intent.putExtra("function_code", 258);
        return intent;
    }

    /**
     * The manager feature flagged in init is carried out as an account switch.
     */
    @Override
    public void openManager() {
        doSdkSwitchAccount(isLandscape());
    }

    @Override
    public String getChannel() {
        return "360_assistant";
    }

    /**
     * Returns the same channel string as getChannel, but it can be read without an instance.
     */
    public static String getChannelSts() {
        return "360_assistant";
    }

    /**
     * function_code 2050 opens the SDK's exit screen.
     */
    private Intent getQuitIntent(boolean isLandScape) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putInt("function_code", 2050);
        Intent intent = new Intent(myCtx, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    /*
     * 退出,显示360的退出页面
     */
    @Override
    public boolean openExitView() {
        Intent intent = getQuitIntent(isLandscape());
        // Only a which value of 1 or 2 leads to exitDone. A missing which (-1) or any other value
        // leaves the game running, and JSON that cannot be parsed is just printed.
        Matrix.invokeActivity(myCtx, intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    int which = json.optInt("which", -1);
                    switch (which) {
                    case 1:
                        exitDone();
                        break;
                    case 2:
                        exitDone();
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Returns true as soon as the screen is requested; the exit outcome arrives later through
        // the callback.
        return true;
    }

    @Override
    public void upLoadUserInfo() {
    }

    /**
     * The score goes out as String.valueOf of a double, so 1500 is sent as "1500.0". The result is
     * only logged, and any exception from building or running the request is caught and logged.
     */
    @Override
    public void updateRank(String rankType, double score) {
        try {
            Intent intent = getUploadScoreIntent(rankType, String.valueOf(score));
            // Matrix.execute is used instead of invokeActivity, and the Intent from
            // getUploadScoreIntent names no target component.
            Matrix.execute(myCtx, intent, new IDispatcherCallback() {
                @Override
                public void onFinished(String data) {
                    if (!TextUtils.isEmpty(data)) {
                        try {
                            JSONObject json = new JSONObject(data);
                            int errorCode = json.optInt("errno");
                            if (errorCode == 0) {
                                JSONObject content = json.getJSONObject("data");
                                int status = content.optInt("status");
                                // Within a successful errno 0 response, only a status of 1 in the
                                // data object counts as an updated score.
                                if (1 == status) {
                                    Log.i(TAG, "更新积分成功");
                                } else {
                                    Log.i(TAG, "更新积分失败");
                                }
                            } else {
                                Log.i(TAG, "上传积分失败");
                            }

                        } catch (JSONException e) {
                            Log.e(TAG, "json error:" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.i(TAG, "updateRank exception "+ e.getMessage());
            e.printStackTrace();
        }
    }

    private Intent getUploadScoreIntent(String topnid, String score) {
        Intent intent = new Intent();
        intent.putExtra("function_code", 516);
        intent.putExtra("score", score);
        intent.putExtra("topnid", topnid);
        return intent;
    }

    /**
     * Checks anti-addiction status for the stored UIN, which is "0" after a plain login, together
     * with the token the caller passes in. A status of 0 in the first element of content.ret opens
     * real-name registration. A missing key or an empty ret array throws JSONException, which is
     * only printed.
     */
    @Override
    public void antiAddiction(String accessToken) {
        String userId = getPropStr("UIN");
        Intent intent = getAntiAddictionIntent(userId, accessToken);
        Log.i("sdk360", "userId:" + userId);
        Matrix.execute(myCtx, intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                Log.i("antiAddiction_log", data);
                if (!TextUtils.isEmpty(data)) {
                    try {
                        JSONObject result = new JSONObject(data);
                        int code = result.getInt("error_code");
                        Log.i("antiAddiction_log", "errorCode:" + code);
                        if (code == 0) {
                            JSONObject respContent = result.getJSONObject("content");
                            JSONArray array = respContent.getJSONArray("ret");
                            JSONObject object = array.getJSONObject(0);
                            int status = object.getInt("status");
                            if (status == 0) {
                                doSdkRealNameRegister();
                            }
                        } else {
                            String errorMsg = result.getString("error_msg"); // 错误的msg
                            Log.w(TAG, errorMsg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * function_code 2052 selects the anti-addiction query; this request sends no orientation flag.
     */
    private Intent getAntiAddictionIntent(String qihooUserId, String accessToken) {
        Bundle bundle = new Bundle();
        bundle.putString("access_token", accessToken);
        bundle.putString("qihoo_user_id", qihooUserId);
        bundle.putInt("function_code", 2052);
        Intent intent = new Intent(myCtx, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public void doSdkRealNameRegister() {
        // getLoginUid gives "" when not logged in, so the registration screen then receives an
        // empty qihoo_user_id.
        Intent intent = getRealNameRegisterIntent(isLandscape(), true, getLoginUid());
        Matrix.invokeActivity(myCtx, intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                if (!TextUtils.isEmpty(data)) {
                    Log.i("doSdkRealNameRegister_log", data);
                }
            }
        });
    }

    /**
     * function_code 260 opens the real-name registration screen; the callback only logs non-empty
     * results.
     */
    private Intent getRealNameRegisterIntent(boolean isLandScape, boolean isBgTransparent,
            String qihooUserId) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putBoolean("login_bg_transparent", isBgTransparent);
        bundle.putString("qihoo_user_id", qihooUserId);
        bundle.putInt("function_code", 260);
        Intent intent = new Intent(myCtx, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Opens the forum screen (function_code 2049) with a null callback, so no result is handled.
     */
    protected void doSdkBBS(boolean isLandScape) {
        Intent intent = getBBSIntent(isLandScape);
        Matrix.invokeActivity(myCtx, intent, null);
    }

    private Intent getBBSIntent(boolean isLandScape) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putInt("function_code", 2049);
        Intent intent = new Intent(myCtx, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public void setFloatBtnVisible(boolean visible) {
    }

    /**
     * This one constant is returned by both getSDKVersion and getUniSDKVersion.
     */
    private static final String SDK_VERSION = "1.2.2_424";
    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    public String getUniSDKVersion() {
        return SDK_VERSION;
    }

}
