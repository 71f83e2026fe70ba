/*
 * Loads a rewarded video ad for a position id and shows it as soon as the SDK reports it loaded.
 * initRewardVideoAd checks its inputs, builds a RewardVideoAD whose listener forwards clicks,
 * video completion and errors to the caller's IRewardVideoListener, and then starts the load.
 * Showing happens only inside onADLoad. When GDTAdUtils asks for download checks, downloads
 * started from the ad go through a DownloadApkConfirmDialogWebView first.
 */
package com.taotao.ads.gdt.api;

import android.app.Activity;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.compliance.DownloadConfirmCallBack;
import com.qq.e.comm.compliance.DownloadConfirmListener;
import com.qq.e.comm.util.AdError;
import com.taotao.ads.common.listener.IRewardVideoListener;
import com.taotao.ads.gdt.utils.GDTParamsChecker;
import com.taotao.ads.gdt.widget.DownloadApkConfirmDialogWebView;

import java.util.Map;

public class GDTRewardVideoUtils {

    /**
     * Kept in a field so the anonymous listener can reach the ad it belongs to; each
     * initRewardVideoAd call replaces it.
     */
    private RewardVideoAD mRewardVideoAd;

    public void initRewardVideoAd(final Activity activity, String posId, final IRewardVideoListener listener) {
        if (!GDTParamsChecker.check(posId,listener)) return;

        mRewardVideoAd = new RewardVideoAD(activity, posId, new RewardVideoADListener() {
            @Override
            public void onADLoad() {
                // Returns without showing if the field holds no ad when the callback fires.
                if (mRewardVideoAd == null) {
                    return;
                }

                // The confirm listener is attached before showAD, so it is already in place once
                // the ad is on screen.
                if (GDTAdUtils.isShouldCheckDownload()){
                    mRewardVideoAd.setDownloadConfirmListener(new DownloadConfirmListener() {
                        @Override
                        public void onDownloadConfirm(Activity activity, int scenes, String infoUrl, DownloadConfirmCallBack downloadConfirmCallBack) {
                            new DownloadApkConfirmDialogWebView(activity,infoUrl, downloadConfirmCallBack).show();
                        }
                    });
                }
                mRewardVideoAd.showAD();
            }
            @Override
            public void onVideoCached() {

            }
            @Override
            public void onADShow() {

            }
            @Override
            public void onADExpose() {

            }
            @Override
            public void onReward(Map<String, Object> map) {

            }
            @Override
            public void onADClick() {
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
            @Override
            public void onVideoComplete() {
                if (listener != null) {
                    listener.onComplete();
                }
            }
            @Override
            public void onADClose() {

            }
            // Any SDK error, whether during loading or later, reaches the caller as onLoadFail.
            @Override
            public void onError(AdError adError) {
                if (listener != null) {
                    listener.onLoadFail();
                }
            }
        });
        // Starts the asynchronous load; the ad is displayed from onADLoad, not here.
        mRewardVideoAd.loadAD();
    }

}
