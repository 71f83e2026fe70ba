package com.taotao.ads.common.listener;

/**
 * Outcome of a splash ad request.
 */
public interface ISplashListener {

    /** The splash ad was shown and dismissed. */
    void onFinish();

    /** No splash ad could be loaded; the caller goes on without one. */
    void onLoadFail();
}
