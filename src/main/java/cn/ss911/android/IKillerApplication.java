/*
 * Sets Logger's tag and a 1000 KB per-file size limit when the application starts.
 */
package cn.ss911.android;

import android.app.Application;

public class IKillerApplication extends Application {
	private Thread.UncaughtExceptionHandler defaultHandler;
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.init("iKiller", 1000);
	}
	
}
