/*
 * Immutable result passed from ClothSizeAdvisor.advise to ClothSizeActivity, which reads each
 * field to fill the advice text and palette list; the palettes array is stored as passed.
 */
package com.taotao.tools.clothsize;

/** 尺码与配色建议结果 */
final class ClothSizeAdvice {
    final double bmi;
    final String bodyLabel;
    final String topSize;
    final String pantsSize;
    final String shoeSize;
    final String sizeTip;
    final ColorPalette[] palettes;

    ClothSizeAdvice(double bmi, String bodyLabel, String topSize, String pantsSize,
                    String shoeSize, String sizeTip, ColorPalette[] palettes) {
        this.bmi = bmi;
        this.bodyLabel = bodyLabel;
        this.topSize = topSize;
        this.pantsSize = pantsSize;
        this.shoeSize = shoeSize;
        this.sizeTip = sizeTip;
        this.palettes = palettes;
    }
}
