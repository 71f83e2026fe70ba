package com.taotao.tools.colortools;

/**
 * Digit shapes for the colour-blind plates: a 5×7 bitmap font scaled up to thick strokes and
 * centred inside the plate's circle.
 */
final class DigitMasks {

    /**
     * One 5×7 glyph per digit, '#' = ink. The shapes keep look-alike answers apart: 2 has a curved
     * top and a full base, 7 a straight top and a single stem; 1 has a flag and a foot; 5 is open
     * at the lower left, 6 open at the upper right, 8 closed on both.
     */
    private static final String[][] GLYPHS = {
        {".###.", "#...#", "#...#", "#...#", "#...#", "#...#", ".###."},
        {"..#..", ".##..", "..#..", "..#..", "..#..", "..#..", ".###."},
        {".###.", "#...#", "....#", "...#.", "..#..", ".#...", "#####"},
        {"####.", "....#", "....#", ".###.", "....#", "....#", "####."},
        {"...#.", "..##.", ".#.#.", "#..#.", "#####", "...#.", "...#."},
        {"#####", "#....", "####.", "....#", "....#", "#...#", ".###."},
        {"..##.", ".#...", "#....", "####.", "#...#", "#...#", ".###."},
        {"#####", "....#", "...#.", "..#..", "..#..", "..#..", "..#.."},
        {".###.", "#...#", "#...#", ".###.", "#...#", "#...#", ".###."},
        {".###.", "#...#", "#...#", ".####", "....#", "...#.", ".##.."},
    };

    private static final int GLYPH_W = 5;
    private static final int GLYPH_H = 7;
    /** Empty glyph columns between two digits. */
    private static final int GAP = 1;
    /** Share of the circle's radius the text block's corners may reach, so no stroke is clipped. */
    private static final float FIT = 0.85f;

    private DigitMasks() {
    }

    /**
     * Marks the cells of a cols×rows grid (the square around the plate's circle) that lie on the
     * digits of {@code digits}, indexed [row][col]. Characters other than 0–9 are skipped.
     */
    static boolean[][] buildMask(String digits, int cols, int rows) {
        boolean[][] mask = new boolean[rows][cols];
        StringBuilder text = new StringBuilder();
        for (int i = 0; digits != null && i < digits.length(); i++) {
            char c = digits.charAt(i);
            if (c >= '0' && c <= '9') {
                text.append(c);
            }
        }
        int n = text.length();
        if (n == 0 || cols <= 0 || rows <= 0) {
            return mask;
        }
        int blockW = n * GLYPH_W + (n - 1) * GAP;
        // Largest whole-cell scale whose block corners stay inside FIT of the radius: 32×32 gives
        // 3 for one digit (15×21 cells) and 2 for two (22×14 cells).
        float radius = Math.min(cols, rows) / 2f * FIT;
        float halfDiag = (float) Math.hypot(blockW / 2f, GLYPH_H / 2f);
        int scale = Math.max(1, (int) (radius / halfDiag));
        int left = (cols - blockW * scale) / 2;
        int top = (rows - GLYPH_H * scale) / 2;
        for (int row = 0; row < rows; row++) {
            int gy = row - top;
            if (gy < 0 || gy >= GLYPH_H * scale) {
                continue;
            }
            for (int col = 0; col < cols; col++) {
                int gx = col - left;
                if (gx < 0 || gx >= blockW * scale) {
                    continue;
                }
                int x = gx / scale;
                int digit = x / (GLYPH_W + GAP);
                int dx = x % (GLYPH_W + GAP);
                if (dx < GLYPH_W) {
                    String line = GLYPHS[text.charAt(digit) - '0'][gy / scale];
                    mask[row][col] = line.charAt(dx) == '#';
                }
            }
        }
        return mask;
    }
}
