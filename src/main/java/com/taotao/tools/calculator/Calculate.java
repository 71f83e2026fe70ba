/*
 * Evaluates a calculator expression string in three stages. tokenize splits it into numbers,
 * constants, function names and operators, and marks a sign minus as "u-". toRpn reorders those
 * tokens into postfix order, and evalRpn runs the postfix list on a stack of doubles. calculate
 * chains the stages and turns the double into display text. Each stage reports bad input by
 * throwing a plain Exception with a short tag such as "paren" or "div0", and the stages share no
 * state.
 */
package com.taotao.tools.calculator;

import com.taotao.tools.salarycalculator.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * 通用计算（加减乘除、括号等）→ Shunting-yard + 逆波兰
 */
public class Calculate {

    /**
     * Throws on null, blank, NaN or infinite results. Values within 1e-10 of a whole number print
     * without a decimal point, e.g. 2.99999999999999 gives "3"; beyond the long range they print
     * as plain digits through the format below, e.g. 25! gives "15511210043330986000000000".
     */
    public static String calculate(String expression) throws Exception {
        LogUtil.d("exp " + expression);
        if (expression == null || expression.trim().isEmpty()) {
            throw new Exception("empty");
        }

        List<String> tk = tokenize(expression);
        List<String> rpn = toRpn(tk);
        double res = evalRpn(rpn);
        if (Double.isNaN(res) || Double.isInfinite(res)) {
            throw new Exception("invalid");
        }
        // The Long.MAX_VALUE bound keeps the long cast from clamping; larger whole values go to
        // the decimal path below.
        if (Math.abs(res) < Long.MAX_VALUE && Math.abs(res - Math.rint(res)) < 1e-10) {
            return String.valueOf((long) Math.rint(res));
        }
        // %.10f rounds to ten decimals, then trailing zeros and a bare point are stripped: 0.1+0.2
        // formats as "0.3000000000" and ends as "0.3".
        String s = String.format(Locale.US, "%.10f", res);
        while (s.contains(".") && (s.endsWith("0") || s.endsWith("."))) {
            s = s.substring(0, s.length() - 1);
            // Stopping once the point is removed keeps the integer zeros: 1e19 is past the long
            // bound, formats as "10000000000000000000.0000000000" and ends as
            // "10000000000000000000", not "1".
            if (s.endsWith(".")) {
                s = s.substring(0, s.length() - 1);
                break;
            }
        }
        return s;
    }

    /**
     * Spaces are removed first, so "1 2" reads as 12. expectOperand is true where an operand must
     * come next: at the start, after an operator, after "(" and after a function. It decides
     * whether + or - is a sign.
     */
    static List<String> tokenize(String expression) throws Exception {
        String s = expression.replace(" ", "");
        List<String> out = new ArrayList<>();
        int i = 0;
        boolean expectOperand = true;
        while (i < s.length()) {
            char c = s.charAt(i);
            // Digits and dots are taken as one run without checking its form; a run like "1.2.3"
            // stays one token and fails later in Double.parseDouble.
            if (Character.isDigit(c) || c == '.') {
                int j = i + 1;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                out.add(s.substring(i, j));
                i = j;
                expectOperand = false;
                continue;
            }
            if (c == 'π') {
                out.add("π");
                i++;
                expectOperand = false;
                continue;
            }
            if (c == '√') {
                out.add("√");
                i++;
                expectOperand = true;
                continue;
            }
            // π counts as a letter, so the run stops at it: "sinπ" splits into "sin" and "π". The
            // run stops at 'x' too, the multiplication alias below. A word must be a known
            // function or "e". After "e" an operator is expected, and after a function an operand.
            if (Character.isLetter(c) && c != 'x') {
                int j = i + 1;
                while (j < s.length() && Character.isLetter(s.charAt(j)) && s.charAt(j) != 'π'
                        && s.charAt(j) != 'x') {
                    j++;
                }
                String w = s.substring(i, j);
                if (!isFunction(w) && !"e".equals(w)) {
                    throw new Exception("unknown:" + w);
                }
                out.add(w);
                i = j;
                expectOperand = !"e".equals(w);
                continue;
            }
            String single = String.valueOf(c);
            // As a sign, '+' is dropped and '-' becomes "u-", so "2×-3" gives 2 × u- 3. As a
            // binary operator, either minus spelling is kept as typed.
            if (isAddOrSub(single)) {
                if (expectOperand) {
                    if ("+".equals(single)) {
                        i++;
                        continue;
                    } else {
                        out.add("u-");
                    }
                } else {
                    out.add(single);
                }
                i++;
                expectOperand = true;
                continue;
            }
            // 'x' reaches here because the letter branch excludes it, and normalizeOp maps it to
            // ×.
            if (isMulOrDiv(single) || "^".equals(single)) {
                out.add(normalizeOp(single));
                i++;
                expectOperand = true;
                continue;
            }
            // "!" is postfix, so an operator is expected after it.
            if ("!".equals(single)) {
                out.add("!");
                i++;
                expectOperand = false;
                continue;
            }
            if ("(".equals(single)) {
                out.add("(");
                i++;
                expectOperand = true;
                continue;
            }
            if (")".equals(single)) {
                out.add(")");
                i++;
                expectOperand = false;
                continue;
            }
            // Any other character, such as '%' or ',', rejects the whole expression.
            throw new Exception("bad char:" + c);
        }
        return out;
    }

