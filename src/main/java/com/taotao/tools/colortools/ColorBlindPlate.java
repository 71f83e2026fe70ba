/*
 * Holds the data for one color-vision self-test plate and supplies the fixed set of eight plates
 * used by the quiz. all() builds each plate through plate(), pairing an answer and four choice
 * labels with a digit palette, a background palette, a seed and a control flag. The constructor
 * stores the given arrays as they are, so the plate and whoever built it share the same array
 * objects.
 */
package com.taotao.tools.colortools;

/**
 * 适老色觉自测：简化假同色图（非医疗诊断，仅作趣味自测）。
 * 中心数字用 fgColors 涂色，背景用 bgColors；正常视觉能分辨颜色差异，色觉障碍者可能难分辨数字轮廓。
 */
public final class ColorBlindPlate {

    /**
     * Scored by exact string equality against the tapped choice label, so it must match one entry
     * of choices character for character.
     */
    public final String answer;
    /**
     * The activity reads indices 0 to 3 for its four buttons, so every plate needs at least four
     * labels; each shown plate has exactly four, with the answer among the first three and the
     * "can't see" label last.
     */
    public final String[] choices;
    /**
     * Four opaque ARGB colors (alpha byte 0xFF) for the digit; bgColors holds four more for the
     * surrounding dots.
     */
    public final int[] fgColors;
    public final int[] bgColors;
    /**
     * Stored with the plate alongside its palettes; each plate here gets a distinct value.
     */
    public final long seed;
    /** 是否为控制题；控制题答错时结果给出屏幕相关提示 */
    public final boolean control;

    /**
     * Assigns every argument directly, with no validation.
     */
    public ColorBlindPlate(String answer, String[] choices,
                              int[] fgColors, int[] bgColors,
                              long seed, boolean control) {
        this.answer = answer;
        this.choices = choices;
        this.fgColors = fgColors;
        this.bgColors = bgColors;
        this.seed = seed;
        this.control = control;
    }

    /** 7 道常规题 + 1 道控制题 */
    public static ColorBlindPlate[] all() {
        return new ColorBlindPlate[]{
            plate("12", new String[]{"12", "17", "72", "看不清"},
                    reds(), greens(), 1201L, false),
            plate("8", new String[]{"3", "8", "9", "看不清"},
                    oranges(), olives(), 802L, false),
            plate("5", new String[]{"2", "5", "6", "看不清"},
                    magentas(), teals(), 503L, false),
            plate("29", new String[]{"20", "29", "70", "看不清"},
                    crimsons(), seafoam(), 2904L, false),
            plate("74", new String[]{"21", "74", "71", "看不清"},
                    browns(), leafGreens(), 7405L, false),
            plate("6", new String[]{"5", "6", "8", "看不清"},
                    roses(), yellowGreens(), 606L, false),
            plate("15", new String[]{"15", "17", "75", "看不清"},
                    purpleReds(), cyans(), 1507L, false),
            plate("3", new String[]{"2", "3", "8", "看不清"},
                    darkBlues(), yellows(), 308L, true),
        };
    }

    private static ColorBlindPlate plate(String answer, String[] choices,
                                         int[] fg, int[] bg, long seed, boolean control) {
        return new ColorBlindPlate(answer, choices, fg, bg, seed, control);
    }

    /**
     * Each palette helper returns a newly allocated array, so no two plates share a palette array.
     */
    private static int[] reds() {
        return new int[]{0xFFE53935, 0xFFEF5350, 0xFFC62828, 0xFFE57373};
    }

    private static int[] greens() {
        return new int[]{0xFF43A047, 0xFF66BB6A, 0xFF2E7D32, 0xFF81C784};
    }

    private static int[] oranges() {
        return new int[]{0xFFFF7043, 0xFFFF5722, 0xFFE64A19, 0xFFFF8A65};
    }

    private static int[] olives() {
        return new int[]{0xFF9E9D24, 0xFFAFB42B, 0xFF827717, 0xFFC0CA33};
    }

    private static int[] magentas() {
        return new int[]{0xFFEC407A, 0xFFD81B60, 0xFFAD1457, 0xFFF06292};
    }

    private static int[] teals() {
        return new int[]{0xFF26A69A, 0xFF00897B, 0xFF00695C, 0xFF4DB6AC};
    }

    private static int[] crimsons() {
        return new int[]{0xFFD32F2F, 0xFFB71C1C, 0xFFE53935, 0xFFEF9A9A};
    }

    private static int[] seafoam() {
        return new int[]{0xFF4CAF50, 0xFF81C784, 0xFF388E3C, 0xFFA5D6A7};
    }

    private static int[] browns() {
        return new int[]{0xFFA1887F, 0xFF8D6E63, 0xFF6D4C41, 0xFFBCAAA4};
    }

    private static int[] leafGreens() {
        return new int[]{0xFF7CB342, 0xFF8BC34A, 0xFF558B2F, 0xFFAED581};
    }

    private static int[] roses() {
        return new int[]{0xFFE91E63, 0xFFC2185B, 0xFFF48FB1, 0xFFAD1457};
    }

    private static int[] yellowGreens() {
        return new int[]{0xFFCDDC39, 0xFFC0CA33, 0xFFAFB42B, 0xFFDCE775};
    }

    private static int[] purpleReds() {
        return new int[]{0xFFAB47BC, 0xFF8E24AA, 0xFFCE93D8, 0xFF6A1B9A};
    }

    private static int[] cyans() {
        return new int[]{0xFF26C6DA, 0xFF00ACC1, 0xFF00838F, 0xFF4DD0E1};
    }

    private static int[] darkBlues() {
        return new int[]{0xFF1565C0, 0xFF0D47A1, 0xFF1976D2, 0xFF1A237E};
    }

    private static int[] yellows() {
        return new int[]{0xFFFFEE58, 0xFFFFEB3B, 0xFFFBC02D, 0xFFFFF176};
    }
}
