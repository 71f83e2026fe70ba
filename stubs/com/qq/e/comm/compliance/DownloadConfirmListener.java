// Stand-in for the GDT ad SDK's download-confirmation hook: an ad would call it before an app
// download. No ad is ever served, so the stand-ins never call it.
package com.qq.e.comm.compliance;

import android.app.Activity;

public interface DownloadConfirmListener {

    void onDownloadConfirm(Activity activity, int scenes, String infoUrl, DownloadConfirmCallBack callBack);
}
