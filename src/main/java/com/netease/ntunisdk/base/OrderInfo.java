/*
 * Carries one purchase from the game to the adapter and back: the game sets the id, etc and
 * product fields, and the adapter writes orderStatus and orderErrReason before handing the same
 * object to the order listener. Only count has a non-zero default, so a status of 0 means the
 * adapter has not yet answered.
 */
package com.netease.ntunisdk.base;

/**
 * An order as the game fills it in, and the status the channel's adapter writes back:
 * 1 any other answer, 2 paid, 3 failed or cancelled, 5 bad answer, 6 not logged in.
 */
public class OrderInfo {
    /**
     * Sent as app_order_id on the pay page, unchanged.
     */
    private String orderId;
    /** Login data, "uin|session". */
    private String orderEtc;
    private String orderDesc;
    private String productId;
    private String productName;
    /**
     * The price of one unit in yuan; the amount sent is price × count × 100 in whole fen, so 6.0 ×
     * 2 gives "1200" and 0.53 × 1 gives "53".
     */
    private float productPrice;
    /**
     * Starts at 1, so an order that never sets count pays for one unit.
     */
    private int count = 1;
    /**
     * Sent as the pay page's rate text, so 10 becomes "10".
     */
    private int productExchangeRatio;
    /**
     * Stays 0 until the adapter answers; the class comment lists the codes it writes.
     */
    private int orderStatus;
    /**
     * Left null on success, so a paid order reads status 2 with a null reason.
     */
    private String orderErrReason;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderEtc() {
        return orderEtc;
    }

    public void setOrderEtc(String orderEtc) {
        this.orderEtc = orderEtc;
    }

    public String getOrderDesc() {
        return orderDesc;
    }

    public void setOrderDesc(String orderDesc) {
        this.orderDesc = orderDesc;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public float getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(float productPrice) {
        this.productPrice = productPrice;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getProductExchangeRatio() {
        return productExchangeRatio;
    }

    public void setProductExchangeRatio(int productExchangeRatio) {
        this.productExchangeRatio = productExchangeRatio;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getOrderErrReason() {
        return orderErrReason;
    }

    public void setOrderErrReason(String orderErrReason) {
        this.orderErrReason = orderErrReason;
    }
}
