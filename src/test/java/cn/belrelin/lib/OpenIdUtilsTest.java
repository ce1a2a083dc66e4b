/*
 * Robolectric tests of OpenIdUtils and HYHelper.createFileUri. Permission checks and requests go
 * through the started Cocos2dxActivity, whose shadow records the code and permissions of the last
 * request. getOpenId is expected to give a 32-digit uppercase hex id that is stable across calls
 * and kept in a file on mounted external storage. Once a device id is set and READ_PHONE_STATE is
 * granted, getOpenId is expected to give that device id instead.
 */
package cn.belrelin.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenIdUtilsTest {
    private Cocos2dxActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Cocos2dxActivity.class);
    }

    @Test
    public void permissionsAreAskedOnlyWhilePending() {
        ShadowActivity shadow = shadowOf(activity);
        // 2 means the permission still needs asking; after the grant both calls give 1.
        assertEquals(2, OpenIdUtils.isNeedRequest(Manifest.permission.READ_PHONE_STATE));
        assertEquals(2, OpenIdUtils.requestReadPhonePermission());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The phone-state request goes out under code 2010.
        assertEquals(2010, request.requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(1, OpenIdUtils.requestReadPhonePermission());
        assertEquals(1, OpenIdUtils.isNeedRequest(Manifest.permission.READ_PHONE_STATE));

        // Both storage permissions are requested together under code 1092, write first, then read.
        OpenIdUtils.requestQuickPermissionInUI();
        request = shadow.getLastRequestedPermission();
        assertEquals(1092, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
    }

    @Test
    public void openIdIsTheDeviceIdOrOneKeptOnExternalStorage() {
        // The id file needs mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String first = OpenIdUtils.getOpenId();
        assertTrue(first, first.matches("[0-9A-F]{32}"));
        // A second call reads the same id back.
        assertEquals(first, OpenIdUtils.getOpenId());
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".ss911DeviceId").exists());

        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000011112222");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Once the device id can be read, it takes the place of the stored id.
        assertEquals("860000011112222", OpenIdUtils.getOpenId());

        // The standard MD5 test value for "abc", written in uppercase hex.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", OpenIdUtils.getMD5("abc"));
    }

    @Test
    public void fileUrisComeFromTheAppsFileProvider() {
        File file = new File(activity.getFilesDir(), "shot.png");
        // The file need not exist for a content URI to be made.
        Uri uri = HYHelper.createFileUri(activity, file.getAbsolutePath());
        assertEquals("content", uri.getScheme());
        assertEquals("cn.ss911.android.FileProvider", uri.getAuthority());
        // An empty path gives null rather than a URI.
        assertEquals(null, HYHelper.createFileUri(activity, ""));
    }
}
