/*
 * Fetches a splash ad for a container and shows it only after the SDK reports it loaded, in
 * full-screen or normal mode chosen by GDTEnv.isFullscreenSplash. initSplashAd checks its inputs,
 * creates the SplashAD with a listener, then calls the fetch method for that flag; onADLoaded
 * later calls the show method for the same flag, so the two stay paired only if the flag is
 * unchanged in between. Dismissal is forwarded to the caller as onFinish, and a failed fetch or
 * render as onLoadFail. When GDTAdUtils asks for download checks, downloads started from the ad
 * are routed through a confirm dialog.
 */
package com.taotao.ads.gdt.api;

import android.app.Activity;
import android.view.ViewGroup;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.compliance.DownloadConfirmCallBack;
import com.qq.e.comm.compliance.DownloadConfirmListener;
import com.qq.e.comm.util.AdError;
import com.taotao.ads.common.listener.ISplashListener;
import com.taotao.ads.gdt.env.GDTEnv;
import com.taotao.ads.gdt.utils.GDTParamsChecker;
import com.taotao.ads.gdt.widget.DownloadApkConfirmDialogWebView;
import com.taotao.tools.salarycalculator.utils.LogUtil;

public class GDTSplashUtils {

    /**
     * Kept in a field so onADLoaded can show the ad created here; a second initSplashAd call
     * replaces it.
     */
    private SplashAD mSplashAd;

    public void initSplashAd(final Activity activity, String posId, final ViewGroup adContainer, final ISplashListener listener){

        if (!GDTParamsChecker.check(posId,listener)) return;

        mSplashAd = new SplashAD(activity, posId, new SplashADListener() {
            @Override
            public void onADDismissed() {
                // 显示的SplashAD被dismiss后回调
                if (listener != null) {
                    listener.onFinish();
                }
            }
            @Override
            public void onNoAD(AdError adError) { // 拉取或渲染广告失败时回调
                if (listener != null){
                    listener.onLoadFail();
                }
            }

            @Override
            public void onADPresent() {// 广告成功展示时的回调
            }
            @Override
            public void onADClicked() { // 广告点击时回调
            }
            @Override
            public void onADTick(long millisUntilFinished) {// 倒计时回调
            }

            @Override
            public void onADExposure() {
            }

            @Override
            public void onADLoaded(long expireTimestamp) {// 广告加载成功的回调
                // The confirm listener is attached before either show call, and the log lines
                // record which branch was taken.
                if (GDTAdUtils.isShouldCheckDownload()){
                    LogUtil.d("shouldCheckDownload true");
                    mSplashAd.setDownloadConfirmListener(new DownloadConfirmListener() {
                        @Override
                        public void onDownloadConfirm(Activity activity, int scenes, String infoUrl, DownloadConfirmCallBack downloadConfirmCallBack) {
                            LogUtil.d("onDownloadConfirm");
                            new DownloadApkConfirmDialogWebView(activity,infoUrl,downloadConfirmCallBack).show();
                        }
                    });
                }else {
                    LogUtil.d("shouldCheckDownload false");
                }

                // Reads the same flag as the fetch at the end of initSplashAd, so a full-screen
                // fetch is followed by showFullScreenAd and a normal fetch by showAd.
                if (GDTEnv.isFullscreenSplash) {
                    mSplashAd.showFullScreenAd(adContainer); // 展示全屏开屏广告，需在广告加载成功之后调用
                }else {
                    mSplashAd.showAd(adContainer); // 展示开屏广告，需在广告加载成功之后调用
                }
            }

        });

        if (GDTEnv.isFullscreenSplash){
            mSplashAd.fetchFullScreenAdOnly(); // 拉取全屏开屏广告，加载成功后再展示
        }else {
            mSplashAd.fetchAdOnly(); // 拉取开屏广告，加载成功后再展示
        }
    }

}
