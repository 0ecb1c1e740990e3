package com.norravia.thd.event;

/**
 * Payment outcome event; success is a public mutable field that stays false until set.
 */
public class PayResultEvent {
    /**
     * true: 支付成功  false: 支付失败
     */
    public boolean success;
}