    /**
     * Later stages only recognise × and ÷, so every multiplication and division spelling is mapped
     * onto them. The two minus spellings are left as they are, and applyBinary handles both.
     */
    private static String normalizeOp(String op) {
        if ("x".equals(op) || "*".equals(op) || "×".equals(op)) return "×";
        if ("/".equals(op) || "÷".equals(op)) return "÷";
        return op;
    }

    /**
     * Shunting-yard. A function stays on the stack until its group closes or a binary operator
     * comes. Without parentheses it takes the operand after it: "√9+7" → 9 √ 7 + = 10.
     */
    static List<String> toRpn(List<String> tokens) throws Exception {
        // Operator stack; it holds "(", functions, binary operators and "u-", never ")".
        List<String> out = new ArrayList<>();
        Stack<String> st = new Stack<>();
        for (String t : tokens) {
            if (isNumber(t) || isConstant(t)) {
                out.add(t);
                continue;
            }
            if (isFunction(t)) {
                st.push(t);
                continue;
            }
            // Factorial goes straight to output and applies to the value just before it: "2+3!" →
            // 2 3 ! + = 8, while "(2+3)!" → 2 3 + ! = 120.
            if ("!".equals(t)) {
                out.add(t);
                continue;
            }
            if (isBinaryOp(t) || "u-".equals(t)) {
                while (!st.isEmpty() && shouldPop(st.peek(), t)) {
                    out.add(st.pop());
                }
                st.push(t);
                continue;
            }
            if ("(".equals(t)) {
                st.push(t);
                continue;
            }
            if (")".equals(t)) {
                while (!st.isEmpty() && !"(".equals(st.peek())) {
                    out.add(st.pop());
                }
                // A ")" with no open "(" left throws.
                if (st.isEmpty() || !"(".equals(st.pop())) {
                    throw new Exception("paren");
                }
                // A function written before a group applies to the whole group: "sin(30)" → 30
                // sin.
                if (!st.isEmpty() && isFunction(st.peek())) {
                    out.add(st.pop());
                }
                continue;
            }
            throw new Exception("token:" + t);
        }
        while (!st.isEmpty()) {
            String op = st.pop();
            // A "(" still on the stack means a group was never closed.
            if ("(".equals(op) || ")".equals(op)) {
                throw new Exception("paren");
            }
            out.add(op);
        }
        return out;
    }

    private static boolean shouldPop(String top, String incoming) {
        if ("(".equals(top)) {
            return false;
        }
        // A function binds tighter than any binary operator; a unary minus after it is its
        // operand's sign: "√-4" → 4 u- √.
        if (isFunction(top)) {
            return !"u-".equals(incoming);
        }
        // Stacked signs wait for their operand: "--3" → 3 u- u- = 3.
        if ("u-".equals(top) && "u-".equals(incoming)) {
            return false;
        }
        // "^" pops only strictly higher precedence, which makes it right-associative: "2^3^2" → 2
        // 3 2 ^ ^ = 512. Other operators pop equal precedence, so "8-3-2" → 8 3 - 2 - = 3.
        if ("^".equals(incoming)) {
            return precedence(top) > precedence(incoming);
        }
        return precedence(top) >= precedence(incoming);
    }

    private static int precedence(String op) {
        // "u-" ranks above "^", so "-2^2" → 2 u- 2 ^ and gives 4.
        if ("u-".equals(op)) return 4;
        if ("^".equals(op)) return 3;
        if ("×".equals(op) || "÷".equals(op)) return 2;
        if (isAddOrSub(op)) return 1;
        // "(" and functions fall through to 0, but shouldPop handles both before it calls this.
        return 0;
    }

