/*
 * Plain holder for one city's figures, filled by MainCitySocialSecurityManager.parse from the JSON
 * asset and read by RateRuleManager, which multiplies a base by the sum of the personal or the org
 * rates and divides by 100.
 */
package com.taotao.tools.salarycalculator.bean;

/**
 * One city's social-insurance and housing-fund figures. Bases are monthly amounts in 元; rates are
 * percentages (8 means 8 %).
 */
public class CitySocialSecurityBean {

    /**
     * The only key for finding a city: MainCitySocialSecurityManager matches beans by this exact
     * string, and toString returns it.
     */
    private String city;
    /** Social-insurance contribution base, lower and upper limit. */
    private float social_min;
    private float social_max;
    /** Housing-fund contribution base, lower and upper limit. */
    private float accumulation_min;
    /**
     * Example for getAccumulationRateString: 12 becomes "12%", and 12.5 is rounded by Math.round
     * to "13%".
     */
    private float accumulation_max;
    /** The city's usual housing-fund rate, shared by employee and employer. */
    private float accumulation_rate;

    /**
     * getPersonalSocialSecurity adds personal_yanglao, personal_yiliao and personal_shiye, while
     * getOrgSocialSecurity adds all five org_ rates. Example: personal rates of 8, 2 and 0.5 on a
     * base of 10000 give 10000 × 10.5 / 100 = 1050.
     */
    private float personal_yanglao;
    private float org_yanglao;
    private float personal_yiliao;
    private float org_yiliao;
    private float personal_shiye;
    private float org_shiye;
    /**
     * These two have no personal counterpart, so only the employer's sum includes them.
     */
    private float org_gongshang;
    private float org_shengyu;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public float getSocial_min() {
        return social_min;
    }

    public void setSocial_min(float social_min) {
        this.social_min = social_min;
    }

    public float getSocial_max() {
        return social_max;
    }

    public void setSocial_max(float social_max) {
        this.social_max = social_max;
    }

    public float getAccumulation_min() {
        return accumulation_min;
    }

    public void setAccumulation_min(float accumulation_min) {
        this.accumulation_min = accumulation_min;
    }

    public float getAccumulation_max() {
        return accumulation_max;
    }

    public void setAccumulation_max(float accumulation_max) {
        this.accumulation_max = accumulation_max;
    }

    public float getAccumulation_rate() {
        return accumulation_rate;
    }

    public void setAccumulation_rate(float accumulation_rate) {
        this.accumulation_rate = accumulation_rate;
    }

    public float getPersonal_yanglao() {
        return personal_yanglao;
    }

    public void setPersonal_yanglao(float personal_yanglao) {
        this.personal_yanglao = personal_yanglao;
    }

    public float getOrg_yanglao() {
        return org_yanglao;
    }

    public void setOrg_yanglao(float org_yanglao) {
        this.org_yanglao = org_yanglao;
    }

    public float getPersonal_yiliao() {
        return personal_yiliao;
    }

    public void setPersonal_yiliao(float personal_yiliao) {
        this.personal_yiliao = personal_yiliao;
    }

    public float getOrg_yiliao() {
        return org_yiliao;
    }

    public void setOrg_yiliao(float org_yiliao) {
        this.org_yiliao = org_yiliao;
    }

    public float getPersonal_shiye() {
        return personal_shiye;
    }

    public void setPersonal_shiye(float personal_shiye) {
        this.personal_shiye = personal_shiye;
    }

    public float getOrg_shiye() {
        return org_shiye;
    }

    public void setOrg_shiye(float org_shiye) {
        this.org_shiye = org_shiye;
    }

    public float getOrg_gongshang() {
        return org_gongshang;
    }

    public void setOrg_gongshang(float org_gongshang) {
        this.org_gongshang = org_gongshang;
    }

    public float getOrg_shengyu() {
        return org_shengyu;
    }

    public void setOrg_shengyu(float org_shengyu) {
        this.org_shengyu = org_shengyu;
    }

    /**
     * A list or adapter that shows items through toString shows the city name; it is null until
     * setCity is called.
     */
    @Override
    public String toString() {
        return city;
    }
}
