package com.taotao.tools.calculator.voice;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Builds the short Chinese sentences the calculator screens speak through {@link AppVoice}.
 * Amounts are read in yuan, rounded to cents, without trailing zeros ("25.5 元", "100 元").
 */
public final class CalculatorSpeak {

    private CalculatorSpeak() {
    }

    /** Tip split: "小费 15 元，合计 115 元，3 人平摊，每人应付 38.33 元". */
    public static String tipSplitUtterance(double tip, double total, double perPerson, int people) {
        return "小费 " + amount(tip) + " 元，合计 " + amount(total) + " 元，"
                + people + " 人平摊，每人应付 " + amount(perPerson) + " 元";
    }

    /**
     * Deposit result. {@code kind} is "单利", "复利" or "定投"; for 定投 the figures are the profit
     * and the final value, otherwise the interest and principal plus interest.
     */
    public static String depositUtterance(String kind, double interest, double total) {
        if ("定投".equals(kind)) {
            return "定投收益 " + amount(interest) + " 元，期末总金额 " + amount(total) + " 元";
        }
        String prefix = kind == null ? "" : kind;
        return prefix + "利息 " + amount(interest) + " 元，本息合计 " + amount(total) + " 元";
    }

    /** Consumer loan: both first-month repayments and the 等额本息 total interest. */
    public static String loanUtterance(float firstPi, float firstP, float totalInterest) {
        return "等额本息每月还款 " + amount(firstPi) + " 元，等额本金首月还款 " + amount(firstP)
                + " 元，等额本息总利息 " + amount(totalInterest) + " 元";
    }

    /** House loan: monthly repayment and total interest under both repayment methods. */
    public static String loanResultUtterance(float monthEqualInterest, float monthEqualCapital,
                                             float totalInterestEqualInterest,
                                             float totalInterestEqualCapital) {
        return "等额本息月供 " + amount(monthEqualInterest) + " 元，总利息 "
                + amount(totalInterestEqualInterest) + " 元；等额本金首月还款 "
                + amount(monthEqualCapital) + " 元，总利息 " + amount(totalInterestEqualCapital) + " 元";
    }

    /** Date difference: "相差 7 天，其中工作日 5 天". */
    public static String dateDiffUtterance(int calendarDays, int workDays) {
        return "相差 " + calendarDays + " 天，其中工作日 " + workDays + " 天";
    }

    /** Birthday countdown; {@code age} (the current age) is null when no birth year was given. */
    public static String birthdayUtterance(int daysLeft, Integer age) {
        if (daysLeft == 0) {
            return age == null || age <= 0 ? "今天就是你的生日，生日快乐"
                    : "今天就是你的生日，满 " + age + " 岁了，生日快乐";
        }
        String text = "距离下次生日还有 " + daysLeft + " 天";
        if (age != null) {
            text += "，你现在 " + age + " 岁";
        }
        return text;
    }

    /**
     * Spoken label of a programmer keypad key: digits and hex letters as themselves, "C_HEX" (the
     * hex digit C) as "C", radix chips and operators in Chinese. Unknown keys are returned as
     * given; null gives "".
     */
    public static String programmerKeyLabel(String key) {
        if (key == null) {
            return "";
        }
        switch (key) {
            case "C_HEX":
                return "C";
            case "HEX":
                return "十六进制";
            case "DEC":
                return "十进制";
            case "OCT":
                return "八进制";
            case "BIN":
                return "二进制";
            case "AC":
                return "清除";
            case "⌫":
                return "退格";
            case "NOT":
                return "取反";
            case "<<":
                return "左移";
            case ">>":
                return "右移";
            case "AND":
                return "与";
            case "OR":
                return "或";
            case "XOR":
                return "异或";
            case "+":
                return "加";
            case "−":
            case "-":
                return "减";
            case "×":
            case "*":
                return "乘";
            case "÷":
            case "/":
                return "除";
            case "=":
                return "等于";
            default:
                return key;
        }
    }

    /**
     * Programmer result: the decimal value, and the hex digits one by one when they differ
     * ("等于 255，十六进制 F F").
     */
    public static String programmerResultUtterance(long result) {
        String text = "等于 " + result;
        if (result < 0 || result > 9) {
            String hex = Long.toHexString(result).toUpperCase();
            StringBuilder spaced = new StringBuilder();
            for (int i = 0; i < hex.length(); i++) {
                if (i > 0) {
                    spaced.append(' ');
                }
                spaced.append(hex.charAt(i));
            }
            text += "，十六进制 " + spaced;
        }
        return text;
    }

    /** Rounds to cents and drops trailing zeros: 25.50 → "25.5", 100.00 → "100". */
    static String amount(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "0";
        }
        BigDecimal rounded = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP);
        if (rounded.signum() == 0) {
            return "0";
        }
        return rounded.stripTrailingZeros().toPlainString();
    }

    /** Floats go through their shortest decimal form, so 1234.56f reads "1234.56". */
    static String amount(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return "0";
        }
        return amount(Double.parseDouble(Float.toString(value)));
    }
}
