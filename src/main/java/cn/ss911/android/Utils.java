/*
 * Static helpers for the game activity: copying text to the clipboard, delivering command messages
 * to a Lua callback as JSON, setting and deleting push tags, and opening a URL in an external
 * viewer. The clipboard and Lua paths both go through MainActivity.mSelf, so that activity must
 * exist before they are called. Clipboard writes are posted to the UI thread and Lua messages to
 * the GL thread.
 */
package cn.ss911.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.tencent.android.tpush.XGPushManager;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public static IWXAPI weixinApi;    
    
    public static String TAG = "ss911";	
    
	public static void copyToPasteboard(final String content) {		
		final Activity ctx = MainActivity.mSelf;		
		ctx.runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void run() {
				// API 11 and later use the ClipData clipboard; older devices fall back to the
				// text-only android.text.ClipboardManager.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager cmb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("label", content);
					cmb.setPrimaryClip(clip);
				} else {					
					android.text.ClipboardManager cmb = (android.text.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setText(content);
				}			
			}		
			});
		
	}
	
	/**
	 * Fallback Lua function id. A value of 0 means none is registered, and sendToLua then drops
	 * any message that has no callback of its own.
	 */
	public static int luaHandler = 0;
	
	public static void setLuaHandler(int luaFun) {
		luaHandler = luaFun;
	}
	
	public static void sendToLua(int luaFun, String cmd, String value) {
		sendToLua(luaFun, cmd, value, null);
	}
	
	public static void sendToLua(int luaFun, String cmd, String value, String value2) {
		Map<String,String> dict = new HashMap<String,String>();
		dict.put("cmd", cmd);
		dict.put("obj", value);
		// "obj2" is added only when value2 is non-null; "obj" is always put, even when value is null.
		if (null != value2) {
			dict.put("obj2", value2);
		}
		sendToLua(luaFun, dict);
	}

	public static void sendToLua(int luaFun, Map<String,String> dict) {
		// fall back to the registered handler when no callback is given
		if (luaFun <= 0) {
			// Example: luaFun 0 with luaHandler 5 sends to function 5, while luaFun 0 with
			// luaHandler 0 returns without sending anything.
			if (luaHandler > 0) {
				luaFun = luaHandler;
			} else {
				return;
			}
		}	
		
		final JSONObject jObj = new JSONObject();
    	try {
			// A JSONException in the middle of the loop is only logged, and the keys put before it
			// are still sent.
			for(String k : dict.keySet()) {
				jObj.put(k, dict.get(k)); 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	    // luaFun is reassigned above, so the Runnable needs a final copy to capture.
	    final int luaFun2 = luaFun;
		MainActivity.mSelf.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFun2, jObj.toString());
			}			
		});

	}		
	
	public static void setXGPushTag(String tag) {
		XGPushManager.setTag(MainActivity.mSelf, tag);
	}
	
	public static void delXGPushTag(String tag) {
		XGPushManager.deleteTag(MainActivity.mSelf, tag);
	}
	
	public static void openBrowser(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		MainActivity.mSelf.startActivity(browserIntent);
	}
}
