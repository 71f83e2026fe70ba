/*
 * Keeps a 1×1 transparent overlay window whose screenOrientation comes from the saved mode, so
 * that orientation is applied while the overlay is shown. start and stop both deliver an intent to
 * onStartCommand, which reads the mode from ScreenOrientPrefs. It then either adds or updates the
 * overlay and refreshes the ongoing notification, or removes the overlay and stops the service.
 * overlayView and layoutParams are set together in showOrUpdate and cleared together in
 * removeOverlay. On Android O and later the service runs in the foreground with a notification.
 */
package com.taotao.tools.screenorient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.taotao.calculator.R;

/**
 * 全局浮窗服务：在前台 Activity 之上放置一个 1×1、TYPE_APPLICATION_OVERLAY 的透明
 * View，并把 {@link android.view.WindowManager.LayoutParams#screenOrientation} 设为
 * 用户选择的方向，从而强制覆盖任意 Activity 的显示方向。
 *
 * <p>调用 {@link #start(Context)} 之前需要先通过
 * {@link android.provider.Settings#ACTION_MANAGE_OVERLAY_PERMISSION} 拿到全局浮窗权限。</p>
 */
public class ScreenOrientService extends Service {

    /** 仅刷新当前方向（用户改了选项后由 Activity 调用）。 */
    public static final String ACTION_REFRESH = "com.taotao.tools.screenorient.REFRESH";

    /** 完全停止并移除浮窗。 */
    public static final String ACTION_STOP = "com.taotao.tools.screenorient.STOP";

    private static final String CHANNEL_ID = "screen_orient";
    /**
     * startForeground and updateNotification use the same id, so each update replaces the
     * foreground notification instead of posting a second one.
     */
    private static final int NOTIFICATION_ID = 2103;

    private WindowManager windowManager;
    private View overlayView;
    private WindowManager.LayoutParams layoutParams;

    /** 启动（或刷新）浮窗服务。Service 内部会根据当前选中模式决定是否真的添加浮窗。 */
    public static void start(Context ctx) {
        Intent intent = new Intent(ctx, ScreenOrientService.class);
        // onStartCommand treats every action other than STOP alike: it re-reads the saved mode and
        // applies it.
        intent.setAction(ACTION_REFRESH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }

    /** 停止浮窗服务（保留已保存的模式）。 */
    public static void stop(Context ctx) {
        Intent intent = new Intent(ctx, ScreenOrientService.class);
        intent.setAction(ACTION_STOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later, stop also goes through startForegroundService, so onStartCommand
            // still calls startForeground before shutting down.
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }

    /** 是否已经授予 SYSTEM_ALERT_WINDOW 权限。 */
    public static boolean canDraw(Context ctx) {
        return Settings.canDrawOverlays(ctx);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs first on every command, STOP included, because a service started with
            // startForegroundService is required to call startForeground promptly.
            startForeground(NOTIFICATION_ID, buildNotification());
        }

        final boolean isStop = intent != null
                && ACTION_STOP.equals(intent.getAction());
        final int mode = ScreenOrientPrefs.getMode(this);
        // There are three reasons to tear down: an explicit stop, a saved mode that needs no
        // overlay, or a missing overlay permission. A null intent is not treated as a stop, so the
        // saved mode decides.
        if (isStop || !ScreenOrientPrefs.needsOverlay(mode) || !canDraw(this)) {
            removeOverlay();
            shutdown();
            return START_NOT_STICKY;
        }
        try {
            showOrUpdate(mode);
            // START_STICKY asks the system to restart the service if it is killed. Such a restart
            // arrives with a null intent and re-applies the saved mode.
            return START_STICKY;
        } catch (Throwable t) {
            // Any failure while adding or updating the window tears the service down instead of
            // leaving it running without an overlay.
            removeOverlay();
            shutdown();
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        removeOverlay();
        super.onDestroy();
    }

    private void showOrUpdate(int mode) {
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        }
        int orientation = ScreenOrientPrefs.toScreenOrientation(mode);

        // The first call creates and adds the view. Later calls reuse it and change only
        // screenOrientation, so repeated refreshes never stack windows.
        if (overlayView == null) {
            overlayView = new View(this);
            layoutParams = buildLayoutParams(orientation);
            windowManager.addView(overlayView, layoutParams);
        } else {
            layoutParams.screenOrientation = orientation;
            windowManager.updateViewLayout(overlayView, layoutParams);
        }
        updateNotification(mode);
    }

    private WindowManager.LayoutParams buildLayoutParams(int screenOrientation) {
        int type;
        // TYPE_APPLICATION_OVERLAY is the overlay window type for apps on O and later; earlier
        // versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // FLAG_NOT_FOCUSABLE 让事件仍然传递给下层 Activity；
        // FLAG_NOT_TOUCHABLE 进一步保证触摸穿透。
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // A 1×1 translucent window pinned to the top-left corner, so the overlay takes up
        // practically no screen space.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                1, 1, type, flags, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.x = 0;
        lp.y = 0;
        lp.screenOrientation = screenOrientation;
        return lp;
    }

    private void removeOverlay() {
        // The guard makes calls with no overlay, or repeated calls, do nothing. A failed
        // removeView is swallowed so that both fields are still cleared.
        if (windowManager != null && overlayView != null) {
            try {
                windowManager.removeView(overlayView);
            } catch (Throwable ignore) {
            }
            overlayView = null;
            layoutParams = null;
        }
    }

    private void shutdown() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the foreground notification.
            stopForeground(true);
        }
        stopSelf();
    }

    private void updateNotification(int mode) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // Posting under NOTIFICATION_ID swaps the ongoing notification's text for the new
            // mode's label.
            nm.notify(NOTIFICATION_ID, buildNotification(mode));
        }
    }

    private Notification buildNotification() {
        return buildNotification(ScreenOrientPrefs.getMode(this));
    }

    private Notification buildNotification(int mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is built on every call; creating a channel that already exists only
            // updates its name and description.
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.tool_screen_orient),
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription(getString(R.string.screen_orient_notification));
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(ch);
            }
        }
        Intent open = new Intent(this, ScreenOrientActivity.class);
        // Tapping the notification opens ScreenOrientActivity. FLAG_UPDATE_CURRENT reuses the
        // single PendingIntent with request code 0.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String label = modeLabel(mode);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        return builder
                .setSmallIcon(R.drawable.ic_tool_screen_orient)
                .setContentTitle(getString(R.string.tool_screen_orient))
                .setContentText(getString(R.string.screen_orient_notification_text, label))
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    private String modeLabel(int mode) {
        switch (mode) {
            case ScreenOrientPrefs.MODE_LANDSCAPE:
                return getString(R.string.screen_orient_landscape);
            case ScreenOrientPrefs.MODE_REVERSE_LANDSCAPE:
                return getString(R.string.screen_orient_reverse_landscape);
            case ScreenOrientPrefs.MODE_PORTRAIT:
                return getString(R.string.screen_orient_portrait);
            case ScreenOrientPrefs.MODE_REVERSE_PORTRAIT:
                return getString(R.string.screen_orient_reverse_portrait);
            case ScreenOrientPrefs.MODE_SENSOR:
                return getString(R.string.screen_orient_sensor);
            case ScreenOrientPrefs.MODE_FOLLOW_SYSTEM:
            // Unknown values fall back to the FOLLOW_SYSTEM label here, whereas
            // ScreenOrientActivity.labelOf falls back to the sensor label.
            default:
                return getString(R.string.screen_orient_follow);
        }
    }
}
