// Stand-in for the GDT ad SDK's banner listener: the callbacks the app's AdApi implements. The
// stand-in BannerView only ever calls onNoAD.
package com.qq.e.ads.banner;

import com.qq.e.comm.util.AdError;

public interface BannerADListener {

    void onADReceive();

    void onNoAD(AdError error);

    void onADClosed();
}
