// Stand-in for the GDT ad SDK's interstitial listener: the callbacks the app's
// NewInsertAdUtils implements. The stand-in InterstitialAD only ever calls onNoAD.
package com.qq.e.ads.interstitial;

import com.qq.e.comm.util.AdError;

public interface InterstitialADListener {

    void onADReceive();

    void onNoAD(AdError error);

    void onADClosed();
}
