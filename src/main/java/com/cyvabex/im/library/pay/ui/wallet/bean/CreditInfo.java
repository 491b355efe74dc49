package com.cyvabex.im.library.pay.ui.wallet.bean;

import java.util.List;

/**
 * One diamond package of the server's pay config: its id, the diamonds it gives, its base price
 * and the pay types it can be bought with, each with its real price.
 */
public class CreditInfo {
    private long payId;
    private long credit;
    private float cost;
    private List<Integer> payTypes;
    private List<PayTypeCostItem> realCosts;

    public static class PayTypeCostItem {
        private int payType;
        private float cost;

        public int getPayType() {
            return payType;
        }

        public void setPayType(int payType) {
            this.payType = payType;
        }

        public float getCost() {
            return cost;
        }

        public void setCost(float cost) {
            this.cost = cost;
        }
    }

    public void setPayId(long payId) {
        this.payId = payId;
    }

    public void setCredit(long credit) {
        this.credit = credit;
    }

    public void setCost(float cost) {
        this.cost = cost;
    }

    public void setPayTypes(List<Integer> payTypes) {
        this.payTypes = payTypes;
    }

    public void setRealCosts(List<PayTypeCostItem> realCosts) {
        this.realCosts = realCosts;
    }

    public long getId() {
        return payId;
    }

    /**
     * The Play product is named after the package id.
     */
    public String getProductId() {
        return String.valueOf(payId);
    }

    public long getDiamonds() {
        return credit;
    }

    public float getMoney() {
        return cost;
    }

    public List<Integer> getPayTypes() {
        return payTypes;
    }

    public List<Integer> getSupportTypes() {
        return payTypes;
    }

    /**
     * The real price for payType, or -1 when the config gives none.
     */
    public float getPrice(int payType) {
        if (realCosts != null) {
            for (PayTypeCostItem item : realCosts) {
                if (item.getPayType() == payType) {
                    return item.getCost();
                }
            }
        }
        return -1;
    }
}
