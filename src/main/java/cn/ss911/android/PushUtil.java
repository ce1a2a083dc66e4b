/*
 * Sets up Umeng push and analytics behind a privacy-consent gate and gives the game layer query
 * and permission helpers. applInit only pre-initializes at application start. Once setAgreePrivate
 * stores consent in the "ss911_sp" preferences, realInit posts realInit2 to the UI thread, which
 * fully initializes Umeng, registers for push on API 23+ and installs a notification click
 * handler. The static fields deviceToken and custom hold the latest registration token and pending
 * notification payload, which getToken and getPushMsg read. The notification-permission helpers
 * combine the runtime permission, a stored denial flag and canUsePushChannel to decide whether to
 * prompt on Android 13+.
 */
package cn.ss911.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.belrelin.lib.HYAndroidUtils;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.utils.UMUtils;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.entity.UMessage;

import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxHelper;

public class PushUtil {
		
    protected static String TAG = "ss911";
	protected static String KEY_CUSTOM ="pushCustom";//通过custom获取推送内容
    /**
     * Set to true only in realInit2 after consent. onCreate and the OPPO branch of
     * canUsePushChannel do nothing useful while it is false.
     */
    protected static boolean isInit = false;
    private static Application appCtx;

	private static String channel="ss911";

    protected static String APPKEY = "YOUR_UMENG_APPKEY";
	protected static String APPSECRET = "YOUR_UMENG_APPSECRET";//友盟分配

	/**
	 * Stays empty until push registration succeeds. A failed registration leaves the previous
	 * value in place.
	 */
	private static String deviceToken = "";
	/**
	 * Pending custom payload from an opened notification. getPushMsg consumes it.
	 */
	private static String custom = "";

	protected static PushRegisterCall pushCall = null;
	/**
	 * While this is null, canUsePushChannel reports the OPPO channel as unusable.
	 */
	protected static PushChannelSupport oppoPushSupport = null;
	protected interface PushChannelSupport {
		boolean isSupported(Context context);
	}

	/**
	 * Stores the callback that realInit2 later invokes with the device token, then runs applInit.
	 * It returns true whatever applInit returns.
	 */
	public static boolean applInit2(Application app,PushRegisterCall call){
		pushCall = call;
		applInit(app);
		return true;
	}

