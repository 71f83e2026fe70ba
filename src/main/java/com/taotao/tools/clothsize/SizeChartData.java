/*
 * Holds static size-conversion tables for each sex and category. table() selects one by the CAT_
 * codes. Each row's first column matches the strings ClothSizeAdvisor returns for the same sex and
 * category, so an advised size can be found in its chart. Men's shoes have seven rows and every
 * other table has six, matching the advisor's band counts.
 */
package com.taotao.tools.clothsize;

final class SizeChartData {

    /**
     * These codes are persisted by ClothSizePrefs, so their values must stay stable.
     */
    static final int CAT_TOP = 0;
    static final int CAT_PANTS = 1;
    static final int CAT_SHOES = 2;

    /**
     * Ranges are written with an en dash and kept as text, so rows are for display rather than
     * arithmetic.
     */
    private static final SizeRow[] WOMEN_TOPS = {
            new SizeRow("XS", "0", "32", "4"),
            new SizeRow("S", "2–4", "34", "6–8"),
            new SizeRow("M", "6–8", "36–38", "10–12"),
            new SizeRow("L", "10–12", "40", "14–16"),
            new SizeRow("XL", "14", "42", "18"),
            new SizeRow("XXL", "16", "44", "20")
    };

    /**
     * The US and UK columns repeat the letter size, and only EU differs.
     */
    private static final SizeRow[] MEN_TOPS = {
            new SizeRow("S", "S", "44–46", "S"),
            new SizeRow("M", "M", "48", "M"),
            new SizeRow("L", "L", "50", "L"),
            new SizeRow("XL", "XL", "52", "XL"),
            new SizeRow("XXL", "XXL", "54", "XXL"),
            new SizeRow("3XL", "3XL", "56", "3XL")
    };

    private static final SizeRow[] WOMEN_PANTS = {
            new SizeRow("25", "0", "32", "4"),
            new SizeRow("26", "2", "34", "6"),
            new SizeRow("27", "4", "36", "8"),
            new SizeRow("28", "6", "38", "10"),
            new SizeRow("29", "8", "40", "12"),
            new SizeRow("30", "10", "42", "14")
    };

    private static final SizeRow[] MEN_PANTS = {
            new SizeRow("28", "28", "38", "28"),
            new SizeRow("30", "30", "40", "30"),
            new SizeRow("32", "32", "42", "32"),
            new SizeRow("33", "33", "44", "33"),
            new SizeRow("34", "34", "46", "34"),
            new SizeRow("36", "36", "48", "36")
    };

    private static final SizeRow[] WOMEN_SHOES = {
            new SizeRow("35", "5", "35", "2.5"),
            new SizeRow("36", "6", "36", "3.5"),
            new SizeRow("37", "6.5", "37", "4"),
            new SizeRow("38", "7.5", "38", "5"),
            new SizeRow("39", "8.5", "39", "6"),
            new SizeRow("40", "9", "40", "6.5")
    };

    private static final SizeRow[] MEN_SHOES = {
            new SizeRow("39", "6.5", "39", "6"),
            new SizeRow("40", "7", "40", "6.5"),
            new SizeRow("41", "8", "41", "7"),
            new SizeRow("42", "8.5", "42", "7.5"),
            new SizeRow("43", "9.5", "43", "8.5"),
            new SizeRow("44", "10.5", "44", "9.5"),
            new SizeRow("45", "11.5", "45", "10.5")
    };

    private SizeChartData() {
    }

    /**
     * Only CAT_SHOES and CAT_PANTS are matched. Any other int, including invalid ones, falls
     * through to tops. The shared static array itself is returned, not a copy.
     */
    static SizeRow[] table(boolean male, int category) {
        if (category == CAT_SHOES) {
            return male ? MEN_SHOES : WOMEN_SHOES;
        }
        if (category == CAT_PANTS) {
            return male ? MEN_PANTS : WOMEN_PANTS;
        }
        return male ? MEN_TOPS : WOMEN_TOPS;
    }
}
