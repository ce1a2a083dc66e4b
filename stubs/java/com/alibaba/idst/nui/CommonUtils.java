/*
 * Stand-in for Alibaba NUI speech's CommonUtils: the SDK copies its model files from assets into a
 * workspace folder; the stand-in has no model files, so it makes the workspace folder only.
 */
package com.alibaba.idst.nui;

import android.content.Context;

import java.io.File;

public class CommonUtils {
    public static boolean copyAssetsData(Context context) {
        File workspace = new File(getModelPath(context));
        return workspace.isDirectory() || workspace.mkdirs();
    }

    public static String getModelPath(Context context) {
        return new File(context.getFilesDir(), "asr_my").getAbsolutePath();
    }
}
