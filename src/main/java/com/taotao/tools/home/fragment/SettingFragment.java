/*
 * Builds the settings screen, where each clickable row registers this fragment as its listener and
 * onClick dispatches by view id. The targets are about, eye-care, feedback, the two agreement
 * pages, sharing, the app-market lookup, the registration lookup and the launch-tab chooser. A
 * voice switch mirrors VoicePrefs and stops playback when it is turned off. onResume re-syncs the
 * switch and the launch-tab label from stored preferences. A banner is added only when ads are
 * enabled.
 */
package com.taotao.tools.home.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.taotao.ads.common.api.AdApi;
import com.taotao.calculator.R;
import com.taotao.tools.calculator.voice.AppVoice;
import com.taotao.tools.calculator.voice.VoicePrefs;
import com.taotao.tools.env.AdEnv;
import com.taotao.tools.env.Constants;
import com.taotao.tools.eyecare.EyeCareActivity;
import com.taotao.tools.home.AboutActivity;
import com.taotao.tools.home.FeedbackPageActivity;
import com.taotao.tools.home.LaunchTabPrefs;
import com.taotao.tools.home.WebActivity;
import com.taotao.tools.utils.AppUtil;
import com.taotao.tools.utils.CommonUtils;
import com.taotao.utils.ViewUtil;
import com.taotao.utils.http.AppManager;
import com.taotao.utils.toast.ToastUtils;

public class SettingFragment extends BaseFragment implements View.OnClickListener {

    /** 发布渠道，决定优先跳转的应用市场 */
    private static final String MARKET_CHANNEL = "oppo";

    private View mRootView;
    private Switch switchVoice;
    private TextView tvLaunchTabValue;
    private FrameLayout fl_ad_layout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // mRootView must be assigned before initViews, because this class's findViewById searches
        // inside it and returns null while it is unset.
        mRootView = inflater.inflate(R.layout.fragment_settings, container, false);
        initViews();

        switchVoice = mRootView.findViewById(R.id.switch_voice);
        // The checked state is set before the listener is attached, so loading the stored value
        // does not write it back or stop playback.
        switchVoice.setChecked(VoicePrefs.isEnabled(requireContext()));
        switchVoice.setOnCheckedChangeListener((buttonView, isChecked) -> {
            VoicePrefs.setEnabled(requireContext(), isChecked);
            if (!isChecked) {
                AppVoice.stop();
            }
        });

        tvLaunchTabValue = mRootView.findViewById(R.id.tv_launch_tab_value);
        refreshLaunchTabLabel();

        // The banner is sized like the tool screen's: full screen width by 75/300 of that width,
        // both in dp.
        if (AppManager.getInstance().isAdOpen(getContext())) {
            fl_ad_layout = mRootView.findViewById(R.id.fl_ad_layout);
            int screenWidth = ViewUtil.getScreenWidth(getContext());
            AdApi adApi = new AdApi();
            adApi.initBannerAd(getActivity(),
                    fl_ad_layout,
                    AdEnv.BANNER_3,
                    "YOUR_SETTING_BANNER_AD_ID",
                    ViewUtil.px2dip(getContext(), screenWidth),
                    ViewUtil.px2dip(getContext(), screenWidth * 75f / 300f));
        }

