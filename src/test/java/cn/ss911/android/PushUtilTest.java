/*
 * Covers PushUtil: consent starting Umeng push once, notification clicks forwarded to the script
 * as pushCustom commands, brand filtering of push channels, notification permission states and the
 * accelerometer switch. Each test starts MainActivity and clears the recorded script calls, so
 * awaits see only calls made by that test. Work that PushUtil posts to the main thread is run by
 * idling the main looper before anything is checked.
 */
package cn.ss911.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import cn.belrelin.lib.HYAndroidUtils;

import com.umeng.analytics.game.UMGameAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import java.util.Collections;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.ScriptSide;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushUtilTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        HYAndroidUtils.getChannel();
        ScriptSide.clear();
    }

    private static long inits() {
        // Counts init entries in the shared Umeng report log; since that log spans tests, callers
        // compare before and after values.
        return UMGameAgent.reports().stream().filter("init"::equals).count();
    }

    private String clicked(UMessage msg) throws Exception {
        // Feeds msg to the push agent's click handler as a tap would and waits up to 2 s for an
        // evalString call. The recorded calls are then cleared so the next click is read alone,
        // and the call is checked to be a pushCustom command.
        PushAgent.getInstance(activity).onNotificationClick(msg);
        String call = ScriptSide.await("evalString", 2000);
        ScriptSide.clear();
        assertTrue(call, call.contains("\"cmd\":\"pushCustom\""));
        return call;
    }

    @Test
    public void agreeingOnceStartsPushAndClicksReachTheScript() throws Exception {
        long before = inits();
        // Both consent flags land in ss911_sp, and Umeng gets exactly one init.
        PushUtil.setAgreePrivate(1);
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences sp = activity.getSharedPreferences("ss911_sp", Context.MODE_PRIVATE);
        assertTrue(sp.getBoolean("isAgreePrivateReal", false) && sp.getBoolean("isAgreePrivate", false));
        assertEquals(before + 1, inits());
        assertFalse(PushUtil.getToken().isEmpty());
        // A repeated agreement must not start push again: the init count stays at one more than
        // before.
        PushUtil.setAgreePrivate(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, inits());

        UMessage msg = new UMessage();
        // The custom extra becomes the command's msg and is kept as the last push message.
        msg.extra = new HashMap<>(Collections.singletonMap("custom", "room-12"));
        assertTrue(clicked(msg).contains("\"msg\":\"room-12\""));
        assertEquals("room-12", PushUtil.getPushMsg());
        // With no extras at all the click still reaches the script, with msg set to "-".
        msg.extra = null;
        assertTrue(clicked(msg).contains("\"msg\":\"-\""));
    }

    @Test
    public void pushChannelsMatchTheDevice() {
        // An empty channel is allowed, as is the device's own brand in upper case with surrounding
        // spaces; OPPO and an unknown name are refused on this device.
        assertTrue(PushUtil.canUsePushChannel(""));
        assertTrue(PushUtil.canUsePushChannel(" " + Build.BRAND.toUpperCase() + " "));
        assertFalse(PushUtil.canUsePushChannel("OPPO"));
        assertFalse(PushUtil.canUsePushChannel("no-such-brand"));
    }

    @Test
    public void notificationPermissionStatusAndRequests() {
        // Before any request the status is denied-but-requestable, and
        // shouldRequestNotificationPermission stays false until isAgreePrivateReal is stored.
        assertEquals(PushUtil.NOTIFICATION_PERMISSION_STATUS_DENIED_CAN_REQUEST, PushUtil.getNotificationPermissionStatus());
        assertFalse(PushUtil.shouldRequestNotificationPermission(""));
        activity.getSharedPreferences("ss911_sp", Context.MODE_PRIVATE).edit().putBoolean("isAgreePrivateReal", true).commit();
        PushUtil.requestNotificationPermissionOnce("");
        assertEquals(2022, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A denied result moves the status to denied permanently.
        PushUtil.onNotificationPermissionResult(new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(PushUtil.NOTIFICATION_PERMISSION_STATUS_DENIED_PERMANENTLY, PushUtil.getNotificationPermissionStatus());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Granting reaches GRANTED, but switching notifications off in NotificationManager then
        // yields DISABLED_IN_SETTINGS, so the status reads both the permission and the manager's
        // switch.
        assertEquals(PushUtil.NOTIFICATION_PERMISSION_STATUS_GRANTED, PushUtil.getNotificationPermissionStatus());
        assertTrue(PushUtil.isNotificationEnabled());
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertEquals(PushUtil.NOTIFICATION_PERMISSION_STATUS_DISABLED_IN_SETTINGS, PushUtil.getNotificationPermissionStatus());

        // The settings screen is started through the application, so the check reads the
        // application's started activities.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        assertTrue(PushUtil.openNotificationSettings());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                shadowOf(activity.getApplication()).getNextStartedActivity().getAction());

        // Reset first, so the check shows that forceInitAccelerometer sets the flag and leaves the
        // accelerometer enabled.
        Cocos2dxHelper.isCanInitAccelerometer = false;
        PushUtil.forceInitAccelerometer();
        assertTrue(Cocos2dxHelper.isCanInitAccelerometer);
        assertTrue(Cocos2dxHelper.isAccelerometerEnabled());
    }
}
