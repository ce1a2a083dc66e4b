/*
 * Holds the main Activity for static calls, and setMainActivity must run first. Tag 1 requests
 * landscape, 2 requests portrait, and other values are ignored.
 */
package cn.ss911.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class Orientation {
	private static Activity MainAct = null;
	public static void setMainActivity(Activity act){
		MainAct = act;
	}
	public static void setScreenOrientationByTag(int OrientType){
		if (OrientType == 1) {
			MainAct.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (OrientType == 2) {
			MainAct.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
