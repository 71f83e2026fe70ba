package com.taotao.ads.common.listener;

/**
 * Outcome of a rewarded-video request.
 */
public interface IRewardVideoListener {

    void onAdClicked();

    /** The video played to the end. */
    void onComplete();

    /** No video could be loaded. */
    void onLoadFail();
}
