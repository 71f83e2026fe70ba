package com.taotao.tools.salarycalculator.model;

import com.taotao.tools.salarycalculator.bean.CitySocialSecurityBean;

/**
 * The salary rules: social-insurance and housing-fund contributions from the bases and the city's
 * rates (all rates in percent), and China's individual income tax on wages by cumulative
 * withholding (累计预扣法).
 * <p>
 * Month n's withholding: cumulative taxable income = n × (salary − 5000 − personal contributions −
 * monthly special deductions) − yearly special deductions, never below 0; cumulative tax = that
 * income × rate − quick deduction of its bracket; the month's tax = cumulative tax − the tax of
 * months 1..n−1. A yearly deduction (职业资格继续教育 3600) is claimed in full from month 1.
 */
public class RateRuleManager {

    /** 每月减除费用 (the 5000 a month threshold). */
    public static final float THRESHOLD = 5000f;

    /** Upper ends of the yearly brackets (综合所得税率表), the last one open. */
    private static final double[] BRACKET_TOP = {36000, 144000, 300000, 420000, 660000, 960000};
    private static final double[] RATE = {0.03, 0.10, 0.20, 0.25, 0.30, 0.35, 0.45};
    private static final double[] QUICK_DEDUCTION = {0, 2520, 16920, 31920, 52920, 85920, 181920};

    private static RateRuleManager sMgr;

    public static synchronized RateRuleManager getMgr() {
        if (sMgr == null) {
            sMgr = new RateRuleManager();
        }
        return sMgr;
    }

    /** The employee's share: pension, medical and unemployment, plus housing fund and its supplement. */
    public float getPersonalSocialSecurity(float socialBase, float accumulationBase, CitySocialSecurityBean bean,
                                           float accumulationRate, float moreAccumulationRate) {
        float social = socialBase * (bean.getPersonal_yanglao() + bean.getPersonal_yiliao() + bean.getPersonal_shiye()) / 100;
        return social + accumulationBase * (accumulationRate + moreAccumulationRate) / 100;
    }

    /** The employer's share: the five insurances plus the same housing-fund rates. */
    public float getOrgSocialSecurity(float socialBase, float accumulationBase, CitySocialSecurityBean bean,
                                      float accumulationRate, float moreAccumulationRate) {
        float social = socialBase * (bean.getOrg_yanglao() + bean.getOrg_yiliao() + bean.getOrg_shiye()
                + bean.getOrg_gongshang() + bean.getOrg_shengyu()) / 100;
        return social + accumulationBase * (accumulationRate + moreAccumulationRate) / 100;
    }

    /** Tax withheld in month {@code month} (1..12). */
    public float getTax(float salary, int month, float personalSocial, float monthSpecial, float yearSpecial) {
        return (float) (cumulativeTax(salary, month, personalSocial, monthSpecial, yearSpecial)
                - cumulativeTax(salary, month - 1, personalSocial, monthSpecial, yearSpecial));
    }

    /** Take-home pay of month {@code month}: salary − personal contributions − that month's tax. */
    public float getSalary(float salary, int month, float personalSocial, float monthSpecial, float yearSpecial) {
        return salary - personalSocial - getTax(salary, month, personalSocial, monthSpecial, yearSpecial);
    }

    /** Tax of the whole year, the sum of the twelve months. */
    public float getYearTax(float salary, float personalSocial, float monthSpecial, float yearSpecial) {
        return (float) cumulativeTax(salary, 12, personalSocial, monthSpecial, yearSpecial);
    }

    /** Take-home pay of the whole year, the sum of the twelve months. */
    public float getYearSalary(float salary, float personalSocial, float monthSpecial, float yearSpecial) {
        return 12 * (salary - personalSocial) - getYearTax(salary, personalSocial, monthSpecial, yearSpecial);
    }

    /** Tax due on months 1..{@code months} together; 0 for no months. */
    private static double cumulativeTax(float salary, int months, float personalSocial, float monthSpecial,
                                        float yearSpecial) {
        if (months <= 0) {
            return 0;
        }
        double taxable = (double) months * ((double) salary - THRESHOLD - personalSocial - monthSpecial) - yearSpecial;
        return taxable <= 0 ? 0 : yearTaxOf(taxable);
    }

    /** Tax on a year's (or a year-to-date) taxable income by the seven brackets, in whole fen. */
    private static double yearTaxOf(double taxable) {
        int i = 0;
        while (i < BRACKET_TOP.length && taxable > BRACKET_TOP[i]) {
            i++;
        }
        return Math.round((taxable * RATE[i] - QUICK_DEDUCTION[i]) * 100) / 100.0;
    }
}
