/*
 * Holds state shared by the game and a channel's adapter: string and int props in two maps, and
 * one listener of each kind. The game sets props and listeners, then calls the abstract methods; a
 * subclass answers through the protected loginDone, logoutDone, checkOrderDone and exitDone, each
 * of which drops the result if its listener is null. Login state is the props LOGIN_STAT, SESSION,
 * UIN and DEVICE_ID, and resetCommonProp clears them together.
 */
package com.netease.ntunisdk.base;

import android.content.Context;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

/**
 * What every channel's adapter shares: the game's settings and the login state as props, and the
 * listeners through which results reach the game.
 */
public abstract class SdkBase {
    /**
     * getDeviceId reads ANDROID_ID through this Context's content resolver.
     */
    protected Context myCtx;
    /**
     * Game settings such as APP_NAME and PAY_CB_URL share this map with the login props SESSION,
     * UIN and DEVICE_ID.
     */
    private final Map<String, String> strProps = new HashMap<>();
    /**
     * Holds LOGIN_STAT, SCR_ORIENTATION and the FEATURE_ flags set by init.
     */
    private final Map<String, Integer> intProps = new HashMap<>();
    /**
     * One listener of each kind: a later setter call replaces the earlier one, and null makes the
     * matching result be dropped.
     */
    private OnLoginDoneListener loginListener;
    private OnLogoutDoneListener logoutListener;
    private OnOrderCheckListener orderListener;
    private OnExitListener exitListener;

    public SdkBase(Context ctx) {
        myCtx = ctx;
    }

    /**
     * A later value under the same name replaces the earlier one; a stored null is returned as
     * null by getPropStr, because getOrDefault falls back to "" only for a name that was never
     * set.
     */
    public void setPropStr(String name, String value) {
        strProps.put(name, value);
    }

    /** An unset prop reads "". */
    public String getPropStr(String name) {
        return strProps.getOrDefault(name, "");
    }

    public void setPropInt(String name, int value) {
        intProps.put(name, value);
    }

    /**
     * defaultValue is returned only when the name was never set or was removed by resetCommonProp.
     */
    public int getPropInt(String name, int defaultValue) {
        return intProps.getOrDefault(name, defaultValue);
    }

    /**
     * Only a stored 1 counts as logged in; an absent prop or any other value reads as logged out.
     */
    public boolean hasLogin() {
        return getPropInt("LOGIN_STAT", 0) == 1;
    }

    /**
     * After this, hasLogin is false and SESSION, UIN and DEVICE_ID read "", while game settings
     * such as APP_NAME stay.
     */
    protected void resetCommonProp() {
        strProps.remove("SESSION");
        strProps.remove("UIN");
        strProps.remove("DEVICE_ID");
        intProps.remove("LOGIN_STAT");
    }

    /**
     * Settings.Secure.getString returns null when ANDROID_ID is not set.
     */
    protected String getDeviceId() {
        return Settings.Secure.getString(myCtx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void setLoginListener(OnLoginDoneListener listener) {
        loginListener = listener;
    }

    public void setLogoutListener(OnLogoutDoneListener listener) {
        logoutListener = listener;
    }

    public void setOrderListener(OnOrderCheckListener listener) {
        orderListener = listener;
    }

    public void setExitListener(OnExitListener listener) {
        exitListener = listener;
    }

    /**
     * Runs on the caller's thread and only when a listener is set; the same holds for the three
     * methods below.
     */
    protected void loginDone(int code) {
        if (loginListener != null) {
            loginListener.loginDone(code);
        }
    }

    protected void logoutDone(int code) {
        if (logoutListener != null) {
            logoutListener.logoutDone(code);
        }
    }

    protected void checkOrderDone(OrderInfo order) {
        if (orderListener != null) {
            orderListener.orderCheckDone(order);
        }
    }

    protected void exitDone() {
        if (exitListener != null) {
            exitListener.exitDone();
        }
    }

    /** The base holds nothing to release; a channel tears down its own SDK before calling this. */
    public void exit() {
    }

    /**
     * Each subclass reports results through the protected Done methods above rather than through
     * return values, except for the getters and openExitView.
     */
    public abstract void init(OnFinishInitListener listener);

    public abstract void login();

    public abstract void logout();

    public abstract String getLoginSession();

    public abstract String getLoginUid();

    public abstract void checkOrder(OrderInfo order);

    public abstract void openManager();

    public abstract String getChannel();

    public abstract boolean openExitView();

    public abstract void upLoadUserInfo();

    public abstract void updateRank(String rankType, double score);

    public abstract void antiAddiction(String accessToken);

    public abstract void doSdkRealNameRegister();

    public abstract void setFloatBtnVisible(boolean visible);

    public abstract String getSDKVersion();

    public abstract String getUniSDKVersion();
}
