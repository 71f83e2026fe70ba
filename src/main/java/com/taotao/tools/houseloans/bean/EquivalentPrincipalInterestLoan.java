/*
 * Equal-instalment repayment: calculateInternal computes one fixed monthly payment from the loan,
 * the monthly rate and the month count. The per-month methods derive the principal share, interest
 * share and remaining balance from closed-form powers of (1 + rate).
 */
package com.taotao.tools.houseloans.bean;

import java.util.Date;

public class EquivalentPrincipalInterestLoan extends HouseLoan {

    float monthRepay;

    public EquivalentPrincipalInterestLoan(String name, int decoColor, String description, float loan, int repayTime
            , float loanRate, Date firstRepayDay) {
        super(name, decoColor, description, loan, repayTime, loanRate, firstRepayDay);
    }

    @Override
    void calculateInternal() {
        // Example with loan 1000, rate 0.01 and 2 months: (1.01)^2 = 1.0201, payment = 1000 × 0.01
        // × 1.0201 / 0.0201 ≈ 507.51, total ≈ 1015.02, interest ≈ 15.02.
        monthRepay = (float) (loan * loanRate * Math.pow(1d + loanRate, repayTime) / (Math.pow(1d + loanRate, repayTime) - 1));
        totalPrincipalAndInterest = repayTime * monthRepay;
        totalInterest = totalPrincipalAndInterest - loan;
    }

    @Override
    public float getMonthRepay(int index) {
        // The same for every index, and 0 if the constructor skipped calculateInternal.
        return monthRepay;
    }

    @Override
    public float getMonthPrincipal(int index) {
        // The principal share grows by a factor of (1 + rate) each month; in the example month 1
        // is ≈ 497.51 and month 2 ≈ 502.49.
        return (float) (loan * loanRate * Math.pow(1d + loanRate, index - 1) / (Math.pow(1d + loanRate, repayTime) - 1));
    }

    @Override
    public float getMonthInterest(int index) {
        return getMonthRepay(index) - getMonthPrincipal(index);
    }

    @Override
    public float getRemainPrincipal(int repayIndex) {
        if (repayIndex >= repayTime) {
            return 0;
        }
        // Balance after repayIndex payments, ≈ 502.49 after month 1 in the example.
        return (float) (loan * (Math.pow(1d + loanRate, repayTime) - Math.pow(1d + loanRate, repayIndex)) /
                (Math.pow(1d + loanRate, repayTime) - 1));
    }
}
