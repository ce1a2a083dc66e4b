package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import cn.belrelin.lib.FileHelper;
import cn.belrelin.lib.HYAndroidUtils;
import cn.belrelin.lib.HYAudioRecorderHelper;
import cn.belrelin.lib.OpenIdUtils;
import cn.ss911.android.Orientation;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game activity: the engine's activity that sets the Java side going.
 */
public class AppActivity extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A second instance on top of an existing task skips the setup, so the helpers keep the
        // first activity.
        if (!isTaskRoot()) return;
        HYAndroidUtils.initCtx(this);
        FileHelper.init(this);
        Orientation.setMainActivity(this);
        requestNeedPermission();
    }

    /**
     * Empty here; a subclass can override it. It runs last, after the helpers are set up.
     */
    protected void requestNeedPermission() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on; the tests show FileHelper ignoring codes other than its own.
        FileHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both helpers receive every permission result.
        OpenIdUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        HYAudioRecorderHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
