/*
 * Builds a download confirmation dialog entirely in code and turns every way of closing it into
 * exactly one call on the download callback. The constructor builds the view tree, turns off
 * cancel-on-outside-touch and treats any dismissal as a cancel answer. Each button answers first
 * and then dismisses. The answered flag then makes the cancel from the dismiss listener do
 * nothing, so a confirm is never followed by a cancel.
 */
package com.taotao.ads.gdt.widget;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.e.comm.compliance.DownloadConfirmCallBack;
import com.taotao.utils.ViewUtil;

/**
 * Asks the user before an ad downloads an app: the app's info page (infoUrl) in a WebView, with
 * 取消 and 立即下载. Built in code. The callback hears exactly one answer; closing the dialog any
 * other way counts as cancel.
 */
public class DownloadApkConfirmDialogWebView extends Dialog {

    private final String infoUrl;
    private final DownloadConfirmCallBack callBack;
    /**
     * Set by the first answer; any later call to answer, such as the one from the dismiss listener
     * after a button press, returns at once.
     */
    private boolean answered;

    public DownloadApkConfirmDialogWebView(Activity activity, String infoUrl, DownloadConfirmCallBack callBack) {
        super(activity);
        this.infoUrl = infoUrl;
        this.callBack = callBack;
        setContentView(buildContent(activity));
        setCanceledOnTouchOutside(false);
        // A back press or any other dismissal arrives here as a cancel; after a button press
        // answered is already true, so this adds nothing.
        setOnDismissListener(dialog -> answer(false));
    }

    private LinearLayout buildContent(Activity activity) {
        int pad = ViewUtil.dip2px(activity, 16);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(activity);
        title.setText("下载确认");
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        root.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient());
        // With a null or empty infoUrl the WebView stays blank, and both buttons still work.
        if (!TextUtils.isEmpty(infoUrl)) {
            webView.loadUrl(infoUrl);
        }
        // The page area has a fixed height of 320 dp, converted to pixels, and does not grow with
        // the loaded page.
        root.addView(webView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewUtil.dip2px(activity, 320)));

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(activity);
        cancel.setText("取消");
        cancel.setOnClickListener(v -> {
            answer(false);
            dismiss();
        });
        Button confirm = new Button(activity);
        confirm.setText("立即下载");
        confirm.setOnClickListener(v -> {
            // Answering before dismiss() means the dismiss listener finds answered already set, so
            // it cannot turn a confirm into a cancel.
            answer(true);
            dismiss();
        });
        // A width of 0 with weight 1 on both buttons splits the row evenly between them.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private void answer(boolean confirmed) {
        // A null callback turns every answer into a no-op, so the dialog can still close normally.
        if (answered || callBack == null) {
            return;
        }
        answered = true;
        if (confirmed) {
            callBack.onConfirm();
        } else {
            callBack.onCancel();
        }
    }
}
