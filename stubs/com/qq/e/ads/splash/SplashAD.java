// Stand-in for the GDT ad SDK's splash ad: a fetch answers onNoAD on the main Looper, so the
// caller's fallback path runs. No ad is ever shown.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.comm.compliance.DownloadConfirmListener;
import com.qq.e.comm.util.AdError;

public class SplashAD {

    private final SplashADListener listener;

    public SplashAD(Activity activity, String posId, SplashADListener listener) {
        this.listener = listener;
    }

    public void setDownloadConfirmListener(DownloadConfirmListener downloadConfirmListener) {
        // No ad, so no download to confirm.
    }

    public void fetchAdOnly() {
        answerNoAd();
    }

    public void fetchFullScreenAdOnly() {
        answerNoAd();
    }

    /** Never reached: nothing is ever loaded. */
    public void showAd(ViewGroup container) {
    }

    /** Never reached: nothing is ever loaded. */
    public void showFullScreenAd(ViewGroup container) {
    }

    private void answerNoAd() {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onNoAD(AdError.noAd()));
        }
    }
}
