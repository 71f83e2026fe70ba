package com.taotao.ads.gdt.env;

/**
 * Process-wide ad switches, set through AdSdk.
 */
public final class GDTEnv {

    /** Fetch and show splash ads full screen. */
    public static boolean isFullscreenSplash = false;
    /** Ask the user before an ad starts an app download. */
    public static boolean shouldCheckDownload = true;
    /** Whether the splash ad may have a large click area. */
    public static boolean hasHotArea = false;
    /** Prefer Pangle (TT) over GDT where both could serve. */
    public static boolean isTTAsDefault = false;

    private GDTEnv() {
    }
}
