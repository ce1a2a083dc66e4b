/*
 * Application entry point that installs MultiDex and runs the pre-consent setup on every start.
 * The rest runs only when the stored isAgreePrivate flag is true. PrivateShow calls realdInitApp
 * through the static ctx when the user agrees.
 */
package cn.ss911.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

public class MainApplication extends MultiDexApplication {
    static MainApplication ctx;
    @Override
    public void onCreate() {
        super.onCreate();
        // ctx is set before any consent check so that PrivateShow can reach this instance later.
        ctx = this;

        HookUtils.hookMacAddress("ss_Application",getApplicationContext());
        // Push pre-init (no consent needed); realInit2 needs the application it keeps.
        PushUtilHonor.applInit(this);
        SharedPreferences sp = getSharedPreferences("ss911_sp", Context.MODE_PRIVATE);
        boolean isAgreePrivate = sp.getBoolean("isAgreePrivate",false);

        if(!isAgreePrivate){
            return;
        }

        HookUtils.isCanGetMac = true;
        realdInitApp();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
    protected void realdInitApp(){
        Log.d("ss911","realdInitApp0");

        HookUtils.isCanGetMac = true;

    }
}
