// Stand-in for the GDT ad SDK's interstitial ad: a load answers onNoAD on the main Looper.
// No ad is ever shown.
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

public class InterstitialAD {

    private final InterstitialADListener listener;

    public InterstitialAD(Activity activity, String posId, InterstitialADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onNoAD(AdError.noAd()));
        }
    }

    /** Never reached: nothing is ever loaded. */
    public void show() {
    }

    public void destroy() {
    }
}
