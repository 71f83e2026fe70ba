/*
 * Static formulas for body-fat percentage and basal metabolic rate, plus a hint text chosen from a
 * weight-range label.
 */
package com.taotao.tools.bmi;

public final class BodyMetrics {

    private BodyMetrics() {
    }

    public static double bodyFatPercent(double bmi, int age, boolean male) {
        // Example: BMI 22, age 30, male gives 26.4 + 6.9 - 10.8 - 5.4 = 17.1.
        return round1(1.2 * bmi + 0.23 * age - (male ? 1 : 0) * 10.8 - 5.4);
    }

    public static double bmr(double weightKg, double heightCm, int age, boolean male) {
        double v = 10.0 * weightKg + 6.25 * heightCm - 5.0 * age + (male ? 5 : -161);
        // Rounded to a whole number: 70 kg, 175 cm, age 30, male gives 1648.75, returned as
        // 1649.0.
        return Math.round(v);
    }

    public static String rangeHint(String weightRange) {
        // Keywords are checked in order and the first match wins; null or no match yields an empty
        // string.
        if (weightRange == null) return "";
        if (weightRange.contains("偏瘦")) return "体重偏低，注意营养均衡";
        if (weightRange.contains("正常")) return "体重在常见健康区间";
        if (weightRange.contains("偏胖")) return "体重偏高，建议控制饮食并增加活动";
        if (weightRange.contains("肥胖")) return "体重过高，建议咨询医生";
        return "";
    }

    private static double round1(double v) {
        return Math.round(v * 10.0) / 10.0;
    }
}