    /**
     * Each operator pops its operands from the value stack and pushes one result.
     */
    static double evalRpn(List<String> rpn) throws Exception {
        Stack<Double> st = new Stack<>();
        for (String t : rpn) {
            if (isNumber(t)) {
                st.push(Double.parseDouble(t));
                continue;
            }
            if (isConstant(t)) {
                st.push(constantValue(t));
                continue;
            }
            if ("!".equals(t)) {
                if (st.isEmpty()) throw new Exception("fact");
                st.push(factorial(st.pop()));
                continue;
            }
            if ("u-".equals(t)) {
                if (st.isEmpty()) throw new Exception("unary");
                st.push(-st.pop());
                continue;
            }
            if (isFunction(t)) {
                if (st.isEmpty()) throw new Exception("func");
                st.push(applyFunc(t, st.pop()));
                continue;
            }
            if (isBinaryOp(t)) {
                if (st.size() < 2) throw new Exception("binop");
                // The right operand is on top, so it is popped first: "8÷2" gives a = 8, b = 2,
                // result 4.
                double b = st.pop();
                double a = st.pop();
                st.push(applyBinary(t, a, b));
                continue;
            }
            throw new Exception("rpn:" + t);
        }
        // Exactly one value must remain. "2π" has no operator between its operands, so it leaves
        // two values and throws here.
        if (st.size() != 1) {
            throw new Exception("stack");
        }
        return st.pop();
    }

    private static double applyBinary(String op, double a, double b) throws Exception {
        switch (op) {
            case "+":
                return a + b;
            case "-":
            case "−":
                return a - b;
            case "×":
                return a * b;
            case "÷":
                // Only an exact zero divisor throws. Math.pow may still return NaN, as with a
                // negative base and a fractional exponent, and calculate rejects that.
                if (b == 0) throw new Exception("div0");
                return a / b;
            case "^":
                return Math.pow(a, b);
            default:
                throw new Exception("op:" + op);
        }
    }

    private static double applyFunc(String name, double v) throws Exception {
        switch (name) {
            case "sin":
                // Arguments are degrees: sin(30) evaluates to about 0.49999999999999994, and
                // calculate prints "0.5".
                return Math.sin(Math.toRadians(v));
            case "cos":
                return Math.cos(Math.toRadians(v));
            case "tan":
                return Math.tan(Math.toRadians(v));
            case "ln":
                if (v <= 0) throw new Exception("ln");
                return Math.log(v);
            case "log":
                if (v <= 0) throw new Exception("log");
                return Math.log10(v);
            case "√":
                if (v < 0) throw new Exception("sqrt");
                return Math.sqrt(v);
            default:
                throw new Exception("func:" + name);
        }
    }

    private static double factorial(double v) throws Exception {
        // Values within 1e-9 of a non-negative whole number count as integers, so 5.0000000001 is
        // treated as 5.
        if (v < 0 || Math.abs(v - Math.rint(v)) > 1e-9) {
            throw new Exception("fact");
        }
        int n = (int) Math.rint(v);
        // 170! is the largest factorial a double can hold; 171! would overflow to infinity.
        if (n > 170) throw new Exception("fact overflow");
        double r = 1;
        for (int i = 2; i <= n; i++) {
            r *= i;
        }
        return r;
    }

    private static double constantValue(String t) {
        if ("π".equals(t)) return Math.PI;
        if ("e".equals(t)) return Math.E;
        return 0;
    }

    /**
     * Only the first character is checked; in tokenize's output, a token starting with a digit or
     * dot is always a whole number run.
     */
    private static boolean isNumber(String t) {
        if (t == null || t.isEmpty()) return false;
        char c = t.charAt(0);
        return Character.isDigit(c) || c == '.';
    }

    private static boolean isConstant(String t) {
        return "π".equals(t) || "e".equals(t);
    }

    private static boolean isFunction(String t) {
        return "sin".equals(t) || "cos".equals(t) || "tan".equals(t)
                || "ln".equals(t) || "log".equals(t) || "√".equals(t);
    }

    private static boolean isAddOrSub(String t) {
        return "+".equals(t) || "-".equals(t) || "−".equals(t);
    }

    private static boolean isMulOrDiv(String t) {
        return "x".equals(t) || "*".equals(t) || "×".equals(t) || "/".equals(t) || "÷".equals(t);
    }

    /**
     * "x", "*" and "/" are absent because tokenize has already normalised them.
     */
    private static boolean isBinaryOp(String t) {
        return isAddOrSub(t) || "×".equals(t) || "÷".equals(t) || "^".equals(t);
    }
}
