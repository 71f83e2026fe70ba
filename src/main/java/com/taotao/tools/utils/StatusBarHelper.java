/*
 * Switches status bar icons between dark and light by trying several mechanisms in turn on the
 * same window. apply returns early for a missing or finishing activity, then sets the legacy
 * system UI flags, then the WindowInsetsController appearance on Android R and later, then two
 * reflective vendor calls whose failures are swallowed. The public methods only choose the boolean
 * passed to apply.
 */
package com.taotao.tools.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 统一状态栏深浅字：
 * - 浅色页面：深色图标（light=true）
 * - 深色工具页等：浅色图标（light=false）
 * 系统 API + 厂商私有 API（反射），失败则静默忽略。
 */
public final class StatusBarHelper {

    private StatusBarHelper() {
    }

    /** 当前 Activity 页面为浅色背景：用深色状态栏图标 */
    public static void applyLightPage(Activity activity) {
        apply(activity, true);
    }

    /** 深色工具栏 / 深色背景：用浅色状态栏图标 */
    public static void applyDarkToolbar(Activity activity) {
        apply(activity, false);
    }

    private static void apply(Activity activity, boolean lightStatusBar) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        View decor = window.getDecorView();
        if (decor == null) {
            return;
        }

        // Starts from the current flags and toggles only the light bits, so other flags set
        // elsewhere are kept.
        int sysUi = decor.getSystemUiVisibility();
        if (lightStatusBar) {
            sysUi |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The light navigation bar flag exists from API 26, so on older versions only the
                // status bar icons change.
                sysUi |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        } else {
            sysUi &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sysUi &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }
        decor.setSystemUiVisibility(sysUi);

        // The controller is only used once the decor is attached; the mask limits the change to
        // status bar appearance, so passing 0 clears just that bit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && decor.isAttachedToWindow()) {
            WindowInsetsController controller = decor.getWindowInsetsController();
            if (controller != null) {
                int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
                int appearance = lightStatusBar ? mask : 0;
                controller.setSystemBarsAppearance(appearance, mask);
            }
        }

        // A light page needs dark icons, so lightStatusBar true is passed on as dark true.
        invokeStatusBarDarkIcon(activity, lightStatusBar);
        setMiuiDarkIcons(window, lightStatusBar);
    }

    private static void invokeStatusBarDarkIcon(Activity activity, boolean dark) {
        try {
            Method m = Activity.class.getMethod("setStatusBarDarkIcon", boolean.class);
            m.invoke(activity, dark);
        } catch (Throwable ignore) {
            // API 方向未生效时，由 DecorView + WindowInsetsController 兜底
        }
    }

    /**
     * MIUI：extraFlags 控制状态栏深色图标
     */
    private static void setMiuiDarkIcons(Window window, boolean dark) {
        try {
            Class<?> miui = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field f = miui.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            int flag = f.getInt(null);
            Method m = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            // With dark true the flag is set, otherwise cleared; the second argument is the mask
            // that limits which extra flags change.
            m.invoke(window, dark ? flag : 0, flag);
        } catch (Throwable ignore) {
            // 非 MIUI 设备
        }
    }
}
