/*
 * Turns sex, height and weight into clothing advice. It computes BMI and uses the BMI bands (18.5,
 * 24, 28) to pick a body label, a size shift, a tip and two color palettes. Height bands pick a
 * base index into a six-entry size list for tops and pants, and the shift moves that index. Shoes
 * come from height alone. All methods are static and share no state.
 */
package com.taotao.tools.clothsize;

final class ClothSizeAdvisor {

    private ClothSizeAdvisor() {
    }

    /**
     * Example: male, 170 cm, 65 kg gives hm 1.7 and BMI about 22.5, so the shift is 0, giving top
     * "L", pants "32" and shoes "41". A height of 0 makes BMI infinite, or NaN if weight is also
     * 0. Every band comparison then fails, so the last branch wins: shift 2 and the highest label.
     */
    static ClothSizeAdvice advise(boolean male, double heightCm, double weightKg) {
        double hm = heightCm / 100.0;
        // Body mass index: weight (kg) / height (m) squared
        double bmi = weightKg / (hm * hm);
        // The shift, label, tip and palettes all test the same cut points, so changing one band
        // edge means changing all four methods.
        int shift = sizeShift(bmi);
        String label = bodyLabel(bmi);
        String top = male ? menTop(heightCm, shift) : womenTop(heightCm, shift);
        String pants = male ? menPants(heightCm, shift) : womenPants(heightCm, shift);
        String shoes = male ? menShoes(heightCm) : womenShoes(heightCm);
        String tip = sizeTip(bmi, male);
        ColorPalette[] palettes = palettes(bmi);
        return new ClothSizeAdvice(bmi, label, top, pants, shoes, tip, palettes);
    }

    private static String bodyLabel(double bmi) {
        if (bmi < 18.5) {
            return "偏瘦";
        }
        if (bmi < 24) {
            return "标准";
        }
        if (bmi < 28) {
            return "偏胖";
        }
        return "肥胖";
    }

    // Number of sizes to move away from the height-based size
    private static int sizeShift(double bmi) {
        if (bmi < 18.5) {
            return -1;
        }
        if (bmi < 24) {
            return 0;
        }
        if (bmi < 28) {
            return 1;
        }
        return 2;
    }

    /**
     * Bands are 5 cm wide starting below 155. Example: 162 cm with shift 1 gives base 2 plus 1,
     * which is 3, or "L".
     */
    private static String womenTop(double h, int shift) {
        String[] sizes = {"XS", "S", "M", "L", "XL", "XXL"};
        int base;
        if (h < 155) {
            base = 0;
        } else if (h < 160) {
            base = 1;
        } else if (h < 165) {
            base = 2;
        } else if (h < 170) {
            base = 3;
        } else if (h < 175) {
            base = 4;
        } else {
            base = 5;
        }
        // Clamping keeps the index in 0..5, so 150 cm with shift -1 gives "XS" instead of an index
        // of -1.
        return sizes[clamp(base + shift, 0, sizes.length - 1)];
    }

    /**
     * Same scheme as the women's table, shifted 10 cm up. Example: 190 cm with shift 2 gives 5
     * plus 2, which is 7, clamped to "3XL".
     */
    private static String menTop(double h, int shift) {
        String[] sizes = {"S", "M", "L", "XL", "XXL", "3XL"};
        int base;
        if (h < 165) {
            base = 0;
        } else if (h < 170) {
            base = 1;
        } else if (h < 175) {
            base = 2;
        } else if (h < 180) {
            base = 3;
        } else if (h < 185) {
            base = 4;
        } else {
            base = 5;
        }
        return sizes[clamp(base + shift, 0, sizes.length - 1)];
    }

    /**
     * Uses the same height bands as womenTop, so for one input the pants index always equals the
     * top index.
     */
    private static String womenPants(double h, int shift) {
        String[] sizes = {"25", "26", "27", "28", "29", "30"};
        int base;
        if (h < 155) {
            base = 0;
        } else if (h < 160) {
            base = 1;
        } else if (h < 165) {
            base = 2;
        } else if (h < 170) {
            base = 3;
        } else if (h < 175) {
            base = 4;
        } else {
            base = 5;
        }
        return sizes[clamp(base + shift, 0, sizes.length - 1)];
    }

