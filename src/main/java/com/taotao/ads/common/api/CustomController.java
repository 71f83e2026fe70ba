package com.taotao.ads.common.api;

/**
 * The app's answers to the ad SDKs' questions about which device data they may use.
 */
public abstract class CustomController {

    public abstract boolean isCanUseLocation();

    public abstract boolean isCanUsePhoneState();

    public abstract boolean isCanUseWifiState();

    /** Whether the SDK may read the list of installed apps. */
    public abstract boolean alist();

    public abstract boolean isCanUseAndroidId();

    public abstract boolean isCanUseOaid();

    public abstract boolean isCanUseWriteExternal();
}
