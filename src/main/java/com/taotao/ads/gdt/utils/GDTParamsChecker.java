package com.taotao.ads.gdt.utils;

import android.text.TextUtils;

/**
 * Guards an ad request against a missing position id or listener.
 */
public final class GDTParamsChecker {

    private GDTParamsChecker() {
    }

    /** False when posId is empty or listener is null. */
    public static boolean check(String posId, Object listener) {
        return !TextUtils.isEmpty(posId) && listener != null;
    }
}
