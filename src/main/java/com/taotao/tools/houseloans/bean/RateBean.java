/*
 * Holds one rate entry: the rate value, a text identifier and a flag separating business from
 * accumulation rates, all mutable.
 */
package com.taotao.tools.houseloans.bean;

public class RateBean {
    /**
     * A fraction as parsed from the asset; callers multiply it by 100 to show a percentage.
     */
    private float rate;
    private boolean isBusiness;
    private String identifier;

    /**
     * The argument order is rate, identifier, flag, which differs from the field order.
     */
    public RateBean(float rate, String identifier, boolean isBusiness) {
        this.rate = rate;
        this.isBusiness = isBusiness;
        this.identifier = identifier;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public float getRate() {
        return rate;
    }

    public void setBusiness(boolean business) {
        isBusiness = business;
    }

    public boolean isBusiness() {
        return isBusiness;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }



}
