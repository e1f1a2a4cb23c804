/* Stand-in for the UniSDK framework's order record: the status and reason a channel gives it. */
package com.netease.ntunisdk.base;

public class OrderInfo {
    private int orderStatus;
    private String orderErrReason;

    public void setOrderStatus(int status) {
        orderStatus = status;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderErrReason(String reason) {
        orderErrReason = reason;
    }

    public String getOrderErrReason() {
        return orderErrReason;
    }
}
