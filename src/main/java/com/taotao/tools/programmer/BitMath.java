/*
 * Models unsigned 32-bit register arithmetic inside a long by ANDing results with MASK, so
 * wraparound behaves like a 32-bit machine word. The arithmetic helpers mask their output, and
 * apply also masks its inputs. parse and format convert between text and masked values in radix 2,
 * 8, 10 or 16. isDigitValid gates which keypad digits a radix accepts, and opLabel gives the
 * symbol shown for each operator.
 */
package com.taotao.tools.programmer;

/** 32 位整数位运算与进制格式化。 */
public final class BitMath {

    /**
     * Low 32 bits set; ANDing with it maps any long into 0..4294967295, so -1 becomes 0xFFFFFFFF.
     */
    public static final long MASK = 0xFFFFFFFFL;

    public enum Op {NONE, AND, OR, XOR, ADD, SUB, MUL, DIV}

    private BitMath() {
    }

    public static long mask(long v) {
        return v & MASK;
    }

    public static long not(long v) {
        return mask(~v);
    }

    public static long shl(long v) {
        return mask(v << 1);
    }

    public static long shr(long v) {
        return mask(v >>> 1);
    }

    /**
     * Operands are masked, so both are non-negative and DIV is unsigned division. The 64-bit
     * product may overflow for large MUL operands, but its low 32 bits are still exact, so the
     * masked result is correct. SUB example: 0 - 1 = -1, masked to 0xFFFFFFFF.
     */
    public static long apply(long a, long b, Op op) {
        a = mask(a);
        b = mask(b);
        switch (op) {
            case AND:
                return mask(a & b);
            case OR:
                return mask(a | b);
            case XOR:
                return mask(a ^ b);
            case ADD:
                return mask(a + b);
            case SUB:
                return mask(a - b);
            case MUL:
                return mask(a * b);
            case DIV:
                if (b == 0) throw new ArithmeticException("divide by zero");
                return mask(a / b);
            default:
                // NONE yields the right operand unchanged.
                return b;
        }
    }

    /**
     * Case-insensitive: 'a' is accepted in radix 16, while '8' is rejected in radix 8 because its
     * value is not below the radix.
     */
    public static boolean isDigitValid(char ch, int radix) {
        int v;
        char c = Character.toUpperCase(ch);
        if (c >= '0' && c <= '9') {
            v = c - '0';
        } else if (c >= 'A' && c <= 'F') {
            v = 10 + (c - 'A');
        } else {
            return false;
        }
        return v < radix;
    }

    /**
     * Null, blank, a lone "-" or any unparsable text all give 0. A signed result is masked, so
     * "-1" in radix 10 becomes 4294967295.
     */
    public static long parse(String s, int radix) {
        if (s == null) return 0;
        s = s.trim().toUpperCase();
        if (s.isEmpty() || "-".equals(s)) return 0;
        try {
            return mask(Long.parseLong(s, radix));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Masking first means output never carries a minus sign. Hex is upper-cased, and any radix
     * other than 16, 8 or 2 is shown in decimal.
     */
    public static String format(long v, int radix) {
        v = mask(v);
        switch (radix) {
            case 16:
                return Long.toHexString(v).toUpperCase();
            case 10:
                return Long.toString(v);
            case 8:
                return Long.toOctalString(v);
            case 2:
                return Long.toBinaryString(v);
            default:
                return Long.toString(v);
        }
    }

    public static String opLabel(Op op) {
        switch (op) {
            case AND:
                return "AND";
            case OR:
                return "OR";
            case XOR:
                return "XOR";
            case ADD:
                return "+";
            case SUB:
                return "−";
            case MUL:
                return "×";
            case DIV:
                return "÷";
            default:
                return "";
        }
    }
}
