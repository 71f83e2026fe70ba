package com.taotao.tools.unit.utils;

import java.math.BigInteger;
import java.util.Locale;

/** Whole-number conversion between radixes (2, 8, 10, 16), hex digits in upper case. */
public final class NumConverUtil {

    private NumConverUtil() {
    }

    /**
     * Text watchers call this on every keystroke, so text that is not a number in fromRadix gives
     * "" instead of an exception.
     */
    public static String baseNumConver(String num, int fromRadix, int toRadix) {
        try {
            return new BigInteger(num.trim(), fromRadix).toString(toRadix).toUpperCase(Locale.ROOT);
        } catch (NumberFormatException e) {
            return "";
        }
    }
}
