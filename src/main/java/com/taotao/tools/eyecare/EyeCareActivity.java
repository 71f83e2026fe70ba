package com.taotao.tools.eyecare;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;

/**
 * 护眼模式: an on/off switch and a strength slider for a warm filter that {@link EyeCareService}
 * lays over every app. The state is kept, so the screen shows it again when it reopens.
 */
public class EyeCareActivity extends BaseActivity {

    private Switch swEyeCare;
    private TextView tvStrength;
    /** Set when the overlay settings page opens, so the return from it can switch the filter on. */
    private boolean waitingPermission;

    private final CompoundButton.OnCheckedChangeListener onToggle = (button, checked) -> {
        if (checked) {
            turnOn();
        } else {
            EyeCarePrefs.setOn(this, false);
            EyeCareService.stop(this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eye_care);
        showToolbar(getString(R.string.tool_eye_care));

        swEyeCare = findViewById(R.id.sw_eye_care);
        tvStrength = findViewById(R.id.tv_eye_strength);
        SeekBar sbStrength = findViewById(R.id.sb_eye_strength);
        int strength = EyeCarePrefs.getStrength(this);
        sbStrength.setProgress(strength);
        showStrength(strength);
        sbStrength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                EyeCarePrefs.setStrength(EyeCareActivity.this, progress);
                showStrength(progress);
                if (EyeCarePrefs.isOn(EyeCareActivity.this)) {
                    EyeCareService.start(EyeCareActivity.this);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        AdEnv.initBannerAd(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (waitingPermission) {
            waitingPermission = false;
            if (Settings.canDrawOverlays(this)) {
                turnOn();
            } else {
                Toast.makeText(this, R.string.eye_care_permission_denied, Toast.LENGTH_SHORT).show();
            }
        }
        showSwitch(EyeCarePrefs.isOn(this));
    }

    private void turnOn() {
        // Without the permission nothing is saved; the settings page opens and the return applies it.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, R.string.eye_care_need_permission, Toast.LENGTH_LONG).show();
            waitingPermission = true;
            showSwitch(false);
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            return;
        }
        EyeCarePrefs.setOn(this, true);
        EyeCareService.start(this);
        showSwitch(true);
    }

    /** Sets the switch without running its listener. */
    private void showSwitch(boolean on) {
        swEyeCare.setOnCheckedChangeListener(null);
        swEyeCare.setChecked(on);
        swEyeCare.setOnCheckedChangeListener(onToggle);
    }

    private void showStrength(int strength) {
        tvStrength.setText(getString(R.string.eye_care_strength_fmt, strength));
    }
}
