// Stand-in for the GDT ad SDK's download-confirmation callback: the answer of the app's
// confirmation dialog. No ad is ever served, so nothing waits for it.
package com.qq.e.comm.compliance;

public interface DownloadConfirmCallBack {

    void onConfirm();

    void onCancel();
}
