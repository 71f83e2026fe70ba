package com.taotao.ads.common.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.ads.interstitial.InterstitialADListener;
import com.qq.e.comm.util.AdError;
import com.taotao.tools.salarycalculator.utils.LogUtil;
import com.taotao.utils.http.AppManager;

/**
 * The interstitial ("insert") ad shown when a screen opens.
 */
public final class NewInsertAdUtils {

    private NewInsertAdUtils() {
    }

    /**
     * Requests an interstitial and shows it once loaded, only while ads are open. No ad (always,
     * with the stand-in SDK) ends quietly.
     *
     * @param slot  the AdEnv slot key, for the log
     * @param posId the ad position id
     */
    public static void checkShowInsertAd(Activity activity, final String slot, String posId) {
        if (activity == null || activity.isFinishing() || TextUtils.isEmpty(posId)
                || !AppManager.getInstance().isAdOpen(activity)) {
            return;
        }
        final InterstitialAD[] holder = new InterstitialAD[1];
        holder[0] = new InterstitialAD(activity, posId, new InterstitialADListener() {
            @Override
            public void onADReceive() {
                holder[0].show();
            }

            @Override
            public void onNoAD(AdError error) {
                LogUtil.d("insert " + slot + ": no ad (" + error.getErrorMsg() + ")");
            }

            @Override
            public void onADClosed() {
                holder[0].destroy();
            }
        });
        holder[0].loadAD();
    }
}
