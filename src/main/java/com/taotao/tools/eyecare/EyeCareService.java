/*
 * Draws a translucent amber layer over the whole screen from a foreground service, in a window
 * that takes no touches or keys. Callers use start or stop, and both send an intent to
 * onStartCommand. On Android 8 and later it first enters the foreground. Then it either adds or
 * recolours the single overlay view, or removes the view and stops the service when asked to stop,
 * when the saved switch is off or when overlay permission is missing. The colour comes from the
 * saved strength through EyeCarePrefs.filterColor, and onDestroy also removes the view.
 */
package com.taotao.tools.eyecare;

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
import android.view.View;
import android.view.WindowManager;

import com.taotao.calculator.R;

/**
 * Lays a warm, untouchable full-screen filter over every app in an overlay window, in the
 * strength the eye-care screen saved. Needs the overlay permission.
 */
public class EyeCareService extends Service {

    /**
     * Start and refresh share this action, because onStartCommand reads the saved strength each
     * time and a later start only recolours the view already shown.
     */
    public static final String ACTION_REFRESH = "com.taotao.tools.eyecare.REFRESH";
    public static final String ACTION_STOP = "com.taotao.tools.eyecare.STOP";

    private static final String CHANNEL_ID = "eye_care";
    private static final int NOTIFICATION_ID = 2104;

    /**
     * Set on the first show and then kept; overlayView is non-null only while the view is added to
     * this manager, which removeOverlay relies on.
     */
    private WindowManager windowManager;
    private View overlayView;

    /** Shows the filter, or updates its strength when it is already shown. */
    public static void start(Context ctx) {
        send(ctx, ACTION_REFRESH);
    }

    public static void stop(Context ctx) {
        send(ctx, ACTION_STOP);
    }

    private static void send(Context ctx, String action) {
        Intent intent = new Intent(ctx, EyeCareService.class);
        intent.setAction(action);
        // From Android 8 a service started this way must call startForeground soon after, which is
        // why onStartCommand does that before anything else, even for stop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started with startForegroundService must enter the foreground even when
            // it is about to stop.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        // A null intent is a sticky restart: the saved state decides.
        boolean isStop = intent != null && ACTION_STOP.equals(intent.getAction());
        // Stop, switch off and missing permission all end the same way; checking canDrawOverlays
        // first keeps addView from running without the right to draw over other apps.
        if (isStop || !EyeCarePrefs.isOn(this) || !Settings.canDrawOverlays(this)) {
            removeOverlay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
            stopSelf();
            // Not sticky, so the system does not bring back a service that chose to stop.
            return START_NOT_STICKY;
        }
        // With the default strength 40 the alpha is round(40 * 180 / 100) = 72, giving 0x48FF9E3D.
        showOrUpdate(EyeCarePrefs.filterColor(EyeCarePrefs.getStrength(this)));
        // Sticky: after the process is killed the system restarts the service with a null intent,
        // which the check above treats as a refresh from saved state.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        removeOverlay();
        super.onDestroy();
    }

    private void showOrUpdate(int color) {
        // When the view is already shown only its colour changes, so a new strength does not add a
        // second window.
        if (overlayView != null) {
            overlayView.setBackgroundColor(color);
            return;
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // TYPE_PHONE is the overlay type before Android 8; from 8 on, overlays must use
        // TYPE_APPLICATION_OVERLAY.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable and not touchable, so every touch and key goes to the app beneath.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // MATCH_PARENT both ways plus the layout-in-screen and no-limits flags stretch the view
        // over the whole display, and TRANSLUCENT lets the colour's alpha blend with what is
        // beneath.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                type, flags, PixelFormat.TRANSLUCENT);
        overlayView = new View(this);
        overlayView.setBackgroundColor(color);
        windowManager.addView(overlayView, lp);
    }

    private void removeOverlay() {
        if (overlayView != null) {
            try {
                // removeView throws when the view is not attached; overlayView is cleared either
                // way, so the next show adds a fresh view.
                windowManager.removeView(overlayView);
            } catch (RuntimeException ignore) {
            }
            overlayView = null;
        }
    }

    private Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.tool_eye_care), NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping the ongoing notification opens the eye-care screen.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, EyeCareActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        return builder
                .setSmallIcon(R.drawable.ic_set_eye)
                .setContentTitle(getString(R.string.tool_eye_care))
                .setContentText(getString(R.string.eye_care_notification))
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }
}
