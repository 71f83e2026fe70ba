// Stand-in for the GDT ad SDK's banner view: an empty FrameLayout whose load answers onNoAD on
// the main Looper, so the caller clears its ad container. No ad is ever shown.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

public class BannerView extends FrameLayout {

    private final BannerADListener listener;

    public BannerView(Activity activity, String posId, BannerADListener listener) {
        super(activity);
        this.listener = listener;
    }

    public void loadAD() {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onNoAD(AdError.noAd()));
        }
    }

    public void destroy() {
        removeAllViews();
    }
}
