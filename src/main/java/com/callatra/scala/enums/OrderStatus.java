/*
 * Pairs each order state with the integer code the server uses, from -1 for a deleted order up to
 * 11 for a finished top-up.
 */
package com.callatra.scala.enums;

/**
 * Codes skip 7; compare with getCode, never ordinal.
 */
public enum OrderStatus {
    已删除(-1),
    待支付(0),
    待消费(1),
    待评价(2),
    已结算(3),
    交易取消(4),
    退款中(5),
    退款成功(6),
    交易完成(8),
    已评价(9),
    充值中(10),
    充值成功(11);

    private int orderStatus;

    OrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public int getCode() {
        return orderStatus;
    }
}
