/*
 * Parses JSON event strings and forwards sign-in, registration, role and payment events to
 * UMengStat, logging and swallowing every failure.
 */
package cn.ss911.android;

import android.util.Log;

import org.json.JSONObject;

public class QuickAdUtils {
    public static void active(String data) {
		try {
			Log.d("quicks","active");
			JSONObject jsonObject = new JSONObject(data);
			String userID = jsonObject.getString("userID");
			// The results are discarded, but a missing key still throws JSONException and drops
			// the whole event.
			jsonObject.getString("userName");
			jsonObject.getString("roleID");

			boolean isSelfReg = true;
			// Only an explicit isInit of 0 marks the sign-in as not self-registered. An absent key
			// or any other value keeps true.
			if(jsonObject.has("isInit") && jsonObject.getInt("isInit")==0)isSelfReg = false;
			UMengStat.onProfileSignIn(userID,isSelfReg);
			UMengStat.login(userID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public static void account(String data) {
		try {
			Log.d("quicks","account");
			JSONObject jsonObject = new JSONObject(data);
			String userID = jsonObject.getString("userID");
			jsonObject.getString("userName");

			UMengStat.register(userID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public static void role(String data) {
		try {
			UMengStat.role(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public static void pay(String data) {
		try {
			UMengStat.pay(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public static void exit() {
	}
	
}
