/*
 * Immutable pair of the game's order id and item id, set once in the constructor and only read
 * afterwards.
 */
package com.norriria.model;

/**
 * 游戏传入的支付参数
 */
public class PayParams {
    private String cpOrderId;
    private String itemId;

    public PayParams(String cpOrderId, String itemId) {
        this.cpOrderId = cpOrderId;
        this.itemId = itemId;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public String getItemId() {
        return itemId;
    }
}
