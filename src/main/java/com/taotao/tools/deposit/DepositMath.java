/*
 * Computes simple interest, yearly compound interest and monthly fixed-investment returns as
 * static functions without shared state. Each returns a Result holding interest and total, both
 * rounded to cents by round2. money formats these amounts for display.
 */
package com.taotao.tools.deposit;

import java.util.Locale;

/**
 * 存款/定投利息计算。
 */
public final class DepositMath {

    private DepositMath() {
    }

    public static final class Result {
        public final double interest;
        public final double total;

        public Result(double interest, double total) {
            this.interest = interest;
            this.total = total;
        }
    }

    /** 单利：I = P × R × Y，A = P + I */
    public static Result simple(double p, double rPercent, double y) {
        double i = round2(p * (rPercent / 100.0) * y);
        double a = round2(p + i);
        return new Result(i, a);
    }

    /** 复利（按年复利）：A = P × (1+R)^Y，I = A − P */
    public static Result compound(double p, double rPercent, int y) {
        // The total is rounded first and the interest is derived from that rounded total, so
        // principal plus interest matches the displayed total. Example: 10000 at 3% for 2 years
        // gives 10609 and interest 609.
        double a = round2(p * Math.pow(1 + rPercent / 100.0, y));
        double i = round2(a - p);
        return new Result(i, a);
    }

    /**
     * 定投（月定投，年利率 R%，期数 M）。
     * 终值 = 月投 × [(1+月利率)^M − 1] / 月利率；总收益 = 终值 − 总投入。
     */
    public static Result dca(double monthlyInvest, double annualRatePercent, int months) {
        double monthlyRate = annualRatePercent / 100.0 / 12.0;
        double finalValue;
        // At a zero rate the annuity formula would divide by zero, so the value is the plain sum
        // of payments. Example: 1000 for 12 months gives 12000 and profit 0.
        if (Math.abs(monthlyRate) < 1e-12) {
            finalValue = round2(monthlyInvest * months);
        } else {
            finalValue = round2(monthlyInvest * (Math.pow(1 + monthlyRate, months) - 1) / monthlyRate);
        }
        double invested = monthlyInvest * months;
        double profit = round2(finalValue - invested);
        return new Result(profit, finalValue);
    }

    public static double round2(double v) {
        // Rounds to two decimals through whole cents, for example 3.14159 → 314.159 → 314 → 3.14.
        return Math.round(v * 100) / 100.0;
    }

    public static String money(double v) {
        // Values within 0.001 of a whole number print as integers, so 600.0 gives "600" and 600.5
        // gives "600.50".
        if (Math.abs(v - Math.round(v)) < 1e-3) {
            return String.valueOf(Math.round(v));
        }
        return String.format(Locale.CHINA, "%.2f", v);
    }
}
