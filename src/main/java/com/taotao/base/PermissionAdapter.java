/*
 * Requests groups of Android runtime permissions for one activity and reports the outcome through
 * a single PermissionVerifyCallBack. Each request method stores the callback and checks every
 * permission in its group. If all are already held it calls onPermissionGet at once; otherwise it
 * asks the system with a group-specific request code. The owning activity must forward
 * onRequestPermissionsResult here, as BaseActivity does, and the result then triggers
 * onPermissionGet or onPermissionLost and clears the callback. Only one callback is stored, so a
 * request started before an earlier one returns replaces the earlier callback.
 */
package com.taotao.base;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionAdapter {

    /**
     * Used both to check permissions and as the activity that shows the system prompt.
     */
    private Activity context;
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult; all
     * eight are handled the same way there.
     */
    private final int REQ_PERMISSION_SMS = 1;
    private final int REQ_PERMISSION_PHONE = 2;
    private final int REQ_PERMISSION_LOCATION = 3;
    private final int REQ_PERMISSION_CONTACTS = 4;
    private final int REQ_PERMISSION_CAMERA = 5;
    private final int REQ_PERMISSION_MICROPHONE = 6;
    private final int REQ_PERMISSION_STORAGE = 7;
    private final int REQ_PERMISSION_CALENDAR = 8;
    /**
     * The callback of the latest request; cleared after a system result is handled, but left in
     * place after an immediate onPermissionGet.
     */
    private PermissionVerifyCallBack permissionCallback;

    public PermissionAdapter(Activity context) {
        this.context = context;
    }

    /**
     * Returns true only when there is at least one result and every result is PERMISSION_GRANTED.
     * The system delivers an empty array when a request is cancelled, and that counts as denied;
     * for example {GRANTED, DENIED} also gives false.
     */
    public boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) return false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestCalendarPermission(PermissionVerifyCallBack callBack) {
        this.permissionCallback = callBack;
        // Both calendar permissions are requested together if either one is missing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
               != PackageManager.PERMISSION_GRANTED
               || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)
               != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context,
                   new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                   REQ_PERMISSION_CALENDAR);
        } else {
            // When everything is already held the callback fires synchronously, before this method
            // returns.
            if (permissionCallback != null) {
                permissionCallback.onPermissionGet();
            }
        }
    }

    public void requestCameraAndMicrophonePermission(PermissionVerifyCallBack callBack) {
        this.permissionCallback = callBack;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
               != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            // Shares the microphone request code with requestMicrophonePermission, which makes no
            // difference to the outcome because every code takes the same path.
            ActivityCompat.requestPermissions(context,
                   new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                   REQ_PERMISSION_MICROPHONE);
        } else {
            if (permissionCallback != null) {
                permissionCallback.onPermissionGet();
            }
        }
    }

    public void requestMicrophonePermission(PermissionVerifyCallBack callBack) {
        this.permissionCallback = callBack;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
               != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context,
                   new String[]{Manifest.permission.RECORD_AUDIO},
                   REQ_PERMISSION_MICROPHONE);
        } else {
            if (permissionCallback != null) {
                permissionCallback.onPermissionGet();
            }
        }
    }

    public void requestCameraPermission(PermissionVerifyCallBack callBack) {
        this.permissionCallback = callBack;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
               != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context,
                   new String[]{Manifest.permission.CAMERA},
                   REQ_PERMISSION_CAMERA);
        } else {
            if (permissionCallback != null) {
                permissionCallback.onPermissionGet();
            }
        }
    }

    public void requestContactsPermission(PermissionVerifyCallBack callBack) {
        this.permissionCallback = callBack;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
               != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context,
                   new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                   REQ_PERMISSION_CONTACTS);
        } else {
            if (permissionCallback != null) {
                permissionCallback.onPermissionGet();
            }
        }
    }

    public void requestLocationPermission(PermissionVerifyCallBack callBack) {
        this.permissionCallback = callBack;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
               != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context,
                   new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                   REQ_PERMISSION_LOCATION);
        } else {
            if (permissionCallback != null) {
                permissionCallback.onPermissionGet();
            }
        }
    }

    public void requestPhonePermission(PermissionVerifyCallBack callBack) {
        this.permissionCallback = callBack;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
               != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context,
                   new String[]{Manifest.permission.READ_PHONE_STATE},
                   REQ_PERMISSION_PHONE);
        } else {
            if (permissionCallback != null) {
                permissionCallback.onPermissionGet();
            }
        }
    }

    public void requestStoragePermission(PermissionVerifyCallBack callBack) {
        this.permissionCallback = callBack;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
               != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context,
                   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                   REQ_PERMISSION_STORAGE);
        } else {
            if (permissionCallback != null) {
                permissionCallback.onPermissionGet();
            }
        }
    }

    public void requestSmsPermission(PermissionVerifyCallBack callBack) {
        this.permissionCallback = callBack;
        // All three SMS permissions are requested if any one is missing, and the callback gets
        // onPermissionGet only if all three are then granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS)
               != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context,
                   new String[]{Manifest.permission.SEND_SMS,
                           Manifest.permission.READ_SMS,
                           Manifest.permission.RECEIVE_SMS},
                   REQ_PERMISSION_SMS);
        } else {
            if (permissionCallback != null) {
                permissionCallback.onPermissionGet();
            }
        }
    }

    /**
     * All eight known codes share one path, where verifyPermissions chooses between
     * onPermissionGet and onPermissionLost. A partial grant, such as camera allowed and microphone
     * denied, therefore reports lost.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSION_SMS:
            case REQ_PERMISSION_PHONE:
            case REQ_PERMISSION_LOCATION:
            case REQ_PERMISSION_CONTACTS:
            case REQ_PERMISSION_CAMERA:
            case REQ_PERMISSION_MICROPHONE:
            case REQ_PERMISSION_STORAGE:
            case REQ_PERMISSION_CALENDAR:
                // A null callback means nothing is pending, so the result is dropped.
                if (permissionCallback != null) {
                    if (verifyPermissions(grantResults)) {
                        permissionCallback.onPermissionGet();
                    } else {
                        permissionCallback.onPermissionLost();
                    }
                    // Clearing it means a repeated or stray result cannot call the same callback a
                    // second time.
                    permissionCallback = null;
                }
                break;
            // Codes from other requests in the activity are ignored.
            default:
                break;
        }
    }

    /**
     * Each handled system result calls exactly one of these methods; a request whose permissions
     * are already held gets only onPermissionGet.
     */
    public interface PermissionVerifyCallBack {
        void onPermissionGet();
        void onPermissionLost();
    }
}
