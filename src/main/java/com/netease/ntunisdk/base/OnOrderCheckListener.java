/*
 * Receives the same OrderInfo the game passed in, with status and reason written.
 */
package com.netease.ntunisdk.base;

/** Handed back an order once its status is known. */
public interface OnOrderCheckListener {
    void orderCheckDone(OrderInfo order);
}