        return mRootView;
    }

    private void initViews() {
        findViewById(R.id.rl_feedback).setOnClickListener(this);
        findViewById(R.id.rl_privacy).setOnClickListener(this);
        findViewById(R.id.rl_share).setOnClickListener(this);
        findViewById(R.id.rl_check_version).setOnClickListener(this);
        findViewById(R.id.rl_about).setOnClickListener(this);
        findViewById(R.id.rl_user).setOnClickListener(this);
        findViewById(R.id.rl_eye_care).setOnClickListener(this);
        findViewById(R.id.rl_launch_tab).setOnClickListener(this);
        findViewById(R.id.tv_bei_an).setOnClickListener(this);
    }

    /**
     * Shadows the usual lookup with a search inside mRootView, and returns null until the root has
     * been inflated.
     */
    public <T extends View> T findViewById(@IdRes int id) {
        if (mRootView != null) {
            return mRootView.findViewById(id);
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_about:
                startActivity(new Intent(getContext(), AboutActivity.class));
                break;
            case R.id.rl_check_version:
                openAppMarket();
                break;
            case R.id.rl_eye_care:
                startActivity(new Intent(getContext(), EyeCareActivity.class));
                break;
            case R.id.rl_feedback:
                FeedbackPageActivity.start(getContext());
                break;
            case R.id.rl_launch_tab:
                showLaunchTabDialog();
                break;
            case R.id.rl_privacy:
                WebActivity.start(getContext(), "隐私协议", Constants.PRIVACY);
                break;
            // The share text combines the app name, version name and package name.
            case R.id.rl_share: {
                String appName = getString(R.string.app_name);
                String version = AppUtil.getVersionName(getContext());
                String text = "推荐使用「" + appName + "」，版本 " + version + "，应用包名：" + requireContext().getPackageName();
                CommonUtils.shareContent(getContext(), appName, text);
                break;
            }
            case R.id.rl_user:
                WebActivity.start(getContext(), "用户协议", Constants.AGREEMENT);
                break;
            case R.id.tv_bei_an:
                go2BeiAn();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshLaunchTabLabel();
        if (switchVoice != null) {
            // The listener is removed while the stored value is applied, so this sync does not
            // re-save the preference or stop playback; the listener is then attached again.
            switchVoice.setOnCheckedChangeListener(null);
            switchVoice.setChecked(VoicePrefs.isEnabled(requireContext()));
            switchVoice.setOnCheckedChangeListener((buttonView, isChecked) -> {
                VoicePrefs.setEnabled(requireContext(), isChecked);
                if (!isChecked) {
                    AppVoice.stop();
                }
            });
        }
    }

    private void refreshLaunchTabLabel() {
        // This can run before the label view exists or after the fragment has detached, and then
        // it does nothing.
        if (tvLaunchTabValue == null || getContext() == null) {
            return;
        }
        int tab = LaunchTabPrefs.get(getContext());
        tvLaunchTabValue.setText(tab == LaunchTabPrefs.TAB_TOOLS ? R.string.launch_tab_tools : R.string.launch_tab_calc);
    }

    private void showLaunchTabDialog() {
        if (getContext() == null) {
            return;
        }
        // Item order must match the stored values: index 0 is TAB_CALC and index 1 is TAB_TOOLS.
        String[] items = new String[]{getString(R.string.launch_tab_calc), getString(R.string.launch_tab_tools)};
        // Maps the stored tab to a dialog index: TAB_TOOLS becomes 1 and every other value becomes
        // 0.
        int checked = LaunchTabPrefs.get(getContext()) == LaunchTabPrefs.TAB_TOOLS ? 1 : 0;
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.launch_tab_title)
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    // Any index other than 1 saves TAB_CALC.
                    int tab = which == 1 ? LaunchTabPrefs.TAB_TOOLS : LaunchTabPrefs.TAB_CALC;
                    LaunchTabPrefs.set(getContext(), tab);
                    refreshLaunchTabLabel();
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** 打开工信部备案查询页 */
    private void go2BeiAn() {
        // Opens the registration lookup site in whatever app handles web ACTION_VIEW intents.
        Uri uri = Uri.parse("https://beian.miit.gov.cn/");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void openAppMarket() {
        String pkg = requireContext().getPackageName();
        String version = AppUtil.getVersionName(getContext());
        try {
            // Restricts the market link to the store package chosen by MARKET_CHANNEL. If that
            // store, or any market handler, is missing, startActivity throws and the catch below
            // takes over.
            Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
            market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if ("huawei".equalsIgnoreCase(MARKET_CHANNEL)) {
                market.setPackage("com.huawei.appmarket");
            } else if ("honor".equalsIgnoreCase(MARKET_CHANNEL)) {
                market.setPackage("com.hihonor.appmarket");
            } else if ("oppo".equalsIgnoreCase(MARKET_CHANNEL)) {
                market.setPackage("com.heytap.market");
            }
            startActivity(market);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://appgallery.huawei.com/app/detail?id=" + pkg)));
            } catch (Exception ignored) {
                ToastUtils.show("当前版本 " + version);
            }
        }
    }

}
