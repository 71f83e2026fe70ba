package com.taotao.tools.capitalamount;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Writes a money amount in Chinese capitals: 1234.56 gives 壹仟贰佰叁拾肆元伍角陆分. */
public final class CapitalAmountMath {

    /** Amounts from here up are past the 仟亿 the units reach. */
    public static final BigDecimal LIMIT = new BigDecimal("1000000000000");

    private static final String DIGITS = "零壹贰叁肆伍陆柒捌玖";
    private static final String[] UNITS = {"", "拾", "佰", "仟"};
    private static final String[] SECTIONS = {"", "万", "亿"};

    private CapitalAmountMath() {
    }

    /**
     * Rounds to fen first. Returns null for a negative amount or one that rounds to LIMIT or
     * more.
     */
    public static String toCapital(BigDecimal amount) {
        BigDecimal fen = amount.setScale(2, RoundingMode.HALF_UP);
        if (fen.signum() < 0 || fen.compareTo(LIMIT) >= 0) {
            return null;
        }
        long cents = fen.movePointRight(2).longValueExact();
        long yuan = cents / 100;
        int jiao = (int) (cents / 10 % 10);
        int fenDigit = (int) (cents % 10);

        StringBuilder sb = new StringBuilder(integerPart(yuan));
        if (yuan > 0) {
            sb.append('元');
        }
        if (jiao == 0 && fenDigit == 0) {
            return yuan > 0 ? sb.append('整').toString() : "零元整";
        }
        if (jiao > 0) {
            sb.append(DIGITS.charAt(jiao)).append('角');
        } else if (yuan > 0) {
            // 壹元零伍分: the missing jiao is read as 零 only after some yuan.
            sb.append('零');
        }
        if (fenDigit > 0) {
            sb.append(DIGITS.charAt(fenDigit)).append('分');
        }
        return sb.toString();
    }

    /** Groups of four digits under 亿, 万 and none; a run of zeros inside reads as one 零. */
    private static String integerPart(long n) {
        StringBuilder sb = new StringBuilder();
        boolean zero = false;
        for (int s = SECTIONS.length - 1; s >= 0; s--) {
            int section = (int) (n / pow10(4 * s) % 10000);
            if (section == 0) {
                zero = sb.length() > 0;
                continue;
            }
            for (int p = 3; p >= 0; p--) {
                int d = (int) (section / pow10(p) % 10);
                if (d == 0) {
                    zero |= sb.length() > 0;
                    continue;
                }
                if (zero) {
                    sb.append('零');
                    zero = false;
                }
                sb.append(DIGITS.charAt(d)).append(UNITS[p]);
            }
            sb.append(SECTIONS[s]);
        }
        return sb.toString();
    }

    private static long pow10(int e) {
        long r = 1;
        for (int i = 0; i < e; i++) {
            r *= 10;
        }
        return r;
    }
}
