/*
 * Keeps a foreground service with an ongoing notification running while voice is in use, so
 * microphone capture and playback go on in the background. The reference count, running flag,
 * enabled switch and application context change only inside the synchronized static methods, which
 * call doStart and doStop. doStart asks the system to start the service. The system then calls
 * onStartCommand, which builds the notification and promotes the service to the foreground.
 * sRunning only records that a start request went out without an exception.
 */
package cn.belrelin.lib.rtc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * 前台服务，用来在应用切后台时维持语音（麦克风 + 扬声器）不中断。
 *
 * 开关（{@link #sEnabled}）由 JS 侧通过 {@link #setEnabled(boolean)} 设定，默认开启；
 * 关闭时语音开启也不启动保活服务。
 *
 * 引用计数：每次 {@link #start(Context)} 加一，{@link #stop(Context)} 减一，
 * 减到 0 时才停掉服务。
 */
public class RtcKeepAliveService extends Service {

    private static final String TAG = "RtcKeepAliveService";

    private static final String CHANNEL_ID = "rtc_keepalive";
    /**
     * A fixed id, so each onStartCommand replaces the same notification rather than adding
     * another.
     */
    private static final int NOTIFICATION_ID = 0x5a11;

    private static int sRefCount = 0;
    private static boolean sRunning = false;
    /** JS 侧后台保活开关，默认 true */
    private static volatile boolean sEnabled = true;
    /**
     * The application context is kept rather than the caller's context, so no activity is held. It
     * is null until start has run, and setEnabled checks that before starting.
     */
    private static Context sAppContext;

    /**
     * 设置 JS 侧后台保活开关。
     */
    public static synchronized void setEnabled(boolean enabled) {
        if (sEnabled == enabled) return;
        sEnabled = enabled;
        Log.i(TAG, "setEnabled: " + enabled + " refCount=" + sRefCount + " running=" + sRunning);
        if (!enabled && sRunning) {
            doStop();
        } else if (enabled && !sRunning && sRefCount > 0 && sAppContext != null) {
            doStart();
        }
    }

    /**
     * 语音开启时调用。
     * 仅在 {@link #sEnabled} 为 true 时真正启前台服务。
     */
    public static synchronized void start(Context context) {
        if (context == null) return;
        sAppContext = context.getApplicationContext();
        // Counted even when the switch is off, so a later setEnabled(true) knows voice is still in
        // use.
        sRefCount++;
        if (sRunning) {
            Log.i(TAG, "start: already running, refCount=" + sRefCount);
            return;
        }
        if (!sEnabled) {
            Log.i(TAG, "start: keep-alive disabled by JS switch, refCount=" + sRefCount);
            return;
        }
        doStart();
    }

    public static synchronized void stop(Context context) {
        if (context == null) return;
        // Floored at zero, so unmatched stop calls are absorbed. Example: start, start, stop
        // leaves the count at 1 and the service running; the next stop reaches 0 and stops it.
        if (sRefCount > 0) sRefCount--;
        if (sRefCount > 0 || !sRunning) {
            Log.i(TAG, "stop: skip, refCount=" + sRefCount + " running=" + sRunning);
            return;
        }
        doStop();
    }

    private static void doStart() {
        try {
            Intent intent = new Intent(sAppContext, RtcKeepAliveService.class);
            // From Android O, the service must be started this way and must then call
            // startForeground soon after, which onStartCommand does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sAppContext.startForegroundService(intent);
            } else {
                sAppContext.startService(intent);
            }
            sRunning = true;
            Log.i(TAG, "doStart: foreground service started, refCount=" + sRefCount);
        } catch (Exception e) {
            Log.e(TAG, "doStart failed", e);
        }
    }

    private static void doStop() {
        try {
            Intent intent = new Intent(sAppContext, RtcKeepAliveService.class);
            sAppContext.stopService(intent);
        } catch (Exception e) {
            Log.e(TAG, "doStop failed", e);
        }
        // Cleared even if stopService threw, so a later start sends a new start request.
        sRunning = false;
        Log.i(TAG, "doStop: foreground service stopped");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = buildNotification();
        startForegroundWithType(notification);
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // not used here, so a null intent on restart does no harm.
        return START_STICKY;
    }

    private void startForegroundWithType(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 声明麦克风和媒体播放两种前台服务类型
            startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                            | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private Notification buildNotification() {
        NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists makes no duplicate, so this is safe to repeat
        // on every start. Sound and vibration are off to keep the notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "语音后台保活", NotificationManager.IMPORTANCE_LOW);
            ch.setSound(null, null);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pi = null;
        if (launchIntent != null) {
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_IMMUTABLE only exists from API 23, hence the version check.
                piFlags |= PendingIntent.FLAG_IMMUTABLE;
            }
            pi = PendingIntent.getActivity(this, 0, launchIntent, piFlags);
        }

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);

        b.setSmallIcon(getApplicationInfo().icon)
         .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
         .setContentText("K歌进行中，切后台不会中断")
         .setOngoing(true)
         .setCategory(Notification.CATEGORY_SERVICE);
        // Without a launch intent, tapping the notification does nothing.
        if (pi != null) b.setContentIntent(pi);
        return b.build();
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Removes the notification along with the foreground state. The boolean form is the
            // equivalent before N.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        super.onDestroy();
    }
}
