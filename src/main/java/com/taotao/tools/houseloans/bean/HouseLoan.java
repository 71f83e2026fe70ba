/*
 * Base for a monthly-repayment loan calculator. The constructor stores the terms and, only when
 * isEnable accepts them, calls the subclass's calculateInternal to fill totalInterest and
 * totalPrincipalAndInterest. Subclasses then answer per-month queries (repayment, principal,
 * interest, remaining principal) from the stored fields, with months counted from 1. The fields
 * are package-private, so subclasses write the totals directly.
 */
package com.taotao.tools.houseloans.bean;

import android.text.TextUtils;

import com.taotao.tools.salarycalculator.utils.LogUtil;

import java.util.Date;

public abstract class HouseLoan {
    String name;
    int decoColor;
    String description;
    float totalInterest;
    float totalPrincipalAndInterest; // 累计还款
    float loan;
    int repayTime;
    float loanRate;
    /**
     * Only checked for null by isEnable; the calculations never read it.
     */
    Date firstRepayDay;

    public HouseLoan(String name, int decoColor, String description, float loan, int repayTime, float loanRate, Date firstRepayDay) {
        this.name = name;
        this.decoColor = decoColor;
        this.description = description;
        this.loan = loan;
        this.repayTime = repayTime;
        this.loanRate = loanRate;
        this.firstRepayDay = firstRepayDay;

        // calculateInternal runs inside this constructor, before subclass field initializers, so a
        // subclass field given an initializer would overwrite what it stored. When the terms are
        // rejected, both totals stay 0.
        if (isEnable()) {
            LogUtil.e("isEnable true");
            calculateInternal();
        } else {
            LogUtil.e("isEnable false");
        }
    }


    public boolean isEnable() {
        // Any zero or negative amount, term or rate, an empty name or description, or a null date
        // disables calculation.
        return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(description) && !(loan <= 0) && repayTime > 0
                && !(loanRate <= 0) && firstRepayDay != null;
    }

    public String getName() {
        return name;
    }

    public int getDecoColor() {
        return decoColor;
    }

    public String getDescription() {
        return description;
    }

    public float getTotalInterest() {
        return totalInterest;
    }

    public float getTotalPrincipalAndInterest() {
        return totalPrincipalAndInterest;
    }

    public float getLoan() {
        return loan;
    }

    public int getRepayTime() {
        return repayTime;
    }

    public float getLoanRate() {
        return loanRate;
    }

    public Date getFirstRepayDay() {
        return firstRepayDay;
    }

    /** 计算总利息、 还款总额, 还款周期给的是月, 月利率。 不同的计算器计算方法不同*/
    abstract void calculateInternal();

    /** 获取第 index 个月的还款数量, index 从 1 开始*/
    public abstract float getMonthRepay(int index);

    /** 获取第 index 个月的还款本金, index 从 1 开始*/
    public abstract float getMonthPrincipal(int index);

    /** 获取第 index 个月的还款利息, index 从 1 开始*/
    public abstract float getMonthInterest(int index);

    /** 获取几月时候的还款剩余*/
    public abstract float getRemainPrincipal(int repayIndex);
}
