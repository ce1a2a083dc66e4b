/*
 * Stand-in for the Cocos engine's Cocos2dxHelper: the running activity, its GL thread, the
 * accelerometer switch and the edit box result, which goes to the stand-in script side.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
    private static Activity sActivity;
    public static boolean isCanInitAccelerometer = false;
    private static boolean sAccelerometerEnabled = false;

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static void runOnGLThread(Runnable runnable) {
        ((Cocos2dxActivity) sActivity).runOnGLThread(runnable);
    }

    public static void initAccelerometer() {
        sAccelerometerEnabled = true;
    }

    public static boolean isAccelerometerEnabled() {
        return sAccelerometerEnabled;
    }

    public static void setEditTextDialogResult(String text, boolean isReturn, boolean isClose, String type) {
        ScriptSide.receive("setEditTextDialogResult", text, isReturn, isClose, type);
    }
}