    /**
     * The labels step by two except between 32 and 34, which adds "33". Index math is the same as
     * in menTop.
     */
    private static String menPants(double h, int shift) {
        String[] sizes = {"28", "30", "32", "33", "34", "36"};
        int base;
        if (h < 165) {
            base = 0;
        } else if (h < 170) {
            base = 1;
        } else if (h < 175) {
            base = 2;
        } else if (h < 180) {
            base = 3;
        } else if (h < 185) {
            base = 4;
        } else {
            base = 5;
        }
        return sizes[clamp(base + shift, 0, sizes.length - 1)];
    }

    /**
     * Takes no BMI shift, so weight never changes the shoe size.
     */
    private static String womenShoes(double h) {
        if (h < 155) {
            return "35";
        }
        if (h < 160) {
            return "36";
        }
        if (h < 165) {
            return "37";
        }
        if (h < 170) {
            return "38";
        }
        if (h < 175) {
            return "39";
        }
        return "40";
    }

    /**
     * Has seven bands, one more than the women's shoes, with the last band starting at 190 cm.
     */
    private static String menShoes(double h) {
        if (h < 165) {
            return "39";
        }
        if (h < 170) {
            return "40";
        }
        if (h < 175) {
            return "41";
        }
        if (h < 180) {
            return "42";
        }
        if (h < 185) {
            return "43";
        }
        if (h < 190) {
            return "44";
        }
        return "45";
    }

    /**
     * Sex only changes the text in the lowest BMI band.
     */
    private static String sizeTip(double bmi, boolean male) {
        if (bmi < 18.5) {
            return male
                    ? "可偏宽松版型，浅色与层次感更能撑起轮廓。"
                    : "可选略宽松或有垫肩的款，浅色与蓬松面料更显量感。";
        }
        if (bmi < 24) {
            return "大多数成衣尺码可直接按身高选；合身剪裁通常最好看。";
        }
        if (bmi < 28) {
            return "建议在身高基准上加大一码，优先深色与直筒/微喇拉长比例。";
        }
        return "建议加大一到两码并试穿；深色、竖条纹和 V 领更能拉长视觉比例。";
    }

    /**
     * Always fills both slots with new objects, so each call returns a fresh two-entry array with
     * four color ints per palette.
     */
    private static ColorPalette[] palettes(double bmi) {
        ColorPalette[] list = new ColorPalette[2];
        if (bmi < 18.5) {
            list[0] = new ColorPalette("柔光浅色",
                    new int[]{0xFFF7E7D8, 0xFFF2C4CE, 0xFFB7D3E8, 0xFFE8D5A8},
                    "浅色、暖米色能增加视觉体积，适合日常叠穿。");
            list[1] = new ColorPalette("奶油撞色",
                    new int[]{0xFFFFF8F0, 0xFFD4A574, 0xFF7BA3C9, 0xFFC97B84},
                    "浅底 + 中明度撞色，既显气色又不会过沉。");
        } else if (bmi < 24) {
            list[0] = new ColorPalette("经典通勤",
                    new int[]{0xFF1F2A44, 0xFFF5F5F0, 0xFFC2A878, 0xFF4F6F52},
                    "深蓝、米白、驼色最百搭，四季都好配。");
            list[1] = new ColorPalette("清爽对比",
                    new int[]{0xFF2C3E50, 0xFFE8F1F5, 0xFFE07A5F, 0xFF81B29A},
                    "深浅对比能突出层次，一点亮色做点缀即可。");
        } else if (bmi < 28) {
            list[0] = new ColorPalette("修长深色",
                    new int[]{0xFF1A1A1A, 0xFF2F3E46, 0xFF6D2E46, 0xFFD4C4A8},
                    "深色主色拉长比例，浅色只用在领口或配饰。");
            list[1] = new ColorPalette("沉稳大地",
                    new int[]{0xFF3D2C29, 0xFF5C4B3A, 0xFF8A9A5B, 0xFFE6D5B8},
                    "大地色系耐看，上下同色系更显利落。");
        } else {
            list[0] = new ColorPalette("利落深调",
                    new int[]{0xFF111111, 0xFF2B2D42, 0xFF4A4E69, 0xFFC9A227},
                    "黑灰深蓝打底最稳，金色只做小面积点缀。");
            list[1] = new ColorPalette("柔和中调",
                    new int[]{0xFF2D3142, 0xFF4F5D75, 0xFFBFC0C0, 0xFFEAE2B7},
                    "避免大块刺眼亮色，中明度配色更显整洁精神。");
        }
        return list;
    }

    /**
     * Both bounds are inclusive: a value equal to min or max is returned unchanged.
     */
    private static int clamp(int v, int min, int max) {
        if (v < min) {
            return min;
        }
        if (v > max) {
            return max;
        }
        return v;
    }
}
