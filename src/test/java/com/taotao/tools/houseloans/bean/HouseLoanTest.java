/*
 * Unit tests of the two loan classes on a principal of 1200 at 0.01 a month over 12 months, where
 * the numbers can be checked by hand. Equal installments give a fixed payment with interest on the
 * falling balance. Equal principal repays 100 a month plus interest on what is left. A loan with
 * no date or a zero rate reports itself as not enabled, with zero totals.
 */
package com.taotao.tools.houseloans.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The two repayment methods on a small loan: 1200 at 1 % a month over 12 months. */
@RunWith(RobolectricTestRunner.class)
public class HouseLoanTest {

    /**
     * Any non-null date will do here; only the third test checks what a null date does.
     */
    private static final Date DAY = new Date();

    @Test
    public void equalInstallmentRepaysTheSameEachMonth() {
        HouseLoan l = new EquivalentPrincipalInterestLoan("等额本息", 0, "d", 1200, 12, 0.01f, DAY);
        // The annuity formula gives 1200 × 0.01 × 1.01^12 / (1.01^12 − 1) ≈ 12 × 1.1268 / 0.1268 ≈
        // 106.62, the same in the first month and the last.
        assertEquals(106.62f, l.getMonthRepay(1), 0.005);
        assertEquals(106.62f, l.getMonthRepay(12), 0.005);
        assertEquals(1279.44f, l.getTotalPrincipalAndInterest(), 0.05);
        assertEquals(79.44f, l.getTotalInterest(), 0.05);
        // The first month's interest is the whole principal at the monthly rate: 1200 × 0.01 = 12.
        assertEquals(12f, l.getMonthInterest(1), 0.005);
        float principal = 0;
        for (int i = 1; i <= 12; i++) {
            principal += l.getMonthPrincipal(i);
        }
        assertEquals(1200f, principal, 0.01);
        assertEquals(1200f, l.getRemainPrincipal(0), 0.01);
        assertEquals(1200f - l.getMonthPrincipal(1), l.getRemainPrincipal(1), 0.01);
        assertEquals(0f, l.getRemainPrincipal(12), 0);
    }

    @Test
    public void equalPrincipalFallsByAFixedStep() {
        HouseLoan l = new EquivalentPrincipalLoan("等额本金", 0, "d", 1200, 12, 0.01f, DAY);
        // Each month repays 1200 / 12 = 100 of principal, plus 0.01 of the balance: 112 in month
        // 1, 111 in month 2, 101 in month 12.
        assertEquals(112f, l.getMonthRepay(1), 0.001);
        assertEquals(111f, l.getMonthRepay(2), 0.001);
        assertEquals(101f, l.getMonthRepay(12), 0.001);
        // The interest is 0.01 × 100 × (12 + 11 + … + 1) = 0.01 × 100 × 78 = 78.
        assertEquals(78f, l.getTotalInterest(), 0.001);
        assertEquals(1278f, l.getTotalPrincipalAndInterest(), 0.001);
        assertEquals(600f, l.getRemainPrincipal(6), 0.001);
        // A month past the term, 13 here, leaves no principal.
        assertEquals(0f, l.getRemainPrincipal(13), 0);
    }

    @Test
    public void missingDateOrRateLeavesTheTotalsEmpty() {
        HouseLoan noDay = new EquivalentPrincipalLoan("等额本金", 0, "d", 1200, 12, 0.01f, null);
        HouseLoan noRate = new EquivalentPrincipalInterestLoan("等额本息", 0, "d", 1200, 12, 0f, DAY);
        assertFalse(noDay.isEnable());
        assertFalse(noRate.isEnable());
        // Adding the two totals checks both loans with one assertion.
        assertEquals(0f, noDay.getTotalPrincipalAndInterest() + noRate.getTotalInterest(), 0);
    }
}
