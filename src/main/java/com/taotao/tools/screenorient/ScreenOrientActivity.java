/*
 * Lets the user pick one of six screen-orientation modes, saves the choice and starts or stops
 * ScreenOrientService to enforce it. onCreate builds one button per entry in MODES. A click goes
 * through applyMode, which either detours to the overlay-permission settings screen or saves the
 * mode and starts or stops the service. selectedMode and waitingPermission carry the pending
 * choice across that trip to settings. On return, onResume applies that choice, then reloads the
 * saved mode and repaints the screen through refreshUi.
 */
package com.taotao.tools.screenorient;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;

/**
 * 屏幕方向覆盖工具：
 * - MODE_FOLLOW_SYSTEM：不展示浮窗，由系统配置接管方向；
 * - 其它模式：启动 {@link ScreenOrientService} 通过全局浮窗的
 *   {@link android.view.WindowManager.LayoutParams#screenOrientation}
 *   覆盖前台 Activity 的真实方向。
 *
 * 需要 SYSTEM_ALERT_WINDOW 权限，未授予时先暂存所选模式，权限授予后再应用。
 */
public class ScreenOrientActivity extends BaseActivity {

    /** 单选项目（按此顺序动态生成按钮）。 */
    private static final int[] MODES = new int[]{
            ScreenOrientPrefs.MODE_FOLLOW_SYSTEM,
            ScreenOrientPrefs.MODE_SENSOR,
            ScreenOrientPrefs.MODE_LANDSCAPE,
            ScreenOrientPrefs.MODE_REVERSE_LANDSCAPE,
            ScreenOrientPrefs.MODE_PORTRAIT,
            ScreenOrientPrefs.MODE_REVERSE_PORTRAIT
    };

    private TextView tvStatus;
    private TextView tvPermission;
    private Button btnPermission;
    private LinearLayout modeHost;

