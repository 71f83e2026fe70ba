/*
 * Static preset palettes for the color picker, grouped into three categories selected by int
 * constants. forCategory maps a category to one of three arrays of named ARGB swatches; the
 * activity draws one tile per swatch and applies the swatch's name and color when it is tapped.
 * The arrays are returned directly rather than copied, so a caller that writes into them changes
 * the shared presets for every later call.
 */
package com.taotao.tools.colortools;

/**
 * 取色器预设色板数据。
 */
public final class ColorSwatchData {

    /**
     * Category ids; any value other than CAT_FASHION or CAT_PRINT falls back to the MATERIAL
     * palette in forCategory.
     */
    public static final int CAT_MATERIAL = 0;
    public static final int CAT_FASHION = 1;
    public static final int CAT_PRINT = 2;

    /**
     * Immutable name and opaque ARGB color pair; the name becomes the label shown when the swatch
     * is selected.
     */
    public static final class Swatch {
        public final String name;
        public final int color;

        public Swatch(String name, int color) {
            this.name = name;
            this.color = color;
        }
    }

    /**
     * Default palette with 22 entries; in the activity's five-column grid that fills four rows and
     * leaves two tiles on a fifth. Its last color equals the activity's initial selectedColor.
     */
    private static final Swatch[] MATERIAL = {
        new Swatch("Red 500", 0xFFF44336),
        new Swatch("Pink 500", 0xFFE91E63),
        new Swatch("Purple 500", 0xFF9C27B0),
        new Swatch("Deep Purple", 0xFF673AB7),
        new Swatch("Indigo 500", 0xFF3F51B5),
        new Swatch("Blue 500", 0xFF2196F3),
        new Swatch("Light Blue", 0xFF03A9F4),
        new Swatch("Cyan 500", 0xFF00BCD4),
        new Swatch("Teal 500", 0xFF009688),
        new Swatch("Green 500", 0xFF4CAF50),
        new Swatch("Light Green", 0xFF8BC34A),
        new Swatch("Lime 500", 0xFFCDDC39),
        new Swatch("Yellow 500", 0xFFFFEB3B),
        new Swatch("Amber 500", 0xFFFFC107),
        new Swatch("Orange 500", 0xFFFF9800),
        new Swatch("Deep Orange", 0xFFFF5722),
        new Swatch("Brown 500", 0xFF795548),
        new Swatch("Grey 500", 0xFF9E9E9E),
        new Swatch("Blue Grey", 0xFF607D8B),
        new Swatch("Black", 0xFF212121),
        new Swatch("White", 0xFFFAFAFA),
        new Swatch("Accent", 0xFFC941F7),
    };

    /**
     * 16 entries, laid out as three full rows of five and a single tile on a fourth.
     */
    private static final Swatch[] FASHION = {
        new Swatch("奶茶色", 0xFFD4A574),
        new Swatch("燕麦色", 0xFFE8DCC8),
        new Swatch("雾霭蓝", 0xFF8BA3B5),
        new Swatch("莫兰迪粉", 0xFFD4A5A5),
        new Swatch("豆沙红", 0xFFB76E79),
        new Swatch("橄榄绿", 0xFF708238),
        new Swatch("墨绿", 0xFF2F4F4F),
        new Swatch("藏青", 0xFF2C3E6B),
        new Swatch("香槟金", 0xFFD4AF37),
        new Swatch("焦糖棕", 0xFFA67B5B),
        new Swatch("烟灰紫", 0xFF9B8AA6),
        new Swatch("薄荷绿", 0xFF98D8C8),
        new Swatch("珊瑚橙", 0xFFFF7F50),
        new Swatch("天空蓝", 0xFF87CEEB),
        new Swatch("奶油白", 0xFFFFF8E7),
        new Swatch("炭黑", 0xFF36454F),
    };

    /**
     * Also 16 entries, so it occupies the same grid shape as FASHION.
     */
    private static final Swatch[] PRINT = {
        new Swatch("印刷红 C", 0xFFED1C24),
        new Swatch("印刷黄 C", 0xFFFFF200),
        new Swatch("印刷蓝 C", 0xFF0057B8),
        new Swatch("印刷黑 C", 0xFF231F20),
        new Swatch("青 Cyan", 0xFF00AEEF),
        new Swatch("品红 Magenta", 0xFFEC008C),
        new Swatch("纸白", 0xFFFFFFF0),
        new Swatch("暖灰", 0xFFBEB6A8),
        new Swatch("冷灰", 0xFFA8B0B8),
        new Swatch("赭石", 0xFFCC7722),
        new Swatch("群青", 0xFF4166F5),
        new Swatch("翠绿", 0xFF00A86B),
        new Swatch("朱红", 0xFFE34234),
        new Swatch("土黄", 0xFFD2B48C),
        new Swatch("靛蓝", 0xFF4B0082),
        new Swatch("象牙黑", 0xFF292421),
    };

    /**
     * Only static data and lookup, so instances are not allowed.
     */
    private ColorSwatchData() {}

    /**
     * Example: category 2 returns PRINT, while -1 or 7 both hit the default branch and return
     * MATERIAL.
     */
    public static Swatch[] forCategory(int category) {
        switch (category) {
            case CAT_FASHION:
                return FASHION;
            case CAT_PRINT:
                return PRINT;
            default:
                return MATERIAL;
        }
    }
}