    /**
     * Only pre-initializes Umeng, without a full init before consent. Smart mode is switched off
     * here and switched back on in realInit2 just before registration. Always returns false.
     */
    public static boolean applInit(Application app){
		appCtx = app;
		
		HYAndroidUtils.readChannel(appCtx);
		if (HYAndroidUtils.getTuiguangId()>0){
			Log.d("ss911", "isTuiguang");
			UMengStat.isTuiguang  = true;
		}
		
		UMConfigure.setLogEnabled(false);
		UMConfigure.preInit(appCtx, APPKEY, channel);
		PushAgent pushAgent = PushAgent.getInstance(appCtx);
		pushAgent.setSmartEnable(false);
		return false;
    }
	/**
	 * Requires MainActivity.mSelf to exist, because realInit2 must run on its UI thread.
	 */
	public static void realInit(){
    	MainActivity.mSelf.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				realInit2();
			}
		});
	}
	
	public static void forceInitAccelerometer(){
		// Setting the flag before initAccelerometer means a repeated call does not initialize it
		// twice.
		if(!Cocos2dxHelper.isCanInitAccelerometer){
			Cocos2dxHelper.isCanInitAccelerometer = true;
			Cocos2dxHelper.initAccelerometer();
		}
	}
	/**
	 * Only agree == 1 acts, and only the first time. Once isAgreePrivateReal is stored, later
	 * calls neither write again nor re-run realInit. The flag is written before realInit because
	 * realInit2 reads it back and returns early without it.
	 */
	public static void setAgreePrivate(int agree){
		if(agree==1){
			SharedPreferences sp = appCtx.getSharedPreferences("ss911_sp", Context.MODE_PRIVATE);
			boolean isAgreePrivateReal = sp.getBoolean("isAgreePrivateReal", false);
			if(!isAgreePrivateReal){
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("isAgreePrivateReal", true);
				editor.putBoolean("isAgreePrivate", true);
				editor.commit();
				realInit();
			}
		}
	}
    public static void realInit2(){
    	// Secondary processes skip the whole setup. Without stored consent the method returns
    	// before any Umeng init.
    	if(isMainProcess(appCtx)){
        	SharedPreferences sp = appCtx.getSharedPreferences("ss911_sp", Context.MODE_PRIVATE);
			boolean isAgreePrivateReal = sp.getBoolean("isAgreePrivateReal", false);
			Log.d(TAG,"um realInit "+" 0");
			if(!isAgreePrivateReal){
				return;
			}else{
				Log.d(TAG,"um realInit "+" 1");
				HookUtils.isCanGetMac = true;
				CommonPlat.initAfterAgree(1);
			}
			UMConfigure.init(appCtx, APPKEY,channel, UMConfigure.DEVICE_TYPE_PHONE, APPSECRET);
			MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO );
			// isInit must be true before onCreate, which checks it before reading the launch
			// intent.
			isInit = true;
        	onCreate((Activity)MainActivity.getContext());
        	// Push registration and the click handler are set up only above LOLLIPOP_MR1, that is
        	// API 23 and later.
        	if (Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1){
				PushAgent pushAgent = PushAgent.getInstance(appCtx);
				pushAgent.setSmartEnable(true);
				pushAgent.register(new UPushRegisterCallback() {
					@Override
					public void onSuccess(String s) {
						Log.i(TAG, "注册成功：deviceToken：-------->  " + s);
						deviceToken = s;
						if(pushCall != null){
							pushCall.call(s);
						}
					}
					@Override
					public void onFailure(String s, String s1) {
						Log.e(TAG, "注册失败：-------->  " + "s:" + s + ",s1:" + s1);
					}
				});

				// 消息点击回调处理
				UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler(){
					@Override
					public void launchApp(Context context, UMessage msg) {
						super.launchApp(context, msg);
						Map<String, String> extra = msg.extra;
						getCustom(extra);
					}
					@Override
					public void openUrl(Context context, UMessage msg) {
						super.openUrl(context, msg);
					}
					@Override
					public void openActivity(Context context, UMessage msg) {
						super.openActivity(context, msg);
						Map<String, String> extra = msg.extra;
						getCustom(extra);
					}
					@Override
					public void dealWithCustomAction(Context context, UMessage msg) {}
				};
				pushAgent.setNotificationClickHandler(clickHandler);
			}
			
			UMengStat.appInit2(appCtx);
    	}
    }
	/**
	 * Picks the "custom" string extra from the launching intent so a cold start from a
	 * notification leaves it pending for getPushMsg. With no intent, no extras or no such key,
	 * custom keeps its current value.
	 */
	private static void onCreate(Activity ac) {
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			if (isInit) {
				PushAgent.getInstance(ac).onAppStart();
				Intent intent = ac.getIntent();
				if (intent != null) {
					Bundle extras = intent.getExtras();
					if (extras != null) {
						Set<String> keys = extras.keySet();
						for (String key : keys) {
							if ("custom".equals(key)) {
								custom = extras.getString(key);
							}
						}
					}
				}
			}
		}
	}
	public static String getToken(){
		return deviceToken;
	}
	/**
	 * Read-and-clear: if custom is "abc", the first call returns "abc" and the next returns ""
	 * until a new payload arrives.
	 */
	public static String getPushMsg(){
		String pushMsg = custom;
		custom = "";
		return pushMsg;
	}
	
	/**
	 * Stores "-" when the extra map is null or has no "custom" key. This keeps an opened
	 * notification without a payload distinct from the "" that getPushMsg returns when nothing is
	 * pending. The value is pushed to the script layer and also kept for getPushMsg.
	 */
	protected static void getCustom(Map<String, String> extra) {
		Log.d("ss911push", "getCustom");
		custom = "-";
		if(extra!=null && extra.keySet().contains("custom")){
			custom = extra.get("custom");
		}
		HYAndroidUtils.sendToJs(KEY_CUSTOM, custom);
	}

	/**
	*判断app是否在主进程运行
	*/
	public static boolean isMainProcess(Context context){
		return UMUtils.isMainProgress(context);
	}
	// OPPO 通道需在运行时检查支持情况，其余通道按设备品牌或厂商匹配
	public static boolean canUsePushChannel(String channel) {
		// A null or blank channel becomes "" and counts as usable. Example: "huawei" on a device
		// whose Build.BRAND is "HUAWEI" matches, because the comparison ignores case. For OPPO,
		// LinkageError is caught along with exceptions, so a failing checker yields false instead
		// of crashing.
		String brand = channel == null ? "" : channel.trim();
		if ("OPPO".equalsIgnoreCase(brand)) {
			if (isInit && appCtx != null && oppoPushSupport != null) {
				try {
					return oppoPushSupport.isSupported(appCtx);
				} catch (Exception | LinkageError e) {
					Log.e(TAG, "检查 OPPO 推送通道能力失败", e);
					return false;
				}
			}
			return false;
		}
		return brand.isEmpty()
				|| brand.equalsIgnoreCase(Build.BRAND)
				|| brand.equalsIgnoreCase(Build.MANUFACTURER);
	}
	public static final int NOTIFICATION_PERMISSION_STATUS_GRANTED = 0;
	public static final int NOTIFICATION_PERMISSION_STATUS_DENIED_CAN_REQUEST = 1;
	public static final int NOTIFICATION_PERMISSION_STATUS_DENIED_PERMANENTLY = 2;
	public static final int NOTIFICATION_PERMISSION_STATUS_DISABLED_IN_SETTINGS = 3;
	public static final int NOTIFICATION_PERMISSION_STATUS_UNKNOWN = -1;
	private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2022;
	private static final String KEY_NOTIFICATION_PERMISSION_DENIED = "notificationPermissionDenied";

	/**
	 * Returns UNKNOWN when the activity is gone or a check throws. Below Android 13 only the
	 * app-level notification switch matters. On 13+, a granted permission still reports
	 * DISABLED_IN_SETTINGS if notifications are switched off. A refused permission with a
	 * rationale is requestable. Without a rationale, the stored denial flag separates "never
	 * asked" (requestable) from a lasting denial (PERMANENTLY), since both cases give no
	 * rationale.
	 */
	public static int getNotificationPermissionStatus() {
		Activity activity = Cocos2dxHelper.getActivity();
		if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
			return NOTIFICATION_PERMISSION_STATUS_UNKNOWN;
		}
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
						== PackageManager.PERMISSION_GRANTED) {
					return PushAgent.getInstance(activity).isNotificationEnabled()
							? NOTIFICATION_PERMISSION_STATUS_GRANTED
							: NOTIFICATION_PERMISSION_STATUS_DISABLED_IN_SETTINGS;
				}
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
						Manifest.permission.POST_NOTIFICATIONS)) {
					return NOTIFICATION_PERMISSION_STATUS_DENIED_CAN_REQUEST;
				}
				return hasDeniedNotificationPermission(activity)
						? NOTIFICATION_PERMISSION_STATUS_DENIED_PERMANENTLY
						: NOTIFICATION_PERMISSION_STATUS_DENIED_CAN_REQUEST;
			}
			return PushAgent.getInstance(activity).isNotificationEnabled()
					? NOTIFICATION_PERMISSION_STATUS_GRANTED
					: NOTIFICATION_PERMISSION_STATUS_DISABLED_IN_SETTINGS;
		} catch (Exception e) {
			Log.e(TAG, "检查通知权限状态失败", e);
			return NOTIFICATION_PERMISSION_STATUS_UNKNOWN;
		}
	}

	/**
	 * Defaults to false, so a permission that has never been asked counts as requestable.
	 */
	private static boolean hasDeniedNotificationPermission(Activity activity) {
		SharedPreferences sp = activity.getSharedPreferences("ss911_sp", Context.MODE_PRIVATE);
		return sp.getBoolean(KEY_NOTIFICATION_PERMISSION_DENIED, false);
	}

	/**
	 * Records only the first POST_NOTIFICATIONS entry. The index check skips result arrays shorter
	 * than the permissions array. A grant resets the flag to false.
	 */
	public static void onNotificationPermissionResult(String[] permissions, int[] grantResults) {
		Activity activity = Cocos2dxHelper.getActivity();
		if (activity == null || permissions == null || grantResults == null) {
			return;
		}
		for (int i = 0; i < permissions.length; i++) {
			if (Manifest.permission.POST_NOTIFICATIONS.equals(permissions[i])
					&& i < grantResults.length) {
				boolean denied = grantResults[i] != PackageManager.PERMISSION_GRANTED;
				activity.getSharedPreferences("ss911_sp", Context.MODE_PRIVATE).edit()
						.putBoolean(KEY_NOTIFICATION_PERMISSION_DENIED, denied)
						.apply();
				return;
			}
		}
	}

	/**
	 * True only on Android 13+, for a usable channel, with a live activity, stored consent and a
	 * DENIED_CAN_REQUEST status.
	 */
	public static boolean shouldRequestNotificationPermission(String channel) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !canUsePushChannel(channel)) {
			return false;
		}
		Activity activity = Cocos2dxHelper.getActivity();
		if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
			return false;
		}
		SharedPreferences sp = activity.getSharedPreferences("ss911_sp", Context.MODE_PRIVATE);
		return sp.getBoolean("isAgreePrivateReal", false)
				&& getNotificationPermissionStatus() == NOTIFICATION_PERMISSION_STATUS_DENIED_CAN_REQUEST;
	}

	public static void requestNotificationPermissionOnce(String channel) {
		Activity activity = Cocos2dxHelper.getActivity();
		if (activity == null) {
			return;
		}
		// The checks run again inside the posted task because the activity may finish or the
		// status may change before it runs.
		activity.runOnUiThread(() -> {
			if (activity.isFinishing() || activity.isDestroyed() || !shouldRequestNotificationPermission(channel)) {
				return;
			}
			try {
				ActivityCompat.requestPermissions(activity,
						new String[]{Manifest.permission.POST_NOTIFICATIONS},
						NOTIFICATION_PERMISSION_REQUEST_CODE);
			} catch (Exception e) {
				Log.e(TAG, "申请通知权限失败", e);
			}
		});
	}

	/**
	 * Any exception, including one from a missing activity, yields false.
	 */
	public static boolean isNotificationEnabled() {
		try {
			return PushAgent.getInstance(Cocos2dxHelper.getActivity()).isNotificationEnabled();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	public static boolean openNotificationSettings() {
		try {
			return PushAgent.getInstance(Cocos2dxHelper.getActivity()).openNotificationSettings();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