    /**
     * The mode shown as selected. onResume overwrites it with the saved mode, so apart from that
     * it only holds a choice that is still waiting for the permission.
     */
    private int selectedMode = ScreenOrientPrefs.MODE_FOLLOW_SYSTEM;
    /**
     * Set before leaving for the settings screen so that the next onResume checks the permission
     * result. It is cleared by the first onResume that reads it.
     */
    private boolean waitingPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_orient);
        showToolbar(getString(R.string.tool_screen_orient));

        tvStatus = findViewById(R.id.tv_status);
        tvPermission = findViewById(R.id.tv_permission);
        btnPermission = findViewById(R.id.btn_permission);
        modeHost = findViewById(R.id.mode_host);

        // Opening settings from the permission button also arms waitingPermission, so returning
        // with the permission granted applies a mode even if no mode button was tapped.
        btnPermission.setOnClickListener(v -> {
            waitingPermission = true;
            startActivity(new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        });

        buildModeButtons();
        AdEnv.initBannerAd(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (waitingPermission) {
            waitingPermission = false;
            if (ScreenOrientService.canDraw(this)) {
                Toast.makeText(this, R.string.screen_orient_permission_ok, Toast.LENGTH_SHORT).show();
                // A pending FOLLOW_SYSTEM needs no overlay, so after a grant from the permission
                // button the code switches to landscape and applies that instead.
                if (selectedMode == ScreenOrientPrefs.MODE_FOLLOW_SYSTEM) {
                    selectedMode = ScreenOrientPrefs.MODE_LANDSCAPE;
                }
                applyMode(selectedMode);
            } else {
                Toast.makeText(this, R.string.screen_orient_permission_denied, Toast.LENGTH_SHORT).show();
            }
        }
        // The stored mode is reloaded after any pending apply. If the permission was denied, the
        // stashed but unsaved choice is dropped here and the screen shows the mode actually saved.
        selectedMode = ScreenOrientPrefs.getMode(this);
        refreshUi();
    }

    private void buildModeButtons() {
        modeHost.removeAllViews();
        // Buttons follow the order of MODES, and each is tagged with its mode so that refreshUi
        // can match it against selectedMode.
        for (final int mode : MODES) {
            Button btn = new Button(this);
            btn.setAllCaps(false);
            btn.setTextSize(15);
            btn.setMinHeight(0);
            btn.setMinimumHeight(0);
            // Sizes are given in dp and converted with dp(). For example, 16 dp on a density-2
            // screen becomes 32 px.
            btn.setPadding(dp(16), dp(14), dp(16), dp(14));
            btn.setBackgroundResource(R.drawable.bg_chip_button);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(10);
            btn.setLayoutParams(lp);
            btn.setText(labelOf(mode));
            btn.setTag(mode);
            btn.setOnClickListener(v -> applyMode(mode));
            modeHost.addView(btn);
        }
    }

    /**
     * Without the overlay permission, a mode that needs the overlay is only stashed in
     * selectedMode, not saved, and the settings screen is opened. The next onResume finishes the
     * job.
     */
    private void applyMode(int mode) {
        if (ScreenOrientPrefs.needsOverlay(mode) && !ScreenOrientService.canDraw(this)) {
            // 暂存请求的模式，待权限回来后再应用
            selectedMode = mode;
            Toast.makeText(this, R.string.screen_orient_need_permission, Toast.LENGTH_LONG).show();
            waitingPermission = true;
            startActivity(new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            return;
        }
        // The mode has to be saved before the service is started or stopped, because
        // ScreenOrientService.onStartCommand reads the mode from ScreenOrientPrefs and not from
        // the intent.
        ScreenOrientPrefs.setMode(this, mode);
        selectedMode = mode;
        if (ScreenOrientPrefs.needsOverlay(mode)) {
            ScreenOrientService.start(this);
        } else {
            // FOLLOW_SYSTEM stops the service, which removes the overlay and leaves the
            // orientation to the system again.
            ScreenOrientService.stop(this);
        }
        Toast.makeText(this,
                getString(R.string.screen_orient_applied, labelOf(mode)),
                Toast.LENGTH_SHORT).show();
        refreshUi();
    }

    private void refreshUi() {
        // There are three permission states: missing and needed by the current mode, missing but
        // optional under FOLLOW_SYSTEM, or granted, which hides the button.
        boolean granted = ScreenOrientService.canDraw(this);
        boolean requiredByCurrent = ScreenOrientPrefs.needsOverlay(selectedMode);
        if (!granted && requiredByCurrent) {
            tvPermission.setText(R.string.screen_orient_permission_hint);
            btnPermission.setVisibility(View.VISIBLE);
        } else if (!granted) {
            tvPermission.setText(R.string.screen_orient_permission_optional);
            btnPermission.setVisibility(View.VISIBLE);
        } else {
            tvPermission.setText(R.string.screen_orient_permission_granted);
            btnPermission.setVisibility(View.GONE);
        }
        tvStatus.setText(getString(R.string.screen_orient_status, labelOf(selectedMode)));

        for (int i = 0; i < modeHost.getChildCount(); i++) {
            View v = modeHost.getChildAt(i);
            if (!(v instanceof Button)) continue;
            Button b = (Button) v;
            // The tag is the Integer set in buildModeButtons and is unboxed for this comparison.
            // The selected button gets full opacity and the accent color, and the others are
            // dimmed to 0.55.
            boolean selected = ((Integer) b.getTag()) == selectedMode;
            b.setAlpha(selected ? 1f : 0.55f);
            b.setTextColor(Color.parseColor(selected ? "#C941F7" : "#8A9099"));
        }
    }

    private String labelOf(int mode) {
        switch (mode) {
            case ScreenOrientPrefs.MODE_FOLLOW_SYSTEM:
                return getString(R.string.screen_orient_follow);
            case ScreenOrientPrefs.MODE_LANDSCAPE:
                return getString(R.string.screen_orient_landscape);
            case ScreenOrientPrefs.MODE_REVERSE_LANDSCAPE:
                return getString(R.string.screen_orient_reverse_landscape);
            case ScreenOrientPrefs.MODE_PORTRAIT:
                return getString(R.string.screen_orient_portrait);
            case ScreenOrientPrefs.MODE_REVERSE_PORTRAIT:
                return getString(R.string.screen_orient_reverse_portrait);
            case ScreenOrientPrefs.MODE_SENSOR:
            // Any value not listed above falls through to the sensor label, which it shares with
            // MODE_SENSOR.
            default:
                return getString(R.string.screen_orient_sensor);
        }
    }

    private int dp(int v) {
        // Rounds to the nearest pixel. For example, 14 dp at density 1.5 is 21 px, and 10 dp at
        // density 1.5 is 15 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
