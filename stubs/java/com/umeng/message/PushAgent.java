/*
 * Stand-in for Umeng push as this code calls it (com.umeng.message; the served push 6.0.1 lacks this
 * API): a push service. Registration answers with a device token made for this app on this device;
 * the notification state and settings come from the system.
 */
package com.umeng.message;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.entity.UMessage;

import java.security.MessageDigest;

public class PushAgent {
    private static PushAgent sInstance;
    private Context mContext;
    private boolean mSmartEnable;
    private UmengNotificationClickHandler mClickHandler = new UmengNotificationClickHandler();

    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushAgent();
        }
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    public void setSmartEnable(boolean enable) {
        mSmartEnable = enable;
    }

    /** Answers on the main thread with this app's token on this device. */
    public void register(final UPushRegisterCallback callback) {
        final String token;
        try {
            String device = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            // No server is asked for the token. It is the first 22 bytes of a SHA-256 of package
            // and device id, so 44 hex characters, the same each time for one app on one device.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((mContext.getPackageName() + "/" + device).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 22; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            token = hex.toString();
        } catch (Exception e) {
            callback.onFailure("-1", e.toString());
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(token));
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        mClickHandler = handler;
    }

    /** A click on a notification of this app: its message goes to the click handler. */
    public void onNotificationClick(UMessage msg) {
        if (msg.activity != null) {
            mClickHandler.openActivity(mContext, msg);
        } else if (msg.url != null) {
            mClickHandler.openUrl(mContext, msg);
        } else {
            mClickHandler.launchApp(mContext, msg);
        }
    }

    public void onAppStart() {
    }

    public boolean isNotificationEnabled() {
        return ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
    }

    public boolean openNotificationSettings() {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, mContext.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        return true;
    }
}
