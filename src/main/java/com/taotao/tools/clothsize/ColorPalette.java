/*
 * Holds one named color scheme: a title, its color ints and a tip.
 */
package com.taotao.tools.clothsize;

final class ColorPalette {

    final String title;
    final int[] colors;
    final String tip;

    ColorPalette(String title, int[] colors, String tip) {
        this.title = title;
        // The array is stored as given, not copied.
        this.colors = colors;
        this.tip = tip;
    }
}
