/*
 * Splits a bill with fixed rounding: the tip and the total are each rounded to cents, then the
 * rounded total is divided by the head count and rounded again.
 */
package com.taotao.tools.tip;

import java.util.Locale;

public final class TipSplitMath {

    private TipSplitMath() {
    }

    public static Result calculate(double bill, double tipPercent, int people) {
        if (people < 1) {
            throw new IllegalArgumentException("people < 1");
        }
        double tip = round2(tipPercent * bill / 100.0);
        double total = round2(bill + tip);
        double perPerson = round2(total / people);
        return new Result(tip, total, perPerson);
    }

    /**
     * Scales by 100, rounds to a whole number and scales back, e.g. 76.6667 becomes 7666.67, then
     * 7667, then 76.67.
     */
    public static double round2(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    /**
     * Values within 0.001 of a whole number print with no decimals, so 230.0 shows as "230";
     * others get two decimals in a fixed locale.
     */
    public static String money(double value) {
        if (Math.abs(value - Math.round(value)) < 0.001) {
            return String.valueOf(Math.round(value));
        }
        return String.format(Locale.CHINA, "%.2f", value);
    }

    public static final class Result {
        public final double tip;
        public final double total;
        public final double perPerson;

        public Result(double tip, double total, double perPerson) {
            this.tip = tip;
            this.total = total;
            this.perPerson = perPerson;
        }
    }
}
