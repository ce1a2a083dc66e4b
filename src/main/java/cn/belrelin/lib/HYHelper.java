/*
 * Static Android helpers for runtime permissions, for sharing files through FileProvider, and for
 * posting Runnables to a worker pool, the GL thread or the UI thread. Permission handling is split
 * by request code: requestPermissions only starts the request. The result comes back through the
 * activity's onRequestPermissionsResult, where the arrays are passed to isPermissionsGranted. The
 * thread helpers drop the task silently when no suitable activity is available.
 */
package cn.belrelin.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class HYHelper {
    /**
     * Cached pool shared by every runOnThread call: threads are created as needed and idle ones
     * reused.
     */
    private static ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * 检查权限是否已经授权
     * @param permissions 需要请求授权的权限数组
     */
    public static boolean checkPermission(Activity activity, String[] permissions) {
        // Before Android 6.0 permissions are granted at install, so this returns true; an empty
        // permissions array also returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String p : permissions) {
                if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 请求权限
     * @param requestCode 请求码，请求返回后需要该code判断是哪个请求
     * @param permissions 需要请求授权的权限数组
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     * which is either {@link PackageManager#PERMISSION_GRANTED}
     * or {@link PackageManager#PERMISSION_DENIED}. Never null.
     */
    public static boolean isPermissionsGranted(String[] permissions, int[] grantResults) {
        // An empty result, as from a cancelled request, counts as denied; otherwise every grant
        // result must be granted, and the permission names are not compared.
        if (grantResults.length == 0 || permissions.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 根据文件路径创建一个文件URI
     * @param path 文件路径
     */
    public static Uri createFileUri(Activity activity, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        // The authority is the package name plus ".FileProvider" and must match the provider
        // declared for the app; getUriForFile throws IllegalArgumentException for a file outside
        // its configured paths.
        return FileProvider.getUriForFile(
            activity, activity.getPackageName() + ".FileProvider", file);
    }

    /**
     * 授予指定intent对应的应用该URI的访问权限
     * @param context 上下文
     * @param intent  指定需要响应该URI的Intent
     * @param uri     文件URI
     */
    public static void grantUriPermission(Context context, Intent intent, Uri uri) {
        List<ResolveInfo> resInfoList = context.getPackageManager().
            queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Grants read and write on the URI to the package of every activity that can handle the
        // intent.
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /**
     * 在工作线程上执行Runnable
     */
    public static void runOnThread(Runnable task) {
        // The Future from submit is discarded, so an exception thrown by the task is held in it
        // and never reported.
        executorService.submit(task);
    }

    /**
     * 在OpenGL线程上执行Runnable
     */
    public static void runOnGLThread(Runnable task) {
        Activity activity = Cocos2dxHelper.getActivity();
        // The task is dropped when there is no activity or the activity is not a Cocos2dxActivity.
        if (activity instanceof Cocos2dxActivity) {
            ((Cocos2dxActivity)activity).runOnGLThread(task);
        }
    }

    /**
     * 在Ui线程上执行Runnable
     */
    public static void runOnUiThread(Runnable task) {
        Activity activity = Cocos2dxHelper.getActivity();
        // The task is dropped when no activity is set.
        if (activity != null) {
            activity.runOnUiThread(task);
        }
    }
}
