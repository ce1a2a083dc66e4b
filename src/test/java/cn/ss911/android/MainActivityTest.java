/*
 * Runs MainActivity under Robolectric with native graphics and checks what it does at start and on
 * results. It covers orientation chosen by smallest width, closing a second game activity that is
 * not the task root, and starting stats, push and speech after real consent. It also covers
 * scaling picked pictures and reporting record-permission results. Results reach the script as
 * evalString calls whose JSON carries cmd and msg fields.
 */
package cn.ss911.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import cn.belrelin.lib.HYAndroidUtils;
import cn.belrelin.lib.rtc.AgoraRTCHelper;
import cn.ss911.android.pictureselector.PictureSelectUtil;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.android.agoo.honor.HonorRegister;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.ScriptSide;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private static MainActivity start(boolean realConsent, Intent intent) {
        // The consent flags are written before the activity is built, so its startup reads them;
        // isAgreePrivate is always true and only the real consent varies.
        RuntimeEnvironment.getApplication().getSharedPreferences("ss911_sp", Context.MODE_PRIVATE).edit()
                .putBoolean("isAgreePrivate", true).putBoolean("isAgreePrivateReal", realConsent).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling the main looper runs work posted during startup; the script record is then
        // cleared, so tests see only calls they cause.
        shadowOf(Looper.getMainLooper()).idle();
        HYAndroidUtils.getChannel();
        ScriptSide.clear();
        return activity;
    }

    private static String toScript(String cmd) throws Exception {
        // Waits for the next evalString, checks its cmd, and clears the record so the next await
        // cannot match the same call.
        String call = ScriptSide.await("evalString", 2000);
        assertTrue(call, call.contains("\"cmd\":\"" + cmd + "\""));
        ScriptSide.clear();
        return call;
    }

    @Test
    public void orientationFollowsTheSmallestWidth() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, start(false, null).getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("sw600dp");
        // The default configuration gives portrait, and a smallest width of 600dp gives sensor
        // landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, start(false, null).getRequestedOrientation());
    }

    @Test
    public void aSecondGameActivityOnTheTaskCloses() {
        MainActivity first = start(true, null);
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class);
        // An activity that is not the task root finishes during create; the first stays registered
        // in Cocos2dxHelper and mSelf, and the second asks for no permission.
        shadowOf(second.get()).setIsTaskRoot(false);
        assertTrue(second.create().get().isFinishing());
        assertSame(first, Cocos2dxHelper.getActivity());
        assertSame(first, MainActivity.mSelf);
        assertNull(shadowOf(second.get()).getLastRequestedPermission());
    }

    @Test
    public void realConsentStartsStatsPushAndSpeech() {
        // Counting reports first means only an "init" sent by this start is found.
        int inits = UMGameAgent.reports().size();
        MainActivity activity = start(true, new Intent().putExtra("custom", "gift-7"));
        assertTrue(UMGameAgent.reports().subList(inits, UMGameAgent.reports().size()).contains("init"));
        assertTrue(UMConfigure.getInitStatus());
        assertFalse(PushUtil.getToken().isEmpty());
        assertSame(activity.getApplication(), HonorRegister.registered());
        // The push message from the "custom" extra is handed out once; after that it is empty.
        assertEquals("gift-7", PushUtil.getPushMsg());
        assertEquals("", PushUtil.getPushMsg());

        int rtc = AgoraRTCHelper.createInstance();
        assertEquals(-2, AgoraRTCHelper.startSpeech(rtc, "appkey", "", 4));
        AgoraRTCHelper.destroyInstance(rtc);

        // only what is still pending is asked for
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Request 1092 lists only permissions not yet granted; after phone state is granted, a new
        // request asks for notifications alone.
        assertEquals(1092, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS},
                asked.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.requestNeedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void pickedPicturesReachTheScriptScaledDown() throws Exception {
        MainActivity activity = start(false, null);
        File big = new File(activity.getFilesDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(big)) {
            Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<LocalMedia> picked = new ArrayList<>();
        for (String name : new String[] {big.getAbsolutePath(), "/sdcard/missing.jpg"}) {
            LocalMedia media = new LocalMedia();
            media.setPath(name);
            picked.add(media);
        }
        // With a 200 by 200 limit, the 800 by 400 picture is scaled to 200 by 100, keeping its
        // ratio; the missing file's path is passed on unchanged, and the limits are reset to 0
        // after use.
        PictureSelectUtil.maxWidth = 200;
        PictureSelectUtil.maxHeight = 200;
        activity.onActivityResult(PictureConfig.CHOOSE_REQUEST, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(PictureConfig.EXTRA_RESULT_SELECTION, picked));
        // The msg field holds the comma-joined paths, with JSON's "\/" turned back into "/".
        String paths = toScript("pictureSelectRT").replaceAll(".*\"msg\":\"([^\"]*)\".*", "$1").replace("\\/", "/");
        String[] sent = paths.split(",");
        assertEquals("/sdcard/missing.jpg", sent[1]);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(sent[0])) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        assertEquals(200, bounds.outWidth);
        assertEquals(100, bounds.outHeight);
        assertEquals(0, PictureSelectUtil.maxWidth);
        assertEquals(0, PictureSelectUtil.maxHeight);
    }

    @Test
    public void recordPermissionResultsReachTheScript() throws Exception {
        MainActivity activity = start(false, null);
        String mic = Manifest.permission.RECORD_AUDIO;
        String cam = Manifest.permission.CAMERA;
        activity.onRequestPermissionsResult(2010, new String[] {mic}, new int[] {PackageManager.PERMISSION_GRANTED});
        // msg is "1" only when RECORD_AUDIO has a granted result, under either 2010 or 2019. Empty
        // arrays give "0", and so does the last case, where the granted result pairs with the
        // camera and the microphone has no result.
        assertTrue(toScript("RecordPermission").contains("\"msg\":\"1\""));
        activity.onRequestPermissionsResult(2010, new String[0], new int[0]);
        assertTrue(toScript("RecordPermission").contains("\"msg\":\"0\""));
        activity.onRequestPermissionsResult(2019, new String[] {cam, mic}, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(toScript("RecordPermission").contains("\"msg\":\"1\""));
        activity.onRequestPermissionsResult(2019, new String[] {cam, mic}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(toScript("RecordPermission").contains("\"msg\":\"0\""));
    }
}
