package com.taotao.ads.common.api;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.banner.BannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;
import com.taotao.tools.salarycalculator.utils.LogUtil;
import com.taotao.utils.ViewUtil;

/**
 * Ad requests made by screens.
 */
public class AdApi {

    public AdApi() {
    }

    /**
     * Requests a banner of widthDp × heightDp into container. When no ad comes (always, with the
     * stand-in SDK) the container is emptied and hidden; a closed banner is removed the same way.
     *
     * @param slot  the AdEnv slot key, for the log
     * @param posId the ad position id
     */
    public void initBannerAd(Activity activity, final FrameLayout container, final String slot, String posId,
                             int widthDp, int heightDp) {
        if (activity == null || activity.isFinishing() || container == null) {
            return;
        }
        if (TextUtils.isEmpty(posId)) {
            clear(container);
            return;
        }
        final BannerView[] holder = new BannerView[1];
        BannerView banner = new BannerView(activity, posId, new BannerADListener() {
            @Override
            public void onADReceive() {
                container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNoAD(AdError error) {
                LogUtil.d("banner " + slot + ": no ad (" + error.getErrorMsg() + ")");
                clear(container);
            }

            @Override
            public void onADClosed() {
                clear(container);
                holder[0].destroy();
            }
        });
        holder[0] = banner;
        container.removeAllViews();
        container.addView(banner, new FrameLayout.LayoutParams(
                ViewUtil.dip2px(activity, widthDp), ViewUtil.dip2px(activity, heightDp)));
        banner.loadAD();
    }

    private static void clear(FrameLayout container) {
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }
}
