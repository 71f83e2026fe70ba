package com.taotao.tools.unit.utils;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Decimal arithmetic for the unit converters: each double goes through its decimal text, so
 * 0.1 × 3 gives 0.3 rather than 0.30000000000000004.
 */
public final class NumUtil {

    /** Significant digits kept by div; a precision, not a scale, so tiny quotients stay non-zero. */
    private static final MathContext DIV_CONTEXT = new MathContext(20);

    private NumUtil() {
    }

    public static double mul(double a, double b) {
        return dec(a).multiply(dec(b)).doubleValue();
    }

    public static double div(double a, double b) {
        return dec(a).divide(dec(b), DIV_CONTEXT).doubleValue();
    }

    public static double plus(double a, double b) {
        return dec(a).add(dec(b)).doubleValue();
    }

    private static BigDecimal dec(double v) {
        return new BigDecimal(Double.toString(v));
    }
}
