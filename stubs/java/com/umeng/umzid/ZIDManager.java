/*
 * Stand-in for Umeng's ZID module (com.umeng.umzid, the umeng-asms library) as the served common SDK
 * calls it: UMConfigure.init needs it to start. It makes an id for this app on this device once and
 * keeps it in the app's preferences.
 */
package com.umeng.umzid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class ZIDManager {
    private static final String VERSION = "1.2.0";
    private static ZIDManager sInstance;

    public static synchronized ZIDManager getInstance() {
        if (sInstance == null) {
            sInstance = new ZIDManager();
        }
        return sInstance;
    }

    /** Makes this device's id for the app (the SDK passes no callback). */
    public void init(Context context, String appkey, IZIDCompletionCallback callback) {
        getZID(context);
    }

    public synchronized String getZID(Context context) {
        SharedPreferences sp = context.getSharedPreferences("umzid", Context.MODE_PRIVATE);
        String zid = sp.getString("zid", null);
        if (zid == null) {
            zid = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("zid", zid).apply();
        }
        return zid;
    }

    public String getSDKVersion() {
        return VERSION;
    }
}
