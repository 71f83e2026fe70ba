/*
 * Equal-principal repayment: each month repays loan / repayTime of principal plus interest on the
 * balance still owed, so payments fall month by month. The totals follow from the arithmetic
 * series of those interest amounts.
 */
package com.taotao.tools.houseloans.bean;

import java.util.Date;

public class EquivalentPrincipalLoan extends HouseLoan {

    public EquivalentPrincipalLoan(String name, int decoColor, String description, float loan, int repayTime
            , float loanRate, Date firstRepayDay) {
        super(name, decoColor, description, loan, repayTime, loanRate, firstRepayDay);
    }

    @Override
    void calculateInternal() {
        // With loan 1200, rate 0.01 and 12 months, monthly interest runs 12, 11, …, 1, totalling
        // 13 × 1200 × 0.01 / 2 = 78.
        totalInterest = (repayTime + 1) * loan * loanRate / 2f;
        totalPrincipalAndInterest = totalInterest + loan;
    }

    @Override
    public float getMonthRepay(int index) {
        float monthPrincipal = loan / repayTime;
        // Interest is charged on the principal still owed before month index; month 1 in that
        // example is 100 + 12 = 112.
        return monthPrincipal + (loan - (index - 1) * monthPrincipal) * loanRate;
    }

    @Override
    public float getMonthPrincipal(int index) {
        return loan / repayTime;
    }

    @Override
    public float getMonthInterest(int index) {
        return getMonthRepay(index) - getMonthPrincipal(index);
    }

    @Override
    public float getRemainPrincipal(int repayIndex) {
        // Clamped at 0 so indexes past the term give no negative balance.
        float remainPrincipal = loan - getMonthPrincipal(repayIndex) * repayIndex;
        return remainPrincipal < 0 ? 0 : remainPrincipal;
    }
}
