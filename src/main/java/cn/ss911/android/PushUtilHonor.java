/*
 * Initializes push like PushUtil, but registers the Honor channel once a device token arrives.
 */
package cn.ss911.android;

import android.app.Application;

import org.android.agoo.honor.HonorRegister;

public class PushUtilHonor extends PushUtil{
	public static boolean applInit(Application app){
		return applInit2(app,new PushRegisterCall() {
			@Override
			public void call(String token) {
				HonorRegister.register(app);
			}
		});
	}
}
